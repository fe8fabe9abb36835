/*
 * Checks the media library queries, playlist writes and Engine's decoder against sample music that
 * PhoneMedia writes into a temporary folder and installs before each test. Cursors are read
 * through rows, which joins the chosen columns with | per row and closes the cursor, and idOf,
 * which finds a row's _id by a column value. The decoder test reaches Engine's private
 * MediaDecoder.open and decodeLoop by reflection and listens through a dynamic proxy of its
 * DecoderCallback.
 */
package com.priribex.musicplayer3d;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.priribex.musicplayer3d.host.PhoneMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/** The library, playlists and Engine's decoding over the sample music, served by the phone stand-ins (stubs/phone). */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /**
     * A new folder for each test, removed afterwards, so a change to the samples in one test does
     * not reach the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private File folder;

    @Before
    public void installSampleMusic() throws Exception {
        context = RuntimeEnvironment.getApplication();
        folder = PhoneMedia.writeSamples(tmp.newFolder("music"));
        PhoneMedia.install(context, folder);
    }

    @Test
    public void libraryListsTheFolderByTrackAlbumArtistGenreComposerAndYear() {
        // Titles come back in alphabetical order.
        assertEquals(List.of("Dawn", "Evening", "Morning", "Night", "Noon", "Scratched"), rows(MediaCursors.queryTracks(), "title"));
        assertEquals(List.of("First Light|2001|2", "Second Wave|2010|2", "Third Hour|2015|2"),
                rows(MediaCursors.queryAlbums(), "album", "minyear", "numsongs"));
        assertEquals(List.of("Ada Tone|1|2", "Ben Pitch|1|2", "Cleo Sine|1|2"),
                rows(MediaCursors.queryArtists(), "artist", "number_of_albums", "number_of_tracks"));
        assertEquals(List.of("Ambient", "Electronic"), rows(MediaCursors.queryGenres(), "name"));
        // the app groups these itself: key, total duration (ms), number of tracks
        assertEquals(List.of("Clara Keys|8000|3", "Dan Chord|8000|3"), rows(MediaCursors.queryComposersOrYears(true), "0", "1", "2"));
        // The totals agree across groupings: the years give 5000 + 6000 + 5000 = 16000 ms over 6
        // tracks, as the two composers' 8000 + 8000 over 3 + 3 do.
        assertEquals(List.of("2001|5000|2", "2010|6000|2", "2015|5000|2"), rows(MediaCursors.queryComposersOrYears(false), "0", "1", "2"));

        // one of each, opened as the library's deeper pages open them
        MediaCursors.QueryResult album = MediaCursors.queryAlbum(idOf(MediaCursors.queryAlbums(), "album", "Second Wave"));
        // Second Wave's 6000 ms matches its year 2010 row above, and its two tracks are listed by
        // title.
        assertEquals("Second Wave 2010 6000 [Evening, Night]", album.name + " " + album.year + " " + album.duration + " " + rows(album.cursor, "title"));
        MediaCursors.QueryResult artist = MediaCursors.queryArtist(idOf(MediaCursors.queryArtists(), "artist", "Cleo Sine"));
        assertEquals("Cleo Sine 5000 [Dawn, Scratched]", artist.name + " " + artist.duration + " " + rows(artist.cursor, "title"));
        MediaCursors.QueryResult genre = MediaCursors.queryGenre(idOf(MediaCursors.queryGenres(), "name", "Electronic"));
        assertEquals("Electronic 6000 [Evening, Night]", genre.name + " " + genre.duration + " " + rows(genre.cursor, "title"));
        // A year is opened by its text key, not by an id.
        MediaCursors.QueryResult year = MediaCursors.queryComposerOrYear(false, "2001");
        assertEquals("2001 5000 [Morning, Noon]", year.name + " " + year.duration + " " + rows(year.cursor, "title"));
        // The folder prefix plus its separator is cut off, leaving relative paths; only the two
        // files under More/ match.
        assertEquals(List.of("More/Ben Pitch - Night.flac", "More/Cleo Sine - Dawn.flac"),
                rows(MediaCursors.queryTracksByPath(folder + "/More/"), "_data").stream().map(p -> p.substring(folder.getPath().length() + 1)).toList());
    }

    @Test
    public void aLongListAddsUpItsDuration() {
        // 600 one-hour tracks: 25 days
        android.database.MatrixCursor tracks = new android.database.MatrixCursor(new String[]{"duration"});
        // 600 × 3,600,000 ms = 2,160,000,000, past Integer.MAX_VALUE (2,147,483,647), so the sum
        // comes out right only if it is kept in a long.
        for (int i = 0; i < 600; i++) tracks.addRow(new Object[]{3600000L});
        assertEquals(2160000000L, MediaCursors.sumDuration(tracks));
    }

    @Test
    public void playlistCreatedFilledAndEmptiedReadsBack() {
        // PlaylistHelper adds tracks through the service's content resolver
        Robolectric.buildService(AppService.class).create();
        // Asking for the same name twice returns the same id rather than a second playlist.
        long id = PlaylistHelper.getOrCreatePlaylist(context, "Road");
        assertEquals(id, PlaylistHelper.getOrCreatePlaylist(context, "Road"));
        // Both inserts report 2 rows: First Light's two tracks, then the two under More/.
        assertEquals(2, PlaylistHelper.insertIntoPlaylist(id, MediaCursors.queryAlbum(idOf(MediaCursors.queryAlbums(), "album", "First Light")).cursor, true));
        assertEquals(2, PlaylistHelper.insertIntoPlaylist(id, MediaCursors.queryTracksByPath(folder + "/More/"), true));

        MediaCursors.QueryResult road = MediaCursors.queryPlaylist(id);
        // 10000 ms: First Light's 5000 plus the two tracks under More/.
        assertEquals("Road 10000", road.name + " " + road.duration);
        // Sorted, since the playlist's own order is not what is checked.
        assertEquals(List.of("Dawn", "Morning", "Night", "Noon"), rows(road.cursor, "title").stream().sorted().toList());
        // Two more playlists are listed beside Road.
        assertEquals(List.of("Favourites", "Recently added", "Road"), rows(MediaCursors.queryPlaylists(), "name"));

        // removed from the playlist, then the playlist deleted, as the library's Delete does
        long noon = idOf(MediaCursors.queryTracks(), "title", "Noon");
        // Deleting the member by audio id removes one row and leaves the other three.
        assertEquals(1, context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(noon)}));
        assertEquals(List.of("Dawn", "Morning", "Night"), rows(MediaCursors.queryPlaylist(id).cursor, "title").stream().sorted().toList());
        assertEquals(1, context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(id)}));
        // getAllPlaylists counts none once Road is deleted.
        assertEquals(0, PlaylistHelper.getAllPlaylists(context).size());
        // Querying the deleted id gives an empty cursor rather than an error.
        assertEquals(List.of(), rows(MediaCursors.queryPlaylist(id).cursor, "title"));
    }

    @Test
    public void engineDecodesASampleToItsToneFromTheSeekPoint() throws Exception {
        // Morning is 3 s of 440 Hz; opened 1 s in, as a track resumed at 1 s is
        Object decoder = openDecoder("Ada Tone - Morning.flac", 1000L);
        // A null error field means open found the audio format.
        assertNull(ReflectionHelpers.getField(decoder, "error"));
        // The rate prints as 44100.0 because the field is floating point; the duration is the
        // whole file's 3000 ms, not what remains after the seek.
        assertEquals("44100.0 2 3000", ReflectionHelpers.getField(decoder, "sampleRate") + " "
                + ReflectionHelpers.getField(decoder, "channelCount") + " " + ReflectionHelpers.getField(decoder, "durationMs"));

        List<String> calls = new ArrayList<>();
        List<Short> left = new ArrayList<>();
        long[] firstMs = {-1};
        // The callback interface is nested inside Engine.MediaDecoder, so it is loaded by its
        // binary name with $ separators and implemented by a dynamic proxy.
        Class<?> callbackClass = Class.forName(Engine.class.getName() + "$MediaDecoder$DecoderCallback");
        Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[]{callbackClass}, (proxy, method, args) -> {
            // Answering true to every shouldContinue lets the loop run to the end of the file.
            if (method.getName().equals("shouldContinue")) return true;
            if (method.getName().equals("onSamples")) {
                short[] samples = (short[]) args[0];
                // Samples arrive interleaved for the two channels, so the even indices are the
                // left channel.
                for (int i = 0; i < samples.length; i += 2) left.add(samples[i]);
                // Only the first batch's timestamp is kept: where decoding actually started.
                if (firstMs[0] < 0) firstMs[0] = (Long) args[1];
            } else {
                // Every callback other than the two above is recorded by name, so an extra call
                // such as an error shows up in calls.
                calls.add(method.getName());
            }
            return null;
        });
        // decodeLoop is private and static, found by its exact parameter types and invoked with a
        // null receiver.
        Method decodeLoop = Engine.class.getDeclaredMethod("decodeLoop", decoder.getClass(), callbackClass);
        decodeLoop.setAccessible(true);
        decodeLoop.invoke(null, decoder, callback);

        // the seek at the start drains the codec, the format change with it; no error
        assertEquals(List.of("onSeekDone"), calls);
        assertEquals(1000L, firstMs[0]);
        // From 1 s to the 3 s end leaves 2 s, 2 × 44100 = 88200 left-channel samples.
        assertEquals(2 * 44100, left.size());
        int crossings = 0;
        // A sign change between neighbouring samples counts as one zero crossing.
        for (int i = 1; i < left.size(); i++) if ((left.get(i - 1) < 0) != (left.get(i) < 0)) crossings++;
        // A sine crosses zero twice per cycle, so 440 Hz over 2 s gives 2 × 2 × 440 = 1760
        // crossings, with 2 allowed either way at the ends.
        assertEquals(2 * 2 * 440, crossings, 2);

        // the scratched file's audio does not decode: the playback error Engine reports
        Object broken = openDecoder("Cleo Sine - Scratched.flac", -1L);
        // The failure is kept in the decoder's error field, with open still returning a decoder
        // rather than throwing.
        assertEquals("MediaFormat Not Found!", ((Exception) ReflectionHelpers.getField(broken, "error")).getMessage());
    }

    /** Engine.MediaDecoder.open as the normaliser calls it (tags not read). */
    private Object openDecoder(String name, long seekMs) throws Exception {
        // open is private and static, looked up by its four parameter types.
        Method open = Class.forName(Engine.class.getName() + "$MediaDecoder").getDeclaredMethod("open", String.class, boolean.class, int.class, long.class);
        open.setAccessible(true);
        return open.invoke(null, new File(folder, name).getPath(), false, -1, seekMs);
    }

    private static long idOf(Cursor cursor, String column, String value) {
        // try-with-resources closes the cursor on both the found and the not-found path.
        try (cursor) {
            while (cursor.moveToNext()) {
                if (value.equals(cursor.getString(cursor.getColumnIndexOrThrow(column)))) return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
        }
        // Reaching here means no row matched, which fails the test naming the value sought.
        throw new AssertionError(value + " not listed");
    }

    private static List<String> rows(Cursor cursor, String... columns) {
        List<String> rows = new ArrayList<>();
        try (cursor) {
            // Rewound to before the first row, so a cursor that has already been moved is still
            // read from its first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                StringJoiner row = new StringJoiner("|");
                // getString turns numeric columns into their decimal text, which is how years,
                // counts and durations appear in the expected strings.
                for (String column : columns) row.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                rows.add(row.toString());
            }
        }
        return rows;
    }
}

/*
 * Stand-in for the MediaStore provider of a phone (authority "media"), used by the start and by
 * tests: an in-memory SQLite database of the audio files of one folder, each read with
 * jaudiotagger, with the tables and views of MediaStore that the app uses: Audio.Media (and one
 * item), Albums, Artists, Artists.Albums, Genres, Genres.Members, Playlists (and one item) and
 * Playlists.Members, on any volume name. The app's projection, selection and sort order run as
 * given. It inserts and deletes playlists and playlist members, and deletes tracks (the rows, not
 * the files), albums, artists, composers and years (their tracks), and genres (the tracks keep no
 * genre), as the app does. A rescan (PhoneMediaScanner) re-reads a file. A video file (AVI) is a
 * row too, not music, whose item is also read as Video.Media.
 */
package com.priribex.musicplayer3d.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Imitates the phone's MediaStore provider with an in-memory SQLite database: scanFolder and scan
 * read each listed file's tags with jaudiotagger into the audio table, give artists, albums and
 * genres their ids from the keys table, and pass the same values to Robolectric's
 * MediaMetadataRetriever shadow. A query maps its URI to a table or view, joins any id in the path
 * to the caller's selection and runs the caller's projection and sort order. Inserts cover only
 * playlists and their members. Every delete also drops the member rows whose track or playlist no
 * longer exists.
 */
public class MediaStoreProvider extends ContentProvider {
    /** The audio (and video) files a phone's media scanner lists, by extension. */
    static final Map<String, String> MIME_TYPES = Map.of("mp3", "audio/mpeg", "flac", "audio/flac", "ogg", "audio/ogg",
            "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav", "avi", "video/x-msvideo");

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ARTISTS = 4, ARTIST_ALBUMS = 5, GENRES = 6,
            GENRE_MEMBERS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, PLAYLIST_MEMBERS = 10;
    private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uris.addURI(MediaStore.AUTHORITY, "*/audio/media", MEDIA);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/media/#", MEDIA_ID);
        // Video.Media reads the same audio table as Audio.Media here, so it lists the music rows
        // too, unlike Android's MediaStore, whose video collection holds only video files.
        uris.addURI(MediaStore.AUTHORITY, "*/video/media", MEDIA);
        uris.addURI(MediaStore.AUTHORITY, "*/video/media/#", MEDIA_ID);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/genres", GENRES);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/playlists", PLAYLISTS);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        uris.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        String albumColumns = "album_id AS _id, album_id, album, MIN(artist) AS artist, MIN(year) AS minyear, MAX(year) AS maxyear,"
                + " COUNT(*) AS numsongs, NULL AS album_art FROM audio";
        for (String sql : new String[]{
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, title TEXT,"
                        + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, composer TEXT, genre TEXT, genre_id INTEGER,"
                        + " year INTEGER, track INTEGER, duration INTEGER, size INTEGER, mime_type TEXT, is_music INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER)",
                "CREATE TABLE keys (_id INTEGER PRIMARY KEY, kind TEXT, name TEXT, UNIQUE (kind, name))",
                "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER, date_modified INTEGER)",
                "CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
                "CREATE VIEW albums AS SELECT " + albumColumns + " GROUP BY album_id",
                "CREATE VIEW artist_albums AS SELECT artist_id, " + albumColumns + " GROUP BY artist_id, album_id",
                "CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                        + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id",
                "CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id",
                "CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio",
                "CREATE VIEW playlist_members AS SELECT m._id, m.playlist_id, m.audio_id, m.play_order, a.title, a.artist, a.artist_id,"
                        + " a.album, a.album_id, a.composer, a.year, a.track, a.duration, a._data, a._display_name, a.mime_type,"
                        + " a.is_music FROM members m JOIN audio a ON a._id = m.audio_id"}) {
            db.execSQL(sql);
        }
        return true;
    }

    /** The table or view an URI reads, the condition its path adds and that condition's value. */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (uris.match(uri)) {
            case MEDIA: return new String[]{"audio", null, null};
            case MEDIA_ID: return new String[]{"audio", "_id = ?", path.get(3)};
            case ALBUMS: return new String[]{"albums", null, null};
            case ARTISTS: return new String[]{"artists", null, null};
            case ARTIST_ALBUMS: return new String[]{"artist_albums", "artist_id = ?", path.get(3)};
            case GENRES: return new String[]{"genres", null, null};
            case GENRE_MEMBERS: return new String[]{"genre_members", "genre_id = ?", path.get(3)};
            case PLAYLISTS: return new String[]{"playlists", null, null};
            case PLAYLIST_ID: return new String[]{"playlists", "_id = ?", path.get(3)};
            case PLAYLIST_MEMBERS: return new String[]{"playlist_members", "playlist_id = ?", path.get(3)};
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(String[] target, String selection) {
        if (target[1] == null) return selection;
        return selection == null || selection.isEmpty() ? target[1] : target[1] + " AND (" + selection + ")";
    }

    private static String[] args(String[] target, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (target[2] != null) args.add(target[2]);
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        if (sortOrder == null && target[0].equals("playlist_members")) sortOrder = "play_order";
        return db.query(target[0], projection, where(target, selection), args(target, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        String table;
        if (uris.match(uri) == PLAYLISTS) {
            table = "playlists";
            row.put("date_added", now);
            row.put("date_modified", now);
        } else if (uris.match(uri) == PLAYLIST_MEMBERS) {
            table = "members";
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else {
            // Only playlists and playlist members can be inserted in this stub; Android's
            // MediaStore also accepts new media rows, which this stub rejects by throwing.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert(table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        String[] args = args(target, selectionArgs);
        String where = where(target, selection);
        int count;
        switch (target[0]) {
            case "audio":
                // as a phone's media provider does, the files go with their rows
                try (Cursor files = db.query("audio", new String[]{"_data"}, where, args, null, null, null)) {
                    while (files.moveToNext()) new java.io.File(files.getString(0)).delete();
                }
                count = db.delete("audio", where, args);
                break;
            case "genres":
                ContentValues none = new ContentValues();
                none.putNull("genre");
                none.putNull("genre_id");
                count = db.update("audio", none, "genre_id IN (SELECT _id FROM genres" + (where == null ? "" : " WHERE " + where) + ")", args);
                break;
            case "playlists":
                count = db.delete("playlists", where, args);
                break;
            case "playlist_members":
                count = db.delete("members", "_id IN (SELECT _id FROM playlist_members WHERE " + where + ")", args);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        db.execSQL("DELETE FROM members WHERE audio_id NOT IN (SELECT _id FROM audio) OR playlist_id NOT IN (SELECT _id FROM playlists)");
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub, whereas Android's MediaStore updates rows such as a
        // track's tags or a playlist's name.
        throw new UnsupportedOperationException("The app makes no MediaStore updates; a rescan re-reads a file");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI in this stub, while Android's MediaStore gives one
        // for the URIs it serves.
        return null;
    }

    /** Lists every audio file under folder. */
    void scanFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) scanFolder(file);
            else scan(file);
        }
    }

    /**
     * Reads one file's tags into its row, adds a row for a new audio file and drops the row of a
     * file that is gone. Returns the file's media URI, or null when it is not listed.
     */
    Uri scan(File file) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (!file.isFile() || mime == null) {
            db.delete("audio", "_data = ?", new String[]{path});
            return null;
        }
        String title = null, artist = null, album = null, composer = null, genre = null, year = null, track = null;
        long duration = 0;
        int bitrate = 0;
        try {
            AudioFile audio = AudioFileIO.read(file);
            duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            bitrate = (int) audio.getAudioHeader().getBitRateAsNumber() * 1000;
            Tag tag = audio.getTag();
            if (tag != null) {
                title = text(tag, FieldKey.TITLE);
                artist = text(tag, FieldKey.ARTIST);
                album = text(tag, FieldKey.ALBUM);
                composer = text(tag, FieldKey.COMPOSER);
                genre = text(tag, FieldKey.GENRE);
                year = leadingNumber(text(tag, FieldKey.YEAR));
                track = leadingNumber(text(tag, FieldKey.TRACK));
            }
        } catch (Exception e) {
            // listed by its name only, as a phone's scanner lists a file it can't parse
        }
        ContentValues row = new ContentValues();
        row.put("_data", path);
        row.put("_display_name", name);
        row.put("title", title != null ? title : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("artist", artist != null ? artist : MediaStore.UNKNOWN_STRING);
        row.put("artist_id", key("artist", row.getAsString("artist")));
        row.put("album", album != null ? album : file.getParentFile().getName());
        row.put("album_id", key("album", row.getAsString("album")));
        row.put("composer", composer);
        row.put("genre", genre);
        row.put("genre_id", genre == null ? null : key("genre", genre));
        row.put("year", year == null ? null : Integer.valueOf(year));
        row.put("track", track == null ? null : Integer.valueOf(track));
        row.put("duration", duration);
        row.put("size", file.length());
        row.put("mime_type", mime);
        row.put("is_music", mime.startsWith("audio/") ? 1 : 0);
        row.put("date_modified", file.lastModified() / 1000);
        long id;
        try (Cursor old = db.query("audio", new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null)) {
            if (old.moveToFirst()) {
                id = old.getLong(0);
                db.update("audio", row, "_id = ?", new String[]{String.valueOf(id)});
            } else {
                row.put("date_added", System.currentTimeMillis() / 1000);
                id = db.insert("audio", null, row);
            }
        }
        // what a phone's MediaMetadataRetriever reads from the file (Engine asks it when it opens one)
        Object[][] metadata = {{MediaMetadataRetriever.METADATA_KEY_TITLE, title}, {MediaMetadataRetriever.METADATA_KEY_ARTIST, artist},
                {MediaMetadataRetriever.METADATA_KEY_ALBUM, album}, {MediaMetadataRetriever.METADATA_KEY_COMPOSER, composer},
                {MediaMetadataRetriever.METADATA_KEY_GENRE, genre}, {MediaMetadataRetriever.METADATA_KEY_YEAR, year},
                {MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, track}, {MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime},
                {MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration)},
                {MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(bitrate)}};
        for (Object[] entry : metadata) {
            ShadowMediaMetadataRetriever.addMetadata(path, (Integer) entry[0], (String) entry[1]);
        }
        return ContentUris.withAppendedId(mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static String text(Tag tag, FieldKey key) {
        String value = tag.getFirst(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String leadingNumber(String text) {
        if (text == null) return null;
        int end = 0;
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) end++;
        return end == 0 ? null : text.substring(0, end);
    }

    /** The id of an album, artist or genre name, the same for every track that has that name. */
    private long key(String kind, String name) {
        ContentValues row = new ContentValues();
        row.put("kind", kind);
        row.put("name", name);
        db.insertWithOnConflict("keys", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = db.query("keys", new String[]{"_id"}, "kind = ? AND name = ?", new String[]{kind, name}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}

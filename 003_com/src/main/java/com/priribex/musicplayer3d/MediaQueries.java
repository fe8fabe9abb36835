/*
 * Builds MediaStore audio queries for a music library browser. It produces top-level list cursors
 * for playlists, tracks, albums, artists, genres, composers and years, and detail results for one
 * chosen item holding its tracks, total duration, title and year. Sort column and direction come
 * from Settings2 preferences, and list queries filter by MusicLibraryPanel's current search text.
 * loadCursors and loadData run these queries through AppUtils.executeAsync and hand cursors or a
 * QueryResult to a LoadCallback. getIdColumnIndex and getItemValue later read an item's key back
 * from those cursors, relying on the columns each query projects.
 */
package com.priribex.musicplayer3d;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import media.MediaColumn;
import app.images.PlaylistUtils;

public class MediaQueries {
    /**
     * Running totals for one composer or year group built by queryComposersOrYears: summed track
     * duration and number of tracks.
     */
    private static class GroupStats {
        long totalDuration = 0;
        int count = 0;
    }

    /**
     * Loads the tracks whose album id equals id, sorted by the track sort preferences. Title and
     * year are read from the first row, so an album with no tracks keeps the QueryResult defaults
     * (empty title, year 0).
     */
    public static QueryResult loadAlbum(long id) {
        QueryResult result = new QueryResult();

        // Produces e.g. "title COLLATE NOCASE ASC" when the preference column is "title" and
        // ascending is true; the column name from preferences goes into the clause as is.
        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        // The id is formatted with %d, so album id 42 gives the selection "album_id=42" with no
        // bound arguments.
        result.cursor = AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "album", "artist", "duration", "year", "_data"},
                String.format(Locale.US, "%s=%d", MediaStore.Audio.Media.ALBUM_ID, id),
                null,
                sortBy
        );

        if (result.cursor != null) {
            // sumDuration walks the cursor to its end, which is why moveToFirst is called again
            // before reading the first row.
            result.duration = MediaQueries.sumDuration(result.cursor);

            if (result.cursor.moveToFirst()) {
                result.title = result.cursor.getString(result.cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                result.year = result.cursor.getInt(result.cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
            }
        }

        return result;
    }

    /**
     * Loads the tracks whose artist id equals id, sorted like loadAlbum. The title is the first
     * row's artist passed through AppUtils.nonEmptyOrDefault; year is never set and stays 0.
     */
    public static QueryResult loadArtist(long id) {
        QueryResult result = new QueryResult();

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        result.cursor =  AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "album", "artist", "duration", "_data"},
                String.format(Locale.US, "%s=%d", MediaStore.Audio.Media.ARTIST_ID, id),
                null,
                sortBy
        );

        if (result.cursor != null) {
            result.duration = MediaQueries.sumDuration(result.cursor);
            if (result.cursor.moveToFirst()) {
                result.title = AppUtils.nonEmptyOrDefault(result.cursor.getString(result.cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            }
        }

        return result;
    }

    /**
     * Loads the tracks for one composer or one year, where title is the group key as produced in
     * column 0 of queryComposersOrYears. The title is copied into the result unchanged, so a null
     * key yields a null title.
     */
    public static QueryResult loadComposerOrYear(boolean isComposer, String title) {
        QueryResult result = new QueryResult();

        String column = isComposer ? MediaStore.Audio.Media.COMPOSER : MediaStore.Audio.Media.YEAR;

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        // A null key needs "IS NULL" because an SQL "= NULL" comparison matches no rows; this is
        // how the group of tracks without a composer or year is reopened.
        String where = (title == null)
                ? String.format("%s is NULL", column)
                : String.format("%s=?", column);
        // No arguments for the IS NULL form, since that clause has no placeholder.
        String[] whereArgs = (title == null) ? null : new String[]{title};

        result.cursor = AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "album", "artist", "duration", "_data"},
                where,
                whereArgs,
                sortBy
        );

        if (result.cursor != null) {
            result.duration = MediaQueries.sumDuration(result.cursor);
        }

        result.title = title;

        return result;
    }

    /**
     * Loads the members of genre id, then looks up the genre's name with a second query on the
     * genres table. The name lookup only runs when the member query returned a cursor.
     */
    public static QueryResult loadGenre(long id) {
        QueryResult result = new QueryResult();

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        result.cursor =  AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", id),
                new String[]{"_id", "title", "album", "artist", "duration", "_data"},
                null,
                null,
                sortBy
        );

        if (result.cursor != null) {
            result.duration = MediaQueries.sumDuration(result.cursor);

            Cursor genresCursor = null;

            try {
                // A failure here is logged and leaves the title empty; the member cursor is still
                // returned.
                genresCursor = AppUtils.getContext().getContentResolver().query(
                        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "name"},
                        String.format(Locale.US, "%s=%d", MediaStore.Audio.Genres._ID, id),
                        null, null);
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            if (genresCursor != null) {
                if (genresCursor.getCount() > 0) {
                    genresCursor.moveToFirst();
                    result.title = genresCursor.getString(genresCursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                }
                // Only the member cursor is handed to the caller, so the name lookup cursor is
                // closed here.
                genresCursor.close();
            }
        }

        return result;
    }

    /**
     * Picks one of three sources by id: -100 and -101 are the two fixed rows added by
     * queryPlaylists, any other id is a MediaStore playlist. Favourites report duration 0 without
     * summing.
     */
    public static QueryResult loadPlaylist(long id) {
        QueryResult result = new QueryResult();

        if (id == -100) {
            result.title = AppUtils.getStringById(R.string.favourite_songs);
            result.cursor = FavouriteTracks.queryFavourites();
            result.duration = 0;
        } else if (id == -101) {
            result.title = AppUtils.getStringById(R.string.last_added_songs);

            // Last added songs are all tracks, newest DATE_ADDED first, with no IS_MUSIC or search
            // filter.
            String sortBy = String.format(Locale.US, "%s DESC",
                    MediaStore.Audio.Media.DATE_ADDED
            );

            result.cursor = AppUtils.getContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_id", "title", "album", "artist", "duration", "_data"},
                    null,
                    null,
                    sortBy
            );

            // A null result is replaced by an empty cursor with the same columns, so callers get a
            // cursor with no rows.
            if (result.cursor == null) {
                result.cursor = new MatrixCursor(new String[]{"_id", "title", "album", "artist", "duration", "_data"});
            } else {
                result.duration = MediaQueries.sumDuration(result.cursor);
            }
        } else {
            result.title = PlaylistUtils.getPlaylistName(AppUtils.getContext(), id);

            // Playlist member rows expose the track id as "audio_id" rather than "_id";
            // getIdColumnIndex reads that column for ordinary playlists. Rows come in play_order.
            result.cursor = AppUtils.getContext().getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                    new String[]{"audio_id", "title", "album", "artist", "duration", "_data"},
                    null,
                    null,
                    "play_order"
            );

            // Duration is summed only when the playlist has at least one member; otherwise it
            // stays 0.
            if ((result.cursor != null) && (result.cursor.getCount() > 0)) {
                result.duration = MediaQueries.sumDuration(result.cursor);
            }
        }

        return result;
    }

    /**
     * Returns which column holds an item's key for getItemValue. At depth ZERO every list uses
     * "_id" except Composer and Year, whose grouped cursor keeps the key in column 0. Deeper, the
     * favourites playlist gives -1 because getItemValue reads a file path instead, last added uses
     * "_id", other playlists "audio_id", and every other type "_id". id1 is cast to Long only for
     * playlists below depth ZERO. A name the cursor lacks yields -1 from getColumnIndex.
     */
    public static int getIdColumnIndex(Cursor cursor, MusicLibraryPanel.LibraryType libraryType, MusicLibraryPanel.Depth depth, Object id1) {
        int columnIndex = -1;

        // Leaves the cursor on its first row as a side effect; getItemValue repositions it
        // afterwards.
        cursor.moveToFirst();

        if (depth == MusicLibraryPanel.Depth.ZERO) {
            if (libraryType == MusicLibraryPanel.LibraryType.Playlist) {
                columnIndex = cursor.getColumnIndex("_id");
            } else if (libraryType == MusicLibraryPanel.LibraryType.Track) {
                columnIndex = cursor.getColumnIndex("_id");
            } else if (libraryType == MusicLibraryPanel.LibraryType.Album) {
                columnIndex = cursor.getColumnIndex("_id");
            } else if (libraryType == MusicLibraryPanel.LibraryType.Artist) {
                columnIndex = cursor.getColumnIndex("_id");
            } else if (libraryType == MusicLibraryPanel.LibraryType.Genre) {
                columnIndex = cursor.getColumnIndex("_id");
            } else if (libraryType == MusicLibraryPanel.LibraryType.Composer || libraryType == MusicLibraryPanel.LibraryType.Year) {
                columnIndex = 0;
            }
        } else {
            if (libraryType == MusicLibraryPanel.LibraryType.Playlist) {
                if ((Long)id1 == -100) {
                    columnIndex = -1;
                } else if ((Long)id1 == -101) {
                    columnIndex = cursor.getColumnIndex("_id");
                } else {
                    columnIndex = cursor.getColumnIndex("audio_id");
                }
            } else {
                columnIndex = cursor.getColumnIndex("_id");
            }
        }

        return columnIndex;
    }

    /**
     * Carrier passed from loadData to LoadCallback.onResult; any field a loader does not set keeps
     * its default here.
     */
    public static class QueryResult {
        public Cursor cursor = null;
        public long duration = 0; // sum of duration of tracks
        public String title = ""; // title of the result e.g. Artist Name etc
        public int year = 0; // year of the result, e.g. Year of the Album
    }

    /**
     * onCursorsLoaded answers loadCursors; onResult and onError answer loadData.
     */
    public interface LoadCallback {
        void onCursorsLoaded(MusicLibraryPanel.LibraryType[] libraryTypes, Cursor[] cursors);
        void onResult(MusicLibraryPanel.LibraryType libraryType, Cursor cursor, long duration, String title, int year);
        void onError(MusicLibraryPanel.LibraryType libraryType, Exception exception);
    }

    /**
     * Returns every column of the album row whose _id matches; "==" is SQLite equality.
     */
    public static Cursor queryAlbumById(long albumId) {
        return AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                null,
                String.format(Locale.US, "%s == %d", MediaStore.Audio.Albums._ID, albumId),
                null,
                null
        );
    }

    /**
     * Returns every column of the track row whose _id matches.
     */
    public static Cursor queryTrackById(long trackId) {
        return AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                String.format(Locale.US, "%s == %d", MediaStore.Audio.Media._ID, trackId),
                null,
                null
        );
    }

    /**
     * Returns all tracks whose file path starts with folderPath, ordered by path, or null when no
     * context is available.
     */
    public static Cursor queryTracksByPath(String folderPath) {
        Context context = AppUtils.getContext();

        if (context == null) {
            return null;
        }

        // Backslashes are doubled first so the escapes then added for % and _ are not doubled
        // again; "/Music/a_b" becomes "/Music/a\_b", so _ matches only itself.
        folderPath = folderPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        // Quotes are doubled because the path is placed inside a quoted SQL literal rather than
        // bound as an argument.
        folderPath = folderPath.replaceAll("'", "''");

        // The "%%" gives a literal % after the prefix, e.g. data LIKE '/Music/a\_b%' ESCAPE '\',
        // matching everything under that folder.
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                String.format(Locale.US, "%s LIKE '%s%%' ESCAPE '\\'", MediaStore.Audio.Media.DATA, folderPath),
                null,
                MediaStore.Audio.Media.DATA
        );
    }

    /**
     * Lists albums with id, name, artist, first year and song count, filtered by album name and
     * sorted by the album preferences.
     */
    public static Cursor queryAlbums() {
        String[] columns = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.FIRST_YEAR,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };

        // Non-empty search text becomes a bound substring pattern, e.g. "rock" binds "%rock%";
        // empty text means no filter. getSearchText is dereferenced, so it must not return null.
        String where = MusicLibraryPanel.getSearchText().length() > 0 ? String.format(Locale.US, "%s Like ?", MediaStore.Audio.Albums.ALBUM) : null;
        String[] whereArgs = where != null ? new String[]{"%" + MusicLibraryPanel.getSearchText() + "%"} : null;

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.AlbumsSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.AlbumsSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        return AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                columns,
                where,
                whereArgs,
                sortBy);
    }

    /**
     * Lists artists with id, name, album count and track count, filtered by artist name and sorted
     * by the artist preferences.
     */
    public static Cursor queryArtists() {
        String where = MusicLibraryPanel.getSearchText().length() > 0 ? String.format(Locale.US, "%s Like ?", MediaStore.Audio.Artists.ARTIST) : null;
        String[] whereArgs = where != null ? new String[]{"%" + MusicLibraryPanel.getSearchText() + "%"} : null;

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.ArtistsSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.ArtistsSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        return AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Artists._ID,
                        MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
                },
                where,
                whereArgs,
                sortBy
        );
    }

    /**
     * Groups music tracks by composer or year in Java instead of in the query. Rows arrive in
     * preference sort order and groups keep the order of their first track. The result has columns
     * "0" (key), "1" (total duration) and "2" (track count); search text filters by track title.
     */
    public static Cursor queryComposersOrYears(boolean isComposer) {
        String groupBy = isComposer ? MediaStore.Audio.Media.COMPOSER : MediaStore.Audio.Media.YEAR;

        // Both composer and year are projected, so the groupBy column is present whichever mode is
        // chosen.
        String[] projection = {
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.YEAR
        };

        String selection = (MusicLibraryPanel.getSearchText().length() == 0)
                ? String.format(Locale.US, "%s > 0", MediaStore.Audio.Media.IS_MUSIC)
                : String.format(Locale.US, "%s > 0 And %s Like ?", MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.TITLE);
        String[] selectionArgs = (MusicLibraryPanel.getSearchText().length() == 0)
                ? null
                : new String[]{"%" + MusicLibraryPanel.getSearchText() + "%"};

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(isComposer ? Settings2.PreferenceKey.ComposersSortBy : Settings2.PreferenceKey.YearsSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(isComposer ? Settings2.PreferenceKey.ComposersSortOrderASC : Settings2.PreferenceKey.YearsSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        Cursor sourceCursor = AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortBy
        );

        HashMap<String, GroupStats> groups = new HashMap<>();
        ArrayList<String> keys = new ArrayList<>();

        // group the tracks by composer or year, keeping the order of first appearance
        while (sourceCursor != null && sourceCursor.moveToNext()) {
            // The key is read as a string for years too; a missing value gives a null key, and
            // HashMap accepts it, so those tracks form one group.
            String key = sourceCursor.getString(sourceCursor.getColumnIndex(groupBy));
            long duration = sourceCursor.getLong(sourceCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            // Example: rows (A,200), (B,100), (A,300) give keys [A, B], A totalling 500 over 2
            // tracks and B 100 over 1.
            GroupStats stats = groups.get(key);

            if (stats == null) {
                stats = new GroupStats();
                keys.add(key);
            }

            stats.totalDuration += duration;
            stats.count++;

            // Stores a new group; for an existing key it re-puts the same object, which changes
            // nothing.
            groups.put(key, stats);
        }

        if (sourceCursor != null) {
            sourceCursor.close();
        }

        // Key sits at index 0, which getIdColumnIndex and getItemValue rely on for Composer and
        // Year.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"0", "1", "2"} );

        for (String key: keys) {
            GroupStats stats = groups.get(key);

            matrixCursor.addRow(new Object[]{key, stats.totalDuration, stats.count});
        }

        return matrixCursor;
    }

    /**
     * Lists genres by id and name, filtered by genre name and sorted by the genre preferences.
     */
    public static Cursor queryGenres() {
        String where = MusicLibraryPanel.getSearchText().length() > 0 ? String.format(Locale.US, "%s Like ?", MediaStore.Audio.Genres.NAME) : null;
        String[] whereArgs = where != null ? new String[]{"%" + MusicLibraryPanel.getSearchText() + "%"} : null;

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.GenresSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.GenresSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        return AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "name"},
                where,
                whereArgs,
                sortBy);
    }

    /**
     * Puts the two fixed entries, favourites (-100) and last added (-101), ahead of the MediaStore
     * playlists. The search filter and sort apply only to the MediaStore part, so the fixed
     * entries always stay first.
     */
    public static Cursor queryPlaylists() {
        MatrixCursor favourites = new MatrixCursor(new String []{"_id", "name"});
        favourites.addRow(new Object[] {Long.valueOf(-100), AppUtils.getStringById(R.string.favourite_songs)});
        favourites.addRow(new Object[] {Long.valueOf(-101), AppUtils.getStringById(R.string.last_added_songs)});

        String where = MusicLibraryPanel.getSearchText().length() > 0 ? String.format(Locale.US, "%s Like ?", MediaStore.Audio.Playlists.NAME) : null;
        String[] whereArgs = where != null ? new String[]{"%" + MusicLibraryPanel.getSearchText() + "%"} : null;

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.PlaylistSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.PlaylistSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        Cursor playlistCursor = AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                where,
                whereArgs,
                sortBy
        );

        return new MergeCursor(new Cursor[]{favourites, playlistCursor});
    }

    /**
     * Lists tracks flagged IS_MUSIC, optionally filtered by title, sorted by the track
     * preferences; the projection matches the detail queries so rows read alike.
     */
    public static Cursor queryTracks() {
        String[] columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, "_data"};

        String where = (MusicLibraryPanel.getSearchText().length() == 0)
                ? String.format(Locale.US, "%s > 0", MediaStore.Audio.Media.IS_MUSIC)
                : String.format(Locale.US, "%s > 0 And %s Like ?", MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.TITLE);
        String[] whereArgs = (MusicLibraryPanel.getSearchText().length() == 0)
                ? null
                : new String[]{"%" + MusicLibraryPanel.getSearchText() + "%"};

        String sortBy = String.format(Locale.US, "%s COLLATE NOCASE %s",
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortBy, String.class),
                Settings2.getInstance(AppUtils.getContext()).getValue(Settings2.PreferenceKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC"
        );

        return AppUtils.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns,
                where,
                whereArgs,
                sortBy);
    }

    /**
     * Returns the key of the item at position: a String for Composer and Year lists, the file path
     * for favourites members, and a long id otherwise. moveToFirst followed by move(position)
     * makes position a zero-based index from the first row.
     */
    public static Object getItemValue(Cursor cursor, int position, MusicLibraryPanel.LibraryType libraryType, MusicLibraryPanel.Depth depth, Object id) {
        int columnIndex = MediaQueries.getIdColumnIndex(cursor, libraryType, depth, id);

        Object result;

        cursor.moveToFirst();
        cursor.move(position);

        if (depth == MusicLibraryPanel.Depth.ZERO) {
            if (libraryType == MusicLibraryPanel.LibraryType.Composer || libraryType == MusicLibraryPanel.LibraryType.Year) {
                result = cursor.getString(columnIndex);
            } else {
                result = cursor.getLong(columnIndex);
            }
        } else {
            if (libraryType == MusicLibraryPanel.LibraryType.Playlist) {
                if ((Long)id == -100) {
                    // The column index from getIdColumnIndex is -1 here, so the path is read from
                    // the MediaColumn.FILE_PATH index of the favourites cursor instead.
                    result = cursor.getString(MediaColumn.FILE_PATH.getIndex());
                } else if ((Long)id == -101) {
                    result =  cursor.getLong(columnIndex);
                } else {
                    result =  cursor.getLong(columnIndex);
                }
            } else {
                result = cursor.getLong(columnIndex);
            }
        }

        return result;
    }

    /**
     * Adds the DURATION column over all rows, e.g. 180000 and 240000 give 420000. A null or empty
     * cursor gives 0. The cursor is left past its last row, so callers must move it before reading
     * rows.
     */
    public static long sumDuration(final Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return 0;
        }

        long duration = 0;

        cursor.moveToFirst();

        // moveToNext past the last row sets the position to the count, which ends the loop.
        while (cursor.getPosition() < cursor.getCount()) {
            duration += cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            cursor.moveToNext();
        }

        return duration;
    }

    /**
     * Runs one list query per requested type on the thread pool and returns the cursors in the
     * same order as libraryTypes. A query that throws is logged and leaves its slot null, and the
     * remaining types still load; a type with no branch also stays null.
     */
    public static void loadCursors(MusicLibraryPanel.LibraryType[] libraryTypes, LoadCallback callback) {
        AppUtils.executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.AsyncCallback(){

            @Override
            public void onStart() {}

            @Override
            public Object computeInBackground(Object[] data) {
                Cursor[] result = new Cursor[libraryTypes.length];

                for (int i = 0; i < libraryTypes.length; i++) {
                    try {
                        if (libraryTypes[i] == MusicLibraryPanel.LibraryType.Playlist) {
                            result[i] = MediaQueries.queryPlaylists();
                        } else if (libraryTypes[i] == MusicLibraryPanel.LibraryType.Track) {
                            result[i] = MediaQueries.queryTracks();
                        } else if (libraryTypes[i] == MusicLibraryPanel.LibraryType.Album) {
                            result[i] = MediaQueries.queryAlbums();
                        } else if (libraryTypes[i] == MusicLibraryPanel.LibraryType.Artist) {
                            result[i] = MediaQueries.queryArtists();
                        } else if (libraryTypes[i] == MusicLibraryPanel.LibraryType.Genre) {
                            result[i] = MediaQueries.queryGenres();
                        } else if (libraryTypes[i] == MusicLibraryPanel.LibraryType.Composer || libraryTypes[i] == MusicLibraryPanel.LibraryType.Year) {
                            result[i] = MediaQueries.queryComposersOrYears(libraryTypes[i] == MusicLibraryPanel.LibraryType.Composer);
                        }
                    } catch (Exception exception) {
                        AppUtils.logException(exception);
                    }
                }

                return result;
            }

            @Override
            public void onResult(Object result) {
                // The whole array, nulls included, goes to the callback along with the original
                // type order.
                callback.onCursorsLoaded(libraryTypes, (Cursor[])result);
            }
        });
    }

    /**
     * At depth ZERO the list cursor is wrapped in a QueryResult with default duration, title and
     * year. Deeper, the matching detail loader runs; album uses id at depth ONE and id2 below
     * that. Track has no deeper branch, so it yields an empty QueryResult with a null cursor.
     */
    public static void loadData(final MusicLibraryPanel.LibraryType libraryType, final MusicLibraryPanel.Depth depth, final Object id, final Object id2, LoadCallback callback) {
        AppUtils.executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.AsyncCallback(){

            @Override
            public void onStart() {}

            @Override
            public Object computeInBackground(Object[] data) {
                QueryResult queryResult = new QueryResult();

                if (depth == MusicLibraryPanel.Depth.ZERO) {
                    if (libraryType == MusicLibraryPanel.LibraryType.Playlist) {
                        queryResult.cursor = MediaQueries.queryPlaylists();
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Track) {
                        queryResult.cursor = MediaQueries.queryTracks();
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Album) {
                        queryResult.cursor = MediaQueries.queryAlbums();
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Artist) {
                        queryResult.cursor = MediaQueries.queryArtists();
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Genre) {
                        queryResult.cursor = MediaQueries.queryGenres();
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Composer || libraryType == MusicLibraryPanel.LibraryType.Year) {
                        queryResult.cursor = MediaQueries.queryComposersOrYears(libraryType == MusicLibraryPanel.LibraryType.Composer);
                    }
                } else {
                    if (libraryType == MusicLibraryPanel.LibraryType.Playlist) {
                        queryResult = MediaQueries.loadPlaylist((Long)id);
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Album) {
                        // id and id2 must be Long here, and id a String for Composer and Year, or
                        // the casts fail.
                        queryResult = MediaQueries.loadAlbum(
                                (depth == MusicLibraryPanel.Depth.ONE) ? (Long)id : (Long)id2);
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Artist) {
                        queryResult = MediaQueries.loadArtist((Long) id);
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Genre) {
                        queryResult = MediaQueries.loadGenre((Long)id);
                    } else if (libraryType == MusicLibraryPanel.LibraryType.Composer || libraryType == MusicLibraryPanel.LibraryType.Year) {
                        queryResult = MediaQueries.loadComposerOrYear(libraryType == MusicLibraryPanel.LibraryType.Composer, (String)id);
                    }
                }

                return queryResult;
            }

            @Override
            public void onResult(Object result) {
                // Null is reported as an error with a generic exception.
                if (result == null) {
                    callback.onError(libraryType, new Exception("Error!"));
                } else if (result.getClass().equals(Exception.class)) {
                    callback.onError(libraryType, (Exception)result);
                } else if (result.getClass().equals(QueryResult.class)) {
                    QueryResult queryResult = (QueryResult)result;
                    callback.onResult(libraryType, queryResult.cursor, queryResult.duration, queryResult.title, queryResult.year);
                }
            }
        });
    }
}

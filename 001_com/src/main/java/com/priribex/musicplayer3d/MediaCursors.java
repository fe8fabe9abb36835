/*
 * Builds Android MediaStore cursors for the music library panel, both top-level lists and the
 * track list of one album, artist, genre, playlist, composer or year. Top-level lists are filtered
 * by the panel's search text and sorted by the user's sort preferences. Track lists come back in a
 * QueryResult with their total duration, display name and year. loadCursors and loadQueryResult
 * run these queries through CommonUtils.executeTask on the AsyncTask thread pool and pass the
 * results to a LoadCallback. columnIndexFor and itemAt then read one row's key from a loaded
 * cursor, using the ids -100 and -101 for the synthetic favourites and recently added playlists.
 */
package com.priribex.musicplayer3d;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary.DepthLevel;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary.LibraryType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MediaCursors {
    /**
     * Holder for one track-list query; if the query returns null or no rows, the defaults stay in
     * place: a null cursor, duration 0, an empty name and year 0.
     */
    public static class QueryResult {
        public Cursor cursor = null;
        public long duration = 0;
        public String name = "";
        public int year = 0;
    }

    /**
     * loadQueryResult reports through onLoaded and onError, while loadCursors reports only through
     * onLoadedAll.
     */
    public interface LoadCallback {
        void onLoaded(LibraryType type, Cursor cursor, long duration, String name, int year);

        void onError(LibraryType type, Exception e);

        void onLoadedAll(LibraryType[] types, Cursor[] cursors);
    }

    /**
     * Returns the tracks whose album_id equals id, sorted by the track sort preferences, with the
     * album name and year taken from the first row; the caller owns the returned cursor.
     */
    public static QueryResult queryAlbum(long id) {
        QueryResult result = new QueryResult();

        Context context = CommonUtils.getAppContext();

        // For example, TracksSortBy "title" with TracksSortOrderASC true gives "title COLLATE
        // NOCASE ASC"; the same pattern is repeated in every query method below with its own
        // preference keys.
        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(context).getValue(Preferences.PrefKey.TracksSortBy, String.class), Preferences.getInstance(context).getValue(Preferences.PrefKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC");
        // Locale.US keeps the id as ASCII digits, so id 42 gives the selection "album_id=42".
        result.cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title", "album", "artist", "duration", "year", "_data"}, String.format(Locale.US, "%s=%d", "album_id", id), null, sortOrder);

        if (result.cursor != null) {
            // sumDuration leaves the cursor past the last row, so moveToFirst below is required
            // before the name and year can be read.
            result.duration = sumDuration(result.cursor);
            if (result.cursor.moveToFirst()) {
                result.name = result.cursor.getString(result.cursor.getColumnIndex("album"));
                result.year = result.cursor.getInt(result.cursor.getColumnIndex("year"));
            }
        }

        return result;
    }

    /**
     * Same as queryAlbum but keyed on artist_id; year is not projected and stays 0, and a missing
     * artist name goes through CommonUtils.getOrUnknown.
     */
    public static QueryResult queryArtist(long id) {
        QueryResult result = new QueryResult();

        Context context = CommonUtils.getAppContext();

        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(context).getValue(Preferences.PrefKey.TracksSortBy, String.class), Preferences.getInstance(context).getValue(Preferences.PrefKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC");
        result.cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title", "album", "artist", "duration", "_data"}, String.format(Locale.US, "%s=%d", "artist_id", id), null, sortOrder);

        if (result.cursor != null) {
            result.duration = sumDuration(result.cursor);
            if (result.cursor.moveToFirst())
                result.name = CommonUtils.getOrUnknown(result.cursor.getString(result.cursor.getColumnIndex("artist")));
        }

        return result;
    }

    /**
     * param is the group key produced by queryComposersOrYears, so a null param selects the rows
     * whose column is NULL. Single quotes are doubled, so "O'Brien" becomes composer='O''Brien'.
     * The name is set to param even when the query returns null, so it can be null.
     */
    public static QueryResult queryComposerOrYear(boolean composer, String param) {
        QueryResult result = new QueryResult();
        Context context = CommonUtils.getAppContext();

        String column = composer ? "composer" : "year";

        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(context).getValue(Preferences.PrefKey.TracksSortBy, String.class), Preferences.getInstance(context).getValue(Preferences.PrefKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC");
        result.cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title", "album", "artist", "duration", "_data"}, param == null ? String.format("%s is NULL", column) : String.format("%s='%s'", column, param.replace("'", "''")), null, sortOrder);

        if (result.cursor != null) {
            result.duration = sumDuration(result.cursor);
        }
        result.name = param;

        return result;
    }

    /**
     * Reads the members of genre id, then looks up the genre's name in a second query. The name
     * lookup only runs when the member query succeeded.
     */
    public static QueryResult queryGenre(long id) {
        QueryResult result = new QueryResult();

        Context context = CommonUtils.getAppContext();

        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(context).getValue(Preferences.PrefKey.TracksSortBy, String.class), Preferences.getInstance(context).getValue(Preferences.PrefKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC");
        result.cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", id), new String[]{"_id", "title", "album", "artist", "duration", "_data"}, null, null, sortOrder);
        if (result.cursor != null) {
            result.duration = sumDuration(result.cursor);

            Cursor cursor = null;
            // A failure in the name lookup is only logged, so the member cursor is still returned
            // and the name stays empty.
            try {
                cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"}, String.format(Locale.US, "%s=%d", "_id", id), null, null);
            }
            catch(Exception e)
            {
                CommonUtils.logException(e);
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result.name = cursor.getString(cursor.getColumnIndex("name"));
                }
                // Only the name lookup cursor is closed here; result.cursor stays open for the
                // caller.
                cursor.close();
            }
        }

        return result;
    }

    /**
     * id -100 returns the favourites cursor with duration left at 0. id -101 returns an empty
     * cursor with the track columns, so recently added always lists no tracks. Any other id reads
     * the MediaStore playlist members in play_order.
     */
    public static QueryResult queryPlaylist(long id) {
        QueryResult result = new QueryResult();

        if (id == -100) {
            result.name = CommonUtils.getStringOrEmpty(R.string.favourites);
            result.cursor = FavouriteTracks.queryFavourites();
            result.duration = 0;
        } else if (id == -101) {
            result.name = CommonUtils.getStringOrEmpty(R.string.recently_added);
            result.cursor = new MatrixCursor(new String[]{"_id", "title", "album", "artist", "duration", "_data"});
        } else {
            result.name = PlaylistHelper.getPlaylistName(CommonUtils.getAppContext(), id);
            // In the playlist members table, audio_id holds the track id while _id identifies the
            // membership row, which is why columnIndexFor picks audio_id for these playlists.
            result.cursor = CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), new String[]{"audio_id", "title", "album", "artist", "duration", "_data"}, null, null, "play_order");
            if (result.cursor != null && result.cursor.getCount() > 0) {
                result.duration = sumDuration(result.cursor);
            }
        }

        return result;
    }

    /**
     * Returns the index of the column holding each row's key, or -1 when none applies. It moves
     * the cursor to the first row as a side effect. At level ZERO, Composer and Year use 0 because
     * queryComposersOrYears puts the group key in the first column; the other listed types use
     * _id.
     */
    public static int columnIndexFor(Cursor cursor, LibraryType type, DepthLevel level, Object key) {
        int id = -1;
        cursor.moveToFirst();
        if (level == DepthLevel.ZERO) {
            if (type == LibraryType.Playlist)
                id = cursor.getColumnIndex("_id");
            else if (type == LibraryType.Track)
                id = cursor.getColumnIndex("_id");
            else if (type == LibraryType.Album)
                id = cursor.getColumnIndex("_id");
            else if (type == LibraryType.Artist)
                id = cursor.getColumnIndex("_id");
            else if (type == LibraryType.Genre)
                id = cursor.getColumnIndex("_id");
            else if (type == LibraryType.Composer || type == LibraryType.Year)
                id = 0;
        } else {
            if (type == LibraryType.Playlist) {
                // Below level ZERO a Playlist key must be a Long, because this cast throws for any
                // other type; the comparisons unbox it numerically.
                Long playlistId = (Long) key;
                if (playlistId == -100 /*Favorites*/)
                    id = -1;
                else if (playlistId == -101 /*Recently added*/)
                    id = cursor.getColumnIndex("_id");
                else
                    id = cursor.getColumnIndex("audio_id");
            } else {
                id = cursor.getColumnIndex("_id");
            }
        }
        return id;
    }

    /**
     * A null projection returns every column; the caller must close the cursor.
     */
    public static Cursor queryAlbumById(long id) {
        return CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, String.format(Locale.US, "%s == %d", BaseColumns._ID, id), null, null);
    }

    public static Cursor queryTrackById(long id) {
        return CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, String.format(Locale.US, "%s == %d", BaseColumns._ID, id), null, null);
    }

    /**
     * Prefix match on the file path, sorted by path: "/music/a" becomes _data LIKE '/music/a%'.
     * Returns null when no app context is available.
     */
    public static Cursor queryTracksByPath(String path) {
        Context context = CommonUtils.getAppContext();
        if (context == null)
            return null;

        String _path = path.replaceAll("'", "''");
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, String.format(Locale.US, "%s LIKE '%s%%'", "_data", _path), null, "_data");
        return cursor;
    }

    /**
     * Album list with the song count and first year; a search "rock" adds album Like '%rock%', and
     * an empty search lists every album.
     */
    public static Cursor queryAlbums() {
        final String[] columns = {BaseColumns._ID, "album", "artist", "minyear", "numsongs"};

        String where = null;
        if (PanelMusicLibrary.getSearchText().length() > 0) {
            where = String.format(Locale.US, "%s Like '%%%s%%'", "album", PanelMusicLibrary.getSearchText().replace("'", "''"));
        }

        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.AlbumsSortBy, String.class), Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.AlbumsSortOrderASC, Boolean.class) ? "ASC" : "DESC");
        return CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, where, null, sortOrder);
    }

    /**
     * Artist list with album and track counts, filtered on the artist name when search text is
     * present.
     */
    public static Cursor queryArtists() {
        final String[] columns = {BaseColumns._ID, "artist", "number_of_albums", "number_of_tracks"};
        String where = null;

        if (PanelMusicLibrary.getSearchText().length() > 0) {
            where = String.format(Locale.US, "%s Like '%%%s%%'", "artist", PanelMusicLibrary.getSearchText().replace("'", "''"));
        }

        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.ArtistsSortBy, String.class), Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.ArtistsSortOrderASC, Boolean.class) ? "ASC" : "DESC");

        return CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns, where, null, sortOrder);
    }

    /**
     * Genre list with id and name, filtered on the genre name when search text is present.
     */
    public static Cursor queryGenres() {
        final String[] columns = {BaseColumns._ID, "name"};

        String where = null;

        if (PanelMusicLibrary.getSearchText().length() > 0) {
            where = String.format(Locale.US, "%s Like '%%%s%%'", "name", PanelMusicLibrary.getSearchText().replace("'", "''"));
        }

        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.GenresSortBy, String.class), Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.GenresSortOrderASC, Boolean.class) ? "ASC" : "DESC");

        return CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, columns, where, null, sortOrder);
    }

    /**
     * The two synthetic rows are added ahead of the MediaStore playlists, so they always come
     * first whatever the search text or sort order. Their ids -100 and -101 are the ones checked
     * in queryPlaylist, columnIndexFor and itemAt.
     */
    public static Cursor queryPlaylists() {
        MatrixCursor favourites = new MatrixCursor(new String[]{"_id", "name"});

        favourites.addRow(new Object[]{-100L, CommonUtils.getStringOrEmpty(R.string.favourites)});
        favourites.addRow(new Object[]{-101L, CommonUtils.getStringOrEmpty(R.string.recently_added)});

        final String[] columns = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};

        String where = null;

        if (PanelMusicLibrary.getSearchText().length() > 0) {
            where = String.format(Locale.US, "%s Like '%%%s%%'", MediaStore.Audio.Playlists.NAME, PanelMusicLibrary.getSearchText().replace("'", "''"));
        }

        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.PlaylistSortBy, String.class), Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.PlaylistSortOrderASC, Boolean.class) ? "ASC" : "DESC");

        Cursor playlists = CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns,
                where,
                null, sortOrder);

        return new MergeCursor(new Cursor[]{favourites, playlists});
    }

    /**
     * Only rows with is_music > 0 are listed, and any search text matches on the title.
     */
    public static Cursor queryTracks() {
        final String[] columns = {BaseColumns._ID, "title", "album", "artist", "duration", "_data"};

        String where = null;

        if (PanelMusicLibrary.getSearchText().length() == 0)
            where = String.format(Locale.US, "%s > 0", AudioColumns.IS_MUSIC);
        else
            where = String.format(Locale.US, "%s > 0 And %s Like '%%%s%%'", AudioColumns.IS_MUSIC, "title", PanelMusicLibrary.getSearchText().replace("'", "''"));
        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.TracksSortBy, String.class), Preferences.getInstance(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.TracksSortOrderASC, Boolean.class) ? "ASC" : "DESC");

        return CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, null, sortOrder);
    }

    /**
     * Returns the key of the row at a zero-based position: moveToFirst and then move(position)
     * puts position 3 on row 3. Composer and Year give a String, which can be null. The favourites
     * playlist gives the file path String from the TrackColumn.FILE_PATH index. Every other case
     * gives a Long, matching the casts loadQueryResult applies to key.
     */
    public static Object itemAt(Cursor cursor, int position, LibraryType type, DepthLevel level, Object key) {
        int id = columnIndexFor(cursor, type, level, key);
        cursor.moveToFirst();
        Object _id = null;
        cursor.move(position);
        if (level == DepthLevel.ZERO) {
            if (type == LibraryType.Composer || type == LibraryType.Year)
                _id = cursor.getString(id);
            else
                _id = cursor.getLong(id);
        } else {
            if (type == LibraryType.Playlist) {
                Long playlistId = (Long) key;
                if (playlistId == -100 /*Favorites*/)
                    _id = cursor.getString(com.priribex.musicplayer3d.db.TrackColumn.FILE_PATH.getIndex());
                else if (playlistId == -101 /*Recently added*/)
                    _id = cursor.getLong(id);
                else
                    _id = cursor.getLong(id);
            } else {
                _id = cursor.getLong(id);
            }
        }

        return _id;
    }

    /**
     * Adds up the duration column over every row; for example, rows of 180000, 200000 and 220000
     * give 600000. A null or empty cursor gives 0. On return the cursor sits after its last row,
     * so callers must reposition it before reading.
     */
    public static long sumDuration(Cursor result) {
        long totalDuration = 0;

        if (result != null && result.getCount() != 0) {
            result.moveToFirst();

            while (result.getPosition() < result.getCount()) {
                int indexDur = result.getColumnIndex("duration");
                long duration = result.getLong(indexDur);
                totalDuration += duration;
                result.moveToNext();
            }
        }

        return totalDuration;
    }

    /**
     * Runs one top-level query per entry of types on the thread pool and hands both arrays to
     * onLoadedAll.
     */
    public static void loadCursors(LibraryType[] types, LoadCallback callback) {
        CommonUtils.executeTask(AsyncTask.THREAD_POOL_EXECUTOR, new CommonUtils.AsyncCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public Object runInBackground(Object[] params) {
                // cursors[i] always belongs to types[i]. A slot stays null when its query throws,
                // which is only logged, or when its type matches none of the branches. The other
                // slots are still filled.
                Cursor[] cursors = new Cursor[types.length];
                for (int i = 0; i < types.length; i++) {
                    try {
                        if (types[i] == LibraryType.Playlist)
                            cursors[i] = MediaCursors.queryPlaylists();
                        else if (types[i] == LibraryType.Track)
                            cursors[i] = MediaCursors.queryTracks();
                        else if (types[i] == LibraryType.Album)
                            cursors[i] = MediaCursors.queryAlbums();
                        else if (types[i] == LibraryType.Artist)
                            cursors[i] = MediaCursors.queryArtists();
                        else if (types[i] == LibraryType.Genre)
                            cursors[i] = MediaCursors.queryGenres();
                        else if (types[i] == LibraryType.Composer || types[i] == LibraryType.Year) {
                            cursors[i] = MediaCursors.queryComposersOrYears(types[i] == LibraryType.Composer);
                        }
                    } catch (Exception e) {
                        CommonUtils.logException(e);
                    }
                }

                return cursors;
            }

            @Override
            public void onResult(Object result) {
                callback.onLoadedAll(types, (Cursor[]) result);
            }

        });
    }

    /**
     * At level ZERO only the list cursor is set, so duration stays 0 and name stays empty. Below
     * it, key is a Long for playlists, albums, artists and genres and a String for composers and
     * years. Album uses key at level ONE and key2 at deeper levels. Track below ZERO returns an
     * empty QueryResult with a null cursor.
     */
    public static void loadQueryResult(LibraryType type, DepthLevel level, Object key, Object key2, LoadCallback callback) {
        CommonUtils.executeTask(AsyncTask.THREAD_POOL_EXECUTOR, new CommonUtils.AsyncCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public Object runInBackground(Object[] result) {
                QueryResult queryResult = new QueryResult();
                if (level == DepthLevel.ZERO) {
                    if (type == LibraryType.Playlist)
                        queryResult.cursor = MediaCursors.queryPlaylists();
                    else if (type == LibraryType.Track)
                        queryResult.cursor = MediaCursors.queryTracks();
                    else if (type == LibraryType.Album)
                        queryResult.cursor = MediaCursors.queryAlbums();
                    else if (type == LibraryType.Artist)
                        queryResult.cursor = MediaCursors.queryArtists();
                    else if (type == LibraryType.Genre)
                        queryResult.cursor = MediaCursors.queryGenres();
                    else if (type == LibraryType.Composer || type == LibraryType.Year) {
                        queryResult.cursor = MediaCursors.queryComposersOrYears(type == LibraryType.Composer);
                    }
                }
                else {
                    if (type == LibraryType.Playlist) {
                        queryResult = MediaCursors.queryPlaylist((Long) key);
                    } else if (type == LibraryType.Album) {
                        queryResult = MediaCursors.queryAlbum(level == DepthLevel.ONE ? (Long) key : (Long) key2);
                    } else if (type == LibraryType.Artist) {
                        queryResult = MediaCursors.queryArtist((Long) key);
                    } else if (type == LibraryType.Genre) {
                        queryResult = MediaCursors.queryGenre((Long) key);
                    } else if (type == LibraryType.Composer || type == LibraryType.Year) {
                        queryResult = MediaCursors.queryComposerOrYear(type == LibraryType.Composer, (String) key);
                    }
                }

                return queryResult;
            }

            @Override
            public void onResult(Object result) {
                // getClass().equals matches exact classes only, so a result whose class is a
                // subclass of Exception matches neither branch and no callback is called.
                if (result == null) {
                    callback.onError(type, new Exception("Error!"));
                } else if (result.getClass().equals(Exception.class)) {
                    callback.onError(type, (Exception) result);
                } else if (result.getClass().equals(QueryResult.class)) {
                    QueryResult qr = (QueryResult) result;
                    callback.onLoaded(type, qr.cursor, qr.duration, qr.name, qr.year);
                }
            }

        });
    }

    /**
     * Groups the music rows by composer or by year in Java and returns one row per group. Column
     * "0" holds the key, "1" the total duration and "2" the track count. Rows (A,100), (B,50),
     * (A,30) give A,130,2 and B,50,1. Search text filters on the track title, not the group key.
     */
    public static Cursor queryComposersOrYears(boolean composer) {
        final String groupBy = composer ? "composer" : "year";
        final String[] columns = {"composer", "duration", "year"};

        String where;
        if (PanelMusicLibrary.getSearchText().length() == 0)
            where = String.format(Locale.US, "%s > 0", AudioColumns.IS_MUSIC);
        else
            where = String.format(Locale.US, "%s > 0 And %s Like '%%%s%%'", AudioColumns.IS_MUSIC, "title", PanelMusicLibrary.getSearchText().replace("'", "''"));
        // The sort is applied to the track rows before grouping; groups keep the order in which
        // they are first seen, so the sort carries over to the groups when it is on the grouped
        // column.
        String sortOrder = String.format(Locale.US, "%s COLLATE NOCASE %s", Preferences.getInstance(CommonUtils.getAppContext()).getValue(composer ? Preferences.PrefKey.ComposersSortBy : Preferences.PrefKey.YearsSortBy, String.class), Preferences.getInstance(CommonUtils.getAppContext()).getValue(composer ? Preferences.PrefKey.ComposersSortOrderASC : Preferences.PrefKey.YearsSortOrderASC, Boolean.class) ? "ASC" : "DESC");

        Cursor cursor = CommonUtils.getAppContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, null, sortOrder);

        //Group By
        HashMap<String, GroupStats> map = new HashMap<String, GroupStats>();
        ArrayList<String> keys = new ArrayList<String>();
        // A new cursor starts before its first row, so the first moveToNext lands on row 0.
        while (cursor != null && cursor.moveToNext()) {
            // Year is read as a String so that both groupings share one key type. A HashMap allows
            // a null key, so all tracks with no value form a single null group, which
            // queryComposerOrYear matches with "is NULL".
            String key = cursor.getString(cursor.getColumnIndex(groupBy));
            long duration = cursor.getLong(cursor.getColumnIndex("duration"));

            GroupStats stats = map.get(key);
            if (stats == null) {
                stats = new GroupStats();
                // keys records the order in which groups are first seen, because HashMap iteration
                // has no defined order.
                keys.add(key);
            }
            stats.totalDuration += duration;
            stats.count++;

            map.put(key, stats);
        }
        // The source cursor is closed here because only the MatrixCursor built from it is
        // returned.
        if (cursor != null) cursor.close();

        MatrixCursor result = new MatrixCursor(new String[]{"0", "1", "2"});

        for (String key : keys) {
            GroupStats stats = map.get(key);
            result.addRow(new Object[]{key, stats.totalDuration, stats.count});
        }

        return result;
    }

    /**
     * Running totals for one composer or year group, filled while scanning the track rows.
     */
    private static class GroupStats {

        long totalDuration = 0;
        int count = 0;
    }
}

/*
 * Static MediaStore helpers for audio playlists. They find a playlist id by name, create a
 * playlist if needed, map all playlists, fetch a name by id and append tracks from a cursor as
 * members. Members are written in one bulkInsert, with play orders continuing after the playlist's
 * current highest. insertPlaylistMembers uses AppService.getInstance()'s content resolver, while
 * the other methods use the given context.
 */
package app.images;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MediaQueries;

import java.util.Locale;

import tables.FileColumn;
import tables.TrackTable;

public class PlaylistUtils {

    /**
     * Returns the row count that bulkInsert reports. It returns 0 if the cursor is already closed,
     * if a track id cannot be resolved, or if any exception is caught and logged. When
     * releaseCursor is true, the finally block closes the cursor on each of these paths.
     */
    public static int insertPlaylistMembers(long playlistId, Cursor cursor, boolean releaseCursor) {
        int count = 0;

        try {
            if (cursor.isClosed())
                return count;

            // Three column names are tried in turn and the first one found is used. The path is
            // read only for rows where the cursor has no _ID column.
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
            if (dataColumnIndex < 0)
                dataColumnIndex = cursor.getColumnIndex(TrackTable.Column.DATA.columnName());
            if (dataColumnIndex < 0)
                dataColumnIndex = cursor.getColumnIndex(FileColumn.FILE_PATH.columnName());

            // Sorting PLAY_ORDER in descending order puts the current maximum first. New members
            // start one past it: with a highest order of 4 the inserted rows get 5, 6, 7, and an
            // empty playlist starts at 0.
            long orderCount = 0;
            Cursor c = AppService.getInstance().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), new String[]{
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER
            }, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
            if (c != null) {
                if (c.moveToFirst()) {
                    orderCount = c.getLong(0) + 1;
                }
                c.close();
            }

            // One slot per cursor row; an empty cursor sends an empty array to bulkInsert.
            ContentValues[] values = new ContentValues[cursor.getCount()];

            cursor.moveToFirst();
            for (int j = 0; j < cursor.getCount(); j++) {
                Long id = null;

                int idIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);
                if (idIndex == -1) {
                    // no id column: look the track up by its file path
                    Cursor ca = MediaQueries.queryTracksByPath(cursor.getString(dataColumnIndex));
                    if (ca != null) {
                        try {
                            if (ca.moveToFirst())
                                id = ca.getLong(ca.getColumnIndex(MediaStore.Audio.Playlists.Members._ID));
                        } finally {
                            ca.close();
                        }
                    }
                } else {
                    id = cursor.getLong(idIndex);
                }

                // One unresolved track abandons the whole batch before anything is inserted; the
                // finally block still runs.
                if (id == null)
                    return count;

                values[j] = new ContentValues();
                values[j].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, j + orderCount);
                values[j].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);

                cursor.moveToNext();
            }

            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            count = AppService.getInstance().getContentResolver().bulkInsert(uri, values);
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            if (releaseCursor)
                cursor.close();
        }

        return count;
    }

    public static long getOrCreatePlaylist(Context context, String name) {
        // findPlaylistId returns -1 when no playlist has this name, so any positive id means the
        // playlist already exists.
        long id = findPlaylistId(context, name);
        if (id > 0)
            return id;

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Playlists.NAME, name);
        // The new row's id is read back through the returned uri. If insert returns null or the
        // query yields no row, the -1 from the lookup is returned.
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues);
        if (uri != null) {
            Cursor c = context.getContentResolver().query(uri, new String[]{
                    MediaStore.Audio.Playlists._ID
            }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
                c.close();
            }
        }

        return id;
    }

    public static LongSparseArray<String> getPlaylistMap(Context context) {
        // LongSparseArray keeps entries ordered by key, so iterating by index follows playlist id,
        // not the NAME ASC order of the query.
        LongSparseArray<String> map = new LongSparseArray<>(10);

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        }, "", null, MediaStore.Audio.Playlists.NAME + " ASC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                map.put(cursor.getLong(0), cursor.getString(1));
            }
            cursor.close();
        }

        return map;
    }

    public static long findPlaylistId(Context context, String name) {
        // The name is bound as a selection argument instead of being formatted into the SQL, so
        // quotes in it need no escaping. String.valueOf turns a null name into the text "null".
        // When several playlists share a name, the first row returned wins.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Playlists._ID,
                },
                String.format(Locale.US, "%s=?", MediaStore.Audio.Playlists.NAME),
                new String[]{String.valueOf(name)}, null);

        long id = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }

        return id;
    }

    public static String getPlaylistName(Context context, long playlistId) {
        // The id is formatted straight into the selection, for example _id=42. An unknown id
        // returns the initial empty name.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Playlists.NAME
                },
                String.format(Locale.US, "%s=%d", MediaStore.Audio.Playlists._ID, playlistId),
                null, null);

        String name = "";

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }

        return name;
    }
}

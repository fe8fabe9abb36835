/*
 * Reads and writes the favourite flag of tracks in the TableTrackDetails table of the shared
 * database from DatabaseHelper, keyed by file path. queryFavourites returns a cursor of favourite
 * paths ordered by the user's sort preferences. isFavourite and setFavourite read and store one
 * track's flag; setFavourite inserts a row when the path has none. toggleFavourite chains the two
 * on a pool thread under a class-wide lock and passes the resulting value to an optional callback.
 */
package com.priribex.musicplayer3d;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.priribex.musicplayer3d.db.DatabaseHelper;
import com.priribex.musicplayer3d.db.TrackColumn;

import java.util.Locale;

public class FavouriteTracks {

    public interface FavouriteCallback {
        void onFavouriteChanged(String trackFilePath, boolean newValue);
    }

    /**
     * Builds the ORDER BY clause from the stored sort column and direction, compared without
     * regard to case. For example, a sort column X with ascending order gives "X COLLATE NOCASE
     * ASC". The caller owns the returned cursor and must close it.
     */
    public static Cursor queryFavourites() {
        String sortColumn = Preferences.getPreferences(CommonUtils.getAppContext())
                .get(Preferences.PrefKey.TracksSortBy, String.class);
        boolean asc = Preferences.getPreferences(CommonUtils.getAppContext())
                .get(Preferences.PrefKey.TracksSortOrderASC, Boolean.class);
        String query = String.format(Locale.US, "%s COLLATE NOCASE %s",
                sortColumn,
                asc ? "ASC" : "DESC");

        // Only rows whose flag equals 1 are selected, and only the file path column is returned.
        String queryFormat = "Select %s From %s Where %s=1 Order By %s";
        queryFormat = String.format(queryFormat,
                TrackColumn.FILE_PATH.getColumnName(),
                "TableTrackDetails",
                TrackColumn.IS_FAVOURITE.getColumnName(),
                query);
        query = queryFormat;
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        return database.rawQuery(query, null);
    }

    /**
     * Returns false when the path has no row, when the flag read back is zero, or when the query
     * throws; the exception is logged. Any positive flag counts as favourite.
     */
    public static boolean isFavourite(String trackFilePath) {
        boolean favourite = false;
        try {
            // Single quotes are doubled because the path sits inside a quoted SQL literal, so a
            // path like it's.mp3 becomes it''s.mp3.
            trackFilePath = trackFilePath.replaceAll("'", "''");
            String queryFormat = "Select %s From %s Where %s='%s'";
            String query = String.format(queryFormat,
                    TrackColumn.IS_FAVOURITE.getColumnName(),
                    "TableTrackDetails",
                    TrackColumn.FILE_PATH.getColumnName(),
                    trackFilePath);

            SQLiteDatabase database = DatabaseHelper.getDatabase();
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is read, and column 0 is the flag, the only
                    // selected column.
                    favourite = cursor.getInt(0) > 0;
                }
                cursor.close();
            }
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
        return favourite;
    }

    /**
     * Looks the path up first. If it has no row, a new row with path and flag is inserted;
     * otherwise the flag of the existing row is updated. Returns true only if the insert yields a
     * row id or the update touches exactly one row. On an exception it logs and returns false.
     */
    public static boolean setFavourite(String trackFilePath, boolean favourite) {
        boolean success = false;
        try {
            SQLiteDatabase database = DatabaseHelper.getDatabase();

            String queryFormat = "Select * From %s Where %s='%s'";
            String query = String.format(queryFormat,
                    "TableTrackDetails",
                    TrackColumn.FILE_PATH.getColumnName(),
                    trackFilePath.replaceAll("'", "''"));
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    // The path goes in unescaped here because ContentValues are bound as
                    // parameters, not spliced into the SQL text.
                    values.put(TrackColumn.FILE_PATH.getColumnName(), trackFilePath);
                    values.put(TrackColumn.IS_FAVOURITE.getColumnName(), favourite);
                    success = database.insert("TableTrackDetails",
                            null, values) != -1;
                } else {
                    ContentValues values = new ContentValues();
                    values.put(TrackColumn.IS_FAVOURITE.getColumnName(), favourite);
                    success = database.update("TableTrackDetails",
                            values,
                            String.format(Locale.US, "%s='%s'",
                                    TrackColumn.FILE_PATH.getColumnName(),
                                    trackFilePath.replaceAll("'", "''")),
                            null) == 1;
                }
                cursor.close();
            }
        } catch (Exception ex) {
            CommonUtils.logException(ex);
            success = false;
        }
        return success;
    }

    /**
     * Runs the read-then-write in the background. Toggles hold the class lock, so they run one at
     * a time, and two quick toggles cannot both read the same old value.
     */
    public static void toggleFavourite(final String trackFilePath, final FavouriteCallback callback) {
        CommonUtils.executeTask(AsyncTask.THREAD_POOL_EXECUTOR, new CommonUtils.AsyncCallback() {
            @Override
            public Object runInBackground(Object[] args) {
                synchronized (FavouriteTracks.class) {
                    boolean isFav = isFavourite(trackFilePath);
                    boolean flag = setFavourite(trackFilePath, !isFav);
                    // If the write failed the flag is unchanged and the old value is reported;
                    // otherwise the new value is reported.
                    return flag ? !isFav : isFav;
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object result) {
                // With a null callback the result is simply dropped.
                if (callback != null)
                    callback.onFavouriteChanged(trackFilePath, (boolean) result);
            }
        });

    }
}

/*
 * Reads and writes a per-track favourite flag in the track-details table, keyed by file path.
 * Queries use string-built SQL with single quotes doubled, and any error is logged and reported as
 * false. toggleFavourite reads the current flag and writes its opposite on a background thread,
 * then reports the resulting state to a listener.
 */
package com.priribex.musicplayer3d;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import database.DatabaseHelper;
import database.MediaColumn;

import java.util.Locale;

public class FavouriteTracks
{
    public interface FavouriteListener
    {
        void onFavouriteChanged(String filePath, boolean isFavourite);
    }

    /**
     * Returns a cursor with only the file-path column of rows whose favourite column is 1, sorted
     * by the saved sort preferences; the caller owns and must close it.
     */
    public static Cursor queryFavourites()
    {
        String sortBy = Preferences.getInstance(AppUtils.getContext()).get(Preferences.PreferenceKey.TracksSortBy, String.class);
        boolean sortOrderASC = Preferences.getInstance(AppUtils.getContext()).get(Preferences.PreferenceKey.TracksSortOrderASC, Boolean.class);
        // For example, a saved sort column of title with ascending order gives "title COLLATE
        // NOCASE ASC", so sorting ignores letter case.
        String orderBy = String.format(Locale.US, "%s COLLATE NOCASE %s", sortBy, sortOrderASC ? "ASC" : "DESC");

        String sql = String.format("Select %s From %s Where %s=1 Order By %s",
                MediaColumn.FILE_PATH.getName(),
                "TableTrackDetails",
                MediaColumn.IS_FAVOURITE.getName(),
                orderBy);

        return DatabaseHelper.getDatabase().rawQuery(sql, null);
    }

    public static boolean isFavourite(String filePath)
    {
        boolean isFavourite = false;

        try
        {
            // Single quotes in the path are doubled so it fits inside the quoted literal, e.g.
            // O'Neil.mp3 becomes O''Neil.mp3.
            String sql = String.format("Select %s From %s Where %s='%s'",
                    MediaColumn.IS_FAVOURITE.getName(),
                    "TableTrackDetails",
                    MediaColumn.FILE_PATH.getName(),
                    filePath.replaceAll("'", "''"));

            Cursor cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
            if(cursor != null)
            {
                // No matching row leaves the result false, and any value above zero counts as
                // favourite.
                isFavourite = cursor.moveToFirst() && cursor.getInt(0) > 0;
                cursor.close();
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
        }

        return isFavourite;
    }

    /**
     * Inserts a row when none exists for the path and updates the flag otherwise; returns true
     * only if that single write succeeded.
     */
    public static boolean setFavourite(String filePath, boolean isFavourite)
    {
        boolean result = false;

        try
        {
            String sql = String.format("Select * From %s Where %s='%s'",
                    "TableTrackDetails",
                    MediaColumn.FILE_PATH.getName(),
                    filePath.replaceAll("'", "''"));

            SQLiteDatabase db = DatabaseHelper.getDatabase();

            Cursor cursor = db.rawQuery(sql, null);
            if(cursor != null)
            {
                if(cursor.getCount() == 0)
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaColumn.FILE_PATH.getName(), filePath);
                    values.put(MediaColumn.IS_FAVOURITE.getName(), isFavourite);
                    // The insert reports failure as -1.
                    result = -1 != db.insert("TableTrackDetails", null, values);
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaColumn.IS_FAVOURITE.getName(), isFavourite);
                    // Success requires exactly one updated row, so zero or several rows for the
                    // same path return false.
                    result = 1 == db.update("TableTrackDetails", values,
                            String.format(Locale.US, "%s='%s'", MediaColumn.FILE_PATH.getName(), filePath.replaceAll("'", "''")),
                            null);
                }

                cursor.close();
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e);
        }

        return result;
    }

    public static void toggleFavourite(String filePath, FavouriteListener listener)
    {
        AppUtils.executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.AsyncCallback()
        {
            @Override
            public void onStart()
            {

            }

            @Override
            public Object computeInBackground(Object[] params)
            {
                boolean oldStatus = isFavourite(filePath);
                boolean newStatus = setFavourite(filePath, !oldStatus);

                // If the write succeeded the flipped value is reported, otherwise the old one: old
                // false with a good write gives true, and a failed write gives false.
                return newStatus ? !oldStatus : oldStatus;
            }

            @Override
            public void onResult(Object result)
            {
                if(listener != null)
                {
                    listener.onFavouriteChanged(filePath, (Boolean)result);
                }
            }
        });
    }
}

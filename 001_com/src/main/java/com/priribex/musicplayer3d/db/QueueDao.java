/*
 * Stores the play queue as (PlayOrder, path) rows in TableQueue. Inserts either clear the queue
 * and number from 0, or append after the highest existing PlayOrder, numbering consecutively;
 * queryQueue returns rows sorted by PlayOrder. Each insert batch runs in one transaction, failed
 * rows are logged and skipped, and the number of rows inserted is returned.
 */
package com.priribex.musicplayer3d.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priribex.musicplayer3d.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

public class QueueDao
{
  /**
   * Returns how many rows were deleted.
   */
  public static int clearQueue() {
    return DatabaseHelper.getDatabase().delete(TableName, null, null);
  }

  /**
   * The caller owns the returned cursor and must close it.
   */
  public static Cursor queryQueue() {
    final String query = String.format(
            Locale.US, "Select * From %s Order By %s", TableName, Column.PLAY_ORDER.getColumnName()
    );
    return DatabaseHelper.getDatabase().rawQuery(query, null);
  }

  public static int maxPlayOrder() {
    int maxOrder = -1;
    final String query = String.format(
            Locale.US, "Select Max(%s) From %s", Column.PLAY_ORDER.getColumnName(), TableName
    );
    final Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        // The query returns a single Max column, read at PLAY_ORDER's index 0.
        maxOrder = cursor.getInt(Column.PLAY_ORDER.getIndex());
      }
      cursor.close();
    }
    return maxOrder;
  }

  public static int insertFromCursor(final Cursor cursor, final int pathColumnIndex, final boolean append) {
    int totalRowsInserted = 0;
    int playOrder;
    if (append) {
      // Combined with the pre-increment below, appending after a maximum of 4 makes the first new
      // row 5; replacing starts from -1 and gives 0.
      playOrder = maxPlayOrder();
    } else {
      clearQueue();
      playOrder = -1;
    }
    final SQLiteDatabase database = DatabaseHelper.getDatabase();
    try {
      cursor.moveToFirst();
      ++playOrder;
      database.beginTransaction();
      // The do-while inserts the current row before testing moveToNext, so the first row is taken
      // before advancing.
      do {
        try {
          final ContentValues values = new ContentValues();
          // Post-increment means a failed insert still uses its number, leaving a gap in
          // PlayOrder.
          values.put(Column.PLAY_ORDER.columnName, playOrder++);
          values.put(Column.DATA.columnName, cursor.getString(pathColumnIndex));
          database.insertOrThrow(TableName, null, values);
          ++totalRowsInserted;
        } catch (final Exception e) {
          CommonUtils.logException(e);
        }
      } while (cursor.moveToNext());
      // Row-level catches keep the transaction marked successful, so rows that did insert are
      // committed.
      database.setTransactionSuccessful();
    } catch (final Exception e) {
      CommonUtils.logException(e);
    } finally {
      database.endTransaction();
    }
    return totalRowsInserted;
  }

  public static int insertPaths(String rootFolder, ArrayList<String> files, boolean append) {
    int playOrder;
    int totalRowsInserted = 0;
    if (append) {
      playOrder = maxPlayOrder();
      ++playOrder;
    } else {
      playOrder = 0;
      clearQueue();
    }
    final SQLiteDatabase database = DatabaseHelper.getDatabase();
    database.beginTransaction();
    for (int i = 0; i < files.size(); ++i) {
      try {
        final ContentValues values = new ContentValues();
        values.put(Column.PLAY_ORDER.columnName, playOrder++);
        // Example: rootFolder "/music" and "a.mp3" become "/music/a.mp3".
        values.put(Column.DATA.columnName, rootFolder + "/" + files.get(i));
        database.insertOrThrow(TableName, null, values);
        ++totalRowsInserted;
      } catch (Exception e) {
        CommonUtils.logException(e);
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
    return totalRowsInserted;
  }

  public static final String TableName = "TableQueue";

  /**
   * index is the position in a Select * row, matching the table's column order: PlayOrder first,
   * _data second.
   */
  public enum Column
  {
    PLAY_ORDER ( 0, "PlayOrder" ),
    DATA       ( 1, "_data"     );

    private int index;
    private String columnName;

    Column(int index, String columnName) {
      this.index   = index;
      this.columnName = columnName;
    }

    public int getIndex() {
      return index;
    }

    public String getColumnName() {
      return columnName;
    }
  }

}

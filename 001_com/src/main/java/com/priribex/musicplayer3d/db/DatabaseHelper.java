/*
 * Opens the app's single SQLite database through a lazily built SQLiteOpenHelper and creates the
 * track-details and play-queue tables when the file is first created. The schema is at version 1
 * and onUpgrade does nothing, so tables are only made for a new file.
 */
package com.priribex.musicplayer3d.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priribex.musicplayer3d.CommonUtils;

public class DatabaseHelper extends SQLiteOpenHelper
{
  private DatabaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
    super(context, name, factory, version);
  }

  /**
   * Created once inside the synchronized getDatabase, so concurrent first calls cannot build two
   * helpers.
   */
  private static DatabaseHelper sHelper;

  /**
   * Builds the helper once and returns its shared writable database.
   */
  public static synchronized SQLiteDatabase getDatabase() {
    if (sHelper == null) {
      sHelper = new DatabaseHelper(CommonUtils.getAppContext(), "appDb_v3.db", null, 1);
    }
    return sHelper.getWritableDatabase();
  }

  @Override
  public void onCreate(final SQLiteDatabase db) {
    // _data is UNIQUE, so a file path can have only one details row.
    db.execSQL("CREATE TABLE TableTrackDetails (_data TEXT UNIQUE NOT NULL, _id BIGINT, title TEXT, album TEXT, artist TEXT, duration BIGINT, track INTEGER, IsFavourite BOOLEAN NOT NULL, PlayCount INTEGER NOT NULL DEFAULT (0), PlayedOn DATETIME, SeekerSampleValues BLOB, SeekerSampleValues_land BLOB, DspSettingsValue BLOB)");
    // INTEGER PRIMARY KEY makes PlayOrder the rowid alias, so each queue position must be unique.
    db.execSQL("CREATE TABLE TableQueue (PlayOrder INTEGER PRIMARY KEY ASC, _data TEXT)");
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
  }
}

/*
 * Reads and writes the device's MediaStore audio playlists through a content resolver.
 * insertIntoPlaylist appends the rows of a track cursor to a playlist after its existing members,
 * taking each track's id from an _id column or, failing that, by looking the track up by path. The
 * other methods find playlists by name or id, list them all, or create one by name.
 */
package com.priribex.musicplayer3d;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.LongSparseArray;

import com.priribex.musicplayer3d.db.QueueDao;
import com.priribex.musicplayer3d.db.TrackColumn;

import java.util.Locale;

public class PlaylistHelper {
	/**
	 * Returns the number of rows inserted. It returns 0 if the cursor is closed, if any track id
	 * can't be resolved, or if an exception is logged before the insert. The cursor is closed at
	 * the end only when closeCursor is set, early returns included.
	 */
	public static int insertIntoPlaylist(long id, Cursor cursor, boolean closeCursor) {
		int count = 0;
		try {
			if (cursor.isClosed()) {
				return 0;
			}
			// Tries the three known path column names in turn; the path is read only for rows that
			// lack an _id column.
			int pathCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			// No _data column? Check other known path columns
			if (pathCol < 0) {
				pathCol = cursor.getColumnIndex(QueueDao.Column.DATA.getColumnName());
			}
			if (pathCol < 0) {
				pathCol = cursor.getColumnIndex(TrackColumn.FILE_PATH.getColumnName());
			}
			// The start offset follows the highest PLAY_ORDER of the playlist's members, so new rows
			// come after the existing ones. The offset stays 0 for an empty playlist.
			long index = 0;

			//noinspection deprecation
			Cursor c = ((Service) AppService.getInstance()).getContentResolver().query(
					MediaStore.Audio.Playlists.Members.getContentUri("external", id),
					new String[]{
							MediaStore.Audio.Playlists.Members.PLAY_ORDER
					},
					null,
					null,
					MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
			if (c != null) {
				if (c.moveToFirst()) {
					// The rows are sorted descending, so the first holds the highest play order;
					// members at 0 to 4 give index 5.
					index = c.getLong(0) + 1;
				}
				c.close();
			}
			Long localTrackId;
			ContentValues[] contentValues = new ContentValues[cursor.getCount()];

			cursor.moveToFirst();
			int listLength = cursor.getCount();
			// Row i gets play order index + i, so with index 5 the rows get 5, 6, 7 and so on.
			for (int i = 0; i < listLength; i++) {
				localTrackId = null;
				int idCol = cursor.getColumnIndex(BaseColumns._ID);
				// No _id column: look the track up by its path
				if (idCol == -1) {
					String path = cursor.getString(pathCol);
					Cursor matrix = MediaCursors.queryTracksByPath(path);
					if (matrix != null) {
						try {
							if (matrix.moveToFirst()) {
								localTrackId = matrix.getLong(matrix.getColumnIndex(BaseColumns._ID));
							}
						} finally {
							matrix.close();
						}
					}
				} else {
					localTrackId = Long.valueOf(cursor.getLong(idCol));
				}

				if (localTrackId == null) {
					// A single unresolved track abandons the whole batch before bulkInsert, so
					// this call inserts either all rows or none.
					return 0;
				}
				contentValues[i] = new ContentValues();
				contentValues[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + index);
				contentValues[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, localTrackId);
				cursor.moveToNext();
			}

			//noinspection deprecation
			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
			//noinspection deprecation
			count = ((Service) AppService.getInstance()).getContentResolver().bulkInsert(uri, contentValues);
		} catch (Exception e) {
			CommonUtils.logException(e);
		} finally {
			if (closeCursor) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Returns the id of an existing playlist with this name when that id is positive. Otherwise it
	 * inserts one and reads its _ID back from the returned uri; if the insert or the read fails,
	 * the lookup result is returned, which is -1 when nothing was found.
	 */
	public static long getOrCreatePlaylist(Context context, String name) {
		long rowId = findPlaylistId(context, name);
		if (rowId > 0) {
			return rowId;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		if (uri != null) {
			String[] columns = new String[]{ MediaStore.Audio.Playlists._ID };
			Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					rowId = cursor.getLong(0);
				}
				cursor.close();
			}
		}
		return rowId;
	}

	/**
	 * Maps playlist id to name. LongSparseArray keeps its keys in ascending order, so iterating it
	 * follows ids rather than the query's name order; an empty map means no playlists or a null
	 * cursor.
	 */
	public static LongSparseArray<String> getAllPlaylists(Context context) {
		LongSparseArray<String> map = new LongSparseArray<String>(10);
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, "", null, MediaStore.Audio.Playlists.NAME + " ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				map.put(id, name);
			}
			cursor.close();
		}
		return map;
	}

	/**
	 * Passes the name as a selection argument. When several playlists share the name, the first
	 * row's id is returned, and -1 when none matches.
	 */
	public static long findPlaylistId(Context context, String name) {
		long id = -1;
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Audio.Playlists._ID },
				String.format(Locale.US, "%s=?", MediaStore.Audio.Playlists.NAME), new String[]{ name }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * Formats the id with Locale.US so its digits are plain ASCII in the selection; returns an
	 * empty string when no playlist has that id.
	 */
	public static String getPlaylistName(Context context, long id) {
		String playlist = "";
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Audio.Playlists.NAME },
				String.format(Locale.US, "%s=%d", MediaStore.Audio.Playlists._ID, id), null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				playlist = cursor.getString(0);
			}
			cursor.close();
		}
		return playlist;
	}
}

/*
 * Keeps the now-playing queue as a database cursor and loads new queues on a background thread.
 * Callers pass either a list of file paths or a library cursor to loadPaths or loadLibrary. The
 * CursorWorker thread writes them into the queue table through QueueDao, re-queries the whole
 * queue, and returns that cursor through a callback, where setCursor swaps it in. The cursor, its
 * cached count, the current position and the last play order are shared between the worker thread
 * and callers, and lock guards them. A cursor must be set, by a load or by restore, before seek,
 * getPath or playOrderAt is called.
 */
package com.priribex.musicplayer3d;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.UI.MusicLibrary.PageMusicLibrary;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.db.QueueDao;
import com.priribex.musicplayer3d.db.TrackColumn;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NowPlayingCursor {

	/**
	 * Guards cursor and currentPosition, since setCursor runs on the worker thread through the
	 * load callbacks while readers call from other threads.
	 */
	private final Object lock = new Object();
	private Cursor cursor = null;
	private int lastPlayOrder = 0;
	/**
	 * Zero-based row of the playing track in cursor; -1 until a cursor is first set.
	 */
	private int currentPosition = -1;
	/**
	 * Row count cached by setCursor; getCount reads it without the lock, unlike getCursorCount,
	 * which asks the live cursor.
	 */
	private int count = 0;
	private CursorWorker worker;

	/**
	 * Single background thread that drains load requests; of the requests pending when it wakes,
	 * only the newest is processed.
	 */
	private static class CursorWorker extends Thread {
		interface LoadCallback {
			void onLoaded(Cursor result);
		}

		/**
		 * Holds either a cursor to copy rows from or a base path with a list of paths, and process
		 * tells them apart by whether cursor is null. closeWhenDone hands ownership of the cursor
		 * to the worker.
		 */
		class CursorRequest {
			Cursor cursor = null;
			String path = null;
			ArrayList<String> paths = null;
			boolean replace;
			boolean closeWhenDone;

			CursorRequest(Cursor cursor, boolean replace, boolean closeWhenDone) {
				this.cursor = cursor;
				this.replace = replace;
				this.closeWhenDone = closeWhenDone;
			}

			CursorRequest(String path, ArrayList<String> paths, boolean replace) {
				this.path = path;
				this.paths = paths;
				this.replace = replace;
			}
		}

		final Object lock = new Object();
		ArrayList<CursorRequest> requests = new ArrayList<>(3);
		/**
		 * One shared callback that each enqueue overwrites, so the result of any processed request
		 * goes to the callback given last.
		 */
		LoadCallback loadCallback = null;

		public CursorWorker(NowPlayingCursor engine) {
			new WeakReference<>(engine);
		}

		public void enqueueCursor(Cursor cursor, boolean replace, boolean closeWhenDone, final LoadCallback loadCallback) {
			this.loadCallback = loadCallback;
			synchronized (lock) {
				requests.add(new CursorRequest(cursor, replace, closeWhenDone));
				// Wakes run if it is waiting on an empty list.
				lock.notify();
			}
		}

		public void enqueuePaths(String basePath, ArrayList<String> tracks, boolean replacePlaylist, final LoadCallback loadCallback) {
			this.loadCallback = loadCallback;
			synchronized (lock) {
				requests.add(new CursorRequest(basePath, tracks, replacePlaylist));
				lock.notify();
			}
		}

		/**
		 * Copies the request into the queue table, then re-queries the full queue and passes that
		 * new cursor to the callback, still on this worker thread.
		 */
		void process(CursorRequest r) {
			if (r == null) {
				return;
			}
			if (r.cursor == null) {
				QueueDao.insertPaths(r.path, r.paths, r.replace);
			} else {
				try {
					// Looks for the file path column under three names in turn, because library
					// cursors and queue cursors name it differently.
					int dataIndex = r.cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
					if (dataIndex < 0) {
						dataIndex = r.cursor.getColumnIndex(QueueDao.Column.DATA.getColumnName());
					}
					if (dataIndex < 0) {
						dataIndex = r.cursor.getColumnIndex(TrackColumn.FILE_PATH.getColumnName());
					}
					QueueDao.insertFromCursor(r.cursor, dataIndex, r.replace);
				} catch (Exception e) {
					CommonUtils.logException(e);
				} finally {
					// Runs even when the insert throws, so a cursor the worker owns is closed
					// either way.
					if (r.closeWhenDone && !r.cursor.isClosed()) {
						r.cursor.close();
					}
				}
			}
			Cursor cursor = QueueDao.queryQueue();
			loadCallback.onLoaded(cursor);
		}

		/**
		 * Closes the cursors the worker owns and sets requests to null; notifyAll then wakes run,
		 * which sees null and leaves its loop, ending the thread.
		 */
		public void shutdown() {
			if (requests == null) {
				return;
			}
			synchronized (lock) {
				// Cleanup pending cursor requests
				CursorRequest r;
				for (int i = 0; i < requests.size(); i++) {
					r = requests.get(i);
					if (r.closeWhenDone && r.cursor != null && !r.cursor.isClosed()) {
						r.cursor.close();
					}
				}
				requests.clear();
				requests = null;
				lock.notifyAll();
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					CursorRequest request;
					synchronized (lock) {
						while (requests != null && requests.size() == 0) {
							lock.wait();
						}
						if (requests == null) {
							break;
						}
						// Example: if requests a, b and c were queued before the worker woke, only
						// c is processed, and the cursors of a and b are closed when the worker
						// owns them.
						request = requests.get(requests.size() - 1);
						// Only process the last request, discard others
						for (int i = 0; i < requests.size() - 1; i++) {
							CursorRequest r = requests.get(i);
							if (r.closeWhenDone && r.cursor != null && !r.cursor.isClosed()) {
								r.cursor.close();
							}
						}
						requests.clear();
					}
					// The pause comes after the lock is released, so requests that arrive
					// meanwhile collect for the next turn of the loop, where again only the newest
					// is kept.
					Thread.sleep(500);
					process(request);
				} catch (Exception e) {
					CommonUtils.logException(e);
				}
			}
		}
	}

	public NowPlayingCursor() {
		worker = new CursorWorker(this);
		worker.start();
	}

	/**
	 * Scans from the first row for the first PLAY_ORDER equal to playOrder and returns that row's
	 * zero-based position and path. Returns null if the cursor is null, closed or empty, or has no
	 * such row; on a match the cursor is left on that row.
	 */
	private static Object[] findRow(Cursor cursor, int playOrder) {
		if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
			return null;
		}
		int playOrderIndex = cursor.getColumnIndex(QueueDao.Column.PLAY_ORDER.getColumnName());
		int dataIndex = cursor.getColumnIndex(QueueDao.Column.DATA.getColumnName());
		do {
			if (cursor.getInt(playOrderIndex) != playOrder) {
				continue;
			}
			int position = cursor.getPosition();
			String path = cursor.getString(dataIndex);
			return new Object[]{ position, path };
		} while (cursor.moveToNext());
		return null;
	}

	/**
	 * Thread safe way to get the current objects
	 */
	private String readPath() {
		synchronized (lock) {
			// Reads the row that seek left the cursor on, by the column's fixed index, and turns
			// each doubled single quote back into one.
			return cursor.getString(QueueDao.Column.DATA.getIndex()).replaceAll("''", "'");
		}
	}

	private int readPlayOrder() {
		synchronized (lock) {
			return cursor.getInt(QueueDao.Column.PLAY_ORDER.getIndex());
		}
	}

	/**
	 * Builds a one-row in-memory queue so one track can play before the full queue loads; a play
	 * order of -1 makes setCursor start at row 0.
	 */
	private void setSingleTrack(int playOrder, String path) {
		MatrixCursor matrix = new MatrixCursor(new String[]{
				QueueDao.Column.PLAY_ORDER.getColumnName(),
				QueueDao.Column.DATA.getColumnName() });
		matrix.addRow(new Object[]{ playOrder, path });
		setCursor(matrix, -1);
	}

	/**
	 * Thread safe set new cursor
	 */
	private void setCursor(Cursor newCursor, int newPlayOrder) {
		if (newCursor == null || newCursor.isClosed()) {
			return;
		}
		// Row 0 is used when newPlayOrder is negative or not found; for example, play order 7
		// found at row 4 gives currentPosition 4. lastPlayOrder takes newPlayOrder either way.
		int position = 0;
		if (newPlayOrder >= 0) {
			// findRow runs before the lock is taken because the new cursor is not shared yet.
			Object[] result = findRow(newCursor, newPlayOrder);
			if (result != null) {
				position = (Integer) result[0];
			}
		}
		synchronized (lock) {
			// Closes the previous cursor; the new one is then held here until the next swap or
			// clearCursor closes it.
			clearCursor();
			cursor = newCursor;
			cursor.moveToFirst();
			count = cursor.getCount();
			currentPosition = position;
			lastPlayOrder = newPlayOrder;
			// The shuffle order is rebuilt while the lock is still held and after count reflects
			// the new queue.
			Engine.getInstance().rebuildShuffle();
		}
	}

	private void loadPathsInternal(final String basePath, final ArrayList<String> paths, final int position, final boolean replaceQueue, final boolean playNow, final PlaybackCallback callback) {
		worker.enqueuePaths(basePath, paths, replaceQueue, new CursorWorker.LoadCallback() {
			@Override
			public void onLoaded(Cursor cursor) {
				setCursor(cursor, position);
				callback.onReady(false, playNow);
			}
		});
	}

	/**
	 * Builds the library cursor on the calling thread. A null or empty result calls onEmpty and
	 * queues nothing; otherwise the worker takes ownership of the cursor and closes it.
	 */
	private void loadLibraryInternal(final Object[] args, final String[] path, final PanelMusicLibrary.LibraryType type, final int position, final boolean replaceQueue, final boolean playNow, final PlaybackCallback callback) {
		Cursor cursor = PageMusicLibrary.buildCursor(args, path, type);
		if (cursor != null && cursor.getCount() > 0) {
			worker.enqueueCursor(cursor, replaceQueue, true, new CursorWorker.LoadCallback() {
				@Override
				public void onLoaded(Cursor cursor) {
					setCursor(cursor, position);
					callback.onReady(false, playNow);
				}
			});
		} else {
			callback.onEmpty();
		}
	}

	/**
	 * Closes and drops the current cursor
	 */
	public void clearCursor() {
		synchronized (lock) {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				cursor = null;
			}
		}
	}

	/**
	 * Drops the cursor and ends the worker thread, so no load is processed after this.
	 */
	public void release() {
		clearCursor();
		worker.shutdown();
	}

	public int getCursorCount() {
		synchronized (lock) {
			if (cursor == null || cursor.isClosed()) {
				return 0;
			}
			return cursor.getCount();
		}
	}

	public String getPath(int position) {
		seek(position, false);
		return readPath();
	}

	public int playOrderAt(int position) {
		seek(position, false);
		return readPlayOrder();
	}

	public int getLastPlayOrder() {
		return lastPlayOrder;
	}

	public int getCurrentPosition() {
		synchronized (lock) {
			return currentPosition;
		}
	}

	public int getCount() {
		return count;
	}

	/**
	 * Reuses the stored queue when it has rows and moves to the saved play order, then reports
	 * onResult(null, null). Otherwise it closes the empty cursor and asks Engine to rebuild the
	 * queue from the Track library, passing callback along.
	 */
	public void restore(ResultCallback callback) {
		Cursor cursor = QueueDao.queryQueue();
		boolean success = false;
		if (cursor != null && cursor.getCount() > 0) {
			int currentPlayingPlayOrder = Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Engine_LastPlayingPlayOrder, Integer.class);
			setCursor(cursor, currentPlayingPlayOrder);
			success = true;
		}
		if (!success) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			Engine.getInstance().playLibraryQueue(null, null, PanelMusicLibrary.LibraryType.Track, -1, null, true, false, callback);
		} else {
			callback.onResult(null, null);
		}
	}

	/**
	 * move is relative, so moving by desiredPosition after moveToFirst lands on that zero-based
	 * row; seek(3, false) leaves the cursor on the fourth row. A cursor must be set first.
	 */
	public NowPlayingCursor seek(int desiredPosition, boolean updateCurrentPosition) {
		synchronized (lock) {
			cursor.moveToFirst();
			cursor.move(desiredPosition);
			if (updateCurrentPosition) {
				setCurrentPosition(desiredPosition);
			}
		}
		return this;
	}

	public interface PlaybackCallback {
		boolean onReady(boolean waiting, boolean playNow);

		void onEmpty();
	}

	/**
	 * With a single file, it plays path/singleFile at once through onReady(true, false) and loads
	 * the whole list only when Engine calls completionCallback, which then reports onReady(false,
	 * true). Without one, onReady(false, false) comes from the worker after the load.
	 */
	public void loadPaths(final String path, final ArrayList<String> tracks, final int playOrder, String singleFile, final boolean replaceQueue, final PlaybackCallback callback) {
		if (singleFile != null && singleFile.length() > 0) {
			setSingleTrack(0, path + "/" + singleFile);
			Engine.getInstance().completionCallback = new ResultCallback() {
				@Override
				public void onResult(Object[] r, Exception e) {
					loadPathsInternal(path, tracks, playOrder, replaceQueue, true, callback);
				}
			};
			callback.onReady(true, false);
		} else {
			loadPathsInternal(path, tracks, playOrder, replaceQueue, false, callback);
		}
	}

	/**
	 * Takes the same two paths as loadPaths, but uses singleFile as given instead of joining it to
	 * a base path.
	 */
	public void loadLibrary(
			final Object[] args,
			final String[] path,
			final PanelMusicLibrary.LibraryType type,
			final int position,
			String singleFile,
			final boolean replaceQueue,
			final PlaybackCallback callback) {
		if (singleFile != null && singleFile.length() > 0) {
			setSingleTrack(0, singleFile);
			Engine.getInstance().completionCallback = new ResultCallback() {
				@Override
				public void onResult(Object[] r, Exception e) {
					loadLibraryInternal(args, path, type, position, replaceQueue, true, callback);
				}
			};
			callback.onReady(true, false);
		} else {
			loadLibraryInternal(args, path, type, position, replaceQueue, false, callback);
		}
	}

	public void setCurrentPosition(int position) {
		synchronized (lock) {
			currentPosition = position;
		}
	}
}

/*
 * Holds the play queue as a cursor of play-order and path rows, plus the current position, row
 * count and the play order it was opened with. Loads run on a private worker thread that keeps
 * only the newest pending request, builds rows through PlaylistStore and hands back
 * PlaylistStore's current cursor, which setCursor installs. A load that names one item first shows
 * a one-row cursor at once and defers the full load to a completion callback set on
 * PlaybackEngine. release must be called to stop the worker thread.
 */
package com.priribex.musicplayer3d;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPage;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel;

import callback.CompletionCallback;
import database.MediaColumn;
import database.PlaylistStore;
import database.PlaylistStore.PlaylistColumn;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Playlist
{
    /**
     * Guards cursor, playOrder, position and count, which the worker thread and callers both
     * touch.
     */
    private final Object lock = new Object();

    private Cursor cursor = null;
    private int playOrder = 0;
    private int position = -1;
    private int count = 0;

    private CursorWorker worker = null;

    /**
     * Scans every row for the given play order and returns {row index, path}, or null when the
     * cursor is null, closed, empty or has no match; the cursor is left on the matched row or past
     * the end.
     */
    private static Object[] findPlayOrderRow(Cursor cursor, int playOrder)
    {
        if(cursor != null &&
                !cursor.isClosed() &&
                cursor.moveToFirst())
        {
            int iOrder = cursor.getColumnIndex(PlaylistColumn.PLAY_ORDER.getName());
            int iPath = cursor.getColumnIndex(PlaylistColumn.DATA.getName());

            do
            {
                if(cursor.getInt(iOrder) == playOrder)
                {
                    return new Object[]{cursor.getPosition(), cursor.getString(iPath)};
                }
            }
            while(cursor.moveToNext());
        }

        return null;
    }

    /**
     * Background thread that waits for load requests, drops all but the newest and turns the
     * chosen one into PlaylistStore rows.
     */
    private static class CursorWorker extends Thread
    {
        class LoadRequest
        {
            Cursor cursor = null;
            String path = null;
            ArrayList<String> paths = null;
            boolean reverse = false;
            boolean closeOnDone;
            CursorReadyListener callback = null;

            LoadRequest(Cursor cursor,
                        boolean reverse,
                        boolean closeOnDone)
            {
                this.cursor = cursor;
                this.reverse = reverse;
                this.closeOnDone = closeOnDone;
            }

            LoadRequest(String path,
                        ArrayList<String> paths,
                        boolean reverse)
            {
                this.path = path;
                this.paths = paths;
                this.reverse = reverse;
            }
        }

        interface CursorReadyListener
        {
            void onCursorReady(Cursor cursor);
        }

        WeakReference<Playlist> owner = null;

        final Object lock = new Object();
        /**
         * Set to null by cancel, which tells run to exit; it is not recreated, so the worker
         * cannot be reused.
         */
        ArrayList<LoadRequest> requests = new ArrayList<>(3);
        CursorReadyListener callback = null;

        public CursorWorker(Playlist owner)
        {
            this.owner = new WeakReference<>(owner);
        }

        public void enqueueCursor(Cursor cursor,
                                  boolean reverse,
                                  boolean closeOnDone,
                                  CursorReadyListener callback)
        {
            // The latest listener is also kept in the callback field. Each request carries its own
            // listener, which receives only that request's result.
            this.callback = callback;

            synchronized (lock)
            {
                LoadRequest request = new LoadRequest(cursor, reverse, closeOnDone);
                request.callback = callback;
                requests.add(request);
                lock.notify();
            }
        }

        public void enqueuePaths(String dataPath,
                                 ArrayList<String> paths,
                                 boolean reverse,
                                 CursorReadyListener callback)
        {
            this.callback = callback;

            synchronized (lock)
            {
                LoadRequest request = new LoadRequest(dataPath, paths, reverse);
                request.callback = callback;
                requests.add(request);
                lock.notify();
            }
        }

        /**
         * A request with a cursor reads paths from that cursor; one without a cursor loads from
         * the folder path and list. Either way the request's listener then gets PlaylistStore's
         * current cursor.
         */
        void processRequest(LoadRequest loadRequest)
        {
            if(loadRequest == null)
            {
                return;
            }

            int columnIndex = -1;

            if(loadRequest.cursor == null)
            {
                // This branch has no catch of its own, so an error here reaches run's handler and
                // the listener is not called.
                PlaylistStore.loadFromPaths(loadRequest.path, loadRequest.paths, loadRequest.reverse);
            }
            else
            {
                try
                {
                    // The path column is looked up under three names in turn, so MediaStore,
                    // playlist and track-table cursors all work; if none matches, -1 is passed on.
                    columnIndex = loadRequest.cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                    if(columnIndex < 0)
                    {
                        columnIndex = loadRequest.cursor.getColumnIndex(PlaylistColumn.DATA.getName());
                    }

                    if(columnIndex < 0)
                    {
                        columnIndex = loadRequest.cursor.getColumnIndex(MediaColumn.FILE_PATH.getName());
                    }

                    PlaylistStore.readCursorPaths(loadRequest.cursor, columnIndex, loadRequest.reverse);
                }
                catch (Exception e)
                {
                    AppUtils.logException(e);
                    return;
                }
                finally
                {
                    // Runs on both success and error, so a cursor handed over with closeOnDone is
                    // always closed after use.
                    if (loadRequest.closeOnDone && !loadRequest.cursor.isClosed())
                    {
                        loadRequest.cursor.close();
                    }
                }
            }

            // Runs only when the request was read without error, reporting whatever cursor
            // PlaylistStore currently holds.
            loadRequest.callback.onCursorReady(PlaylistStore.getCurrentCursor());
        }

        /**
         * Closes pending cursors marked closeOnDone, drops all requests and wakes run so the
         * thread ends.
         */
        public void cancel()
        {
            if(requests == null)
            {
                return;
            }

            synchronized (lock)
            {
                for(int i=0; i<requests.size(); i++)
                {
                    LoadRequest loadRequest = requests.get(i);
                    if (loadRequest.closeOnDone && (loadRequest.cursor != null && !loadRequest.cursor.isClosed()))
                    {
                        loadRequest.cursor.close();
                    }
                }

                requests.clear();
                requests = null;
                lock.notifyAll();
            }
        }

        @Override
        public void run()
        {
            LoadRequest loadRequest;

            while(true)
            {
                try
                {
                    synchronized (lock)
                    {
                        // Sleeps until a request arrives or cancel nulls the list.
                        while (requests != null && requests.size() == 0)
                        {
                            lock.wait();
                        }

                        if(requests == null)
                        {
                            break;
                        }
                        else
                        {
                            // only the latest request is processed
                            loadRequest = requests.get(requests.size() - 1);
                            requests.clear();
                        }
                    }

                    // Requests that arrive during this pause are picked up on the next loop, where
                    // again only the newest of them is run.
                    Thread.sleep(500);

                    processRequest(loadRequest);
                }
                catch (Exception e)
                {
                    AppUtils.logException(e);
                }
            }
        }
    }

    /**
     * The worker thread starts immediately and lives until release cancels it.
     */
    public Playlist()
    {
        worker = new CursorWorker(this);
        worker.start();
    }

    private String getCurrentPath()
    {
        synchronized (lock)
        {
            // Reads the row the cursor currently points at and turns doubled single quotes back
            // into single ones; the cursor must be open.
            return cursor.getString(PlaylistColumn.DATA.getIndex()).replaceAll("''", "'");
        }
    }

    private int getCurrentPlayOrder()
    {
        synchronized (lock)
        {
            return cursor.getInt(PlaylistColumn.PLAY_ORDER.getIndex());
        }
    }

    /**
     * Installs a one-row cursor holding just this item; passing -1 to setCursor means no search,
     * so the position is 0 and the stored play order is -1.
     */
    private void loadSingleRow(int playOrder, String dataPath)
    {
        final String[] keys = new String[] {PlaylistColumn.PLAY_ORDER.getName(),
                                            PlaylistColumn.DATA.getName()};

        MatrixCursor mCursor = new MatrixCursor(keys);

        mCursor.addRow(new Object[]{playOrder, dataPath});

        setCursor(mCursor, -1);
    }

    /**
     * Ignores a null or closed cursor. The row search runs before taking the lock, on the new
     * cursor that no other thread sees yet.
     */
    private void setCursor(Cursor newCursor, int newPlayOrder)
    {
        if(newCursor == null || newCursor.isClosed())
        {
            return;
        }

        int newPosition = 0;

        // For example, play order 7 found in row 3 gives position 3; a negative or unmatched play
        // order leaves the position at 0.
        if(newPlayOrder >= 0)
        {
            Object[] result = findPlayOrderRow(newCursor, newPlayOrder);
            if (result != null)
            {
                newPosition = (Integer) result[0];
            }
        }

        // The old cursor is closed, the new one installed and the shuffle order rebuilt under one
        // hold of the lock, so readers never see a half-switched queue.
        synchronized (lock)
        {
            // close old cursor
            close();

            // set new cursor
            cursor = newCursor;
            cursor.moveToFirst();
            count = cursor.getCount();
            position = newPosition;
            playOrder = newPlayOrder;

            PlaybackEngine.getInstanceOrNull().rebuildShuffleOrder();
        }
    }

    /**
     * Only the cursor is closed and cleared; count, position and playOrder keep their last values.
     */
    public void close()
    {
        synchronized (lock)
        {
            if (cursor != null)
            {
                if(!cursor.isClosed())
                {
                    cursor.close();
                }

                cursor = null;
            }
        }
    }

    public void release()
    {
        close();
        worker.cancel();
    }

    /**
     * Counts the live cursor's rows, giving 0 once it is closed, while getTotalCount returns the
     * value cached when the cursor was set.
     */
    public int getCursorCount()
    {
        synchronized (lock)
        {
            if(cursor != null && !cursor.isClosed())
            {
                return cursor.getCount();
            }
        }

        return 0;
    }

    public int getPosition()
    {
        synchronized (lock)
        {
            return position;
        }
    }

    /**
     * Reuses PlaylistStore's current cursor if it has rows, selecting the saved last-playing play
     * order; otherwise asks PlaybackEngine to load all tracks and passes the callback on to that
     * load.
     */
    public void resumeLastPlaying(CompletionCallback asyncCallback)
    {
        Cursor currentCursor = PlaylistStore.getCurrentCursor();

        boolean loaded = false;

        if(currentCursor != null && currentCursor.getCount() > 0)
        {
            int lastPlayingPlayOrder = Preferences.getInstance(AppUtils.getContext())
                    .get(Preferences.PreferenceKey.Engine_LastPlayingPlayOrder, Integer.class);

            setCursor(currentCursor, lastPlayingPlayOrder);
            loaded = true;
        }

        if(!loaded)
        {
            PlaybackEngine.getInstanceOrNull().loadLibraryItems(
                    null,
                    null,
                    MusicLibraryPanel.LibraryType.Track,
                    -1, null, true,
                    false,
                    asyncCallback);
        }
        else
        {
            // The reuse path completes at once with no result and no error.
            asyncCallback.onComplete(null, null);
        }
    }

    /**
     * Moves to the first row and then forward by pos, so the cursor lands on row pos; a pos
     * outside the rows leaves it before the first or after the last row. Returns this so a read
     * can follow.
     */
    public Playlist moveTo(int pos, boolean setCurrentPosition)
    {
        synchronized (lock)
        {
            cursor.moveToFirst();
            cursor.move(pos);

            if(setCurrentPosition)
            {
                setPosition(pos);
            }

            return this;
        }
    }

    /**
     * Builds a library cursor and hands it to the worker with closeOnDone set, so the worker
     * closes it after reading; an empty or null result closes what exists and calls onEmpty
     * instead.
     */
    private void loadFromLibrary(final Object[] selectionArgs,
                                 final String[] libraryColumns,
                                 final MusicLibraryPanel.LibraryType libraryType,
                                 final int playOrder,
                                 final boolean reverse,
                                 final boolean inBackground,
                                 final QueueCallback callback)
    {
        Cursor cursor = MusicLibraryPage.buildCursor(selectionArgs, libraryColumns, libraryType);

        if(cursor == null || cursor.getCount() <= 0)
        {
            if(cursor != null)
            {
                cursor.close();
            }
            callback.onEmpty();
            return;
        }

        // This listener runs on the worker thread once the rows are built.
        worker.enqueueCursor(cursor, reverse, true, new CursorWorker.CursorReadyListener()
        {
            @Override
            public void onCursorReady(Cursor cursor)
            {
                applyCursor(cursor, playOrder);
                callback.onResult(false, inBackground);
            }
        });
    }

    /**
     * With a library item given, queues that one file at once and defers the full folder load;
     * otherwise queues the folder load on the worker.
     */
    public void loadFromFolder(final String dataPath,
                               final ArrayList<String> approvedExts,
                               final int playOrder,
                               final String libraryUri,
                               final boolean reverse,
                               final QueueCallback callback)
    {
        if(libraryUri != null && libraryUri.length() > 0)
        {
            // Joins folder and item with a slash, e.g. /music and a.mp3 give /music/a.mp3, with
            // play order 0.
            loadSingleRow(0, dataPath + "/" + libraryUri);

            // Replaces any earlier callback on the engine; when it fires, the full folder load
            // runs with inBackground true.
            PlaybackEngine.getInstanceOrNull().completionCallback = new CompletionCallback()
            {
                @Override
                public void onComplete(Object[] result, Exception error)
                {
                    loadFolderAsync(Playlist.this,
                            dataPath,
                            approvedExts,
                            playOrder,
                            reverse,
                            true,
                            callback);
                }
            };

            // Reports an immediate result (true, false) for the single-row queue, before the full
            // load has run.
            callback.onResult(true, false);

            return;
        }

        loadFolderInBackground(dataPath, approvedExts, playOrder, reverse, false, callback);
    }

    /**
     * Same flow as loadFromFolder, but the single row holds the item itself and the full load is a
     * library query.
     */
    public void loadFromQuery(final Object[] selectionArgs,
                              final String[] libraryColumns,
                              final MusicLibraryPanel.LibraryType libraryType,
                              final int playOrder,
                              final String libraryUri,
                              final boolean reverse,
                              final QueueCallback callback)
    {
        if(libraryUri != null && libraryUri.length() > 0)
        {
            loadSingleRow(0, libraryUri);

            PlaybackEngine.getInstanceOrNull().completionCallback = new CompletionCallback()
            {
                @Override
                public void onComplete(Object[] result, Exception error)
                {
                    loadLibraryAsync(Playlist.this,
                            selectionArgs,
                            libraryColumns,
                            libraryType,
                            playOrder,
                            reverse,
                            true,
                            callback);
                }
            };

            callback.onResult(true, false);

            return;
        }

        loadFromLibrary(
                selectionArgs,
                libraryColumns,
                libraryType,
                playOrder,
                reverse,
                false,
                callback);
    }

    void applyCursor(Cursor cursor, int playOrder)
    {
        setCursor(cursor, playOrder);
    }

    /**
     * Static forwards to the instance loaders, used by the deferred completion callbacks.
     */
    static void loadFolderAsync(final Playlist playlist,
                                final String dataPath,
                                final ArrayList<String> approvedExts,
                                int playOrder,
                                final boolean reverse,
                                final boolean inBackground,
                                final QueueCallback callback)
    {
        playlist.loadFolderInBackground(dataPath, approvedExts, playOrder, reverse, inBackground, callback);
    }

    static void loadLibraryAsync(final Playlist playlist,
                                 final Object[] selectionArgs,
                                 final String[] libraryColumns,
                                 final MusicLibraryPanel.LibraryType libraryType,
                                 int playOrder,
                                 final boolean reverse,
                                 final boolean inBackground,
                                 final QueueCallback callback)
    {
        playlist.loadFromLibrary(selectionArgs, libraryColumns, libraryType, playOrder, reverse, inBackground, callback);
    }

    private void loadFolderInBackground(final String dataPath,
                               final ArrayList<String> approvedExts,
                               final int playOrder,
                               final boolean reverse,
                               final boolean inBackground,
                               final QueueCallback callback)
    {
        worker.enqueuePaths(dataPath, approvedExts, reverse, new CursorWorker.CursorReadyListener()
        {
            @Override
            public void onCursorReady(Cursor cursor)
            {
                applyCursor(cursor, playOrder);
                callback.onResult(false, inBackground);
            }
        });
    }

    /**
     * onResult gets true first only for the immediate single-row queue; the second value carries
     * inBackground, which is true only for a deferred full load.
     */
    public interface QueueCallback
    {
        boolean onResult(boolean asyncLoad, boolean raisePlayRequest);
        void onEmpty();
    }

    public String getPathAt(int pos)
    {
        // The move and the read happen under one hold of the lock.
        synchronized (lock)
        {
            return moveTo(pos, false).getCurrentPath();
        }
    }

    /**
     * The move and the read each take the lock on their own.
     */
    public int getPlayOrderAt(int pos)
    {
        return moveTo(pos, false).getCurrentPlayOrder();
    }

    public int getPlayOrder() // returns the play order the current cursor was set with
    {
        synchronized (lock)
        {
            return playOrder;
        }
    }

    public int getTotalCount() // returns total number of items that are in queue
    {
        synchronized (lock)
        {
            return count;
        }
    }

    public void setPosition(int pos)
    {
        synchronized (lock)
        {
            position = pos;
        }
    }
}

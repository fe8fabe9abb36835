/*
 * Checks three points where threads or the media provider meet the app: a thread blocked on a
 * WaitNotifyLock until another thread signals it, the track query following the sort preferences,
 * and an empty library reaching the queue's onEmpty callback. Each test runs under Robolectric
 * with the Preferences singleton cleared first, so a sort order written by one test is not read
 * back by the next.
 */
package com.priribex.musicplayer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.priribex.musicplayer3d.Preferences.PrefKey;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary.LibraryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.images.WaitNotifyLock;

@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void dropPreferencesSingleton() {
        // Preferences keeps its singleton in a static field, which outlives a single test; nulling
        // it makes the next getInstance or get build one from this test's application instead of
        // handing back an earlier one.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
    }

    /** The wait/signal pair of PanelQueue's row worker and VideoPlayerView's decoder. */
    @Test(timeout = 10000)
    public void lockWaiterBlocksUntilSignalled() throws Exception {
        WaitNotifyLock lock = new WaitNotifyLock("test");
        // The wait runs on its own thread so this thread stays free to watch it and later signal
        // it.
        Thread waiter = new Thread(() -> lock.awaitQuietly(false, 1));
        waiter.start();
        while (!lock.isWaiting()) Thread.sleep(5);

        // isWaiting was seen true before this join, so the 300 ms are spent inside the wait; a
        // thread still alive after them shows the wait does not end by itself that soon.
        waiter.join(300);
        assertTrue("without a signal the wait runs into the timeout", waiter.isAlive());

        // Signalled from this thread; the join that follows gives the waiter up to 5 s to wake and
        // return, well inside the test's 10 s timeout.
        lock.notifyLocked(false, 2);
        waiter.join(5000);
        assertFalse("the signal ends the wait", waiter.isAlive());
        assertFalse(lock.isWaiting());
    }

    @Test
    public void trackQueryIsOrderedByTheSortKeyInPreferences() {
        // Rows in Robolectric's own media provider; the sort key decides their order, case aside.
        addTrack("b song", "Zed");
        addTrack("A song", "amy");
        // Read before the preferences change, so it shows the order with no sort key stored: by
        // title, where A comes before b.
        List<String> byDefault = titles(MediaCursors.queryTracks());
        // Sorting by artist descending puts Zed before amy only when case is ignored; by raw
        // character codes a (97) is above Z (90), and amy, so A song, would come first.
        Preferences.getInstance(context).put(PrefKey.TracksSortBy, "artist", true).put(PrefKey.TracksSortOrderASC, false, false);

        assertEquals(List.of("A song", "b song"), byDefault);
        assertEquals(List.of("b song", "A song"), titles(MediaCursors.queryTracks()));
    }

    private void addTrack(String title, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // A null Uri would mean the provider refused the row; asserting here keeps that from
        // surfacing later as a wrong order.
        assertNotNull(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    /**
     * Reads from the cursor's current position onward, so it expects a fresh cursor, and closes it
     * when done.
     */
    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) titles.add(cursor.getString(cursor.getColumnIndex("title")));
        cursor.close();
        return titles;
    }

    @Test
    public void emptyLibraryReportsOnEmptyToTheQueueCallback() {
        NowPlayingCursor queue = new NowPlayingCursor();
        List<String> heard = new ArrayList<>();
        // The media provider holds no tracks: nothing is queued and the queue stays empty.
        queue.loadLibrary(null, null, LibraryType.Track, 0, null, true, new NowPlayingCursor.PlaybackCallback() {
            @Override public boolean onReady(boolean waiting, boolean playNow) { heard.add("ready"); return true; }
            @Override public void onEmpty() { heard.add("empty"); }
        });
        queue.release();

        // The assertion follows release with no looper step, so onEmpty has to arrive during
        // loadLibrary or release, and onReady must not come at all.
        assertEquals(List.of("empty"), heard);
        assertEquals(0, queue.getCount());
    }
}

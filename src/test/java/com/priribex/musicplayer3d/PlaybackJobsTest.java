/*
 * Robolectric tests that launch the app and drive playback through the player panel, the queue,
 * the sleep timer dialogs, the notification actions, media-button intents, the home-screen widget
 * and direct engine calls. Each test calls start, which fills the activity field and returns the
 * engine singleton. It then acts and polls engine state with waitFor, which advances the inherited
 * host in 100 ms steps. Only the shuffle and repeat test restarts the app, replacing host with a
 * new Start so the second launch can read the saved session.
 */
package com.priribex.musicplayer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priribex.musicplayer3d.Preferences.PrefKey;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.UI.TrackListPopup;
import com.priribex.musicplayer3d.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Playback jobs of the started app, decoding the sample folder in real time. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends StartedApp {

    /**
     * Set by start; later used to find views outside the player panel and to check whether the
     * activity is finishing.
     */
    private MainActivity activity;

    /** Launches the app and waits for the main panels (a track loaded). */
    private Engine start() throws Exception {
        // The engine singleton is read only after the launch, so the returned engine is the one
        // the started app uses.
        activity = startToLibrary();
        return Engine.getInstance();
    }

    /**
     * Polls at most 60 times with 100 ms of host time between checks, so about 6 s at most. The
     * final assert fails the test if the condition is still false.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) host.runFor(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Linear scan of the playlist paths by substring, so the first path containing the title wins.
     * If nothing matches, the AssertionError carries the missing title.
     */
    private int indexOf(Engine engine, String title) {
        for (int i = 0; i < engine.getPlaylist().getCount(); i++) if (engine.getPlaylist().getPath(i).contains(title)) return i;
        throw new AssertionError(title);
    }

    /**
     * Only views inside the PanelMusicPlayer singleton can be tapped this way.
     */
    private void tap(int id) {
        PanelMusicPlayer.getInstance().findViewById(id).performClick();
    }

    /**
     * The 500 ms floor after 1000 ms of play allows for start-up delay. For the seek, a track of
     * 10000 ms should land near 5000, within 500 ms either way. Next then previous must return to
     * the first path captured before playing.
     */
    @Test
    public void playPauseNextPreviousSeek() throws Exception {
        Engine engine = start();
        String first = engine.getCurrentSong().path;
        tap(R.id.playPause);
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Playing);
        host.runFor(1000);
        long position = engine.getPlaybackPositionMs();
        assertTrue("playing advances: " + position, position >= 500);
        assertTrue(engine.seekToPercent(0.5f, false));
        host.runFor(300);
        long half = engine.getCurrentSong().durationMs / 2;
        assertTrue("seeks to the middle: " + engine.getPlaybackPositionMs(), Math.abs(engine.getPlaybackPositionMs() - half) < 500);
        tap(R.id.playPause);
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Paused);

        tap(R.id.next);
        // first was captured before any tap, so the previous-track wait can compare against it.
        waitFor(() -> !first.equals(engine.getCurrentSong().path));
        tap(R.id.previous);
        waitFor(() -> first.equals(engine.getCurrentSong().path));
    }

    /**
     * Each repeat tap steps All to One to Off, and one shuffle tap turns shuffle ON. The restart
     * then checks that the modes, the track and a non-zero position all come back.
     */
    @Test
    public void shuffleAndRepeatCycleAndAreRememberedWithTheLastSession() throws Exception {
        Engine engine = start();
        assertEquals("the default", Engine.RepeatMode.All, engine.repeatMode);
        tap(R.id.repeat);
        assertEquals(Engine.RepeatMode.One, engine.repeatMode);
        tap(R.id.repeat);
        assertEquals(Engine.RepeatMode.Off, engine.repeatMode);
        tap(R.id.shuffle);
        assertEquals(Engine.ShuffleMode.ON, engine.shuffleMode);
        // the last session: the track played and its position come back after a restart
        int dawn = indexOf(engine, "Dawn");
        engine.playIndex(dawn, true, true, false);
        waitFor(() -> engine.getCurrentSong().path.contains("Dawn") && engine.getPlayerState() == Engine.PlayerState.Playing);
        // A second of play gives the saved session a position; after the restart it must be at
        // least 500 ms.
        host.runFor(1000);
        endTheApp();

        // A fresh Start replaces the host so the second start runs a new launch.
        host = new Start();
        Engine again = start();
        assertEquals(Engine.RepeatMode.Off, again.repeatMode);
        assertEquals(Engine.ShuffleMode.ON, again.shuffleMode);
        assertTrue(again.getCurrentSong().path, again.getCurrentSong().path.contains("Dawn"));
        host.runFor(500);
        assertTrue("resumed position " + again.getPlaybackPositionMs(), again.getPlaybackPositionMs() >= 500);
    }

    @Test
    public void queueListsTheTracksAndATapPlaysOne() throws Exception {
        Engine engine = start();
        tap(R.id.queue);
        host.runFor(1000);
        ListView rows = activity.findViewById(R.id.panel_queue_listview);
        // Using noon as a row position assumes the queue rows follow playlist order, which the
        // count check alone does not prove.
        assertEquals(engine.getPlaylist().getCount(), rows.getAdapter().getCount());
        int noon = indexOf(engine, "Noon");
        // getView with a null convertView builds a fresh row, and clicking that row must start the
        // track.
        rows.getAdapter().getView(noon, null, rows).performClick();
        waitFor(() -> engine.getCurrentSong().path.contains("Noon") && engine.getPlayerState() == Engine.PlayerState.Playing);
    }

    @Test
    public void sleepTimerPausesAndCancelClearsIt() throws Exception {
        Engine engine = start();
        tap(R.id.playPause);
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Playing);
        tap(R.id.menu);
        host.runFor(500);
        activity.findViewById(R.id.sleepTimerButton).performClick();
        // Two presses, each on whichever dialog is topmost at that moment, set the timer. The
        // assertions below check that it is set and lies in the future.
        press(Dialog.BUTTON_POSITIVE);
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(engine.isSleepTimerSet());
        assertTrue(engine.sleepTimerTime > System.currentTimeMillis());
        // the time comes (early in a track, as the samples are short): playback pauses and the app stays
        String now = engine.getCurrentSong().path;
        tap(R.id.next);
        waitFor(() -> !now.equals(engine.getCurrentSong().path) && engine.getPlayerState() == Engine.PlayerState.Playing);
        // Idles the main looper for the time left until sleepTimerTime plus a 1 s margin. For
        // example, a timer 60000 ms ahead idles 61000 ms. The gap is measured against wall-clock
        // time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(engine.sleepTimerTime - System.currentTimeMillis() + 1000));
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Paused);
        assertTrue(!activity.isFinishing() && !engine.isSleepTimerSet());

        // The timer is set a second time, and then the button is opened again while it is set. A
        // single positive press must clear it.
        activity.findViewById(R.id.sleepTimerButton).performClick();
        press(Dialog.BUTTON_POSITIVE);
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(engine.isSleepTimerSet());
        activity.findViewById(R.id.sleepTimerButton).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertTrue("cancelled", !engine.isSleepTimerSet());
    }

    /** The button of the topmost dialog (the app's own dialogs and the system's time picker). */
    private void press(int which) throws Exception {
        // The last shown dialog is taken as the topmost. Both AlertDialog kinds expose getButton,
        // and any other Dialog subclass would fail the cast. The 200 ms run lets the click's
        // effects settle before the next step.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog top = shown.get(shown.size() - 1);
        (top instanceof android.app.AlertDialog ? ((android.app.AlertDialog) top).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) top).getButton(which)).performClick();
        host.runFor(200);
    }

    /**
     * The test expects action code 100 to start playback, 200 to change the track and 300 to
     * return to the first track while playing. After the pause checks, 400 must finish or destroy
     * the activity.
     */
    @Test
    public void notificationActionsMediaButtonsAndUnplug() throws Exception {
        Engine engine = start();
        Notification playing = shadowOf(AppService.getInstance()).getLastForegroundNotification();
        String first = engine.getCurrentSong().path;
        action(playing, "100");
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Playing);
        action(playing, "200");
        waitFor(() -> !first.equals(engine.getCurrentSong().path));
        action(playing, "300");
        waitFor(() -> first.equals(engine.getCurrentSong().path) && engine.getPlayerState() == Engine.PlayerState.Playing);
        // the headset's play/pause key, then unplugging while playing pauses
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Paused);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Playing);
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor(() -> !first.equals(engine.getCurrentSong().path));
        // Waited on separately because the track can change before playback has resumed.
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Playing);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Paused);
        // exit
        action(playing, "400");
        host.runFor(1000);
        // Either state may be the one reached within the 1000 ms run, so both are accepted.
        assertTrue(activity.isFinishing() || activity.isDestroyed());
    }

    /**
     * Matches each action by the action string of the Intent saved in its PendingIntent, read
     * through the Robolectric shadow. Only the first match is sent.
     */
    private void action(Notification notification, String code) throws Exception {
        for (Notification.Action action : notification.actions) {
            if (code.equals(shadowOf(action.actionIntent).getSavedIntent().getAction())) {
                action.actionIntent.send();
                host.runFor(100);
                return;
            }
        }
        throw new AssertionError("no action " + code);
    }

    private void mediaKey(int key) throws Exception {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
        // Calls the receiver directly with only an ACTION_UP key event instead of broadcasting, so
        // no system routing takes part.
        new AppBroadcastReceiver().onReceive(app, button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
        host.runFor(100);
    }

    /**
     * The widget is created before start so the provider's updates reach it. After Next the view
     * is fetched again with getViewFor rather than reusing the first one, and the title is
     * compared once more.
     */
    @Test
    public void widgetShowsTheTrackAndItsButtonsAct() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyAppWidgetProvider.class, R.layout.app_widget_normal);
        Engine engine = start();
        host.runFor(500);
        View widget = widgets.getViewFor(id);
        assertEquals(engine.getCurrentSong().title, ((TextView) widget.findViewById(R.id.textView_Title)).getText().toString());
        String first = engine.getCurrentSong().path;
        widget.findViewById(R.id.imagebutton_Next).performClick();
        host.runFor(100);
        waitFor(() -> !first.equals(engine.getCurrentSong().path));
        host.runFor(300);
        assertEquals(engine.getCurrentSong().title, ((TextView) widgets.getViewFor(id).findViewById(R.id.textView_Title)).getText().toString());
    }

    @Test
    public void widgetShowsPauseWhilePlaying() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyAppWidgetProvider.class, R.layout.app_widget_normal);
        Engine engine = start();
        tap(R.id.playPause);
        waitFor(() -> engine.getPlayerState() == Engine.PlayerState.Playing);
        host.runFor(500);
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.imagebutton_PlayPause);
        // sameAs compares pixels, so the icon must match the decoded pause_track bitmap exactly.
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.pause_track)));
    }

    /**
     * The error list is read from the private adapter field of TrackListPopup by reflection. Its
     * first item must be a PlayerError for the scratched track, and playback must then move to
     * another track and play.
     */
    @Test
    public void undecodableTrackShowsInTheErrorListAndPlaybackMovesOn() throws Exception {
        Engine engine = start();
        int scratched = indexOf(engine, "Scratched");
        engine.playIndex(scratched, true, true, false);
        waitFor(() -> !ReflectionHelpers.<android.widget.ArrayAdapter<?>>getField(TrackListPopup.getInstance(), "adapter").isEmpty());
        Engine.PlayerError error = (Engine.PlayerError) ReflectionHelpers.<android.widget.ArrayAdapter<?>>getField(TrackListPopup.getInstance(), "adapter").getItem(0);
        assertTrue(error.path, error.path.contains("Scratched"));
        waitFor(() -> !engine.getCurrentSong().path.contains("Scratched") && engine.getPlayerState() == Engine.PlayerState.Playing);
    }

    @Test
    public void normaliserDrawsTheWaveformAndSetsTheLevel() throws Exception {
        // The theme preference is written before start so the launch reads it.
        Preferences.get(app).write(PrefKey.AppTheme, 0, true);
        Engine engine = start();
        tap(R.id.playPause);
        View seekBar = PanelMusicPlayer.getInstance().findViewById(R.id.seekbar);
        // A sampleCount above zero on the seek bar shows that waveform samples have arrived.
        waitFor(() -> ReflectionHelpers.<Integer>getField(seekBar, "sampleCount") > 0);
        // the samples peak at 8000: scaled to half of full scale
        waitFor(() -> Math.abs(ReflectionHelpers.<Float>getField(engine.getDspManager(), "normalizeTarget") - Short.MAX_VALUE / 2f / 8000) < 0.01f);
    }

    /**
     * A null bitrate entry for the Noon path must not stop that track from reaching the Playing
     * state.
     */
    @Test
    public void aTrackWithoutABitrateEntryPlays() throws Exception {
        Engine engine = start();
        int noon = indexOf(engine, "Noon");
        ShadowMediaMetadataRetriever.addMetadata(engine.getPlaylist().getPath(noon), MediaMetadataRetriever.METADATA_KEY_BITRATE, null);
        engine.playIndex(noon, true, true, false);
        waitFor(() -> engine.getCurrentSong().path.contains("Noon") && engine.getPlayerState() == Engine.PlayerState.Playing);
    }
}

/*
 * Drives the sound-effect features from an app started to its library, using app, host, launched,
 * music and startToLibrary inherited from StartedApp. It covers the effects panel's gain slider,
 * panner, bass knob and 3D dial; the preset tabs with save, delete, export and import; the
 * player's quick 3D and reverb buttons with their speaker tip; and per-output presets in Settings.
 * Touches are built as MotionEvents and dispatched straight to views, while dialogs, popup menus
 * and activity results are reached through Robolectric shadows. host.runFor lets the app run
 * between steps. Sound is checked by listening: a ShadowAudioTrack listener adds up per-channel
 * energy of what the engine writes, and listen turns a window of it into RMS.
 */
package com.priribex.musicplayer3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.priribex.musicplayer3d.DSPManager.BandLimit;
import com.priribex.musicplayer3d.UI.EqView;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.UI.PanelSoundEffects;
import com.priribex.musicplayer3d.UI.PannerView;
import com.priribex.musicplayer3d.UI.PanelV3DSurroundRecommendation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Sound effects, presets, quick 3D/reverb toggles, per-device sound, with the app started as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class SoundEffectJobsTest extends StartedApp {

    /**
     * Reassigned when a test restarts the app, so tip and answer always look at the current
     * activity.
     */
    private MainActivity activity;
    /** Sum of squares and count of the left and right samples reaching the AudioTrack since the last reset. */
    private final double[] heard = new double[4];
    /**
     * Decodes the bytes as interleaved stereo 16-bit little-endian PCM; indices 0 and 1 take the
     * left and right sums, and 2 and 3 their counts.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> {
        // The listener and listen both lock on heard, so a reset never lands in the middle of an
        // update.
        synchronized (heard) {
            // The i + 1 < length bound skips a trailing odd byte rather than reading past the
            // array.
            for (int i = 0; i + 1 < data.length; i += 2) {
                // The low byte is masked to 0..255 and the high byte shifted with its sign, then
                // cast to short. For example, bytes 0x00, 0x80 give -32768, and 0xff, 0x7f give
                // 32767.
                double s = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                // i / 2 is the sample number; even samples count as left (0) and odd ones as right
                // (1). Bytes 4 and 5 are sample 2, which is left.
                int ch = (i / 2) % 2;
                heard[ch] += s * s;
                heard[ch + 2]++;
            }
        }
    };

    /**
     * The listener registration on ShadowAudioTrack is static, so it is added per test here and
     * removed in stopListening to keep tests from hearing each other.
     */
    @Before
    public void startToTheMainPanels() throws Exception {
        activity = startToLibrary();
        ShadowAudioTrack.addAudioDataListener(ear);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(ear);
        // the tip keeps its last view beyond this test's app
        ReflectionHelpers.setStaticField(PanelV3DSurroundRecommendation.class, "currentInstance", null);
    }

    /** RMS of the left and right channels heard over the given time, after the given settling time. */
    private double[] listen(long settle, long millis) throws InterruptedException {
        // Settling first lets pending changes take effect before the counters are zeroed, so the
        // window measures only the new state.
        host.runFor(settle);
        synchronized (heard) { java.util.Arrays.fill(heard, 0); }
        host.runFor(millis);
        synchronized (heard) {
            // RMS per channel is sqrt(sum of squares / count). If nothing was written in the
            // window, 0/0 gives NaN, and any comparison with NaN fails the assertions that use it.
            return new double[]{Math.sqrt(heard[0] / heard[2]), Math.sqrt(heard[1] / heard[3])};
        }
    }

    /** A finger put down and lifted at (x, y) of the view's top-left. */
    private static void tap(View view, float x, float y) {
        // The event is built at screen coordinates and then shifted back by the view's screen
        // position. The view sees (x, y) in its own frame, while the raw position stays on screen.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Down and up share one timestamp, so the view receives an instant tap with no movement.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
            event.offsetLocation(-at[0], -at[1]);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * On the player, the button with id lyrics opens the effects panel. The assertion confirms
     * that panelHolder.panels is that panel before the tests use it.
     */
    private PanelSoundEffects openEffects() throws InterruptedException {
        PanelMusicPlayer.getInstance().findViewById(R.id.lyrics).performClick();
        host.runFor(600);
        assertSame(PanelSoundEffects.getInstance(), activity.panelHolder.panels);
        return PanelSoundEffects.getInstance();
    }

    /**
     * Jumps the pager without animation, then returns the view with that id from the child whose
     * left edge equals the pager's scroll offset, which is the page on screen. Returns null if no
     * child lines up.
     */
    private View page(PanelSoundEffects panel, int position, int id) throws InterruptedException {
        panel.pager.setCurrentItem(position, false);
        host.runFor(300);
        // the page on screen: the pager's neighbours (the other knob, the other dial) carry the same ids
        for (int i = 0; i < panel.pager.getChildCount(); i++) {
            View child = panel.pager.getChildAt(i);
            if (child.getLeft() == panel.pager.getScrollX()) return child.findViewById(id);
        }
        return null;
    }

    /** A finger put down in the middle of the view, moved dy down in steps and lifted. */
    private static void drag(View view, float dy) {
        // Timestamps start now and go up 10 ms per event, so the gesture reads as a drag and not a
        // tap.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Twelve events: a down at i = 0, moves at i = 1..10 each a tenth of dy further, and an up
        // at i = 11 kept at the full dy because min(i, 10) caps it. With dy = 80 each move is 8
        // px.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + 10 * i, action, x, y + dy * Math.min(i, 10) / 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog, which also catches the
     * wrong dialog being shown.
     */
    private static androidx.appcompat.app.AlertDialog latestDialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A disabled band reads as NaN, so one array carries both the enabled flags and the gains.
     * JUnit's float array comparison treats NaN as equal to NaN, so matching disabled bands pass.
     */
    private float[] presetGains(String name) {
        SoundPresetStore.EffectBand[] bands = SoundPresetStore.getInstance().readPreset(name);
        float[] gains = new float[bands.length];
        for (int i = 0; i < bands.length; i++) gains[i] = bands[i].enabled ? bands[i].gain : Float.NaN;
        return gains;
    }

    private static float[] dspGains(DSPManager dsp) {
        // One slot per BandLimit value, indexed like the preset bands it is compared with, using
        // the same NaN rule for disabled bands.
        float[] gains = new float[BandLimit.values().length];
        for (int i = 0; i < gains.length; i++) gains[i] = dsp.isEnabled(i) ? dsp.getGain(i) : Float.NaN;
        return gains;
    }

    /** The EQ gain slider, the panner, the bass knob and the Virtual 3D page act on DSPManager, and gain and pan are heard. */
    @Test
    public void effectsPanelChangesTheDspAndWhatTheSpeakerPlays() throws Exception {
        Engine engine = Engine.getInstance();
        DSPManager dsp = engine.getDspManager();
        PanelSoundEffects panel = openEffects();
        // Starts playback only if it is not already playing, since the same button would otherwise
        // stop it.
        if (engine.getPlayerState() != Engine.PlayerState.Playing) PanelMusicPlayer.getInstance().findViewById(R.id.playPause).performClick();
        // 1.8 s to settle, then a 0.5 s window. The two sides must agree within 2% of the left
        // RMS.
        double[] before = listen(1800, 500);
        assertEquals("plain tones, both sides alike", before[0], before[1], before[0] * 0.02);

        View gain = panel.findViewById(R.id.gain);
        // A tap one pixel below the top of the vertical slider; only db > 0 with the band enabled
        // is required.
        tap(gain, gain.getWidth() / 2f, 1);
        float db = dsp.getGain(BandLimit.Gain.index);
        assertTrue("gain raised: " + db, db > 0 && dsp.isEnabled(BandLimit.Gain.index));
        // Reading the Custom preset back from the store proves the tap was saved as well as
        // applied.
        assertEquals("the commit keeps it as Custom", db, SoundPresetStore.getInstance().readPreset(SoundPresetStore.customPresetName)[BandLimit.Gain.index].gain, 0);

        View panner = page(panel, 4, R.id.pannerView);
        // x = 0 is the panner's left edge, expected to give pan -1 within 0.02.
        tap(panner, 0, panner.getHeight() / 2f);
        assertEquals("panned fully left", -1f, dsp.getGain(BandLimit.Pan.index), 0.02f);

        // heard on the next track (the first one ends meanwhile), past the 1.5 s it buffers before its level is known
        double[] after = listen(3200, 500);
        // Gain in dB becomes an amplitude ratio as 10^(dB/20). For example, 6 dB gives about 2.0,
        // so the left RMS should roughly double, within 0.05.
        assertEquals(Math.pow(10, db / 20), after[0] / before[0], 0.05);
        // Fully left, the right side must drop below 2% of its level before the pan.
        assertTrue("right side silent: " + after[1], after[1] < before[1] * 0.02);

        View bass = page(panel, 2, R.id.seekBar);
        // A tap at 90% of the knob's width, at mid-height; only a positive bass boost is checked.
        tap(bass, bass.getWidth() * 0.9f, bass.getHeight() / 2f);
        assertTrue(dsp.getGain(BandLimit.BassBoost.index) > 0);

        View v3dToggle = page(panel, 0, R.id.toggleButton);
        // Switches 3D off first if it is on, so the next click always switches it on from a known
        // state with no tip shown.
        if (dsp.isEnabled(BandLimit.Virtual3D.index)) v3dToggle.performClick();
        host.runFor(300);
        assertNull(tip());
        v3dToggle.performClick();
        host.runFor(300);
        assertTrue(dsp.isEnabled(BandLimit.Virtual3D.index));
        assertNotNull("the speaker tip when it goes on", tip());
        // The width before the drag, compared with the width after an 80 px downward drag on the
        // dial.
        float width = dsp.getGain(BandLimit.Virtual3D.index);
        drag(page(panel, 0, R.id.v3dSurroundControl), 80);
        assertTrue("the dial widens: " + width + " -> " + dsp.getGain(BandLimit.Virtual3D.index), dsp.getGain(BandLimit.Virtual3D.index) > width);
        assertEquals("kept as Custom on release", dsp.getGain(BandLimit.Virtual3D.index),
                SoundPresetStore.getInstance().readPreset(SoundPresetStore.customPresetName)[BandLimit.Virtual3D.index].gain, 0);
    }

    /** A finger just below the middle of the gain slider is on its zero bar, not the one below. */
    @Test
    public void gainSliderTouchJustBelowTheMiddleIsZero() throws Exception {
        EqView gain = openEffects().findViewById(R.id.gain);
        // Two pixels below the centre, the slider must still report 0, the value of its middle
        // bar.
        tap(gain, gain.getWidth() / 2f, gain.getHeight() / 2f + 2);
        assertEquals(0, gain.getCurrentValue());
    }

    /** The panner shows the same pan after it is laid out at another width, as on a turned screen. */
    @Test
    public void pannerKeepsItsPanWhenResized() throws Exception {
        PannerView panner = (PannerView) page(openEffects(), 4, R.id.pannerView);
        tap(panner, 0, panner.getHeight() / 2f);
        // Halving the width relays the view at a new size; progress must stay -100, the full-left
        // value set by the tap at x = 0.
        panner.layout(panner.getLeft(), panner.getTop(), panner.getLeft() + panner.getWidth() / 2, panner.getBottom());
        assertEquals(-100, panner.getProgress());
    }

    /** Choose a predefined preset, save under a name (empty, new, taken), delete (Custom refused), export (106) and import (105, a bad file refused without losing a same-named preset). */
    @Test
    public void presetsAreChosenSavedDeletedExportedAndImported() throws Exception {
        DSPManager dsp = Engine.getInstance().getDspManager();
        PanelSoundEffects panel = openEffects();
        TabLayout tabs = panel.findViewById(R.id.presetTabs);
        // Selecting the Speaker tab must load exactly that preset into the DSP, disabled bands
        // included.
        select(tabs, "Speaker");
        assertArrayEquals(presetGains("Speaker"), dspGains(dsp), 0);
        // The chosen preset's name is also saved in preferences.
        assertEquals("Speaker", Preferences.get(app).get(Preferences.PrefKey.LastSelectedPresetName, String.class));

        File mine = new File(SoundPresetStore.getEffectsDirectory(), "Mine.txt");
        // Three save attempts. A blank name saves nothing. "Mine" creates Mine.txt with gain 5.
        // "Mine" again, with gain 7 since the file now exists, raises a confirmation dialog
        // instead of saving.
        for (String name : new String[]{" ", "Mine", "Mine"}) {
            dsp.setGain(BandLimit.Gain.index, name.equals("Mine") && mine.exists() ? 7 : 5, getClass());
            panel.findViewById(R.id.applyButton).performClick();
            androidx.appcompat.app.AlertDialog ask = latestDialog();
            // The name goes into the first EditText found in the dialog's view tree.
            findEdit(ask).setText(name);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.runFor(300);
            // trim makes the single space count as empty.
            if (name.trim().isEmpty()) assertFalse("an empty name saves nothing", mine.exists());
        }
        // The last save left the overwrite question up. The stored gain stays 5 until the question
        // is confirmed, then becomes 7 and the saved preset's tab is selected.
        androidx.appcompat.app.AlertDialog overwrite = latestDialog();
        assertEquals(app.getString(R.string.are_you_sure), ((TextView) overwrite.findViewById(android.R.id.message)).getText().toString());
        assertEquals(5f, SoundPresetStore.getInstance().readPreset("Mine")[BandLimit.Gain.index].gain, 0);
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(300);
        assertEquals(7f, SoundPresetStore.getInstance().readPreset("Mine")[BandLimit.Gain.index].gain, 0);
        assertEquals("Mine", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals(app.getString(R.string.preset_saved), ShadowToast.getTextOfLatestToast());

        // Delete asks for confirmation; once confirmed, both the file and its tab must be gone.
        menu(panel, R.string.delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(300);
        assertFalse(mine.exists());
        assertEquals(-1, tabIndex(tabs, "Mine"));
        // After syncSettings, a second delete must be refused with the Custom-preset toast,
        // leaving Custom.txt on disk.
        panel.syncSettings();
        host.runFor(300);
        menu(panel, R.string.delete);
        assertEquals(app.getString(R.string.cannot_delete_custom_preset), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(SoundPresetStore.getEffectsDirectory(), "Custom.txt").exists());

        select(tabs, "Speaker");
        menu(panel, R.string.export);
        // The export file sits outside the presets' folder and is handed back as the picker's
        // answer.
        File exported = music.newFile("exported.txt");
        // 106 is the request code expected for export and 105 for import; answer checks the code
        // before replying.
        answer(106, exported);
        assertEquals("Speaker exported...", ShadowToast.getTextOfLatestToast());
        // The exported bytes must equal Speaker.txt exactly.
        assertArrayEquals(Files.readAllBytes(new File(SoundPresetStore.getEffectsDirectory(), "Speaker.txt").toPath()), Files.readAllBytes(exported.toPath()));

        File bad = music.newFile("Bad.txt");
        // A short file of arbitrary bytes serves as the invalid import.
        Files.write(bad.toPath(), new byte[]{1, 0x42, (byte) 0xc8, 0, 0});
        // Imports exported.txt first, which adds a preset named exported after the file, then
        // Bad.txt, which must be refused.
        for (File chosen : new File[]{exported, bad}) {
            menu(panel, R.string.import_);
            answer(105, chosen);
        }
        // The imported preset must carry the Speaker gains and appear as a tab.
        assertArrayEquals(presetGains("Speaker"), presetGains("exported"), 0);
        assertTrue(tabIndex(tabs, "exported") >= 0);
        assertFalse("a file that is no preset is not kept", new File(SoundPresetStore.getEffectsDirectory(), "Bad.txt").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Selected File is NOT"));
        // one that is no preset under the name of a preset leaves that preset as it was
        File sameName = new File(music.newFolder("other"), "exported.txt");
        Files.write(sameName.toPath(), Files.readAllBytes(bad.toPath()));
        menu(panel, R.string.import_);
        answer(105, sameName);
        // The refused import must leave the existing exported preset's gains unchanged.
        assertArrayEquals(presetGains("Speaker"), presetGains("exported"), 0);
    }

    /**
     * Searches from the dialog window's decor view, so nested layouts inside the dialog are
     * covered.
     */
    private static EditText findEdit(android.app.Dialog dialog) {
        return findEdit(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order; returns the first EditText met, or null if there is none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * An unknown name gives index -1, for which getTabAt returns null and select throws.
     */
    private void select(TabLayout tabs, String name) throws InterruptedException {
        tabs.getTabAt(tabIndex(tabs, name)).select();
        host.runFor(200);
    }

    /**
     * Exact, case-sensitive match on the tab text; returns -1 when no tab matches.
     */
    private static int tabIndex(TabLayout tabs, String name) {
        for (int i = 0; i < tabs.getTabCount(); i++) if (name.equals(tabs.getTabAt(i).getText().toString())) return i;
        return -1;
    }

    /**
     * Opens the panel's popup through menuButton and calls the shadow's click listener for every
     * item whose title equals the string resource. Items are matched by text, not by id.
     */
    private void menu(PanelSoundEffects panel, int title) throws InterruptedException {
        panel.findViewById(R.id.menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (app.getString(title).contentEquals(item.getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        host.runFor(100);
    }

    /** The document picker answers the request with the chosen file. */
    private void answer(int requestCode, File chosen) throws InterruptedException {
        // Takes the next activity started for a result; the assertion makes sure it is the picker
        // this step expects.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // Replies as a picker would, with RESULT_OK and the chosen file's file URI as data.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        host.runFor(300);
    }

    /** The player's quick 3D and reverb buttons, with the speaker tip only when the speaker plays and the effect goes on. */
    @Test
    public void quickTogglesSwitchTheEffectsAndTipOnTheSpeaker() throws Exception {
        DSPManager dsp = Engine.getInstance().getDspManager();
        View v3d = PanelMusicPlayer.getInstance().findViewById(R.id.virtual3D);
        View reverb = PanelMusicPlayer.getInstance().findViewById(R.id.reverb);
        // Switches 3D off first if it is on, so the tap below always switches it on.
        boolean was = dsp.isEnabled(BandLimit.Virtual3D.index);
        if (was) v3d.performClick();
        activity.panelHolder.showMusicPlayer();
        host.runFor(800);
        assertNull(tip());
        // the default player's round buttons, laid out on their circle: on the screen, none over another
        View screen = activity.getWindow().getDecorView();
        List<Rect> placed = new ArrayList<>();
        // Five buttons in this order; index 3 is virtual3D, the one tapped below.
        for (int id : new int[]{R.id.favourite, R.id.shuffle, R.id.repeat, R.id.virtual3D, R.id.reverb}) {
            View button = PanelMusicPlayer.getInstance().findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            // Built from screen position and size, so the buttons are compared in screen
            // coordinates.
            Rect r = new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight());
            // Each rectangle must be non-empty and lie fully inside the decor view.
            assertTrue(r + " on " + screen.getWidth() + "x" + screen.getHeight(), !r.isEmpty() && new Rect(0, 0, screen.getWidth(), screen.getHeight()).contains(r));
            // Rect.intersects needs a shared area, so buttons whose edges only touch still pass.
            for (Rect other : placed) assertFalse(r + " over " + other, Rect.intersects(r, other));
            placed.add(r);
        }
        // a finger on the 3D button as the screen shows it
        tap(screen, placed.get(3).centerX(), placed.get(3).centerY());
        // The tap went to the decor view at the button's centre, so it reached the button only
        // through normal touch dispatch, and a view lying over it would have taken it instead.
        host.runFor(500);
        assertTrue(dsp.isEnabled(BandLimit.Virtual3D.index));
        assertNotNull("the speaker tip", tip());
        // Switching 3D on also writes the Custom preset file.
        assertTrue(new File(SoundPresetStore.getEffectsDirectory(), "Custom.txt").exists());
        // The tip's OK button must remove the tip from panelHolder.
        tip().findViewById(R.id.panel_v3d_surround_recommendation_button_ok).performClick();
        host.runFor(600);
        assertNull(tip());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // With a wired headset reported, reverb is switched from a known off state to on, and no
        // tip is expected away from the speaker.
        boolean reverbWas = dsp.isEnabled(BandLimit.ReverbLevel.index);
        if (reverbWas) reverb.performClick();
        reverb.performClick();
        host.runFor(500);
        assertTrue(dsp.isEnabled(BandLimit.ReverbLevel.index));
        assertNull("no tip on the headset", tip());
    }

    /** The speaker tip left up when the app's screen closed: in the app opened again, turning 3D on shows it again. */
    @Test
    public void speakerTipShowsAgainInTheAppOpenedAgain() throws Exception {
        // First run: 3D is switched off if needed and then on, and the tip must appear.
        DSPManager dsp = Engine.getInstance().getDspManager();
        if (dsp.isEnabled(BandLimit.Virtual3D.index)) PanelMusicPlayer.getInstance().findViewById(R.id.virtual3D).performClick();
        PanelMusicPlayer.getInstance().findViewById(R.id.virtual3D).performClick();
        host.runFor(500);
        assertNotNull("the speaker tip", tip());

        // The first activity is fully closed while its tip is still up, before the app is started
        // again.
        launched.pause().stop().destroy();
        activity = startToLibrary();
        // The DSP is fetched again from Engine so the checks use the one the new run works with.
        dsp = Engine.getInstance().getDspManager();
        if (dsp.isEnabled(BandLimit.Virtual3D.index)) PanelMusicPlayer.getInstance().findViewById(R.id.virtual3D).performClick();
        PanelMusicPlayer.getInstance().findViewById(R.id.virtual3D).performClick();
        host.runFor(500);
        assertTrue(dsp.isEnabled(BandLimit.Virtual3D.index));
        assertNotNull("the speaker tip in the app opened again", tip());
    }

    /**
     * The tip is a child of panelHolder; this returns the first PanelV3DSurroundRecommendation
     * child, or null.
     */
    private View tip() {
        for (int i = 0; i < activity.panelHolder.getChildCount(); i++)
            if (activity.panelHolder.getChildAt(i) instanceof PanelV3DSurroundRecommendation) return activity.panelHolder.getChildAt(i);
        return null;
    }

    /** The Settings tab gives each output its preset; plugging the headset and going back to the speaker bring them back; ambient noise settings are kept. */
    @Test
    public void eachOutputDeviceGetsItsOwnSoundBack() throws Exception {
        DSPManager dsp = Engine.getInstance().getDspManager();
        // On the player, the button with id share opens Settings here; the cast below fails
        // otherwise.
        PanelMusicPlayer.getInstance().findViewById(R.id.share).performClick();
        host.runFor(600);
        PanelSettings settings = (PanelSettings) activity.panelHolder.panels;
        ViewPager pages = settings.findViewById(R.id.pager);
        // Page 2 holds the per-device rows, tagged "0" and "1". The calls below give "0" Rock 3D
        // and "1" Speaker, the reverse of the defaults' speaker and headset presets, so the checks
        // cannot pass on defaults alone.
        pages.setCurrentItem(2, false);
        host.runFor(300);
        chooseFor(pages, "0", "Rock 3D");
        chooseFor(pages, "1", "Speaker");

        // A plug broadcast with state 1 must load the headset's preset, Speaker;
        // AUDIO_BECOMING_NOISY must then bring back the speaker's, Rock 3D.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.runFor(300);
        assertArrayEquals(presetGains("Speaker"), dspGains(dsp), 0);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.runFor(300);
        assertArrayEquals(presetGains("Rock 3D"), dspGains(dsp), 0);

        pages.setCurrentItem(1, false);
        host.runFor(300);
        // The zoom row's SeekBar child is set to 40 and read back from preferences as 0.4, so
        // progress is stored as a fraction of 100.
        ViewGroup zoom = pages.findViewById(R.id.zoomView);
        for (int i = 0; i < zoom.getChildCount(); i++)
            if (zoom.getChildAt(i) instanceof android.widget.SeekBar) ((android.widget.SeekBar) zoom.getChildAt(i)).setProgress(40);
        assertEquals(0.4f, Preferences.get(app).get(Preferences.PrefKey.Settings_AmbientNoiseZoom, Float.class), 0.001f);
        // The label at index 1 is picked from the clarity row's menu and must be saved as that
        // same text.
        String clarity = Engine.SampleRateQuality.getLabels()[1];
        chooseFor(pages.findViewById(R.id.clarityView), clarity);
        assertEquals(clarity, Preferences.get(app).get(Preferences.PrefKey.Settings_AmbientNoiseClarity, String.class));
    }

    /** On a device without Bluetooth, the per-device tab still opens with its two built-in outputs. */
    @Test
    public void perDeviceTabOpensWithoutBluetooth() throws Exception {
        // With Bluetooth reported unsupported, the tab must still build its two built-in output
        // rows.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PanelMusicPlayer.getInstance().findViewById(R.id.share).performClick();
        host.runFor(600);
        ViewPager pages = ((PanelSettings) activity.panelHolder.panels).findViewById(R.id.pager);
        pages.setCurrentItem(2, false);
        host.runFor(300);
        // Row tag "1" is one of the built-in outputs, so finding it shows the tab was built.
        assertNotNull(pages.findViewWithTag("1"));
    }

    private void chooseFor(ViewPager pages, String device, String preset) throws InterruptedException {
        chooseFor(pages.findViewWithTag(device), preset);
    }

    /** Picks an item from a settings row's menu. */
    private void chooseFor(View row, String preset) throws InterruptedException {
        ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 2).performClick();
        // The click on the row's second-to-last child, just above, opened this popup; the item
        // with the exact preset title is clicked through the shadow listener.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (preset.contentEquals(popup.getMenu().getItem(i).getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        host.runFor(100);
    }

    /** The store's start-up import and listing: no external SoundEffects folder is no error; a listing whose restore adds nothing ends. */
    @Test
    public void presetStoreCopesWithNoExternalFolderAndNothingToRestore() throws Exception {
        // No external SoundEffects folder exists in the test file system, and
        // importExternalEffects must then return null rather than fail.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), CommonUtils.getAppName() + "/SoundEffects").exists());
        assertNull(SoundPresetStore.importExternalEffects());

        // the presets' folder taken by a plain file: nothing lists and the restore copies nothing
        File folder = SoundPresetStore.getInstance().directory;
        // Empties the store's directory first, so the delete below can remove it.
        for (File preset : folder.listFiles()) preset.delete();
        // && runs createNewFile only if the delete succeeded, and both must succeed so a plain
        // file sits at the directory's path.
        assertTrue(folder.delete() && folder.createNewFile());
        // File.listFiles returns null for a plain file. listPresetNames must still return, and
        // return an empty array, even when its restore copies nothing.
        assertEquals(0, SoundPresetStore.getInstance().listPresetNames().length);
    }
}

/*
 * Checks the Preferences singleton under Robolectric. A fresh install must yield defaults that the
 * rest of the app can parse back into its own enums, JSON entries and numbers. Values written
 * through the chained put, with the flag true or false, must survive a new instance over the same
 * storage. The @Before step clears the singleton's static field so each test builds its instance
 * from the current test application, and the second test calls that step again mid-test to force a
 * fresh read.
 */
package com.priribex.musicplayer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.priribex.musicplayer3d.Preferences.PrefKey;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.UI.PlaybackNotification;
import com.priribex.musicplayer3d.UI.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * JUnit builds a new test-class instance per test method, so this field always holds the
     * application of the test now running.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void dropSingleton() {
        // The singleton outlives Robolectric's per-test application; drop it so each test reads this one.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
    }

    @Test
    public void firstStartReadsTheDefaultsCallersParse() {
        Preferences p = Preferences.getInstance(context);

        assertFalse(p.read(PrefKey.AppIntroShown, Boolean.class));
        // Callers turn these strings and ints back into their own enums (Engine, SeekBar, ...).
        assertEquals(Engine.RepeatMode.All, Engine.RepeatMode.valueOf(p.get(PrefKey.Repeat, String.class)));
        assertEquals(Engine.ShuffleMode.OFF, Engine.ShuffleMode.valueOf(p.get(PrefKey.Shuffle, String.class)));
        // No assertion is needed on these three lines: valueOf throws IllegalArgumentException if
        // the stored default names no constant, and that fails the test.
        PlaybackNotification.NotificationStyle.valueOf(p.get(PrefKey.NotificationStyle, String.class));
        SeekBar.SeekBarStyle.valueOf(p.get(PrefKey.Settings_SeekbarType, String.class));
        VideoPlayerViewActivity.ScaleMode.valueOf(p.get(PrefKey.VideoPlayerSizeMode, String.class));
        assertNotNull(PanelMusicPlayer.Theme.fromIndex(p.get(PrefKey.AppTheme, Integer.class)));
        // Engine picks the preset for a plugged headset ("1") and the speaker ("0") from this JSON.
        String effects = p.get(PrefKey.Settings_DeviceSpecificSoundEffects, String.class);
        assertEquals("Rock 3D", CommonUtils.JsonEntry.findEntry(CommonUtils.JsonEntry.parseEntries(effects), "1").value);
        assertEquals("Speaker", CommonUtils.JsonEntry.findEntry(CommonUtils.JsonEntry.parseEntries(effects), "0").value);

        // The casts unbox the result so assertEquals compares primitives; a boxed Long against an
        // int literal would not be equal.
        assertEquals(0L, (long) p.get(PrefKey.LastRequestDateToLikeAndFollowFacebookPage, Long.class));
        // A delta of 0 demands the exact float default.
        assertEquals(0f, p.get(PrefKey.Engine_LastPlaybackPositionPercentage, Float.class), 0f);
        assertEquals(-1, (int) p.get(PrefKey.SeekerControlSampleCount, Integer.class));
        assertEquals("title", p.get(PrefKey.TracksSortBy, String.class));
        assertTrue(p.get(PrefKey.TracksSortOrderASC, Boolean.class));
    }

    @Test
    public void writtenValuesReadBackTypedWithAndWithoutCommit() {
        // put returns the same Preferences, so the calls chain. The boolean is true for the writes
        // the test name calls committed and false for the others, and the test mixes both kinds.
        Preferences.getInstance(context)
                .put(PrefKey.AppIntroShown, Boolean.TRUE, true)
                .put(PrefKey.LastRequestDateToLikeAndFollowFacebookPage, Long.MAX_VALUE, true)
                .put(PrefKey.Engine_LastPlaybackPositionPercentage, 0.25f, true)
                .put(PrefKey.Engine_LastPlayingPlayOrder, 7, false)
                .put(PrefKey.PanelFolderBrowser_CurrentParentFolderPath, "/music/it's", false);

        // A new Preferences over the same SharedPreferences sees what was committed or applied.
        dropSingleton();
        // getInstance builds a new object here because the static field was just cleared.
        Preferences p = Preferences.getInstance(context);
        assertTrue(p.get(PrefKey.AppIntroShown, Boolean.class));
        assertEquals(Long.MAX_VALUE, (long) p.get(PrefKey.LastRequestDateToLikeAndFollowFacebookPage, Long.class));
        assertEquals(0.25f, p.get(PrefKey.Engine_LastPlaybackPositionPercentage, Float.class), 0f);
        assertEquals(7, (int) p.get(PrefKey.Engine_LastPlayingPlayOrder, Integer.class));
        assertEquals("/music/it's", p.get(PrefKey.PanelFolderBrowser_CurrentParentFolderPath, String.class));
        // An unwritten key next to them keeps its default.
        assertEquals("All", p.get(PrefKey.Repeat, String.class));
    }
}

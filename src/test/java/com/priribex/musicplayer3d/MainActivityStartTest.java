/*
 * Drives MainActivity's start under Robolectric through the host, app and launched members
 * inherited from StartedApp: host.launch starts the activity and host.runFor lets the app run for
 * the given milliseconds. The tests check which panel panelHolder.panels holds at each step, that
 * AppService and Engine appear only once the intro is seen and storage may be written, and that
 * each refusal reason (a debuggable app, ADB on, a test-keys build, an emulator fingerprint) shows
 * its message, builds no panel and finishes the activity from its button.
 */
package com.priribex.musicplayer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priribex.musicplayer3d.Preferences.PrefKey;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.PanelIntro;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.UI.PanelPermissionExplanation;
import com.priribex.musicplayer3d.UI.PanelSplashScreen;
import com.priribex.musicplayer3d.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The start (splash, intro, permission panel, service and main panels) and the refusals, as the launcher starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends StartedApp {

    @Test
    public void firstStartShowsTheSplashThenTheIntro() throws Exception {
        MainActivity activity = (MainActivity) host.launch(app).get();
        // The splash is the first panel shown, while the intro is already built behind it.
        assertSame(PanelSplashScreen.getInstance(), activity.panelHolder.panels);
        assertNotNull(PanelIntro.getInstance());

        // 3 s carry the start past the splash, after which its getInstance returns null.
        host.runFor(3000);
        assertSame(PanelIntro.getInstance(), activity.panelHolder.panels);
        assertNull("the splash is gone", PanelSplashScreen.getInstance());
        // AppIntroShown is still false: showing the intro alone does not mark it seen.
        assertFalse(Preferences.get(app).read(PrefKey.AppIntroShown, Boolean.class));
        assertNull(AppService.getInstance());

        // Continue on the intro: it is marked seen and, without the storage permission, its panel follows.
        activity.findViewById(R.id.continueButton).performClick();
        host.runFor(1000);
        assertTrue(Preferences.get(app).read(PrefKey.AppIntroShown, Boolean.class));
        assertSame(PanelPermissionExplanation.getInstance(), activity.panelHolder.panels);
        assertNull(AppService.getInstance());
    }

    /** The intro's second page says in words where the speakers go. */
    @Test
    public void introSecondPageReadsAsWords() throws Exception {
        host.launch(app);
        host.runFor(3000);
        ViewPager pages = PanelIntro.getInstance().findViewById(R.id.viewPager);
        // Switching with smoothScroll false skips the page animation, so 300 ms are enough to lay
        // the page out.
        pages.setCurrentItem(1, false);
        host.runFor(300);
        boolean shown = false;
        // ViewPager keeps the current page and its neighbours as children in no fixed order, so
        // every child is checked instead of one picked by index.
        for (int i = 0; i < pages.getChildCount(); i++) {
            String text = ((TextView) pages.getChildAt(i).findViewById(R.id.descriptionTextView)).getText().toString();
            shown |= text.startsWith("adjust the position of front speakers");
        }
        assertTrue(shown);
    }

    /** The intro still shows its pages when the app comes back from the background. */
    @Test
    public void introKeepsItsPagesAfterTheBackground() throws Exception {
        // Kept in launched so the same activity can be driven through pause, stop, restart and
        // resume.
        launched = host.launch(app);
        host.runFor(3000);
        launched.pause().stop();
        host.runFor(300);
        launched.restart().resume();
        host.runFor(300);
        ViewPager pages = PanelIntro.getInstance().findViewById(R.id.viewPager);
        // After the restart the pager must still have children, and the first of them must carry
        // the intro's opening title.
        assertTrue(pages.getChildCount() > 0);
        assertEquals("Play Your Favourite Songs in 3D", ((TextView) pages.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void introSeenGoesToThePermissionPanelOrWithPermissionToTheServiceAndMainPanels() throws Exception {
        // Writing the flag before launch makes the start skip the intro; without the storage
        // permission it lands on the permission panel.
        Preferences.get(app).write(PrefKey.AppIntroShown, Boolean.TRUE, true);
        MainActivity activity = (MainActivity) host.launch(app).get();
        host.runFor(1000);
        assertSame(PanelPermissionExplanation.getInstance(), activity.panelHolder.panels);
        assertNull(AppService.getInstance());
        // Closed before the permission is granted and a new Start launches the app a second time
        // in the same test.
        host.close();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = new Start();
        activity = (MainActivity) host.launch(app).get();
        // Even with the permission, the splash is the first panel.
        assertTrue(activity.panelHolder.panels instanceof PanelSplashScreen);
        // the main panels come once the engine has loaded a track (decoded on its own threads, in real time)
        for (int i = 0; i < 60 && !(activity.panelHolder.panels instanceof PanelMusicLibrary); i++) host.runFor(250);
        // The loop above allows up to 60 × 250 ms = 15 s; past that these checks fail on whatever
        // panel is up.
        assertNotNull(AppService.getInstance());
        assertNotNull(Engine.getInstance());
        // Android 12 and later refuse the notification's PendingIntents unless their mutability is given.
        Notification playing = shadowOf(AppService.getInstance()).getLastForegroundNotification();
        assertTrue(shadowOf(playing.contentIntent).isImmutable() && shadowOf(playing.actions[0].actionIntent).isImmutable());
        assertSame(PanelMusicLibrary.getInstance(), activity.panelHolder.panels);
        ViewPager albumPages = PanelMusicPlayer.getInstance().findViewById(R.id.albumArtContainer);
        assertNotNull("the player's album art pages", albumPages.getAdapter());
    }

    @Test
    public void eachRefusalReasonShowsItsMessageAndStartsNothing() throws Exception {
        Preferences.get(app).write(PrefKey.AppIntroShown, Boolean.TRUE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The build's starting tags and fingerprint are saved so the third and fourth toggles can
        // tell on from off and put them back.
        String tags = Build.TAGS, fingerprint = Build.FINGERPRINT;
        // each one switches its reason on, and off again
        Runnable[] reasons = {
                () -> app.getApplicationInfo().flags ^= ApplicationInfo.FLAG_DEBUGGABLE,
                // read through Settings.Secure, which a phone forwards to Global for this name; Robolectric keeps the two apart
                () -> Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1 - Settings.Secure.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0)),
                () -> ShadowBuild.setTags(tags.equals(Build.TAGS) ? "test-keys" : tags),
                () -> ShadowBuild.setFingerprint(fingerprint.equals(Build.FINGERPRINT) ? "generic/sdk_phone/generic:15/AP/1:user/release-keys" : fingerprint),
        };
        // Messages line up with reasons by index, reason i showing messages[i]. Each toggle flips
        // its reason: ADB goes 0 to 1 - 0 = 1 on the first run and 1 to 1 - 1 = 0 on the second,
        // the debuggable bit flips by XOR, and tags or fingerprint switch to the test value when
        // they equal the saved one, else back.
        int[] messages = {R.string.msg_debugger_detected, R.string.msg_abd_detected, R.string.msg_rooted, R.string.msg_emulator};
        for (int i = 0; i < reasons.length; i++) {
            // Switched on before the new Start launches, so the start sees it.
            reasons[i].run();
            host = new Start();
            MainActivity activity = (MainActivity) host.launch(app).get();
            host.runFor(500);
            // Half a second is enough for the refusal dialog; no panel, service or engine may
            // exist beside it.
            Dialog refusal = shownDialog(app.getString(messages[i]));
            assertNotNull("message " + i, refusal);
            assertNull(activity.panelHolder.panels);
            assertNull(AppService.getInstance());
            assertNull(Engine.getInstance());

            ((androidx.appcompat.app.AlertDialog) refusal).getButton(Dialog.BUTTON_POSITIVE).performClick();
            host.runFor(100);
            // The positive button finishes the activity rather than only closing the dialog.
            assertTrue("its button exits", activity.isFinishing());
            host.close();
            // Clearing the recorded dialogs keeps the next round's shownDialog from finding this
            // one.
            ShadowDialog.reset();
            // The same toggle turns the reason off again, so each launch has exactly one reason
            // on.
            reasons[i].run();
        }
    }

    @Test
    public void paidVersionDialogShowsOnResumePastTheCutoff() throws Exception {
        // With no intro flag and no permission, and no runFor step, the paid-version dialog is
        // already showing once the launch returns.
        host.launch(app);
        assertNotNull(shownDialog(app.getString(R.string.msg_paid_version)));
    }

    private static Dialog shownDialog(String message) {
        // Scans every dialog Robolectric recorded as shown, since a later one may sit above the
        // one sought; contentEquals compares the message as text whether it is a String or a
        // styled CharSequence, and null comes back when none still showing has that message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) return dialog;
        }
        return null;
    }
}

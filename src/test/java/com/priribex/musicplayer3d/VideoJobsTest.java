package com.priribex.musicplayer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.host.PhoneMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Video jobs (floating video window and full-screen video player), with a small AVI clip opened from another app. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest extends StartedApp {

    /** The clip in the music folder, the app started, and the clip opened from another app: its folder plays from it. */
    private MainActivity openTheClip() throws Exception {
        File clip = PhoneMedia.writeVideo(folder);
        PhoneMedia.install(app, folder);
        MainActivity activity = startToLibrary();
        Uri uri;
        try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data = ?",
                new String[]{clip.getPath()}, null)) {
            row.moveToFirst();
            uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getString(0));
        }
        launched.pause().newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/x-msvideo")).resume();
        host.runFor(1000);
        assertEquals(clip.getPath(), Engine.getInstance().getCurrentSong().path);
        assertEquals(Engine.PlayerState.Playing, Engine.getInstance().getPlayerState());
        return activity;
    }

    /** What the display does for a TextureView once it is on screen: gives it its surface texture. */
    private static VideoPlayerView composite(View root) {
        VideoPlayerView video = root.findViewById(R.id.videoView);
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 32, 24);
        return video;
    }

    /** A tap on one of the floating window's controls, where it is in the window. */
    private static void tapInWindow(int id) {
        View root = ReflectionHelpers.getField(FloatingPlayer.getInstance(), "rootView"), control = root.findViewById(id);
        float x = (control.getLeft() + control.getRight()) / 2f, y = (control.getTop() + control.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void touch(Activity screen, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A video view, as the floating window and the full-screen player hold one, opened on the clip at startMs with the sound at audioMs. */
    private VideoPlayerView openView(long startMs, long audioMs, List<Object> errors) {
        VideoPlayerView video = new VideoPlayerView(app, null);
        video.setListener(new VideoPlayerView.VideoPlayerListener() {
            @Override
            public void onSurfaceReady(VideoPlayerView player) {
            }

            @Override
            public void onVideoOpened(VideoPlayerView player, String path, int width, int height) {
            }

            @Override
            public void onVideoError(VideoPlayerView player, PlayerErrorType type, Exception e) {
                errors.add(type);
            }
        });
        video.setSurfaceTexture(new SurfaceTexture(0));
        video.setAudioTimeMilli(audioMs);
        video.openTrack(PhoneMedia.writeVideo(folder).getPath(), startMs, false);
        return video;
    }

    /** Waits up to 2 s for the video to reach ms. */
    private static void waitFor(VideoPlayerView video, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 2000; video.getVideoTimeMilli() != ms && System.currentTimeMillis() < end; ) Thread.sleep(30);
    }

    /** A seek back after the clip's last frame was read decodes again from there. */
    @Test
    public void aSeekBackAfterTheLastFrameWasReadDecodesFromThere() throws Exception {
        List<Object> errors = new ArrayList<>();
        VideoPlayerView video = openView(5500, 5700, errors);
        waitFor(video, 5700);
        video.setAudioTimeMilli(1500);
        video.seek(1000);
        waitFor(video, 1500);
        video.stopDecoding();
        assertEquals(1500, video.getVideoTimeMilli());
        assertEquals("[]", errors.toString());
    }

    @Test
    public void aVideoPlaysInTheFloatingWindowOnceOverlaysAreAllowedInStepWithItsSound() throws Exception {
        MainActivity activity = openTheClip();
        // the video opens the floating window, which asks for the overlay permission first
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            if (shown.isShowing() && message != null && message.getText().toString().equals(app.getString(R.string.overlay_permission_req_msg))) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        host.runFor(100);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:" + app.getPackageName(), asked.getAction() + " " + asked.getData());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        host.runFor(100);
        View window = ReflectionHelpers.getField(FloatingPlayer.getInstance(), "rootView");
        assertTrue(window.isAttachedToWindow());

        VideoPlayerView video = composite(window);
        host.runFor(1500);
        long videoMs = video.getVideoTimeMilli(), audioMs = Engine.getInstance().getPlaybackPositionMs();
        assertTrue("the video plays: " + videoMs, videoMs >= 500);
        assertTrue("in step with the sound: " + videoMs + " / " + audioMs, Math.abs(videoMs - audioMs) <= 300);
        assertEquals("the window keeps the video's shape", Math.round(window.getLayoutParams().width * 24 / 32.0), video.getLayoutParams().height);
        // a seek moves the picture with the sound
        Engine.getInstance().seekToPercent(0.6f, false);
        host.runFor(400);
        videoMs = video.getVideoTimeMilli();
        audioMs = Engine.getInstance().getPlaybackPositionMs();
        assertTrue("in step after a seek: " + videoMs + " / " + audioMs, audioMs >= 3600 && Math.abs(videoMs - audioMs) <= 300);

        // closed, then opened again with the player's video button
        tapInWindow(R.id.closeImageView);
        assertNull(FloatingPlayer.getInstance());
        PanelMusicPlayer.getInstance().findViewById(R.id.openVideo).performClick();
        assertNotNull(FloatingPlayer.getInstance());
    }

    @Test
    public void theFullScreenPlayerScalesSwipesBrightnessAndVolumeLocksAndGoesBackToTheWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        openTheClip();
        host.runFor(300);
        tapInWindow(R.id.videoImageView);
        assertNull("the window makes way", FloatingPlayer.getInstance());
        Intent started;
        while (!(started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().equals(VideoPlayerViewActivity.class.getName())) ;
        ActivityController<VideoPlayerViewActivity> controller = Robolectric.buildActivity(VideoPlayerViewActivity.class, started).setup();
        VideoPlayerViewActivity screen = controller.get();
        VideoPlayerView video = composite(screen.getWindow().getDecorView());
        host.runFor(1000);
        assertTrue("the video plays: " + video.getVideoTimeMilli(), video.getVideoTimeMilli() >= 300);

        // the aspect button cycles the scale modes, each shown and applied to the video's size
        TextView shown = screen.findViewById(R.id.autoHider).findViewById(R.id.textView);
        int width = screen.getResources().getDisplayMetrics().widthPixels, height = screen.getResources().getDisplayMetrics().heightPixels;
        String[] expected = {"CROP", "100%", "STRETCH", "FIT TO SCREEN"};
        int[][] sizes = {{Math.round(height * 32 / 24f), height}, {32, 24}, {width, height}, {width, Math.round(width * 24 / 32f)}};
        for (int i = 0; i < expected.length; i++) {
            screen.findViewById(R.id.aspectButton).performClick();
            assertEquals(expected[i], shown.getText().toString());
            host.runFor(50);
            assertEquals(expected[i], sizes[i][0] + "x" + sizes[i][1], video.getWidth() + "x" + video.getHeight());
        }

        // an upward swipe on the left edge brightens the window, on the right edge it turns the volume up
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        for (float x : new float[]{width * 0.05f, width * 0.95f}) {
            touch(screen, MotionEvent.ACTION_DOWN, x, height * 0.6f);
            touch(screen, MotionEvent.ACTION_MOVE, x, height * 0.5f);
            touch(screen, MotionEvent.ACTION_MOVE, x, height * 0.3f);
            touch(screen, MotionEvent.ACTION_UP, x, height * 0.3f);
        }
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);

        // the lock hides the controls behind the slider; sliding it to the end brings them back
        View controls = screen.findViewById(R.id.bottomControlsLayout), slider = screen.findViewById(R.id.slideToUnlock);
        screen.findViewById(R.id.lockButton).performClick();
        host.runFor(50);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, slider.getVisibility());
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider.getWidth(), 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth(), 5, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.GONE, slider.getVisibility());

        // the app's main screen, shown again, brings the full-screen player back to the front
        launched.pause().resume();
        assertEquals(VideoPlayerViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // back leaves the full screen for the floating window
        screen.onBackPressed();
        controller.pause().stop().destroy();
        assertNotNull(FloatingPlayer.getInstance());
        assertNull(VideoPlayerViewActivity.getInstance());
    }
}

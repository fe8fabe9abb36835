/*
 * Shows video playback in a small draggable overlay window above other apps, with fading playback
 * controls and a seek bar. show() first gets overlay permission through requestOverlayPermission,
 * then replaces any existing instance and adds the inflated layout with showWindowFor; dismiss()
 * removes it through removeWindow. Touches on the root view either drag the window, which is
 * clamped to the screen and remembered in savedPosition, or are hit-tested against the control
 * buttons. Playback and position callbacks arrive through playerListener and are moved to the main
 * thread before they touch views. A 4-second message on handler hides the controls unless a tap,
 * seek or pause restarts or cancels it.
 */
package com.priribex.musicplayer3d;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import callback.AsyncCallback;

public class FloatingPlayerWindow {

    /**
     * Weak reference to the single live window, read by getInstance and cleared by dismiss.
     */
    private static WeakReference<FloatingPlayerWindow> instanceRef;

    /**
     * Window parameters created in showWindowFor; null until the window has been shown, so
     * callbacks that use them depend on showWindowFor having run.
     */
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout rootLayout;
    private VideoPlayerView videoPlayerView;
    private SeekBar seekBar;
    private ConstraintLayout controlsLayout;

    private TextView trackProgressText;

    /**
     * Current fade animation, kept so a new fade can cancel a running one.
     */
    private ValueAnimator controlsAnimator;

    /**
     * Static, so a dragged position outlives the instance and is reused the next time the window
     * is shown in the same process.
     */
    private static Point savedPosition;

    private FloatingPlayerWindow(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is added straight to the WindowManager, not
        // to a view hierarchy.
        rootLayout = (FrameLayout) layoutInflater.inflate(R.layout.video_player_view_in_window, null);

        // One listener on the root handles dragging and taps; the control buttons get no click
        // listeners of their own and are hit-tested in ACTION_UP.
        rootLayout.setOnTouchListener(touchListener);

        controlsLayout = rootLayout.findViewById(R.id.layout_Controls);

        videoPlayerView = rootLayout.findViewById(R.id.videoPlayerView);
        videoPlayerView.setListener(videoListener);

        seekBar = rootLayout.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        trackProgressText = rootLayout.findViewById(R.id.textView_TrackProgress);
    }

    private void onControlClick(int id) {
        // Restarts the auto-hide timer so the controls stay visible for 4 seconds after each
        // button press.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }

        handler.sendEmptyMessageDelayed(0, 4000);

        if (id == R.id.imageView_PlayPause) {
            PlaybackEngine.getInstanceOrNull().togglePlayPause(false, null);
        } else if (id == R.id.imageView_NextTrack) {
            // Next and previous keep the current play state: the track starts playing only if
            // playback was already playing.
            PlaybackEngine.getInstanceOrNull().playNavigation(PlaybackEngine.TrackNavigation.Next, PlaybackEngine.getInstanceOrNull().getPlayState() == PlaybackEngine.PlayState.Playing, true, false);
        } else if (id == R.id.imageView_PreviousTrack) {
            PlaybackEngine.getInstanceOrNull().playNavigation(PlaybackEngine.TrackNavigation.Previous, PlaybackEngine.getInstanceOrNull().getPlayState() == PlaybackEngine.PlayState.Playing, true, false);
        } else if (id == R.id.imageView_FullScreen) {
            Context context = getAppService();
            if (context == null) {
                return;
            }

            // The overlay is removed before the full-screen activity starts.
            // FLAG_ACTIVITY_NEW_TASK is needed because the context is the service, not an
            // activity.
            dismiss();
            Intent intent = new Intent(context, VideoPlayerViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (id == R.id.imageView_Close) {
            dismiss();
            // Set after dismiss, so other code can tell the user closed the window; showWindowFor
            // sets it back to false.
            AppService.getInstance().floatingVideoClosed = true;
        }
    }

    /**
     * Set once a move passes the threshold, so ACTION_UP can tell a drag from a tap.
     */
    private boolean isDragging;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN.
     */
    private Point touchDownPoint = new Point(0, 0);
    /**
     * Window origin at ACTION_DOWN; each move adds the finger offset to this, not to the current
     * position, so rounding does not build up.
     */
    private Point startPoint = new Point(0, 0);
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isDragging = false;
                touchDownPoint = new Point((int) event.getRawX(), (int) event.getRawY());

                // This local shadows the field only inside the ACTION_DOWN branch; the move branch
                // below writes into the field.
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();

                startPoint = new Point(layoutParams.x, layoutParams.y);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                final int xDiff = (int) (event.getRawX() - touchDownPoint.x);
                final int yDiff = (int) (event.getRawY() - touchDownPoint.y);

                final int threshold = 15;
                // A move counts as a drag only beyond 15 pixels on either axis, so small jitter
                // during a tap still ends as a tap. Example: start (100, 200), finger moves +20,
                // -5, so the window goes to (120, 195).
                if (Math.abs(xDiff) > threshold || Math.abs(yDiff) > threshold) {
                    isDragging = true;

                    int newX = startPoint.x + xDiff;
                    int newY = startPoint.y + yDiff;

                    final WindowManager windowManager = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);

                    if (windowManager != null) {
                        final int windowWidth = UiUtils.getScreenSize(v.getContext()).width;
                        final int windowHeight = UiUtils.getScreenSize(v.getContext()).height;

                        // Keeps the whole window on screen. Example: screen width 1080 and view
                        // width 831 give a largest x of 249, so a newX of 300 becomes 249. This
                        // works because gravity is LEFT|TOP, which makes x and y offsets from the
                        // top-left corner.
                        if (newX < 0) {
                            newX = 0;
                        } else if (newX > windowWidth - v.getWidth()) {
                            newX = windowWidth - v.getWidth();
                        }

                        if (newY < 0) {
                            newY = 0;
                        } else if (newY > windowHeight - v.getHeight()) {
                            newY = windowHeight - v.getHeight();
                        }

                        layoutParams.x = newX;
                        layoutParams.y = newY;

                        windowManager.updateViewLayout(v, layoutParams);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isDragging) {
                    // Only a finished drag is saved; taps leave the saved position unchanged.
                    savedPosition = new Point(layoutParams.x, layoutParams.y);
                } else {
                    if (controlsLayout.getVisibility() == View.VISIBLE) {
                        int[] controlIds = {R.id.imageView_PlayPause, R.id.imageView_NextTrack, R.id.imageView_PreviousTrack, R.id.imageView_FullScreen, R.id.imageView_Close};
                        boolean didClick = false;

                        for (int i = 0; i < controlIds.length; i++) {
                            View controlView = rootLayout.findViewById(controlIds[i]);
                            // Compares the touch point, taken relative to the root view, with each
                            // control's left, top, right and bottom edges.
                            Rect bounds = new Rect(controlView.getLeft(), controlView.getTop(), controlView.getRight(), controlView.getBottom());

                            if (bounds.contains((int) event.getX(), (int) event.getY())) {
                                didClick = true;

                                onControlClick(controlIds[i]);
                            }
                        }

                        // A tap on the visible controls that misses every button hides them; a tap
                        // while they are hidden shows them with auto-hide.
                        if (!didClick) {
                            setControlsVisible(false, true);
                        }
                    } else {
                        setControlsVisible(true, true);
                    }
                }
            }

            // Consuming every event, ACTION_DOWN included, is what makes the view keep receiving
            // the MOVE and UP events of the gesture.
            return true;
        }
    };

    /**
     * Main-thread handler whose message 0 is the auto-hide timer. Any message it gets fades the
     * controls out.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setControlsVisible(false, true);
            return false;
        }
    });

    /**
     * Only play state and position are handled; every other playback callback is left empty.
     */
    public PlaybackEngine.PlaybackListener playerListener = new PlaybackEngine.PlaybackListener() {
        // region Ignored Listeners
        @Override
        public void onEvent(PlaybackEngine.PlaybackEvent event) {

        }

        @Override
        public void onReset() {

        }

        @Override
        public void onInitialized() {

        }

        @Override
        public void onTrackInfo(PlaybackEngine.TrackInfo info) {

        }

        @Override
        public void onTrackClosed(String filePath) {

        }

        @Override
        public void onBusyChanged(boolean isBusy) {

        }

        @Override
        public void onShuffleChanged(PlaybackEngine.ShuffleMode mode) {

        }

        @Override
        public void onRepeatModeChanged(PlaybackEngine.RepeatMode repeatMode) {

        }

        @Override
        public void onSoundEffectChanged(boolean isUpdatedFromUi, String type, Integer id, Class effectClass) {

        }

        @Override
        public void onSeekbarSamples(String filePath, boolean fft, int samplingStep, short[] data, int barCount) {

        }

        @Override
        public void onNormalizeProgress(String filePath, int progressInPercent) {

        }
        // endregion

        @Override
        public void onPlayStateChanged(final String filePath, final boolean isPlaying) {
            // A new main-looper handler is made for each call, so the view updates run on the UI
            // thread whatever thread reports the change.
            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    XImageView imageView = rootLayout.findViewById(R.id.imageView_PlayPause);

                    int drawableResId = isPlaying ? R.drawable.pause_track_v2 : R.drawable.play_track_v2;
                    imageView.setImageResourceThroughGlide(drawableResId);

                    if (!isPlaying) {
                        // When paused, the controls are shown without auto-hide, so they stay up
                        // until the user taps or playback changes.
                        setControlsVisible(true, false);
                    }

                    WindowManager windowManager = (WindowManager) getAppService().getSystemService(Context.WINDOW_SERVICE);

                    // The flags are rebuilt from the base pair each time, so FLAG_KEEP_SCREEN_ON
                    // is removed again when playback stops.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

                    // keep the screen on only while playing
                    if (isPlaying) {
                        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    }

                    // updateViewLayout can throw, for example when the view is no longer attached
                    // to the window manager; the error is printed and not passed on.
                    try {
                        windowManager.updateViewLayout(rootLayout, layoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onPositionChanged(final String filePath, final long positionMs, final long durationMs) {
            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    updateProgressText(positionMs, durationMs);

                    // Converts the position to a 0–100 percentage. Example: 30000 ms of 120000 ms
                    // gives 25.
                    seekBar.setProgress((int) Math.round(((double) positionMs / durationMs) * 100));

                    return false;
                }
            });
            handler.sendEmptyMessage(0);
        }
    };

    private void updateProgressText(long positionMs, long durationMs) {
        // Locale.US keeps the formatting the same whatever the device locale is.
        trackProgressText.setText(String.format(Locale.US, "%s   :::   %s", AppUtils.formatDuration(positionMs), AppUtils.formatDuration(durationMs)));
    }

    /**
     * The service instance is the context used for system services and for starting activities; it
     * can be null.
     */
    private Context getAppService() {
        return AppService.getInstance();
    }


    private VideoPlayerView.VideoPlayerListener videoListener = new VideoPlayerView.VideoPlayerListener() {
        @Override
        public void onSurfaceAvailable(VideoPlayerView view) {
            // The engine gets the view only once its surface exists, then playback resumes into
            // it.
            PlaybackEngine.getInstanceOrNull().attachVideoView(view);
            view.resumePlayback();
        }

        @Override
        public void onTrackOpened(VideoPlayerView view, String filePath, int videoWidth, int videoHeight) {
            // Here layoutParams is still the window field, since the local below is not yet
            // declared. The video height is the window width divided by the aspect ratio. Example:
            // width 831 with 1920x1080 video gives 831 / 1.777… = 467.4, rounded to 467.
            int height = (int) Math.round(layoutParams.width / ((double) videoWidth / (double) videoHeight));

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }

        @Override
        public void onError(VideoPlayerView view, ErrorType errorType, Exception exception) {
            exception.printStackTrace();
            AppUtils.logExceptionWithKeys("VideoPlayerError", exception, null);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Remembers whether the last seek made during the drag was accepted, so
        // onStopTrackingTouch seeks once more only if it was not.
        boolean seekAccepted = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            PlaybackEngine playbackEngine = PlaybackEngine.getInstanceOrNull();

            if (playbackEngine == null) {
                return;
            }

            // Only changes made by the user seek; progress set from onPositionChanged just updates
            // the text.
            if (b) {
                final float ratio = ((float) seekBar.getProgress()) / ((float) seekBar.getMax());

                seekAccepted = playbackEngine.seekToPercent(ratio, true);

                // When not playing, the video view is also moved directly to the matching
                // millisecond. Example: progress 40 of max 100 with a duration of 200000 ms gives
                // 80000.
                if (playbackEngine.getPlayState() != PlaybackEngine.PlayState.Playing) {
                    videoPlayerView.seekTo(Math.round(ratio * playbackEngine.getCurrentTrack().durationMs));
                }
            }

            // Runs on every change, from the user or from code, so the text follows the thumb
            // while dragging.
            updateProgressText(Math.round((i * playbackEngine.getCurrentTrack().durationMs) / 100d), playbackEngine.getCurrentTrack().durationMs);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops auto-hide while the user drags the thumb.
            handler.removeMessages(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            PlaybackEngine playbackEngine = PlaybackEngine.getInstanceOrNull();

            if (playbackEngine != null && !seekAccepted) {
                final float ratio = ((float) seekBar.getProgress()) / ((float) seekBar.getMax());
                // Repeats the final seek with the second argument false when the live seek was not
                // accepted.
                playbackEngine.seekToPercent(ratio, false);
            }

            // Re-arms the 4-second auto-hide once the drag ends.
            handler.sendEmptyMessageDelayed(0, 4000);
        }
    };

    /**
     * Fades the controls in or out over 300 ms. autoHide is used only when showing; hiding never
     * schedules anything.
     */
    private void setControlsVisible(boolean makeVisible, boolean autoHide) {
        // Any pending auto-hide and any running fade are cancelled first, so an old timer or
        // animation cannot undo this call.
        handler.removeMessages(0);

        if (controlsAnimator != null) {
            controlsAnimator.cancel();
        }

        ValueAnimator valueAnimator = new ValueAnimator();
        controlsAnimator = valueAnimator;

        valueAnimator.setDuration(300);

        if (makeVisible) {
            if (autoHide) {
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            // The layout must be visible before fading in from alpha 0.
            controlsLayout.setVisibility(View.VISIBLE);
            valueAnimator.setFloatValues(0, 1);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float newAlpha = (Float) animation.getAnimatedValue();

                    controlsLayout.setAlpha(newAlpha);
                }
            });
        } else {
            valueAnimator.setFloatValues(1, 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float newAlpha = (Float) animation.getAnimatedValue();

                    controlsLayout.setAlpha(newAlpha);

                    // GONE is set only when the fade reaches exactly 0, at its end, so hidden
                    // controls take no layout space.
                    if (newAlpha == 0) {
                        controlsLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        valueAnimator.start();
    }

    /**
     * Reports through callback a one-element Boolean array telling whether the app may draw
     * overlays. If AppService is missing, or the permission is missing and MainActivity is
     * missing, it returns without calling back.
     */
    private static void requestOverlayPermission(AsyncCallback callback) {
        AppService appService = AppService.getInstance();

        if (appService == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M the overlay permission is a special setting that the user must grant
            // on the system settings screen.
            if (!Settings.canDrawOverlays(appService)) {
                MainActivity mainActivity = MainActivity.getInstance();

                if (mainActivity == null) {
                    return;
                }

                UiUtils.showDialog(mainActivity, mainActivity.getString(R.string.permissions_required),
                        mainActivity.getString(R.string.permission_screen_overlay), null, UiUtils.DialogButtons.OkCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The callback is stored on the activity before the settings
                                    // screen opens, so the activity can report the outcome when
                                    // the result with request code 103 returns.
                                    mainActivity.overlayPermissionCallback = callback;
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + AppUtils.getPackageName(mainActivity)));
                                    mainActivity.startActivityForResult(intent, 103);
                                } else {
                                    // Declining the dialog reports false at once.
                                    callback.onResult(new Boolean[]{false}, null);
                                }
                            }
                        });
            } else {
                if (callback != null) {
                    callback.onResult(new Boolean[]{true}, null);
                }
            }
        } else {
            if (callback != null) {
                // Before Android M the manifest permission decides the result.
                callback.onResult(new Boolean[]{ContextCompat.checkSelfPermission(appService, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED}, null);
            }
        }
    }

    public static FloatingPlayerWindow getInstance() {
        // The weak reference may be cleared, so callers can get null even after show().
        if (instanceRef != null && instanceRef.get() != null) {
            return instanceRef.get();
        }

        return null;
    }

    public static void show() {
        requestOverlayPermission(new AsyncCallback() {
            @Override
            public void onResult(Object[] results, Exception error) {
                AppService appService = AppService.getInstance();

                if (appService == null) {
                    return;
                }

                if ((Boolean) results[0]) {
                    // Removes any current window first, so that repeated calls do not stack
                    // overlays.
                    FloatingPlayerWindow.dismiss();
                    instanceRef = new WeakReference<>(new FloatingPlayerWindow(appService));
                    instanceRef.get().showWindowFor(appService);
                } else {
                    UiUtils.showToast(appService, "NO Permission!", Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void showWindowFor(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager == null) {
            return;
        }

        int width;
        int height;

        {
            UiUtils.Size size = UiUtils.getScreenSize(context);
            final int sWidth = size.width;
            final int sHeight = size.height;

            //width & height is calculated from this right here!
            final int sBase = Math.min(sWidth, sHeight);
            width = (int) Math.round((double) sBase / 1.3);

            height = (int) Math.round((double) width / 1.67);

            // The height is used only to center the first window. Example: ((1080 - 831) / 2,
            // (2340 - 498) / 2) = (124, 921). The window itself uses WRAP_CONTENT.
            if (savedPosition == null) {
                savedPosition = new Point((sWidth - width) / 2, (sHeight - height) / 2);
            }
        }

        int overlayType;

        // TYPE_APPLICATION_OVERLAY is required for app overlays from Android O; earlier versions
        // use TYPE_PHONE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = overlayType;
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let keys and touches outside the window reach the apps
        // underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = savedPosition.x;
        layoutParams.y = savedPosition.y;
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        windowManager.addView(rootLayout, layoutParams);

        // After one second, replays the engine's current play state and position through
        // playerListener so the icon, seek bar and text start out right. This Handler uses the
        // looper of the calling thread.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                PlaybackEngine playbackEngine = PlaybackEngine.getInstanceOrNull();

                if (playbackEngine != null) {
                    PlaybackEngine.TrackInfo trackInfo = playbackEngine.getCurrentTrack();
                    playerListener.onPlayStateChanged(trackInfo.filePath, playbackEngine.getPlayState() == PlaybackEngine.PlayState.Playing);
                    playerListener.onPositionChanged(trackInfo.filePath, playbackEngine.getPlaybackPositionMs(), trackInfo.durationMs);
                }

                return false;
            }
        });
        handler.sendEmptyMessageDelayed(0, 1000);

        // The window opens with its controls visible and set to auto-hide.
        setControlsVisible(true, true);

        AppService.getInstance().floatingVideoClosed = false;
    }

    public static void dismiss() {
        // Any exception from removal is swallowed; the finally block clears the reference in every
        // case, so getInstance returns null afterwards.
        try {
            if (instanceRef != null && instanceRef.get() != null) {
                instanceRef.get().removeWindow();
            }
        } catch (Exception ignored) {
        } finally {
            if (instanceRef != null) {
                instanceRef.clear();
                instanceRef = null;
            } else {
                instanceRef = null;
            }
        }
    }

    private void removeWindow() {
        // Cancels the auto-hide so no hide runs after the window is gone.
        handler.removeMessages(0);

        PlaybackEngine playbackEngine = PlaybackEngine.getInstanceOrNull();
        if (playbackEngine != null) {
            // Detaches the video view before the window is removed, so the engine no longer
            // targets a removed surface.
            playbackEngine.attachVideoView(null);
        }

        Context context = getAppService();

        if (context == null) {
            return;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // Removes the view at once rather than waiting, so a new window can be added right
            // after, as show() does.
            windowManager.removeViewImmediate(rootLayout);
        }
    }
}

/*
 * Shows a draggable floating video window over other apps through the WindowManager and connects
 * it to the shared Engine. start() asks for the overlay permission, destroys any existing
 * instance, builds a new one held only by a static weak reference, and then calls addOverlay to
 * size, place and add the window. The touch listener treats each gesture as either a drag, which
 * moves the window and stores its position in the static savedPosition, or a tap, which toggles
 * the controls or is matched against the control buttons' bounds. hideHandler's message 0 fades
 * the controls out after 4 seconds. engineListener's callbacks post to the main looper to refresh
 * the seek bar, time text, play icon and window flags. destroy detaches the video view from the
 * engine and removes the window.
 */
package com.priribex.musicplayer3d;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class FloatingPlayer {
    private FrameLayout rootView;
    private ConstraintLayout controlsLayout;
    private VideoPlayerView videoView;
    private SeekBar seekBar;
    private TextView timeText;
    private ValueAnimator controlsAnimator;

    /**
     * Only a weak reference is kept, so getInstance and destroy check get() for null before using
     * it.
     */
    private static WeakReference<FloatingPlayer> instance;

    private VideoPlayerView.VideoPlayerListener videoListener = new VideoPlayerView.VideoPlayerListener() {
        @Override
        public void onSurfaceReady(VideoPlayerView videoPlayerView) {
            // The ready surface is handed to the engine first and then the view is paused;
            // playback is not started from here.
            Engine.getInstance().attachVideoView(videoPlayerView);
            videoPlayerView.pause();
        }
        @Override
        public void onVideoOpened(VideoPlayerView videoPlayerView, String trackPath, int videoWidth, int videoHeight) {
            // Keep the video's aspect ratio at the overlay window's width
            double multiplier = (double) videoWidth/ videoHeight;
            int height = (int) Math.round(FloatingPlayer.this.layoutParams.width/multiplier);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoPlayerView.getLayoutParams();
            layoutParams.height = height;
            videoPlayerView.setLayoutParams(layoutParams);
        }
        @Override
        public void onVideoError(VideoPlayerView videoPlayerView, VideoPlayerView.VideoPlayerListener.PlayerErrorType errorType, Exception ex) {
            ex.printStackTrace();
            CommonUtils.reportError("VideoPlayerError",ex,null);
        }
    };
    /**
     * seekApplied records whether the live seek made while dragging succeeded, and
     * onStopTrackingTouch seeks again only when it did not.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        boolean seekApplied = false;
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            Engine engine = Engine.getInstance();
            if (engine == null) return;
            if (b) {
                // The engine receives a fraction rather than a time: progress 50 of max 100 gives
                // 0.5.
                seekApplied = engine.seekToPercent((float) seekBar.getProgress() / seekBar.getMax(),true);
                if (engine.getPlayerState() != Engine.PlayerState.Playing) {
                    // When the engine is not playing, the video view is also moved directly; for
                    // example 25/100 of a 200000 ms song gives 50000 ms.
                    videoView.seek(Math.round((float) seekBar.getProgress() / seekBar.getMax() * engine.getCurrentSong().durationMs));
                }
            }
            // The shown time assumes a progress range of 0–100: i = 30 with a 240000 ms song gives
            // 72000 ms. This line also runs for programmatic setProgress calls, where b is false.
            updateTime(Math.round(i * engine.getCurrentSong().durationMs / 100d), engine.getCurrentSong().durationMs);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels any pending auto-hide so the controls stay visible while the user drags the
            // seek bar.
            hideHandler.removeMessages(0);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Engine engine = Engine.getInstance();
            if (engine != null && !seekApplied) engine.seekToPercent((float) seekBar.getProgress() / seekBar.getMax(), false);
            // The auto-hide timer is restarted only while playing, or when there is no engine; if
            // paused, the controls stay on screen.
            if (engine == null || engine.getPlayerState() == Engine.PlayerState.Playing)
                hideHandler.sendEmptyMessageDelayed(0, 4000);
        }
    };

    /**
     * Window parameters used by addOverlay, the drag code, onPlayStateChanged and the aspect-ratio
     * calculation in videoListener; they exist only after addOverlay has run.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Static so that it outlives destroy: the next overlay reopens where the last one was dropped.
     */
    private static Point savedPosition;
    /**
     * Raw screen position of the finger and the window origin at ACTION_DOWN; every move is
     * measured from these.
     */
    private Point touchDownPoint = new Point(0,0), viewStartPoint = new Point(0,0);
    /**
     * Set when movement passes the 15 px threshold; on ACTION_UP it decides whether the gesture
     * was a drag or a tap.
     */
    private boolean dragged = false;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragged = false;
                touchDownPoint = new Point((int) event.getRawX(), (int) event.getRawY());
                WindowManager.LayoutParams param = (WindowManager.LayoutParams) view.getLayoutParams();
                viewStartPoint = new Point(param.x, param.y);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Raw coordinates are used because the window itself moves, which would shift
                // view-relative coordinates during the drag.
                int x = (int) (event.getRawX() - touchDownPoint.x);
                int y = (int) (event.getRawY() - touchDownPoint.y);
                // Only treat the gesture as a drag once it moved past a small threshold
                if (Math.abs(x) > 15 || Math.abs(y) > 15) {
                    dragged = true;
                    int newX = (viewStartPoint.x + x);
                    int newY = (viewStartPoint.y + y);

                    WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager == null) return true;

                    int screenWidth = AndroidUtils.getScreenSize(view.getContext()).width;
                    int screenHeight = AndroidUtils.getScreenSize(view.getContext()).height;

                    // Keeps the window fully on screen. With a 1080 px screen and a 600 px wide
                    // view, newX is limited to 0–480, so 500 becomes 480.
                    if (newX < 0) newX = 0;
                    else if (newX > screenWidth - view.getWidth())
                        newX = screenWidth - view.getWidth();
                    if (newY < 0) newY = 0;
                    else if (newY > screenHeight - view.getHeight())
                        newY = screenHeight - view.getHeight();
                    layoutParams.x = newX;
                    layoutParams.y = newY;
                    windowManager.updateViewLayout(view, layoutParams);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (dragged) {
                    // Stores the dropped position for the next addOverlay; a tap does not change
                    // it.
                    savedPosition = new Point(layoutParams.x,layoutParams.y);
                }
                else {
                    if (controlsLayout.getVisibility() == View.VISIBLE) {
                        // The root view consumes every touch, so taps on these buttons are found
                        // by comparing each button's left/top/right/bottom bounds with the touch
                        // point.
                        int[] ids = new int[]{R.id.playPauseImageView, R.id.nextImageView, R.id.prevImageView, R.id.videoImageView,R.id.closeImageView};
                        boolean onClick = false;
                        for (int id : ids) {
                            View v = rootView.findViewById(id);
                            if ((new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom())).contains((int) event.getX(),(int) event.getY())) {
                                handleControlClick(id);
                                onClick = true;
                            }
                        }
                        // A tap that hits no button while the controls are visible hides them; a
                        // tap while they are hidden shows them with auto-hide.
                        if (!onClick) {
                            setControlsVisible(false, true);
                        }
                    }
                    else {
                        setControlsVisible(true,true);
                    }
                }
                // All events are consumed; returning true for ACTION_DOWN is what makes the later
                // MOVE and UP events arrive here.
                return true;
            }
            return true;
        }
    };

    /**
     * Message what = 0 is the single "hide controls" message; removeMessages(0) is how a pending
     * hide is cancelled.
     */
    private Handler hideHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            setControlsVisible(false,true);
            return false;
        }
    });

    private void handleControlClick(int id) {
        // Restarts the hide timer. The player state is read before the click takes effect, so
        // play/pause always re-arms it and other buttons re-arm it only if already playing.
        if (hideHandler.hasMessages(0)) hideHandler.removeMessages(0);
        if (id == R.id.playPauseImageView || Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing)
            hideHandler.sendEmptyMessageDelayed(0, 4000);
        if (id == R.id.playPauseImageView)
            Engine.getInstance().togglePlayPause(false,null);
        else if (id == R.id.nextImageView)
            Engine.getInstance().changeTrack(Engine.TrackTarget.Next, Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing,true,false);
        else if (id == R.id.prevImageView)
            Engine.getInstance().changeTrack(Engine.TrackTarget.Previous, Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing,true,false);
        else if (id == R.id.videoImageView) {
            Context context = getAppContext();
            if (context == null) return;
            // The overlay is removed, which also detaches the video view from the engine, before
            // the full-screen activity starts.
            destroy();
            context.startActivity(new Intent(context,VideoPlayerViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else if (id == R.id.closeImageView) {
            destroy();
            // The close button sets keepVideo to true, while addOverlay sets it back to false.
            AppService.getInstance().keepVideo = true;
        }
    }

    /**
     * None of these callbacks touch views on the calling thread. The two that update the UI post
     * their work to the main looper.
     */
    public Engine.EngineListener engineListener = new Engine.EngineListener() {
        @Override
        public void onUiRefresh() { }
        @Override
        public void onSongLoaded(Engine.Song song) { }
        @Override
        public void onQueueUpdated(boolean newList) { }
        @Override
        public void onPositionUpdate(String path, long positionMs, long durationMs) {
            // A fresh main-looper Handler is created for each update so that view changes run on
            // the UI thread, whatever thread calls this.
            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message message) {
                    updateTime(positionMs,durationMs);
                    // Percentage of max 100: 90000 of 240000 ms gives 37.5, which rounds to 38.
                    // This setProgress call also fires onProgressChanged with fromUser false.
                    seekBar.setProgress((int) Math.round((double) positionMs / durationMs * 100d));
                    return false;
                }
            }).sendEmptyMessage(0);
        }
        @Override
        public void onSeekbarProgress(String path, int percentDone) { }
        @Override
        public void onError(Engine.PlayerError errorType) { }
        @SuppressLint("WrongConstant")
        @Override
        public void onPlayStateChanged(String path, boolean isPlaying) {
            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message message) {
                    ((XImageView) rootView.findViewById(R.id.playPauseImageView)).setImageResourceThroughGlide(isPlaying ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
                    if (!isPlaying) {
                        // When paused, the controls are shown without auto-hide so they stay until
                        // the user taps.
                        setControlsVisible(true,false);
                    }
                    Context context = getAppContext();
                    if (context == null) return false;
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    // The flags are rebuilt from the base set each time, so pausing clears
                    // FLAG_KEEP_SCREEN_ON again.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    // Keep the screen awake only while playing
                    if (isPlaying) layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    // updateViewLayout throws if the window is no longer attached, for example
                    // after removal; the error is only printed.
                    try {
                        windowManager.updateViewLayout(rootView, layoutParams);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            }).sendEmptyMessage(0);
        }
        @Override
        public void onTrackOpening() { }
        @Override
        public void onWaveformSamples(String path, boolean portrait, int bucketOffset, short[] buckets, int bucketsAdded) { }
        @Override
        public void onRepeatModeChanged(Engine.RepeatMode repeatMode) { }
        @Override
        public void onEffectChanged(boolean presetChanged, String presetName, Integer band, Class sender) { }
        @Override
        public void onTrackClosed(String path) { }
        @Override
        public void onShuffleModeChanged(Engine.ShuffleMode shuffleMode) { }
    };

    private void addOverlay(Context context) {
        @SuppressLint("WrongConstant") WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return;

        AndroidUtils.Size screenSize = AndroidUtils.getScreenSize(context);
        // The window takes the shorter screen side divided by 1.3. On a 1080x2340 screen that is
        // 831 px wide, with a nominal height of round(831/1.67) = 498 px. That height is used only
        // for centring, since the window itself wraps its content.
        int width = (int) Math.round(Math.min(screenSize.width, screenSize.height) / 1.3);
        int height = (int) Math.round(width / 1.67);

        if (savedPosition == null) {
            // The first show is centred; with the sizes above that is ((1080-831)/2, (2340-498)/2)
            // = (124, 921).
            savedPosition = new Point((screenSize.width - width)/2, (screenSize.height - height)/2);
        }
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // API 26 and above require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // the phone-priority type.
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        }
        // NOT_FOCUSABLE keeps key input away from the window, and NOT_TOUCH_MODAL lets touches
        // outside it reach whatever is behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Top-left gravity makes x and y absolute offsets from the screen corner, which the drag
        // clamping relies on.
        layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
        layoutParams.x = savedPosition.x;
        layoutParams.y = savedPosition.y;
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        windowManager.addView(rootView,layoutParams);

        // Sync the controls with the engine's current state shortly after the overlay appears
        (new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                Engine engine = Engine.getInstance();
                if (engine != null) {
                    Engine.Song song = engine.getCurrentSong();
                    engineListener.onPlayStateChanged(song.path, engine.getPlayerState() == Engine.PlayerState.Playing);
                    engineListener.onPositionUpdate(song.path, engine.getPlaybackPositionMs(), song.durationMs);
                }
                return false;
            }
        })).sendEmptyMessageDelayed(0,1000);

        setControlsVisible(true, true);
        AppService.getInstance().keepVideo = false;
    }

    /**
     * Cancels any pending hide and any running fade first, so that two fades never run at once.
     * Each fade lasts 300 ms.
     */
    private void setControlsVisible(boolean visible, boolean autoHide) {
        hideHandler.removeMessages(0);
        if (controlsAnimator != null) controlsAnimator.cancel();
        ValueAnimator animator = new ValueAnimator();
        controlsAnimator = animator;
        animator.setDuration(300);
        if (visible) {
            if (autoHide) hideHandler.sendEmptyMessageDelayed(0, 4000);
            controlsLayout.setVisibility(View.VISIBLE);
            animator.setFloatValues(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float alpha = (float) valueAnimator.getAnimatedValue();
                    controlsLayout.setAlpha(alpha);
                }
            });
        } else {
            animator.setFloatValues(1, 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float alpha = (float) valueAnimator.getAnimatedValue();
                    controlsLayout.setAlpha(alpha);
                    // The controls become GONE only when fully transparent; the touch handler
                    // reads this visibility to decide what a tap means.
                    if (alpha == 0) controlsLayout.setVisibility(View.GONE);
                }
            });
        }
        animator.start();
    }

    private void updateTime(long positionMs, long durationMs) {
        // Locale.US fixes number formatting regardless of the device language.
        timeText.setText(String.format(Locale.US,"%s   :::   %s", CommonUtils.formatDuration(positionMs), CommonUtils.formatDuration(durationMs)));
    }

    /**
     * Reports through results[0] as a Boolean. On Android M and above without the permission, a
     * dialog is shown. Cancel reports false; OK stores the callback on MainActivity and opens the
     * settings screen with request code 103. If the service or the activity is null, the method
     * returns without calling the callback.
     */
    private static void checkOverlayPermission(ResultCallback callback) {
        AppService service = AppService.getInstance();
        if (service == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(service)) {
                MainActivity activity = MainActivity.getInstance();
                if (activity == null) return;
                AndroidUtils.showSimpleDialog(activity,activity.getString(R.string.overlay_permission_req_title), activity.getString(R.string.overlay_permission_req_msg),null, AndroidUtils.DialogButtons.OkCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i != DialogInterface.BUTTON_POSITIVE) {
                                    callback.onResult(new Boolean[] {false},null);
                                    return;
                                }
                                activity.overlayCallback = callback;
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + CommonUtils.getPackageName(activity)));
                                activity.startActivityForResult(intent,103);
                            }
                        });
                return;
            }
            if (callback != null)
                callback.onResult(new Boolean[]{true} ,null);
        }
        else {
            if (callback != null)
                callback.onResult(new Boolean[] {ContextCompat.checkSelfPermission(service, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED},null);
        }
    }

    /**
     * Any existing overlay is destroyed before the new one is created, so at most one instance is
     * tracked.
     */
    public static void start() {
        checkOverlayPermission(new ResultCallback() {
            @Override
            public void onResult(Object[] results, @Nullable Exception exception) {
                AppService service = AppService.getInstance();
                if (service == null) return;
                if ((boolean) results[0]) {
                    destroy();
                    instance = new WeakReference<>(new FloatingPlayer(service));
                    // The service is used both as the construction context and as the window
                    // context.
                    instance.get().addOverlay(service);
                }
                else {
                    AndroidUtils.showToast(service, "NO Permission!", Toast.LENGTH_LONG);
                }
            }
        });
    }

    public static FloatingPlayer getInstance() {
        // Returns null both when start has not run and when the weakly held instance has been
        // cleared.
        return instance == null || instance.get() == null ? null : instance.get();
    }

    /**
     * Errors while removing the window are swallowed, and the reference is always cleared in
     * finally so that a later start begins fresh.
     */
    public static void destroy() {
        try {
            if (instance != null && instance.get() != null) {
                instance.get().removeOverlay();
            }
        } catch (Exception ex) {
            // The overlay may already be gone; the reference is cleared below either way
        }
        finally {
            if (instance != null) {
                instance.clear();
                instance = null;
            } else {
                instance = null;
            }
        }
    }

    /**
     * Cancels the auto-hide and unhooks the video view from the engine before removeViewImmediate
     * takes the window down synchronously.
     */
    private void removeOverlay() {
        hideHandler.removeMessages(0);
        if (Engine.getInstance() != null) Engine.getInstance().attachVideoView(null);
        Context context = getAppContext();
        if (context == null) return;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) windowManager.removeViewImmediate(rootView);
    }

    /**
     * AppService serves as the context for window work; callers stop when it returns null.
     */
    private Context getAppContext() {
        return AppService.getInstance();
    }

    @SuppressLint("ClickableViewAccessibility")
    private FloatingPlayer(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the window's layout parameters come from addOverlay, not
        // from a parent view.
        rootView = (FrameLayout) layoutInflater.inflate(R.layout.layout_pip_video,null);
        rootView.setOnTouchListener(touchListener);

        controlsLayout = (ConstraintLayout) rootView.findViewById(R.id.pipControlsLayout);
        videoView = (VideoPlayerView) rootView.findViewById(R.id.videoView);
        videoView.setListener(videoListener);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        timeText = (TextView) rootView.findViewById(R.id.timeTextView);
    }
}

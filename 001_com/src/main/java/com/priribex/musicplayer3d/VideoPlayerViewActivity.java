/*
 * Runs a full-screen video screen that shows the Engine's current song in a VideoPlayerView and
 * turns taps, swipes and pinches into playback, seeking, brightness, volume and zoom changes.
 * onCreate binds the views and listeners and copies the Engine's current state into the controls.
 * After that, the public engineListener keeps the title, time, seek bar, play button and banner up
 * to date; it is not registered in this class. Every touch passes through onTouchEvent to both a
 * SwipeGestureDetector and a ScaleGestureDetector, and the shared flags gestureHandled,
 * seekEnabled and scaleEnabled let the first gesture recognised in a press claim that press.
 * hideHandler hides the controls and system bars 3 seconds after the last interaction. A static
 * weak reference lets other code reach or close the live screen, and finishing with
 * finishRequested set starts FloatingPlayer from onPause.
 */
package com.priribex.musicplayer3d;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.UI.SlideToUnlock;
import com.priribex.musicplayer3d.UI.SwipeGestureDetector;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.ads.AdManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class VideoPlayerViewActivity extends AppActivity implements View.OnClickListener {
    /**
     * Points to the live instance for getInstance and finishActivity. It is set in onCreate and
     * cleared in onPause once the activity is finishing. It is weak so that this static field does
     * not keep a finished activity reachable.
     */
    static private WeakReference<VideoPlayerViewActivity> activityRef = null;

    /**
     * Modes that the aspect button cycles through. name() is stored in preferences and read back
     * with valueOf, so renaming a constant makes valueOf throw IllegalArgumentException for a
     * value saved under the old name.
     */
    public enum ScaleMode {
        STRETCH("STRETCH")
        , FIT_TO_SCREEN("FIT TO SCREEN")
        , CROP("CROP")
        , PERCENTAGE_100("100%")
        ;

        /**
         * Text shown in autoHider when this mode is applied, for example "100%" for
         * PERCENTAGE_100.
         */
        String label;
        ScaleMode(String label) {
            this.label = label;
        }
    }
    /**
     * True between the lock button and a completed slide-to-unlock. While it is set, swipe and
     * pinch handlers return early and a tap toggles the unlock slider instead of the controls.
     */
    private boolean locked = false;
    private Window window;
    private WindowManager.LayoutParams layoutParams;
    private ConstraintLayout rootLayout;
    private LinearLayout topControls;
    private TextView titleText;
    private VideoPlayerView videoView;
    /**
     * The banner container. It is hidden while playing or paused, and shown again when playback
     * stops (unless a finger is down) or on resume when not playing.
     */
    private ViewGroup overlay;
    private ViewAutoHider autoHider;
    /**
     * Mode last applied by setScaleMode. Null means none has been applied, so the next
     * setScaleMode call always recomputes the size.
     */
    private ScaleMode sizeMode = null;
    /**
     * Current song length, used by seekListener to turn a 0..100 seek bar value into a displayed
     * time.
     */
    private long durationMs = 0;
    private SeekBar seekBar;
    private TextView currentTimeText, durationText;
    private XImageView playButton;
    private LinearLayout bottomControls;
    private SlideToUnlock slideToUnlock;
    /**
     * True while the controls fade runs, so a second tap cannot start an overlapping fade.
     */
    private boolean animating = false;

    /**
     * Read by onPause: when the activity finishes with this set, FloatingPlayer is started. The
     * back key, back button and effect button set it to true; finishActivity sets it from its
     * argument.
     */
    private boolean finishRequested = false;
    /**
     * Ties the video view to the Engine. On surface creation the view is attached and paused; when
     * a video opens, the stored scale mode is applied to its dimensions; errors are printed and
     * reported without any on-screen message.
     */
    private VideoPlayerView.VideoPlayerListener videoListener = new VideoPlayerView.VideoPlayerListener() {
        @Override
        public void onSurfaceReady(VideoPlayerView view) {
            Engine en = Engine.getInstance();
            en.attachVideoView(view);
            view.pause();
        }

        @Override
        public void onVideoOpened(VideoPlayerView view, String file, int durationMs, int width) {
            // Clearing sizeMode defeats the same-mode early return in setScaleMode. The stored
            // mode is therefore recomputed with the new video's width and height even when it
            // matches the mode used for the previous video.
            sizeMode = null;
            // The preference holds a ScaleMode name written by setScaleMode. valueOf throws if the
            // stored value is not one of the constant names.
            setScaleMode(ScaleMode.valueOf(Preferences.getInstance(VideoPlayerViewActivity.this).get(Preferences.PrefKey.VideoPlayerSizeMode, String.class)));
        }

        @Override
        public void onVideoError(VideoPlayerView view, PlayerErrorType type, Exception e) {
            e.printStackTrace();

            CommonUtils.reportError("VideoPlayerError", e, null);
        }
    };
    private ScaleGestureDetector scaleDetector;

    /**
     * Switches the on-screen state only; callers set the locked field themselves before calling.
     * Locking hides the system bars and both control bars and shows the slider from its start
     * position with a 3000 ms auto-reset. Unlocking restores the bars and controls and removes the
     * slider with auto-reset off.
     */
    private void setLocked(boolean locked) {
        if(locked) {
            setSystemUiVisible(false);
            setControlsVisible(false);
            slideToUnlock.setVisibility(View.VISIBLE);
            slideToUnlock.resetProgress();
            slideToUnlock.setAutoReset(true, 3000);
        } else {
            setSystemUiVisible(true);
            setControlsVisible(true);
            slideToUnlock.setVisibility(View.GONE);
            slideToUnlock.setAutoReset(false, 0);
        }
    }

    /**
     * Sizes videoView with constraints from the screen size and the video's aspect ratio. Example
     * on a 1920x1080 screen with a 640x480 video (aspect 1.333): FIT_TO_SCREEN first tries
     * 1920x1440, which is taller than 1080, so it uses 1440x1080. CROP keeps 1920x1440 because
     * 1440 is not less than 1080. STRETCH gives 1920x1080. PERCENTAGE_100 gives 640x480.
     */
    private void setScaleMode(ScaleMode mode) {
        // Asking for the mode already applied does nothing, including no label flash; a null
        // sizeMode always proceeds.
        if(sizeMode != null && sizeMode == mode) return;
        AndroidUtils.Size screenSize = AndroidUtils.getScreenSize(getApplicationContext());
        float vidAspect = (float)videoView.getVideoWidth() / (float)videoView.getVideoHeight();

        int resultWidth = 0;
        int resultHeight = 0;

        if(mode == ScaleMode.FIT_TO_SCREEN) {
            resultWidth = screenSize.width;
            resultHeight = Math.round(resultWidth / vidAspect);
            if(resultHeight > screenSize.height) {
                resultHeight = screenSize.height;
                resultWidth = Math.round(resultHeight * vidAspect);
            }
        } else if(mode == ScaleMode.CROP) {
            resultWidth = screenSize.width;
            resultHeight = Math.round(resultWidth / vidAspect);
            if(resultHeight < screenSize.height) {
                resultHeight = screenSize.height;
                resultWidth = Math.round(resultHeight * vidAspect);
            }
        } else if(mode == ScaleMode.STRETCH) {
            resultWidth = screenSize.width;
            resultHeight = screenSize.height;
        } else if(mode == ScaleMode.PERCENTAGE_100) {
            resultWidth = videoView.getVideoWidth();
            resultHeight = videoView.getVideoHeight();
        }

        // A zero width or height, for example PERCENTAGE_100 before the video reports its size,
        // leaves the layout, the stored preference and sizeMode all unchanged.
        if(resultWidth != 0 && resultHeight != 0) {
            ConstraintSet constraintSet = new ConstraintSet();
            // Looks up the same root view that the rootLayout field holds.
            ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.rootLayout);

            constraintSet.clone(layout);
            constraintSet.constrainWidth(R.id.videoView, resultWidth);
            constraintSet.constrainHeight(R.id.videoView, resultHeight);
            constraintSet.applyTo(layout);

            // Persisting the name is what the aspect button reads to choose the next mode, and
            // what onVideoOpened re-applies.
            Preferences.getInstance(this).set(Preferences.PrefKey.VideoPlayerSizeMode, mode.name(), true);
            this.sizeMode = mode;
            // Image 0 shows the mode label as text only.
            autoHider.setImage(0);
            autoHider.setText(mode.label);
        }
    }

    /**
     * Uses GONE, not INVISIBLE, so hidden bars take no layout space. onRelease checks topControls'
     * visibility to decide which way to fade.
     */
    private void setControlsVisible(boolean visible) {
        topControls.setVisibility(visible ? View.VISIBLE : View.GONE);
        bottomControls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing clears all system UI flags and shows the action bar if there is one. Hiding uses
     * non-sticky immersive mode, so an edge swipe brings the bars back and clears the flags. That
     * fires the listener set in onCreate, which restarts the hide timer.
     */
    private void setSystemUiVisible(boolean visible) {
        View decorView = getWindow().getDecorView();

        ActionBar actionBar = getActionBar();
        if(visible) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if(actionBar != null) actionBar.show();
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
            if(actionBar != null) actionBar.hide();
        }
    }

    /**
     * Closes the live screen from elsewhere, or does nothing when there is none. Passing false
     * finishes without starting the floating player.
     */
    public static void finishActivity(boolean showFloatingPlayer) {
        if(activityRef != null && activityRef.get() != null) {
            activityRef.get().finishRequested = showFloatingPlayer;
            activityRef.get().finish();
        }
    }

    /**
     * Returns null once onPause has cleared the reference on finish, or when the activity has been
     * collected.
     */
    public static VideoPlayerViewActivity getInstance() {
        if(activityRef != null && activityRef.get() != null) return activityRef.get();
        else return null;
    }

    @Override
    public void onBackPressed() {
        finishRequested = true;
        super.onBackPressed();
    }

    /**
     * Each click first cancels any pending hide, then handles the button, then re-arms the 3 s
     * hide. The re-arm is skipped when a popup menu is shown. It is also skipped on the early
     * returns for a missing Engine or song, so the controls stay up until the next re-arm.
     */
    @Override
    public void onClick(View v) {
        boolean autoHide = true;

        hideHandler.removeMessages(0);
        if(v.getId() == R.id.backButton) {
            finishRequested = true;
            finish();
        } else if(v.getId() == R.id.subtitleButton) {
            Engine en = Engine.getInstance();
            if(en == null) return;

            Engine.Song song = en.getCurrentSong();
            if(song == null) return;

            try {
                // Lists the current file's audio tracks. Each item id is the extractor track
                // index, and that index is passed unchanged to selectAudioTrack.
                final PopupMenu popup = new PopupMenu(this, v);
                Menu menu = popup.getMenu();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Selecting or dismissing the menu restarts the hide timer, since opening
                        // it skipped the re-arm in onClick.
                        hideHandler.sendEmptyMessageDelayed(0, 3000);
                        AndroidUtils.showToast(VideoPlayerViewActivity.this, "Select Track " + item.getItemId(), 0);
                        Engine.getInstance().selectAudioTrack(item.getItemId());
                        return false;
                    }
                });

                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        hideHandler.sendEmptyMessageDelayed(0, 3000);
                    }
                });

                // The extractor is used only to enumerate track formats. The finally block
                // releases it even when setDataSource throws, and that exception reaches the outer
                // catch as a toast.
                MediaExtractor extractor = new MediaExtractor();
                try {
                extractor.setDataSource(song.path);
                // Numbers the tracks with undetermined language. Example: tracks [video, audio
                // "und", audio "en", audio "und"] give items 1, 2 and 3 labelled "Audio Track :
                // 01", "Audio Track : English" (in an English default locale) and "Audio Track :
                // 02".
                int cntr = 0;
                for(int i=0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if(mime.startsWith("audio/")) {
                        String lang = format.getString(MediaFormat.KEY_LANGUAGE);
                        String ln;
                        // Any code other than "und" is turned into a display name in the device's
                        // default locale through Locale.
                        if(!lang.equals("und")) {
                            ln = new Locale(lang).getDisplayName();
                        } else {
                            ln = String.format(Locale.US, "0%d", ++cntr);
                        }
                        // Both the item id and its order use the track index i, so the menu keeps
                        // file order and the click handler receives the index directly.
                        menu.add(Menu.NONE, i, i, String.format(Locale.US, "Audio Track : %s", ln));
                    }
                }
                } finally {
                    extractor.release();
                }
                popup.show();
                // The popup's own listeners restart the auto-hide timer.
                autoHide = false;

            } catch (Exception e) {
                // Any failure while building the menu is shown as a toast. autoHide is still true
                // on this path, so the hide timer is re-armed.
                AndroidUtils.showToast(this, "Error: " + e.getMessage(), 0);
            }
        } else if(v.getId() == R.id.effectButton) {
            // Hands off to MainActivity with the type string as a request to open the sound effect
            // panel, then closes this screen with the floating player requested.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType("openSoundEffectPanel");
            startActivity(intent);
            finishRequested = true;
            finish();
        } else if(v.getId() == R.id.playPauseButton) {
            Engine en = Engine.getInstance();
            if(en == null) return;
            en.togglePlayPause(false, null);
        } else if(v.getId() == R.id.previousButton) {
            // The second argument is whether the Engine is currently Playing; the previous and
            // next buttons pass the same flags.
            Engine.getInstance().changeTrack(Engine.TrackTarget.Previous, Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing, true, false);
        } else if(v.getId() == R.id.nextButton) {
            Engine.getInstance().changeTrack(Engine.TrackTarget.Next, Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing, true, false);
        } else if(v.getId() == R.id.lockButton) {
            // The field must be set here because setLocked only changes what is shown.
            locked = true;
            setLocked(true);
        } else if(v.getId() == R.id.aspectButton) {
            // The next mode comes from the stored preference rather than sizeMode, cycling
            // STRETCH, FIT_TO_SCREEN, CROP, PERCENTAGE_100 and back to STRETCH.
            ScaleMode currentMode = ScaleMode.valueOf(Preferences.getInstance(this).get(Preferences.PrefKey.VideoPlayerSizeMode, String.class));
            if(currentMode == ScaleMode.STRETCH) {
                setScaleMode(ScaleMode.FIT_TO_SCREEN);
            } else if(currentMode == ScaleMode.FIT_TO_SCREEN) {
                setScaleMode(ScaleMode.CROP);
            } else if(currentMode == ScaleMode.CROP) {
                setScaleMode(ScaleMode.PERCENTAGE_100);
            } else if(currentMode == ScaleMode.PERCENTAGE_100) {
                setScaleMode(ScaleMode.STRETCH);
            }
        }
        if(autoHide) {
            hideHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before anything else, so getInstance and finishActivity see this screen from
        // creation on.
        activityRef = new WeakReference<>(this);

        // Translucent bars let the layout extend under the status and navigation bars; the margins
        // set below keep the controls out from under them. The screen stays on for as long as this
        // window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_player);

        window = getWindow();
        layoutParams = window.getAttributes();
        // Restores the brightness that applyBrightnessDelta last saved. It applies to this window
        // only.
        layoutParams.screenBrightness = Preferences.getInstance(this).get(Preferences.PrefKey.VideoPlayerBrightness, Float.class);
        window.setAttributes(layoutParams);

        // Both detectors are fed from onTouchEvent and not attached to any view.
        touchHandler = new SwipeGestureDetector(gestureCallbacks);

        scaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());

        rootLayout = (ConstraintLayout) findViewById(R.id.rootLayout);
        topControls = (LinearLayout) findViewById(R.id.topControlsLayout);
        titleText = (TextView) findViewById(R.id.titleText);
        videoView = (VideoPlayerView) findViewById(R.id.videoView);
        videoView.setListener(videoListener);
        autoHider = (ViewAutoHider) findViewById(R.id.autoHider);
        seekBar = (SeekBar) findViewById(R.id.seekBar_);
        seekBar.setOnSeekBarChangeListener(seekListener);
        currentTimeText = (TextView) findViewById(R.id.currentTimeText);
        durationText = (TextView) findViewById(R.id.durationText);
        playButton = (XImageView) findViewById(R.id.playPauseButton);
        bottomControls = (LinearLayout) findViewById(R.id.bottomControlsLayout);
        slideToUnlock = (SlideToUnlock) findViewById(R.id.slideToUnlock);
        slideToUnlock.setListener(new SlideToUnlock.SlideListener() {
            @Override
            public void onTouched(SlideToUnlock view, MotionEvent event) {

            }

            @Override
            public void onUnlocked(SlideToUnlock view) {
                locked = false;
                setLocked(false);
            }
        });

        // Makes room for the system bars. The top controls always sit below the status bar. In
        // landscape (width greater than height) both bars get a right/end margin of the navigation
        // bar height; in portrait the bottom bar gets it as a bottom margin instead.
        AndroidUtils.Size screenSize = AndroidUtils.getScreenSize(this);
        int statusBarHeight = AndroidUtils.getStatusBarHeight(this);
        int navigationBarHeight = CommonUtils.getNavigationBarHeight(this);
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout root = rootLayout;

        constraintSet.clone(root);
        constraintSet.setMargin(R.id.topControlsLayout, ConstraintSet.TOP, statusBarHeight);
        if(screenSize.width > screenSize.height) {
            constraintSet.setMargin(R.id.topControlsLayout, ConstraintSet.RIGHT, navigationBarHeight);
            constraintSet.setMargin(R.id.topControlsLayout, ConstraintSet.END, navigationBarHeight);
            constraintSet.setMargin(R.id.bottomControlsLayout, ConstraintSet.RIGHT, navigationBarHeight);
            constraintSet.setMargin(R.id.bottomControlsLayout, ConstraintSet.END, navigationBarHeight);
            constraintSet.setMargin(R.id.bottomControlsLayout, ConstraintSet.BOTTOM, 0);
        } else {
            constraintSet.setMargin(R.id.topControlsLayout, ConstraintSet.RIGHT, 0);
            constraintSet.setMargin(R.id.topControlsLayout, ConstraintSet.END, 0);
            constraintSet.setMargin(R.id.bottomControlsLayout, ConstraintSet.RIGHT, 0);
            constraintSet.setMargin(R.id.bottomControlsLayout, ConstraintSet.END, 0);
            constraintSet.setMargin(R.id.bottomControlsLayout, ConstraintSet.BOTTOM, navigationBarHeight);
        }
        constraintSet.applyTo(root);
        // Controls and system bars start visible. The hide timer is started later by a click, a
        // tap, a seek bar release or the system UI listener.
        setControlsVisible(true);
        setSystemUiVisible(true);

        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.subtitleButton).setOnClickListener(this);
        findViewById(R.id.effectButton).setOnClickListener(this);
        findViewById(R.id.lockButton).setOnClickListener(this);
        findViewById(R.id.previousButton).setOnClickListener(this);
        playButton.setOnClickListener(this);
        findViewById(R.id.nextButton).setOnClickListener(this);
        findViewById(R.id.aspectButton).setOnClickListener(this);


        // Copies the Engine's state so the screen is correct before its first callback arrives.
        Engine en = Engine.getInstance();
        if(en != null) {
            titleText.setText(en.getCurrentSong().title);
            durationMs = en.getCurrentSong().durationMs;
            durationText.setText(CommonUtils.formatDuration(durationMs));
            currentTimeText.setText(CommonUtils.formatDuration(en.getPlaybackPositionMs()));
            playButton.setImageResourceThroughGlide((en.getPlayerState() == Engine.PlayerState.Playing) ? R.drawable.baseline_pause_white_24 : R.drawable.baseline_play_arrow_white_24);
            // The seek bar holds the position as a percent. Example: 30000 ms into a 120000 ms
            // song gives 25.
            seekBar.setProgress((int)((en.getPlaybackPositionMs() / (float)en.getCurrentSong().durationMs) * 100.0));
            // The banner is shown only when the Engine is not playing.
            findViewById(R.id.bannerContainer).setVisibility((en.getPlayerState() == Engine.PlayerState.Playing)?View.GONE:View.VISIBLE);
        }

        // Visibility 0 means the system bars came back, for example after an edge swipe out of
        // immersive mode, so the 3 s hide is restarted.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(visibility == 0) {
                    hideHandler.removeMessages(0);
                    hideHandler.sendEmptyMessageDelayed(0, 3000);
                }
            }
        });

        overlay = (ViewGroup) findViewById(R.id.bannerContainer);
        AdManager.loadBanner(overlay);
    }

    /**
     * Hides both the controls and the system bars when it fires. Every caller posts message 0 with
     * a 3000 ms delay and cancels with removeMessages(0), so removing pending messages before
     * posting keeps only one hide queued.
     */
    private Handler hideHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setControlsVisible(false);
            setSystemUiVisible(false);
            return false;
        }
    });

    @Override
    protected void onPause() {
        if(isFinishing()) {
            activityRef.clear();
            activityRef = null;
            if(isFinishing() && finishRequested) {
                FloatingPlayer.start();
            }
        }
        overlay.setVisibility(View.GONE);
        super.onPause();
        AdManager.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onResume(this);
        Engine en = Engine.getInstance();
        if(en != null && en.getPlayerState() != Engine.PlayerState.Playing) {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True from the first down to up or cancel. While it is set, a pause reported by
     * onPlayStateChanged does not bring up the banner, for example when a seek swipe pauses
     * playback.
     */
    private boolean touching = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            seekEnabled = true;
            scaleEnabled = true;
            gestureHandled = false;
            touching = true;
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        touchHandler.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The claim flags for the current press. A swipe claiming it turns scale off; a pinch claiming
     * it turns seek off, and all four move handlers check seekEnabled, which blocks brightness and
     * volume as well.
     */
    private boolean gestureHandled = false;
    private boolean seekEnabled;
    private boolean scaleEnabled;
    private SwipeGestureDetector touchHandler;
    /**
     * Holds per-press state, reset in onPress. Horizontal moves build a seek offset in seconds,
     * applied on release. Vertical moves at the left edge change brightness and at the right edge
     * change volume. A release with no direction is a tap that toggles the controls.
     */
    private SwipeGestureDetector.SwipeListener gestureCallbacks = new SwipeGestureDetector.SwipeListener() {
        // One step is 7 dp of finger travel: one second of seek, one volume unit, or 1/20 of
        // brightness.
        int stepPx;
        int lastSteps;
        // Point that vertical steps are measured from. It moves to the turning point each time the
        // vertical direction reverses.
        Point anchor;
        // Null until the first vertical move of a press, then tracks which way the finger last
        // moved vertically.
        Boolean directionUp;
        // Whether the press began in the leftmost or rightmost 15% of the screen width. A vertical
        // swipe elsewhere changes nothing.
        boolean nearRight, nearLeft;
        AudioManager audioManager;
        int startVolume;
        int maxVolume;
        float startBrightness;
        // Seconds to seek, taken from the latest horizontal step count. onRelease applies it and
        // resets it to 0.
        int seekOffset = 0;
        boolean pausedForSeek;

        @Override
        public void onPress(Point point) {
            stepPx = AndroidUtils.dpToPx(7);
            autoHider.setAutoHideDelay(0);
            lastSteps = -1;
            anchor = point;
            directionUp = null;

            AndroidUtils.Size screenSize = AndroidUtils.getScreenSize(getApplicationContext());
            nearLeft = (point.x / (float)screenSize.width <= 0.15);
            nearRight = (point.x / (float)screenSize.width >= 0.85);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Re-reads the window attributes so startBrightness reflects the brightness currently
            // in effect.
            window = getWindow();
            layoutParams = window.getAttributes();
            startBrightness = layoutParams.screenBrightness;
            seekOffset = 0;
            pausedForSeek = false;
            hideHandler.removeMessages(0);
        }

        @Override
        public boolean onMoveLeft(Point start, Point current) {
            if(locked || !seekEnabled) return true;

            // Steps count from the gesture start, not incrementally. Example with stepPx 21: dx =
            // -100 gives round(-4.76) = -5, shown as "-5 sec.".
            int steps = Math.round((current.x - start.x) / (float)stepPx);
            if(steps != lastSteps) {
                autoHider.setImage(0);
                if(steps < 0) {
                    autoHider.setText(String.format(Locale.US, "%d sec.", steps));
                } else {
                    autoHider.setText(String.format(Locale.US, "+%d sec.", steps));
                }
                seekOffset = steps;
                // The first horizontal step claims the press for seeking, so a pinch cannot take
                // over until the next press.
                if(!gestureHandled) {
                    seekEnabled = true;
                    scaleEnabled = false;
                    gestureHandled = true;
                }
                // Playback pauses once the offset becomes nonzero while playing; pausedForSeek
                // makes onRelease resume it after the seek.
                if(seekOffset != 0 && Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing) {
                    Engine.getInstance().pause(true, null);
                    pausedForSeek = true;
                }
                lastSteps = steps;
            }
            return true;
        }

        @Override
        public boolean onMoveRight(Point start, Point current) {
            if(locked || !seekEnabled) return true;

            int steps = Math.round((current.x - start.x) / (float)stepPx);
            if(steps != lastSteps) {
                autoHider.setImage(0);
                if(steps < 0) {
                    autoHider.setText(String.format(Locale.US, "%d sec.", steps));
                } else {
                    autoHider.setText(String.format(Locale.US, "+%d sec.", steps));
                }
                seekOffset = steps;
                if(!gestureHandled) {
                    seekEnabled = true;
                    scaleEnabled = false;
                    gestureHandled = true;
                }
                if(seekOffset != 0 && Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing) {
                    Engine.getInstance().pause(true, null);
                    pausedForSeek = true;
                }
                lastSteps = steps;
            }
            return true;
        }

        @Override
        public boolean onMoveDown(Point start, Point current) {
            if(locked || !seekEnabled) return true;

            if(directionUp == null || directionUp) {
                directionUp = false;
                anchor = current;
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                startBrightness = layoutParams.screenBrightness;
            }
            int steps = Math.round((anchor.y - current.y) / (float)stepPx);
            if(steps != lastSteps) {
                // Only edge presses change anything; a centre press still updates lastSteps and
                // claims the gesture.
                if(nearLeft) {
                    autoHider.setImage(R.drawable.baseline_brightness_6_white_24);
                    float newBright = applyBrightnessDelta(steps);
                    autoHider.setText(String.format(Locale.US, "%d%%", Math.round(newBright * 100)));
                } else if(nearRight) {
                    autoHider.setImage(R.drawable.baseline_volume_up_white_24);
                    int newVolume = applyVolumeDelta(steps);
                    autoHider.setText(String.format(Locale.US, "%d", newVolume));
                }
                lastSteps = steps;
                if(!gestureHandled) {
                    seekEnabled = true;
                    scaleEnabled = false;
                    gestureHandled = true;
                }
            }
            return true;
        }



        @Override
        public void onRelease(Point point, SwipeGestureDetector.Direction direction) {
            autoHider.setAutoHideDelay(1000);
            if(direction == SwipeGestureDetector.Direction.Nothing) {
                if(!animating && !locked) {
                    ValueAnimator valueAnimator;
                    boolean appear = true;
                    // When fading in, the bars are made VISIBLE first so the alpha animation
                    // shows. When fading out they stay visible until the animation reaches 0.
                    if (topControls.getVisibility() == View.VISIBLE) {
                        valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                        appear = false;
                    } else {
                        topControls.setVisibility(View.VISIBLE);
                        bottomControls.setVisibility(View.VISIBLE);
                        valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                        setSystemUiVisible(true);
                    }

                    final boolean fadeInFinal = appear;
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animator) {
                            // Set on every frame and cleared when the end value arrives;
                            // ValueAnimator's final frame reports exactly 1f or 0f.
                            animating = true;
                            float alpha = (Float) animator.getAnimatedValue();
                            topControls.setAlpha(alpha);
                            bottomControls.setAlpha(alpha);

                            // && binds tighter than ||, so this is true on the last frame of
                            // either fade. Only a fade-out then removes the bars and the system
                            // UI.
                            if (fadeInFinal && alpha == 1f || !fadeInFinal && alpha == 0f) {
                                if(!fadeInFinal) {
                                    topControls.setVisibility(View.GONE);
                                    bottomControls.setVisibility(View.GONE);
                                    setSystemUiVisible(false);
                                }
                                animating = false;
                            }
                        }
                    });
                    valueAnimator.setDuration(300);
                    valueAnimator.start();
                }

                if(locked) {
                    if (slideToUnlock.getVisibility() == View.VISIBLE) {
                        slideToUnlock.hide();
                    } else {
                        slideToUnlock.show();
                    }
                }
            }

            Engine en = Engine.getInstance();
            if(en != null) {
                if(seekOffset != 0) {
                    float start = en.getPlaybackPositionMs();
                    long durationMs = en.getCurrentSong().durationMs;
                    // New position as a fraction of the song, clamped to 0..1. Example: 60000 ms,
                    // offset -5 and length 120000 ms give 55000 / 120000 ≈ 0.458. An offset of -80
                    // gives a negative value, which is clamped to 0.
                    float newStart = (float) ((double) (en.getPlaybackPositionMs() + seekOffset * 1000) / (double) en.getCurrentSong().durationMs);
                    if(newStart < 0) newStart = 0;
                    else if(newStart > 1) newStart = 1;
                    en.seekToPercent(newStart, false);
                    seekOffset = 0;
                }
                if(pausedForSeek) {
                    en.play2();
                }
            }
            if(topControls.getVisibility() == View.VISIBLE) {
                hideHandler.sendEmptyMessageDelayed(0, 3000);
            }
        }

        @Override
        public boolean onMoveUp(Point start, Point current) {
            if(locked || !seekEnabled) return true;

            if(directionUp == null || !directionUp) {
                directionUp = true;
                anchor = current;
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                startBrightness = layoutParams.screenBrightness;
            }
            int steps = Math.round((anchor.y - current.y) / (float)stepPx);
            if(steps != lastSteps) {
                if(nearLeft) {
                    autoHider.setImage(R.drawable.baseline_brightness_6_white_24);
                    float newBright = applyBrightnessDelta(steps);
                    autoHider.setText(String.format(Locale.US, "%d%%", Math.round(newBright * 100)));
                } else if(nearRight) {
                    autoHider.setImage(R.drawable.baseline_volume_up_white_24);
                    int newVolume = applyVolumeDelta(steps);
                    autoHider.setText(String.format(Locale.US, "%d", newVolume));
                }
                lastSteps = steps;
                if(!gestureHandled) {
                    seekEnabled = true;
                    scaleEnabled = false;
                    gestureHandled = true;
                }
            }
            return true;
        }

        // Each step changes the brightness by 1/20, clamped to 0..1, and saves it.
        float applyBrightnessDelta(int steps) {
            float brightness = startBrightness + steps / 20.0f;
            if(brightness > 1f) {
                brightness = 1f;
            } else if(brightness < 0f) {
                brightness = 0f;
            }
            if(layoutParams.screenBrightness != brightness) {
                layoutParams.screenBrightness = brightness;
                window.setAttributes(layoutParams);
                Preferences.getInstance(VideoPlayerViewActivity.this).set(Preferences.PrefKey.VideoPlayerBrightness, brightness, true);
            }
            return brightness;
        }

        // Volume is startVolume plus steps, clamped to 0..maxVolume of the music stream. Flags 0
        // means no system volume UI is shown.
        int applyVolumeDelta(int steps) {
            int volume = startVolume + steps;
            if(volume > maxVolume) {
                volume = maxVolume;
            } else if(volume < 0) {
                volume = 0;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            return volume;
        }
    };

    /**
     * A pinch rescales videoView by the detector's factor, keeping the view's current
     * width-to-height ratio. It refuses any size below 30 px. The label shows the width as a
     * percent of the video's own width. Example: a 1920x1080 view at factor 1.1 becomes 2112x1188,
     * which for a 1280-wide video shows "165%". The result is not stored in sizeMode or in
     * preferences.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(locked) return true;
            if(!scaleEnabled) return true;
            float videoAspect = videoView.getWidth() / (float)videoView.getHeight();
            int newViewWidth = Math.round(videoView.getWidth() * detector.getScaleFactor());
            int newViewHeight = Math.round(newViewWidth / videoAspect);
            if(newViewWidth < 30 || newViewHeight < 30) return true;

            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout layout = rootLayout;

            constraintSet.clone(layout);
            constraintSet.constrainWidth(R.id.videoView, newViewWidth);
            constraintSet.constrainHeight(R.id.videoView, newViewHeight);
            constraintSet.applyTo(layout);

            autoHider.setImage(0);
            autoHider.setText(String.format(Locale.US, "%d%%", Math.round(newViewWidth / (float)videoView.getVideoWidth() * 100)));
            // The first scale event claims the press for zooming, which blocks the horizontal and
            // vertical swipe handlers until the next press.
            if(!gestureHandled) {
                seekEnabled = false;
                scaleEnabled = true;
                gestureHandled = true;
            }
            return true;
        }
    }

    /**
     * Dragging the seek bar seeks through the Engine as a 0..1 fraction. When the Engine is not
     * playing, the video view is also seeked in milliseconds so the frame follows the thumb.
     * Example: progress 40 of max 100 on a 200000 ms song seeks the view to 80000 ms.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()  {
        // Result of the last drag-time seek. When it is false, onStopTrackingTouch seeks again
        // with the final position and false as the second argument.
        boolean seekHandled = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Engine en = Engine.getInstance();
            if(en == null) return;
            if(fromUser) {
                seekHandled = en.seekToPercent(seekBar.getProgress() / (float) seekBar.getMax(), true);
                if(en.getPlayerState() != Engine.PlayerState.Playing) {
                    videoView.seek(Math.round((seekBar.getProgress() / (float) seekBar.getMax()) * en.getCurrentSong().durationMs));
                }
            }
            // Runs for user drags and for programmatic setProgress alike. Example: progress 25
            // with durationMs 240000 shows 60000 ms.
            currentTimeText.setText(CommonUtils.formatDuration(Math.round(progress * (long)durationMs/(double)100)));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The controls stay up while the thumb is held; the 3 s hide is re-armed on release.
            hideHandler.removeMessages(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Engine en = Engine.getInstance();
            if(en != null && !seekHandled) {
                en.seekToPercent(seekBar.getProgress() / (float) seekBar.getMax(), false);
            }
            hideHandler.sendEmptyMessageDelayed(0, 3000);
        }
    };


    /**
     * Public so it can be registered with the Engine outside this class. It handles track close,
     * play state, song load and position; the other callbacks are empty.
     */
    public Engine.EngineListener engineListener = new Engine.EngineListener() {

        @Override
        public void onError(Engine.PlayerError error) {

        }

        @Override
        public void onEffectChanged(boolean presetChanged, String presetName, Integer band, Class sender) {

        }

        @Override
        public void onWaveformSamples(String path, boolean portrait, int bucketOffset, short[] buckets, int bucketsAdded) {

        }

        @Override
        public void onUiRefresh() {

        }

        @Override
        public void onTrackClosed(String path) {
            // Looks up the same button that the playButton field holds.
            XImageView playButton = (XImageView) findViewById(R.id.playPauseButton);
            playButton.setImageResourceThroughGlide(R.drawable.baseline_play_arrow_white_24);
        }

        @Override
        public void onSeekbarProgress(String path, int percentDone) {

        }

        @Override
        public void onQueueUpdated(boolean newList) {

        }

        @Override
        public void onRepeatModeChanged(Engine.RepeatMode mode) {

        }

        @Override
        public void onShuffleModeChanged(Engine.ShuffleMode mode) {

        }

        @Override
        public void onPlayStateChanged(String path, boolean isPlaying) {
            playButton.setImageResourceThroughGlide(isPlaying ? R.drawable.baseline_pause_white_24 : R.drawable.baseline_play_arrow_white_24);
            if(!isPlaying) {
                hideHandler.removeMessages(0);
            }
            if(isPlaying) {
                overlay.setVisibility(View.GONE);
            } else if(!touching) {
                overlay.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTrackOpening() {

        }

        @Override
        public void onSongLoaded(Engine.Song song) {
            videoView.openTrack(song.path, Engine.getInstance().getPlaybackPositionMs(), true);
            titleText.setText(song.title);
            durationMs = song.durationMs;
            durationText.setText(CommonUtils.formatDuration(durationMs));
            currentTimeText.setText(CommonUtils.formatDuration(0));
            playButton.setImageResourceThroughGlide(R.drawable.baseline_play_arrow_white_24);
        }

        @Override
        public void onPositionUpdate(String path, long positionMs, long durationMs) {
            currentTimeText.setText(CommonUtils.formatDuration(positionMs));
            seekBar.setProgress((int)Math.round((positionMs / (double)durationMs) * 100));
        }
    };
}

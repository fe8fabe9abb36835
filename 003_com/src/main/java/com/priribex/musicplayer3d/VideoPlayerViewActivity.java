/*
 * Runs a full-screen video screen on top of the shared MusicLibraryHelper player. It shows the
 * title, position and a seek bar, sizes the video view through ConstraintSet, and turns touches
 * into seek, brightness, volume, pinch-zoom and show/hide gestures. onTouchEvent feeds every touch
 * to a SwipeGestureHandler and a ScaleGestureDetector, and three flags set there decide which of
 * the two owns the rest of that touch. A Handler message (what 0), posted 3 seconds ahead, hides
 * the controls and system bars, and most interactions remove and repost it. MusicLibraryHelper
 * reaches the screen through playbackListener and the VideoPlayerView callbacks, and settings keep
 * the size mode and brightness between launches.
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
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.ads.AdManager;
import base.BaseActivity;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.UI.SlideToUnlock;
import com.priribex.musicplayer3d.UI.SwipeGestureHandler;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class VideoPlayerViewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Held weakly so the static accessors below do not keep a finished activity alive. onCreate
     * sets it, and onPause clears it and sets it to null once the activity is finishing.
     */
    private static WeakReference<VideoPlayerViewActivity> instance;
    /**
     * While true, setLockOverlay shows the slide-to-unlock bar. The swipe and pinch handlers
     * ignore input, and a tap only toggles the slider.
     */
    private boolean locked = false;
    private LinearLayout allControlsLayout;
    private LinearLayout headerLayout;
    private TextView headerText;
    private VideoPlayerView videoPlayerView;
    private ViewAutoHider viewAutoHider;
    private ConstraintLayout mainLayout;
    private TextView positionText;
    private TextView totalDurationText;
    private SeekBar seekBar;
    private XImageView playPauseButton;
    private SlideToUnlock slideToUnlock;
    private SwipeGestureHandler gestureRouter;
    private ScaleGestureDetector scaleDetector;
    /**
     * Null means no mode has been applied yet, so applySizeMode will not skip its work.
     * onTrackOpened resets it to null so that a new video is always laid out again.
     */
    private VideoSizeMode sizeMode = null;
    /**
     * Track length in ms, set in onCreate and onTrackInfo. The seek bar listener uses it to turn a
     * 0–100 progress value back into a time for the position text.
     */
    private long duration = 0;
    private Window window;
    private ViewGroup adContainer;
    /**
     * Set while the fade animation in onSwipeEnd runs, so a second tap cannot start a competing
     * fade before the first one ends.
     */
    private boolean controlsBusy = false;
    private WindowManager.LayoutParams windowParams;
    /**
     * Decides in onPause whether leaving should show FloatingPlayerWindow. Only explicit exits set
     * it: back press, the back icon, the sound-effects icon and requestFinish.
     */
    private boolean exitRequested = false;

    // region - Helper Methods -
    public static void requestFinish(boolean exitCompletely) {
        if (instance != null && instance.get() != null) {
            instance.get().exitRequested = exitCompletely;
            instance.get().finish();
        }
    }

    /**
     * Returns null when the activity was never created, has finished (onPause set the reference to
     * null), or was collected.
     */
    public static VideoPlayerViewActivity getInstance() {
        if (instance != null && instance.get() != null)
            return instance.get();

        return null;
    }

    /**
     * Locking hides the system bars and controls and shows the slider. The slider is reset to its
     * start and set to auto-unlock with a 3_000 argument. Unlocking restores the bars and controls
     * and turns auto-unlock off, so the two branches mirror each other.
     */
    private void setLockOverlay(boolean lock) {
        if (lock) {
            setSystemUiVisible(false);
            setControlsVisible(false);
            slideToUnlock.setVisibility(View.VISIBLE);
            slideToUnlock.resetSlide();
            slideToUnlock.setAutoUnlock(true, 3_000);
        } else {
            setSystemUiVisible(true);
            setControlsVisible(true);
            slideToUnlock.setVisibility(View.GONE);
            slideToUnlock.setAutoUnlock(false, 0);
        }
    }

    /**
     * Works out the video view size for a mode from the screen size and the video's own aspect
     * ratio, writes it into the layout, and saves the mode name. Calling it again with the mode
     * already applied returns at once.
     */
    private void applySizeMode(VideoSizeMode mode) {
        if ((sizeMode != null) && (sizeMode == mode))
            return;
        final UiUtils.Size screenSize = UiUtils.getScreenSize(getApplicationContext());

        int viewWidth = 0;
        int viewHeight = 0;
        // Width over height of the decoded video. For example 1920x1080 gives about 1.7778.
        float aspectRatio = (float) videoPlayerView.getVideoWidth() / (float) videoPlayerView.getVideoHeight();
        // Fit: fill the screen width, and if the height then overflows, fill the height instead.
        // On a 2400x1080 screen with that video, the height 2400/1.7778 = 1350 is over 1080, so
        // the height becomes 1080 and the width round(1080 × 1.7778) = 1920. The result is
        // 1920x1080, and the whole frame is visible.
        if (mode == VideoSizeMode.FIT_TO_SCREEN) {
            {
                int desiredWidth = screenSize.width;
                int desiredHeight = Math.round((float) desiredWidth / aspectRatio);
                if (desiredHeight > screenSize.height) {
                    desiredHeight = screenSize.height;
                    desiredWidth = Math.round((float) desiredHeight * aspectRatio);
                }
                viewWidth = desiredWidth;
                viewHeight = desiredHeight;
            }
        } else if (mode == VideoSizeMode.CROP) {
            int desiredWidth = screenSize.width;
            int desiredHeight = Math.round((float) desiredWidth / aspectRatio);
            if (desiredHeight < screenSize.height) {
                desiredHeight = screenSize.height;
                desiredWidth = Math.round((float) desiredHeight * aspectRatio);
            }
            viewWidth = desiredWidth;
            viewHeight = desiredHeight;
        } else if (mode == VideoSizeMode.STRETCH) {
            {
                int desiredWidth = screenSize.width;
                int desiredHeight = screenSize.height;
                viewWidth = desiredWidth;
                viewHeight = desiredHeight;
            }
        } else if (mode == VideoSizeMode.PERCENTAGE_100) {
            {
                int desiredWidth = videoPlayerView.getVideoWidth();
                int desiredHeight = videoPlayerView.getVideoHeight();
                viewWidth = desiredWidth;
                viewHeight = desiredHeight;
            }
        }
        // A zero size, for example 100% before the video dimensions are known, leaves the layout,
        // the saved mode and sizeMode unchanged.
        if ((viewWidth == 0) || (viewHeight == 0))
            return;

        ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        ConstraintSet newConstraintSet = new ConstraintSet();
        // The ConstraintSet is cloned from the live layout so that every other constraint
        // survives. Only the video view's width and height are replaced.
        newConstraintSet.clone(mainLayout);
        newConstraintSet.constrainWidth(R.id.videoPlayerView, viewWidth);
        newConstraintSet.constrainHeight(R.id.videoPlayerView, viewHeight);
        newConstraintSet.applyTo(mainLayout);
        // The stored name() is read back with VideoSizeMode.valueOf in onTrackOpened and in the
        // stretch button, so renaming an enum constant would break saved values.
        Settings2.getInstance(this)
                .put(Settings2.PreferenceKey.VideoPlayerSizeMode, mode.name(), true);
        sizeMode = mode;

        // Briefly shows the mode's label in the on-screen indicator, with no icon (image 0).
        viewAutoHider.setImage(0);
        viewAutoHider.setText(mode.label);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden bars take no space. onSwipeEnd tests
     * headerLayout's visibility to decide whether a tap shows or hides them.
     */
    private void setControlsVisible(boolean visible) {
        headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        allControlsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // A back press counts as a deliberate exit, so onPause will show the floating player.
        exitRequested = true;
        super.onBackPressed();
    }

    /**
     * Visible clears all system UI flags and shows the action bar if one exists. Hidden enters
     * immersive mode, in which a swipe from the screen edge brings the bars back.
     */
    private void setSystemUiVisible(boolean visible) {
        View decorView = getWindow().getDecorView();
        ActionBar actionBar = getActionBar();
        if (visible) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (actionBar != null)
                actionBar.show();
        } else {
            // Immersive mode: hide the status bar and the navigation bar
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (actionBar != null)
                actionBar.hide();
        }
    }

    /**
     * Every click first cancels the pending auto-hide. The timer is posted again at the end unless
     * shouldNotResetHandler is set. The audio popup sets it because its own listeners restart the
     * timer on selection or dismissal.
     */
    @Override
    public void onClick(View v) {
        hideHandler.removeMessages(0);
        boolean shouldNotResetHandler = false;

        if (v.getId() == R.id.imageView_Back) {
            exitRequested = true;
            finish();
        } else if (v.getId() == R.id.imageView_Audio) {
            MusicLibraryHelper musicLibraryInstance = MusicLibraryHelper.getInstanceOrNull();
            if (musicLibraryInstance == null)
                return;
            final MusicLibraryHelper.TrackInfo currentTrack = musicLibraryInstance.getCurrentTrack();
            if (currentTrack == null)
                return;
            MediaExtractor extractor = null;
            try {
                PopupMenu popupMenu = new PopupMenu(this, v);
                final Menu menu = popupMenu.getMenu();
                // The menu item id is the extractor's track index, so selectTrackIndex receives a
                // container track number, not a position in the list.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        hideHandler.sendEmptyMessageDelayed(0, 3_000);
                        UiUtils.showToast(VideoPlayerViewActivity.this, "Select Track " + item.getItemId(), Toast.LENGTH_SHORT);
                        MusicLibraryHelper instance = MusicLibraryHelper.getInstanceOrNull();
                        instance.selectTrackIndex(item.getItemId());
                        return false;
                    }
                });
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        hideHandler.sendEmptyMessageDelayed(0, 3_000);
                    }
                });
                // The extractor is used only to read track formats and is released in finally, on
                // success or failure alike. If setDataSource or reading a format throws, the error
                // message appears as a toast and no popup is shown.
                extractor = new MediaExtractor();
                extractor.setDataSource(currentTrack.filePath);
                int undeterminedCount = 0;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);

                    // Filter to only Audio tracks
                    if (mime.startsWith("audio/")) {
                        // Get Language (e.g., "eng", "ben", "hin")
                        String language = format.getString(MediaFormat.KEY_LANGUAGE);

                        String languageLabel = "";
                        // "und" is the undetermined language code, handled the same as a missing
                        // language. Such tracks get a running label, so two unlabelled tracks show
                        // as "01" and "02".
                        if (language != null && !language.equals("und")) {
                            languageLabel = new Locale(language).getDisplayName();
                        } else {
                            undeterminedCount++;
                            languageLabel = String.format(Locale.US, "0%d", undeterminedCount);
                        }
                        // 1. groups audio tracks together
                        // 2. Sort by Index: Keeps them in the order from the file (0, 1, 2...)
                        // 3. Add the track with a title
                        menu.add(0, i, i, String.format(Locale.US, "Audio Track : %s", languageLabel));
                    }
                }

                popupMenu.show();
                // The menu listeners restart the auto-hide timer instead, so the controls stay up
                // while the popup is open.
                shouldNotResetHandler = true;

            } catch (Exception ex) {
                UiUtils.showToast(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT);
            } finally {
                if (extractor != null)
                    extractor.release();
            }
        } else if (v.getId() == R.id.imageView_SoundEffects) {
            // Opens MainActivity with a custom type string that asks it to show the sound-effect
            // panel. This screen then closes as a deliberate exit.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType("openSoundEffectPanel");
            startActivity(intent);
            exitRequested = true;
            finish();
        } else if (v.getId() == R.id.imageView_PlayPause) {
            MusicLibraryHelper musicLibraryInstance = MusicLibraryHelper.getInstanceOrNull();
            if (musicLibraryInstance == null)
                return;
            musicLibraryInstance.togglePlayPause(false, null);
        } else if (v.getId() == R.id.imageView_PreviousTrack) {
            // The current playing state is passed along, so previous/next playback continues only
            // if it was playing before.
            MusicLibraryHelper.getInstanceOrNull().playNavigation(MusicLibraryHelper.TrackNavigation.Previous, (MusicLibraryHelper.getInstanceOrNull().getPlayState() == MusicLibraryHelper.PlayState.Playing), true, false);
        } else if (v.getId() == R.id.imageView_NextTrack) {
            MusicLibraryHelper.getInstanceOrNull().playNavigation(MusicLibraryHelper.TrackNavigation.Next, (MusicLibraryHelper.getInstanceOrNull().getPlayState() == MusicLibraryHelper.PlayState.Playing), true, false);
        } else if (v.getId() == R.id.imageView_Lock) {
            locked = true;
            setLockOverlay(locked);
        } else if (v.getId() == R.id.imageView_VideoStretchMode) {
            // The next mode is chosen from the saved setting, not the sizeMode field, giving the
            // cycle STRETCH → FIT TO SCREEN → CROP → 100% → STRETCH.
            VideoSizeMode currentSizeMode = VideoSizeMode.valueOf(Settings2.getInstance(this).get(Settings2.PreferenceKey.VideoPlayerSizeMode, String.class));
            if (currentSizeMode == VideoSizeMode.STRETCH) {
                applySizeMode(VideoSizeMode.FIT_TO_SCREEN);
            } else if (currentSizeMode == VideoSizeMode.FIT_TO_SCREEN) {
                applySizeMode(VideoSizeMode.CROP);
            } else if (currentSizeMode == VideoSizeMode.CROP) {
                applySizeMode(VideoSizeMode.PERCENTAGE_100);
            } else if (currentSizeMode == VideoSizeMode.PERCENTAGE_100) {
                applySizeMode(VideoSizeMode.STRETCH);
            }
        }

        if (!shouldNotResetHandler)
            hideHandler.sendEmptyMessageDelayed(0, 3_000);
    }
    // endregion

    // region - Activity Callbacks (onCreate, onResume, onPause) -
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else, so requestFinish and getInstance can reach the activity
        // as soon as it exists.
        instance = new WeakReference<>(this);

        // Translucent bars let content draw behind them, which is why the header and controls get
        // explicit margins below. Keep-screen-on stops the display sleeping during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_player_view);

        window = getWindow();
        windowParams = window.getAttributes();
        // Restores the last brightness set by a left-edge swipe. adjustBrightness keeps this value
        // up to date.
        windowParams.screenBrightness = Settings2.getInstance(this).get(Settings2.PreferenceKey.VideoPlayerBrightness, Float.class);
        window.setAttributes(windowParams);

        // Both detectors are fed from onTouchEvent. The gesture listener and PinchZoomListener
        // share the touch flags declared further down.
        gestureRouter = new SwipeGestureHandler(gestureListener);
        scaleDetector = new ScaleGestureDetector(getApplicationContext(), new PinchZoomListener());

        mainLayout = findViewById(R.id.mainLayout);

        headerLayout = findViewById(R.id.linearLayout_Header);
        headerText = findViewById(R.id.textView_Header);

        videoPlayerView = findViewById(R.id.videoPlayerView);
        videoPlayerView.setListener(playerListener);
        viewAutoHider = findViewById(R.id.viewAutoHider);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        positionText = findViewById(R.id.textView_Position);
        totalDurationText = findViewById(R.id.textView_TotalDuration);
        playPauseButton = findViewById(R.id.imageView_PlayPause);
        allControlsLayout = findViewById(R.id.linearLayout_AllControls);
        slideToUnlock = findViewById(R.id.slideToUnlock);
        slideToUnlock.setListener(new SlideToUnlock.SlideListener() {
            @Override
            public void onSlide(SlideToUnlock slider, MotionEvent event) {
            }

            @Override
            public void onUnlock(SlideToUnlock slider) {
                locked = false;
                setLockOverlay(locked);
            }
        });

        // Pushes the header below the status bar. In landscape (width greater than height) the
        // navigation bar is assumed to sit on the right, so both bars get a right/end margin. In
        // portrait it is assumed to sit at the bottom, so the controls get a bottom margin
        // instead.
        final UiUtils.Size screenSize = UiUtils.getScreenSize(this);
        final int statusBarHeight = UiUtils.getStatusBarHeight(this);
        final int navigationBarHeight = AppUtils.getNavigationBarHeight(this);

        ConstraintSet newConstraintSet = new ConstraintSet();
        newConstraintSet.clone(mainLayout);
        newConstraintSet.setMargin(R.id.linearLayout_Header, ConstraintSet.TOP, statusBarHeight);
        if (screenSize.width > screenSize.height) {
            // Landscape
            newConstraintSet.setMargin(R.id.linearLayout_Header, ConstraintSet.RIGHT, navigationBarHeight);
            newConstraintSet.setMargin(R.id.linearLayout_Header, ConstraintSet.END, navigationBarHeight);
            newConstraintSet.setMargin(R.id.linearLayout_AllControls, ConstraintSet.RIGHT, navigationBarHeight);
            newConstraintSet.setMargin(R.id.linearLayout_AllControls, ConstraintSet.END, navigationBarHeight);
            newConstraintSet.setMargin(R.id.linearLayout_AllControls, ConstraintSet.BOTTOM, 0);
        } else {
            // Portrait
            newConstraintSet.setMargin(R.id.linearLayout_Header, ConstraintSet.RIGHT, 0);
            newConstraintSet.setMargin(R.id.linearLayout_Header, ConstraintSet.END, 0);
            newConstraintSet.setMargin(R.id.linearLayout_AllControls, ConstraintSet.RIGHT, 0);
            newConstraintSet.setMargin(R.id.linearLayout_AllControls, ConstraintSet.END, 0);
            newConstraintSet.setMargin(R.id.linearLayout_AllControls, ConstraintSet.BOTTOM, navigationBarHeight);
        }
        newConstraintSet.applyTo(mainLayout);

        setControlsVisible(true);
        setSystemUiVisible(true);

        findViewById(R.id.imageView_Back).setOnClickListener(this);
        findViewById(R.id.imageView_Audio).setOnClickListener(this);
        findViewById(R.id.imageView_SoundEffects).setOnClickListener(this);
        findViewById(R.id.imageView_Lock).setOnClickListener(this);
        findViewById(R.id.imageView_PreviousTrack).setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.imageView_NextTrack).setOnClickListener(this);
        findViewById(R.id.imageView_VideoStretchMode).setOnClickListener(this);

        // Without a player instance the header, times and seek bar keep their layout defaults
        // until playbackListener callbacks fill them.
        final MusicLibraryHelper musicLibraryInstance = MusicLibraryHelper.getInstanceOrNull();
        if (musicLibraryInstance != null) {
            headerText.setText(musicLibraryInstance.getCurrentTrack().title);
            duration = musicLibraryInstance.getCurrentTrack().durationMs;
            totalDurationText.setText(AppUtils.formatDuration(duration));
            positionText.setText(AppUtils.formatDuration(musicLibraryInstance.getPlaybackPositionMs()));
            playPauseButton.setImageResourceThroughGlide((musicLibraryInstance.getPlayState() == MusicLibraryHelper.PlayState.Playing) ? R.drawable.pause_track : R.drawable.play_track);
            // The seek bar is treated as a 0–100 percentage. For example 30_000 ms of 120_000 ms
            // gives 0.25 × 100 = 25.
            seekBar.setProgress((int) ((double) ((float) musicLibraryInstance.getPlaybackPositionMs() / musicLibraryInstance.getCurrentTrack().durationMs) * 100));
            // The banner area is shown only while playback is not playing. onPlayStateChanged and
            // onResume keep that rule.
            findViewById(R.id.adContainer).setVisibility((musicLibraryInstance.getPlayState() == MusicLibraryHelper.PlayState.Playing) ? View.GONE : View.VISIBLE);
        }

        // A visibility of 0 means the system bars are back, for example after an edge swipe in
        // immersive mode. The hide timer is restarted so they disappear again 3 seconds later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Detect when the UI is shown (System Bar visibility restored)
                if (visibility == 0) {
                    hideHandler.removeMessages(0);
                    hideHandler.sendEmptyMessageDelayed(0, 3_000);
                }
            }
        });
        adContainer = findViewById(R.id.adContainer);
        AdManager.showBanner(adContainer);
    }

    @Override
    protected void onPause() {
        // The static reference is dropped only when the activity is really finishing, not when it
        // is merely paused. The floating player appears only for deliberate exits.
        if (isFinishing()) {
            instance.clear();
            instance = null;
            if (isFinishing() && exitRequested) {
                FloatingPlayerWindow.show();
            }
        }

        // The banner is hidden and ads paused on every pause. onResume shows the banner again only
        // when nothing is playing.
        adContainer.setVisibility(View.GONE);
        super.onPause();
        AdManager.pauseAds(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.resumeAds(this);

        final MusicLibraryHelper musicLibraryInstance = MusicLibraryHelper.getInstanceOrNull();
        if (musicLibraryInstance != null && musicLibraryInstance.getPlayState() != MusicLibraryHelper.PlayState.Playing)
            adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * ACTION_DOWN resets the gesture ownership flags for the new touch: swipes and pinches may
     * both start, and nothing has claimed the touch yet. Every event goes to both detectors, and
     * true is returned so the rest of the touch stream keeps arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchActive = true;
            pinchAllowed = true;
            gestureActive = false;
            userTouching = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            userTouching = false;
        }
        gestureRouter.onTouch(event);
        scaleDetector.onTouchEvent(event);
        return true;
    }
    // endregion

    // region - HIDE Handler and Listeners -
    private Handler hideHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setControlsVisible(false);
            setSystemUiVisible(false);
            return false;
        }
    });
    /**
     * Connects the video view to the shared player. Once the surface exists the player is attached
     * and playback resumes. Each newly opened track lays out the view again using the saved size
     * mode.
     */
    private VideoPlayerView.VideoPlayerListener playerListener = new VideoPlayerView.VideoPlayerListener() {
        @Override
        public void onSurfaceAvailable(VideoPlayerView view) {
            MusicLibraryHelper mInstance = MusicLibraryHelper.getInstanceOrNull();
            mInstance.attachVideoView(view);
            view.resumePlayback();
        }

        @Override
        public void onError(VideoPlayerView view, VideoPlayerView.VideoPlayerListener.ErrorType type, Exception ex) {
            ex.printStackTrace();
            AppUtils.logExceptionWithKeys("VideoPlayerError", ex, null);
        }

        @Override
        public void onTrackOpened(VideoPlayerView view, String filePath, int durationMs, int layerId) {
            // Clearing sizeMode forces applySizeMode to run even when the saved mode matches,
            // because the new video may have different dimensions.
            sizeMode = null;
            applySizeMode(VideoSizeMode.valueOf(Settings2.getInstance(VideoPlayerViewActivity.this).get(Settings2.PreferenceKey.VideoPlayerSizeMode, String.class)));
        }
    };

    /**
     * Each constant pairs the name saved in settings with the label shown in the on-screen
     * indicator.
     */
    public enum VideoSizeMode {
        STRETCH("STRETCH"), FIT_TO_SCREEN("FIT TO SCREEN"), CROP("CROP"), PERCENTAGE_100("100%");
        String label;

        VideoSizeMode(String label) {
            this.label = label;
        }
    }
    // endregion

    // region - Swipe, Pinch and Seekbar Listeners -

    private boolean userTouching = false;
    /**
     * These three flags let the first gesture of a touch claim it. A swipe step clears
     * pinchAllowed, so pinching is ignored for the rest of the touch. A pinch step clears
     * touchActive, so swipes are ignored. gestureActive marks that a claim was made, so the claim
     * is not made again.
     */
    private boolean pinchAllowed;
    private boolean gestureActive = false;
    private boolean touchActive;
    /**
     * The seek bar works in percent. A user drag asks the player to seek to progress/max, and the
     * position text is derived from progress and duration.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Remembers whether the last in-drag seek call returned true. If it did not,
        // onStopTrackingTouch issues one final seek with false as the second argument.
        boolean seekApplied = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            final MusicLibraryHelper musicLibraryInstance = MusicLibraryHelper.getInstanceOrNull();
            if (musicLibraryInstance == null)
                return;
            if (fromUser) {
                seekApplied = musicLibraryInstance.seekToPercent((float) seekBar.getProgress() / (float) seekBar.getMax(), true);
                // When not playing, the video view is also moved to the target time so the shown
                // frame follows the drag. For example 25 of 100 on a 120_000 ms track gives 30_000
                // ms.
                if (musicLibraryInstance.getPlayState() != MusicLibraryHelper.PlayState.Playing)
                    videoPlayerView.seekTo2(Math.round(((float) seekBar.getProgress() / (float) seekBar.getMax()) * musicLibraryInstance.getCurrentTrack().durationMs));
            }
            // Runs for programmatic updates too, so position text and seek bar stay in step.
            // Progress 25 with duration 120_000 gives 25 × 120_000 / 100 = 30_000 ms.
            positionText.setText(AppUtils.formatDuration(Math.round((double) (progress * duration) / 100d)));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // While the thumb is held, the controls must not auto-hide.
            hideHandler.removeMessages(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final MusicLibraryHelper musicLibraryInstance = MusicLibraryHelper.getInstanceOrNull();
            if ((musicLibraryInstance != null) && (!seekApplied))
                musicLibraryInstance.seekToPercent((float) seekBar.getProgress() / (float) seekBar.getMax(), false);
            hideHandler.sendEmptyMessageDelayed(0, 3_000);
        }
    };

    /**
     * Resizes the video view by each pinch scale step, keeping the view's current width-to-height
     * ratio, and shows the size as a percentage of the video's native width.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (locked)
                return true;
            if (!pinchAllowed)
                return true;

            float videoAspect = (float) videoPlayerView.getWidth() / (float) videoPlayerView.getHeight();
            int desiredWidth = Math.round((float) videoPlayerView.getWidth() * detector.getScaleFactor());
            int desiredHeight = Math.round((float) desiredWidth / videoAspect);

            // Steps that would shrink either side below 30 px are dropped, so the view cannot
            // collapse to nothing.
            if ((desiredWidth < 30) || (desiredHeight < 30))
                return true;

            ConstraintSet newConstraintSet = new ConstraintSet();
            newConstraintSet.clone(mainLayout);
            newConstraintSet.constrainWidth(R.id.videoPlayerView, desiredWidth);
            newConstraintSet.constrainHeight(R.id.videoPlayerView, desiredHeight);
            newConstraintSet.applyTo(mainLayout);

            viewAutoHider.setImage(0);
            // For example a 1920 px wide view scaled by 1.05 becomes 2016 px. On a 1920 px wide
            // video that shows "105%".
            viewAutoHider.setText(String.format(Locale.US, "%d%%", Math.round((float) desiredWidth / videoPlayerView.getVideoWidth() * 100f)));

            if (!gestureActive) {
                touchActive = false;
                pinchAllowed = true;
                gestureActive = true;
            }
            return true;
        }
    }

    /**
     * Turns one-finger swipes into actions: horizontal drags seek in one-second steps, and
     * vertical drags change brightness at the left 15% of the screen or volume at the right 15%. A
     * swipe with no direction counts as a tap. All state is captured in onSwipeStart and applied
     * in onSwipeEnd.
     */
    private SwipeGestureHandler.SwipeListener gestureListener = new SwipeGestureHandler.SwipeListener() {
        // dragStepPx is the finger travel per step, and lastStep the last step count handled. Each
        // move event then does work only when the rounded step count changes.
        int dragStepPx,
                lastStep,
                startVolume,
                maxVolume;
        float startBrightness;
        boolean leftEdge, rightEdge, resumeAfterSeek;
        Point startPoint;
        Boolean upward;
        AudioManager audioManager;
        // Seconds to seek, accumulated during a horizontal swipe and applied once in onSwipeEnd.
        int seekOffset = 0;

        @Override
        public void onSwipeStart(Point startPoint) {
            // One step is 7 dp of finger travel. At a density giving 21 px, a 105 px drag is 5
            // steps.
            dragStepPx = UiUtils.dpToPx(7);
            // Delay 0 appears to keep the indicator up for the whole swipe. onSwipeEnd sets it
            // back to 1_000.
            viewAutoHider.setAutoHideDelay(0);
            lastStep = -1;
            this.startPoint = startPoint;
            this.upward = null;
            UiUtils.Size screenSize = UiUtils.getScreenSize(getApplicationContext());
            // The start point's share of the screen width picks the action. At or below 0.15 is
            // the brightness edge, at or above 0.85 the volume edge, and anything between has no
            // vertical action.
            leftEdge = (float) startPoint.x / (float) screenSize.width <= 0.15d;
            rightEdge = (float) startPoint.x / (float) screenSize.width >= 0.85d;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            window = getWindow();
            windowParams = window.getAttributes();
            startBrightness = windowParams.screenBrightness;
            seekOffset = 0;
            resumeAfterSeek = false;
            hideHandler.removeMessages(0);
        }

        @Override
        public boolean onSwipeLeft(Point sp, Point ep) {
            // The handler keeps working only while this touch is not owned by a pinch and the
            // screen is unlocked. It still returns true, so the gesture continues to be consumed.
            if (!touchActive || locked)
                return true;
            // Signed distance from the swipe start in steps, so dragging back past the start gives
            // negative seconds. For example -63 px at 21 px per step is -3, shown as "-3 sec.".
            int offset = Math.round((float) (ep.x - sp.x) / (float) dragStepPx);
            if (offset != lastStep) {
                {
                    viewAutoHider.setImage(0);
                    if (offset < 0)
                        viewAutoHider.setText(String.format(Locale.US, "%d sec.", offset));
                    else
                        viewAutoHider.setText(String.format(Locale.US, "+%d sec.", offset));
                }
                seekOffset = offset;

                if (!gestureActive) {
                    touchActive = true;
                    pinchAllowed = false;
                    gestureActive = true;
                }
                // Once a non-zero seek is pending during playback, the player fades out and
                // resumeAfterSeek is set, so onSwipeEnd restarts playback after seeking.
                if (seekOffset != 0 && MusicLibraryHelper.getInstanceOrNull().getPlayState() == MusicLibraryHelper.PlayState.Playing) {
                    MusicLibraryHelper.getInstanceOrNull().fadeOutAndRun(true, null);
                    resumeAfterSeek = true;
                }
                lastStep = offset;
            }
            return true;
        }

        // Same seek logic as onSwipeLeft. The offset comes from the full displacement, so either
        // direction callback gives the same step count for the same finger position.
        @Override
        public boolean onSwipeRight(Point sp, Point ep) {
            if (!touchActive || locked)
                return true;
            int offset = Math.round((float) (ep.x - sp.x) / (float) dragStepPx);
            if (offset != lastStep) {
                {
                    viewAutoHider.setImage(0);
                    if (offset < 0)
                        viewAutoHider.setText(String.format(Locale.US, "%d sec.", offset));
                    else
                        viewAutoHider.setText(String.format(Locale.US, "+%d sec.", offset));
                }
                seekOffset = offset;

                if (!gestureActive) {
                    touchActive = true;
                    pinchAllowed = false;
                    gestureActive = true;
                }
                if (seekOffset != 0 && MusicLibraryHelper.getInstanceOrNull().getPlayState() == MusicLibraryHelper.PlayState.Playing) {
                    MusicLibraryHelper.getInstanceOrNull().fadeOutAndRun(true, null);
                    resumeAfterSeek = true;
                }
                lastStep = offset;
            }

            return true;
        }

        @Override
        public boolean onSwipeUp(Point sp, Point ep) {
            if (!touchActive || locked)
                return true;

            // When the vertical direction turns, the reference point and starting
            // volume/brightness are taken again. The offset then counts from the turning point,
            // not from the original touch.
            if ((upward == null) || (upward != true)) {
                upward = true;
                startPoint = ep;
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                startBrightness = windowParams.screenBrightness;
            }

            // Screen y grows downward, so an upward drag gives a positive value and raises the
            // level.
            int value = startPoint.y - ep.y;
            int offset = Math.round((float) value / (float) dragStepPx);
            if (offset != lastStep) {
                if (leftEdge) {
                    viewAutoHider.setImage(R.drawable.brightness);
                    float brightness = adjustBrightness(offset);
                    viewAutoHider.setText(String.format(Locale.US, "%d%%", Math.round(brightness * 100f)));
                } else if (rightEdge) {
                    viewAutoHider.setImage(R.drawable.volume);
                    int volume = adjustVolume(offset);
                    viewAutoHider.setText(String.format(Locale.US, "%d", volume));
                }
                lastStep = offset;
                if (!gestureActive) {
                    touchActive = true;
                    pinchAllowed = false;
                    gestureActive = true;
                }
            }
            return true;
        }

        @Override
        public boolean onSwipeDown(Point sp, Point ep) {
            if (!touchActive || locked)
                return true;

            // Mirror of onSwipeUp. Turning downward rebases the start point and levels, and the
            // same sign rule makes a downward drag negative.
            if ((upward == null) || (upward != false)) {
                upward = false;
                startPoint = ep;
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                startBrightness = windowParams.screenBrightness;
            }
            int value = startPoint.y - ep.y;
            int offset = Math.round((float) value / (float) dragStepPx);
            if (offset != lastStep) {
                if (leftEdge) {
                    viewAutoHider.setImage(R.drawable.brightness);
                    float brightness = adjustBrightness(offset);
                    viewAutoHider.setText(String.format(Locale.US, "%d%%", Math.round(brightness * 100f)));
                } else if (rightEdge) {
                    viewAutoHider.setImage(R.drawable.volume);
                    int volume = adjustVolume(offset);
                    viewAutoHider.setText(String.format(Locale.US, "%d", volume));
                }
                lastStep = offset;
                if (!gestureActive) {
                    touchActive = true;
                    pinchAllowed = false;
                    gestureActive = true;
                }
            }

            return true;
        }

        // Each step is 0.05 (1/20) of full brightness, clamped to 0–1. From 0.5, four steps up
        // gives 0.7, shown as "70%". A negative start brightness is clamped to 0 on the first
        // step. Window attributes and settings are written only when the value actually changes.
        float adjustBrightness(int step) {
            float brightness = startBrightness + ((float) step / 20f);
            if (brightness > 1f)
                brightness = 1f;
            else if (brightness < 0f)
                brightness = 0f;
            if (windowParams.screenBrightness != brightness) {
                windowParams.screenBrightness = brightness;
                window.setAttributes(windowParams);
                Settings2.getInstance(VideoPlayerViewActivity.this).put(Settings2.PreferenceKey.VideoPlayerBrightness, brightness, true);
            }
            return brightness;
        }

        // One step is one volume index on the music stream, clamped between 0 and the stream
        // maximum. Flags 0 changes the volume without the system volume panel.
        int adjustVolume(int step) {
            int volume = startVolume + step;
            if (volume > maxVolume)
                volume = maxVolume;
            else if (volume < 0)
                volume = 0;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            return volume;
        }

        @Override
        public void onSwipeEnd(Point sp, SwipeGestureHandler.SwipeDirection direction) {
            // A swipe with no direction is treated as a tap. When unlocked and no fade is running,
            // it fades the header and controls in or out over 300 ms. When locked, it toggles the
            // unlock slider instead.
            final int HIDE_ANIMATION_DURATION = 300;  // Animation duration in milliseconds
            viewAutoHider.setAutoHideDelay(1_000);
            if (direction == SwipeGestureHandler.SwipeDirection.Nothing) {
                if (!controlsBusy && !locked) {
                    final boolean isShowing = (headerLayout.getVisibility() != View.VISIBLE);  // Show if currently hidden
                    ValueAnimator animator;
                    // Showing sets the views visible and shows the system bars first, so the
                    // fade-in is seen. Hiding keeps them visible until the fade reaches 0, then
                    // sets GONE and hides the bars.
                    if (isShowing) {
                        headerLayout.setVisibility(View.VISIBLE);
                        allControlsLayout.setVisibility(View.VISIBLE);
                        animator = ValueAnimator.ofFloat(0f, 1f);
                        setSystemUiVisible(true);
                    } else {
                        animator = ValueAnimator.ofFloat(1f, 0f);
                    }
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            controlsBusy = true;
                            float alpha = (float) animation.getAnimatedValue();
                            headerLayout.setAlpha(alpha);
                            allControlsLayout.setAlpha(alpha);
                            // Exact comparisons with 1 and 0 are relied on to detect the end of
                            // the fade, because ValueAnimator reports the end value on its last
                            // frame. controlsBusy is cleared only there.
                            if (isShowing && alpha == 1f) {
                                controlsBusy = false;
                            } else if (!isShowing && alpha == 0f) {
                                headerLayout.setVisibility(View.GONE);
                                allControlsLayout.setVisibility(View.GONE);
                                setSystemUiVisible(false);
                                controlsBusy = false;
                            }
                        }
                    });
                    animator.setDuration(HIDE_ANIMATION_DURATION);
                    animator.start();
                }
                if (locked) {
                    if (slideToUnlock.getVisibility() == View.VISIBLE)
                        slideToUnlock.hideSlider();
                    else
                        slideToUnlock.showSlider();
                }
            }

            final MusicLibraryHelper musicLibraryInstance = MusicLibraryHelper.getInstanceOrNull();
            if (musicLibraryInstance != null) {
                if (seekOffset != 0) {
                    long current = musicLibraryInstance.getPlaybackPositionMs();
                    long duration = musicLibraryInstance.getCurrentTrack().durationMs;
                    // The new position is the current position plus seekOffset seconds, as a
                    // fraction of the track, clamped to 0–1. For example 60_000 ms + 5 × 1000 over
                    // 200_000 ms gives 0.325.
                    float newPercent = (float) (((double) (musicLibraryInstance.getPlaybackPositionMs() + seekOffset * 1000)) / (double) musicLibraryInstance.getCurrentTrack().durationMs);
                    if (newPercent < 0)
                        newPercent = 0;
                    else if (newPercent > 1)
                        newPercent = 1;
                    musicLibraryInstance.seekToPercent(newPercent, false);
                    seekOffset = 0;
                }

                // Restarts playback that onSwipeLeft/Right faded out for the seek.
                if (resumeAfterSeek)
                    musicLibraryInstance.play2();
            }

            // The hide timer is restarted only when the controls are showing after the gesture.
            if (headerLayout.getVisibility() == View.VISIBLE)
                hideHandler.sendEmptyMessageDelayed(0, 3_000);
        }
    };
    // endregion

    // region - MusicLibraryHelper PlaybackListener -
    public MusicLibraryHelper.PlaybackListener playbackListener = new MusicLibraryHelper.PlaybackListener() {
        @Override
        public void onInitialized() {
        }

        @Override
        public void onBusyChanged(boolean busy) {
        }

        @Override
        public void onTrackInfo(MusicLibraryHelper.TrackInfo info) {
            // Opens the new file in the video view at the player's current position, then resets
            // the header, duration and position text. The button shows the play icon until
            // onPlayStateChanged reports playing.
            videoPlayerView.openTrack(info.filePath, MusicLibraryHelper.getInstanceOrNull().getPlaybackPositionMs(), true);
            headerText.setText(info.title);
            duration = info.durationMs;
            totalDurationText.setText(AppUtils.formatDuration(duration));
            positionText.setText(AppUtils.formatDuration(0L));
            XImageView playPauseButton = findViewById(R.id.imageView_PlayPause);
            playPauseButton.setImageResourceThroughGlide(R.drawable.play_track);
        }

        @Override
        public void onTrackClosed(String trackId) {
            XImageView playPauseButton = findViewById(R.id.imageView_PlayPause);
            playPauseButton.setImageResourceThroughGlide(R.drawable.play_track);
        }

        @Override
        public void onPlayStateChanged(String trackId, boolean isPlaying) {
            // While paused the pending auto-hide is cancelled, so the controls stay up. The banner
            // shows on pause, but not while a finger is down, and hides as soon as playback plays.
            playPauseButton.setImageResourceThroughGlide(isPlaying ? R.drawable.pause_track : R.drawable.play_track);
            if (!isPlaying) {
                hideHandler.removeMessages(0);
            }
            if (isPlaying) {
                adContainer.setVisibility(View.GONE);
            } else if (!userTouching) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPositionChanged(String trackId, long positionMs, long durationMs) {
            positionText.setText(AppUtils.formatDuration(positionMs));
            // The seek bar holds the position as a rounded percentage. For example 45_000 of
            // 180_000 ms gives 25. This in turn runs onProgressChanged with fromUser false, which
            // updates the position text again.
            seekBar.setProgress((int) Math.round(((double) positionMs / (double) durationMs) * 100d));
        }

        @Override
        public void onSoundEffectChanged(boolean enabled, String soundEffectId, Integer intensity, Class type) {
        }

        @Override
        public void onNormalizeProgress(String trackId, int progressPercent) {
        }

        @Override
        public void onRepeatModeChanged(MusicLibraryHelper.RepeatMode mode) {
        }

        @Override
        public void onShuffleChanged(MusicLibraryHelper.ShuffleMode mode) {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onSeekbarSamples(String trackId, boolean done, int count, short[] samples, int bufferIndex) {
        }

        @Override
        public void onEvent(MusicLibraryHelper.PlaybackEvent event) {
        }
    };
    // endregion
}

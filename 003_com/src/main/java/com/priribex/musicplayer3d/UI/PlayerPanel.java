/*
 * Hosts the main now-playing screen: it inflates one of three themed layouts, wires its buttons,
 * seekbar and album-art pager to the playback engine, and redraws itself when the engine reports
 * events through the PlaybackListener callbacks. The chosen theme decides which seekbar exists (a
 * straight waveform SeekBar for THEME_1 and THEME_3, a CurvedSeekbar for THEME_2), so most methods
 * branch on it and touch only the matching control. Track changes flow from onTrackInfo into
 * setFileInfo and then bindPageViews, which fills the previous, current and next pager pages.
 * Vertical swipes on the pager either change volume at the screen edges or drag the panel and,
 * when the swipe ends, switch to another panel. A static weak reference set in the constructor and
 * cleared on detach lets static helpers and the gesture callbacks reach the live panel.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AdManager;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.DSPManager;
import com.priribex.musicplayer3d.FavouriteTracks;
import com.priribex.musicplayer3d.FloatingPlayerWindow;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MyAppWidgetProvider;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.PurchaseOptionsPanel;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.Settings2;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.VideoPlayerView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class PlayerPanel extends RelativeLayout implements PlaybackEngine.PlaybackListener {
    /**
     * Each theme pairs the integer stored in the AppTheme setting with its layout and preview
     * icon, so the settings value can be turned back into a theme through fromNumber.
     */
    public enum Theme {THEME_1(0, R.layout.theme_1, R.drawable.theme_1), THEME_2(1, R.layout.theme_2, R.drawable.theme_2), THEME_3(2, R.layout.theme_3, R.drawable.theme_3);

        public int number;
        public int layoutRes;
        public int iconRes;

        Theme(int number, int layoutRes, int iconRes) {
            this.number = number;
            this.layoutRes = layoutRes;
            this.iconRes = iconRes;
        }

        /**
         * Linear search over all constants by their stored number; returns null when no theme
         * carries that number, which leaves the caller holding a null theme.
         */
        public static Theme fromNumber(int number) {
            Theme[] themes = Theme.values();
            for (int i = 0; i < themes.length; i++) {
                if (themes[i].number == number)
                    return themes[i];
            }
            return null;
        }
    }

    /**
     * Widgets looked up from the inflated layout in the constructor; seekbar is only assigned for
     * THEME_1 and THEME_3 and curvedSeekbar only for THEME_2, so the other one stays null.
     */
    protected ViewPagerAlbumArt albumArtPager = null;
    protected TextView technicalInfo = null;
    protected SeekBar seekbar = null;
    protected CurvedSeekbar curvedSeekbar = null;
    protected XImageView showMenuButton = null, showQueueButton = null;
    protected XImageView playPauseButton = null, previousButton = null, nextButton = null, repeatButton = null, shuffleButton = null, virtual3DButton = null, surroundButton = null, favouriteButton = null;
    protected XImageView musicLibraryButton = null, soundEffectsButton = null, settingsButton = null;

    private Theme theme = Theme.THEME_2;
    /**
     * Weak so that holding the last view group does not keep that view tree alive once nothing
     * else references it.
     */
    private WeakReference<ViewGroup> lastViewGroupRef;
    /**
     * Polling handler: each message stops the loop when no engine exists or the engine is playing,
     * and otherwise posts itself again 100 ms later unless the last engine event reports the
     * output device offline.
     */
    private Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (PlaybackEngine.getInstanceOrNull() == null) return true;
            if (PlaybackEngine.getInstanceOrNull().getPlayState() == PlaybackEngine.PlayState.Playing) return true;
            PlaybackEngine.PlaybackEvent event = PlaybackEngine.getInstanceOrNull().getLastEvent();
            //Keep polling unless the output device went offline
            if (event == null || event.type != PlaybackEngine.PlaybackEvent.Type.DeviceOffLine) {
                PlayerPanel.this.updateHandler.sendEmptyMessageDelayed(0, 100L);
            }
            return true;
        }
    });

    /**
     * Screen size captured at the start of each swipe and used by onSwipeUp to locate the edge
     * volume zones.
     */
    private UiUtils.Size screenInfo;
    /**
     * True between the seekbar's click and long-click events; while set, THEME_1 and THEME_3
     * ignore engine position updates so the thumb does not jump under the user's finger.
     */
    private boolean userSeeking = false;
    private boolean panelVisible = false;

    /**
     * Weak so the static lookup does not keep a detached panel alive; onDetachedFromWindow clears
     * it.
     */
    private static WeakReference<PlayerPanel> currentInstance;

    /**
     * Returns null both before any panel was built and after the last one detached or was
     * collected.
     */
    public static PlayerPanel getInstance() {
        if (currentInstance == null) return null;
        return currentInstance.get();
    }

    public PlayerPanel(Context context) {
        super(context);

        // Registered first so getInstance already returns this panel while the rest of
        // construction runs.
        currentInstance = new WeakReference<>(this);

        // A stored number that matches no theme leaves theme null; in landscape the next line
        // replaces it anyway.
        theme = Theme.fromNumber(Settings2.get(getContext()).getValue(Settings2.PreferenceKey.AppTheme, Integer.class));

        // Landscape always uses THEME_1, whatever the setting says.
        if (!AppUtils.isPortraitOrientation()) theme = Theme.THEME_1;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added explicitly, so the layout's root becomes
        // a single child of this RelativeLayout.
        View view = inflater.inflate(getLayoutResourceId(), this, false);

        addView(view);

        // The same handler is given to the album-art pager, so swipes over the artwork reach
        // gestureCallback below.
        gestureHandler = new SwipeGestureHandler(gestureCallback);

        this.albumArtPager = findViewById(R.id.viewPager);
        this.albumArtPager.setGestureDetector(gestureHandler);
        // Paging the artwork skips tracks directly; the pager's page views are rebound with a null
        // track, showing placeholders until the engine reports the new track.
        this.albumArtPager.setListener(new ViewPagerAlbumArt.AlbumArtListener() {
            @Override
            public void onPreviousPage() {
                PlaybackEngine.getInstanceOrNull().playNavigation(PlaybackEngine.TrackNavigation.Previous, AppService.getInstance().active, true, false);
            }

            @Override
            public void onNextPage() {
                PlaybackEngine.getInstanceOrNull().playNavigation(PlaybackEngine.TrackNavigation.Next, AppService.getInstance().active, true, false);
            }

            @Override
            public void onPageViewsChanged(View[] views) {
                bindPageViews(views, null, albumArtPager.isRounded(), albumArtPager.getCornerRadius());
            }
        });

        technicalInfo = (TextView) findViewById(R.id.textView_TechnicalInfo);

        // Only the seekbar that exists in the inflated layout is looked up and wired; both share
        // seekBarListener.
        if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
            seekbar = (SeekBar) findViewById(R.id.seekbar);
            seekbar.setSeekBarListener(seekBarListener);
        } else if (theme == Theme.THEME_2) {
            curvedSeekbar = (CurvedSeekbar) findViewById(R.id.curvedSeekbar);
            // The curved seekbar's colours mix a fixed translucent black bottom layer with the two
            // user-chosen seekbar colours from settings.
            curvedSeekbar.setColor(CurvedSeekbar.ColorTarget.BOTTOM, Color.argb(200, 0, 0, 0), false);
            curvedSeekbar.setColor(CurvedSeekbar.ColorTarget.MIDDLE, Settings2.get(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarColorRight, Integer.class), false);
            curvedSeekbar.setColor(CurvedSeekbar.ColorTarget.TOP, Settings2.get(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarColorLeft, Integer.class), false);
            curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.LEFT, Color.WHITE, false);
            curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.RIGHT, Color.WHITE, false);
            curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.CENTER, Color.argb(255, 0, 192, 255), false);
            curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.LEFT, 12, false);
            curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.CENTER, 10, false);
            curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.RIGHT, 12, false);
            curvedSeekbar.setListener(seekBarListener);
        }

        playPauseButton = findViewById(R.id.imageView_PlayPause);
        previousButton = findViewById(R.id.imageView_PreviousTrack);
        nextButton = findViewById(R.id.imageView_NextTrack);
        repeatButton = findViewById(R.id.imageView_Repeat);
        shuffleButton = findViewById(R.id.imageView_Shuffle);
        favouriteButton = findViewById(R.id.imageView_Favourite);
        virtual3DButton = findViewById(R.id.imageView_Virtual3D);
        surroundButton = findViewById(R.id.imageView_Surround);
        musicLibraryButton = findViewById(R.id.imageView_MusicLibrary);
        soundEffectsButton = findViewById(R.id.imageView_SoundEffects);
        settingsButton = findViewById(R.id.imageView_Settings);
        showMenuButton = findViewById(R.id.imageView_ShowMenu);
        showQueueButton = findViewById(R.id.imageView_ShowQueue);

        playPauseButton.setOnClickListener(clickListener);
        previousButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        repeatButton.setOnClickListener(clickListener);
        shuffleButton.setOnClickListener(clickListener);
        virtual3DButton.setOnClickListener(clickListener);
        surroundButton.setOnClickListener(clickListener);
        favouriteButton.setOnClickListener(clickListener);
        musicLibraryButton.setOnClickListener(clickListener);
        soundEffectsButton.setOnClickListener(clickListener);
        settingsButton.setOnClickListener(clickListener);
        showMenuButton.setOnClickListener(clickListener);
        showQueueButton.setOnClickListener(clickListener);
        findViewById(R.id.imageView_ShowVideoWindow).setOnClickListener(clickListener);

        // In THEME_2 the five toggle buttons sit on a circle around the palette image, recomputed
        // on every layout of that image. The centre is half the image width across and half the
        // width below its top; the radius adds half the favourite button height and 10 dp.
        // Example: width 400 px, button height 60 px and 10 dp = 30 px give centre (200, top +
        // 200) and radius 200 + 30 + 30 = 260. Each button keeps its own angle.
        if (theme == Theme.THEME_2)
            findViewById(R.id.imageView_Pallet).addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int cx = v.getWidth() / 2;
                    int cy = top + (v.getWidth() / 2);
                    int radius = (v.getWidth() / 2) + (favouriteButton.getHeight() / 2) + UiUtils.dpToPx(10);
                    favouriteButton.setPositionOnCircle(cx, cy, radius, favouriteButton.getAngleInDegree());
                    shuffleButton.setPositionOnCircle(cx, cy, radius, shuffleButton.getAngleInDegree());
                    repeatButton.setPositionOnCircle(cx, cy, radius, repeatButton.getAngleInDegree());
                    virtual3DButton.setPositionOnCircle(cx, cy, radius, virtual3DButton.getAngleInDegree());
                    surroundButton.setPositionOnCircle(cx, cy, radius, surroundButton.getAngleInDegree());
                }
            });

        // One-shot: the listener removes itself on the first global layout, then tells the engine
        // the audio player panel is open, skipped in the layout editor.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (PlayerPanel.this.isInEditMode())
                    return;
                if (PlaybackEngine.getInstanceOrNull() != null) {
                    PlaybackEngine.getInstanceOrNull().onPanelOpened(PanelHolder.PanelType.AudioPlayer);
                }
            }
        });

        findViewById(R.id.imageView_NoAds).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseOptionsPanel.showPurchaseDialog(MainActivity.getInstance());
            }
        });
        // The ad container is hidden outright for purchased users; otherwise banners are loaded
        // into it from onVisibilityChanged and the menu and queue callbacks.
        findViewById(R.id.adContainer).setVisibility(AppService.getInstance().purchased ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills every given pager page for one track. A null track turns each page into a loading
     * state with a visible spinner, cleared artwork, a null tag and "...." texts. A real track
     * hides the spinner, loads artwork only when the page's tag differs from the track's artwork
     * key, and rewrites each text only when it changed. A null or empty view array does nothing.
     */
    private static void bindPageViews(View[] views, final PlaybackEngine.TrackInfo track, boolean rounded, int radius) {
        if (views == null) return;
        if (views.length == 0) return;

        for (int i = 0; i < views.length; i++) {
            final View view = views[i];

            if (track == null) {
                final ProgressBar progress = view.findViewById(R.id.progressBar);
                progress.setVisibility(View.VISIBLE);
                final XImageView albumArt = view.findViewById(R.id.imageView_AlbumArt);
                albumArt.clearImage();
                albumArt.setTag(null);
                final TextView trackName = view.findViewById(R.id.textView_TrackName);
                trackName.setText("....");
                final TextView albumName = view.findViewById(R.id.textView_AlbumName);
                albumName.setText("....");
                final TextView artistName = view.findViewById(R.id.textView_ArtistName);
                artistName.setText("....");
                continue;
            } else {
                final ProgressBar progress = view.findViewById(R.id.progressBar);
                progress.setVisibility(View.INVISIBLE);
            }

            final XImageView albumArt = view.findViewById(R.id.imageView_AlbumArt);

            //Get or generate a unique key for this artwork
            Long key = track.artworkCrc != null
                    ? track.artworkCrc
                    : AppUtils.getAlbumArtResource(track.trackId != -1
                    ? track.trackId
                    : track.filePath
            );

            // The tag records which artwork the image view shows or is loading, so rebinding the
            // same track does not start another load.
            if (!key.equals(albumArt.getTag())) {
                albumArt.setTag(key);
                final Object finalKey = key;
                track.loadArtwork(view.getContext(), rounded, radius, albumArt.getWidth() / 2, new PlaybackEngine.TrackInfo.ArtworkCallback() {
                    @Override
                    public void onLoaded(Drawable drawable) {
                        // The load finishes later, and by then the view may have been rebound to
                        // another track or cleared; the drawable is applied only if the tag still
                        // holds the key this load was started for.
                        Object aTag = albumArt.getTag();
                        if (aTag == null) return;
                        if (aTag.equals(finalKey)) {
                            albumArt.setImageDrawable(drawable);
                        }
                    }
                });
            }

            String trackName = track.title;
            // A missing title falls back to the file name without its extension, for example
            // "/music/song.mp3" gives "song".
            trackName = trackName == null ? UiUtils.getFileNameWithoutExtension(new File(track.filePath)) : trackName;
            String albumName = AppUtils.nonEmptyOrDefault(track.album);
            String artistName = AppUtils.nonEmptyOrDefault(track.artist);

            TextView tv;

            tv = (TextView) view.findViewById(R.id.textView_TrackName);
            // Comparing first avoids resetting the text; setSelected(true) puts the TextView in
            // the selected state that marquee scrolling depends on.
            if (!tv.getText().equals(trackName)) {
                tv.setText(trackName);
                tv.setSelected(true);
            }

            tv = (TextView) view.findViewById(R.id.textView_AlbumName);
            if (!tv.getText().equals(albumName)) {
                tv.setText(albumName);
                tv.setSelected(true);
            }

            tv = (TextView) view.findViewById(R.id.textView_ArtistName);
            if (!tv.getText().equals(artistName)) {
                tv.setText(artistName);
                tv.setSelected(true);
            }
        }
    }

    /**
     * Copies duration and engine position into the curved seekbar and sets its three labels:
     * elapsed time on the left, track details in the centre, total time on the right. Returns
     * silently without an engine or current track. Every call passes false except the last label
     * update, which passes true.
     */
    private void updateCurvedSeekbar() {
        PlaybackEngine player = PlaybackEngine.getInstanceOrNull();
        if (player == null) return;
        PlaybackEngine.TrackInfo trackInfo = player.getCurrentTrack();
        if (trackInfo == null) return;
        curvedSeekbar.setMax(trackInfo.durationMs, false);
        curvedSeekbar.setProgress(player.getPlaybackPositionMs(), false);
        curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, AppUtils.formatDuration(curvedSeekbar.getProgress()), false);
        curvedSeekbar.setText(CurvedSeekbar.TextPosition.CENTER, formatTrackInfo(trackInfo), false);
        curvedSeekbar.setText(CurvedSeekbar.TextPosition.RIGHT, AppUtils.formatDuration(curvedSeekbar.getMax()), true);
    }

    /**
     * Applies a newly reported track: favourite heart colour, theme-specific seekbar reset, and
     * all three pager pages. THEME_1 and THEME_3 reset the waveform only when the seekbar reports
     * it is ready, and then stop the engine's normalizer. A null track is ignored.
     */
    protected void setFileInfo(PlaybackEngine.TrackInfo trackInfo) {
        if (trackInfo == null) return;

        favouriteButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.love));
        favouriteButton.setColorReplaceWith(getResources().getColor(FavouriteTracks.isFavourite(trackInfo.filePath) ? R.color.theme_color_activated_item : R.color.theme_color_deactivated_item));

        if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
            technicalInfo.setText(formatTrackInfo(trackInfo));
            if (seekbar.isReady()) {
                seekbar.setTotalDuration(trackInfo.durationMs);
                seekbar.setCurrentDuration(0);
                seekbar.resetWave();
                PlaybackEngine.getInstanceOrNull().stopNormalizer();
            }
        } else if (theme == Theme.THEME_2) {
            updateCurvedSeekbar();
        }

        // Previous and next pages get the neighbouring tracks the TrackInfo links to; a null
        // neighbour shows the placeholder state.
        bindPageViews(albumArtPager.getPagePrevious(), trackInfo.previousTrack, albumArtPager.isRounded(), albumArtPager.getCornerRadius());
        bindPageViews(albumArtPager.getPageCurrent(), trackInfo, albumArtPager.isRounded(), albumArtPager.getCornerRadius());
        bindPageViews(albumArtPager.getPageNext(), trackInfo.nextTrack, albumArtPager.isRounded(), albumArtPager.getCornerRadius());
    }

    /**
     * Called after every click handled by clickListener, once its own handling has finished.
     */
    protected void onControlClicked(View view) {
        //Override in subclasses
    }

    /**
     * Used from the favourite toggle callback; any exception is logged rather than thrown back
     * into FavouriteTracks.
     */
    private void updateFavouriteIcon(boolean isFavourite) {
        try {
            favouriteButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.love));
            favouriteButton.setColorReplaceWith(getResources().getColor(isFavourite ? R.color.theme_color_activated_item : R.color.theme_color_deactivated_item));
        } catch (Exception exp) {
            AppUtils.logException(exp);
        }
    }

    /**
     * Static so it can be called without an instance; it reads the theme and resources through
     * getInstance, so a live panel is required.
     */
    private static int getActivatedColor(boolean isActivated) {
        return getInstance().theme == Theme.THEME_1 || getInstance().theme == Theme.THEME_2 || getInstance().theme == Theme.THEME_3
                ? getInstance().getResources().getColor(isActivated ? R.color.theme_color_activated_item : R.color.theme_color_deactivated_item)
                : Color.YELLOW;
    }

    /**
     * Closes the queue before the menu, one per back press; returns false when neither is open so
     * the caller handles the press.
     */
    public boolean handleBackPressed() {
        if (QueuePanel.isShowing()) {
            QueuePanel.hide();
            return true;
        }
        if (MenuPanel.isShowing()) {
            MenuPanel.hide(null);
            return true;
        }
        return false;
    }

    /**
     * Seekbar listener shared by both seekbar kinds. onViewShown resets the seekbar to the current
     * track; onViewHidden seeks with true and remembers whether the engine accepted it;
     * onViewClicked and onViewLongClicked set and clear userSeeking, and the long-click seeks
     * again with false only if the earlier seek was not accepted.
     */
    private ViewEventListener seekBarListener = new ViewEventListener() {
        // Result of the last seekToPercent(..., true) call, read by onViewLongClicked to skip a
        // second seek.
        boolean seekAccepted = false;

        @Override
        public void onViewShown(View view) {
            PlaybackEngine player = PlaybackEngine.getInstanceOrNull();

            if (player == null) return;
            // No reset while the engine is only initialized or already released.
            if (player.getPlayState() == PlaybackEngine.PlayState.Initialized || player.getPlayState() == PlaybackEngine.PlayState.Released)
                return;

            final PlaybackEngine.TrackInfo trackInfo = player.getCurrentTrack();
            if (trackInfo == null) return;

            if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
                seekbar.setTotalDuration(trackInfo.durationMs);
                seekbar.setCurrentDuration(0);
                seekbar.resetWave();
            } else if (theme == Theme.THEME_2) {
                updateCurvedSeekbar();
            }

            player.stopNormalizer();
        }

        @Override
        public void onViewHidden(View view) {
            // The seek target is a 0..1 fraction of the track. Example: 90000 ms elapsed of 180000
            // ms gives 0.5. The straight seekbar is checked first; it is non-null only in THEME_1
            // and THEME_3.
            float progressF = 0f;

            if (seekbar != null) {
                progressF = (float) ((double) seekbar.getCurrentDurationMili() / (double) seekbar.getTotalDurationMili());
            } else if (curvedSeekbar != null) {
                progressF = (float) ((double) curvedSeekbar.getProgress() / (double) curvedSeekbar.getMax());
                curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, AppUtils.formatDuration(curvedSeekbar.getProgress()), true);
            }

            seekAccepted = PlaybackEngine.getInstanceOrNull().seekToPercent(progressF, true);
        }

        @Override
        public void onViewClicked(View view) {
            userSeeking = true;
        }

        @Override
        public void onViewLongClicked(View view) {
            userSeeking = false;
            if (seekAccepted) return;

            float progressF = 0f;

            if (seekbar != null) {
                progressF = (float) ((double) seekbar.getCurrentDurationMili() / (double) seekbar.getTotalDurationMili());
            } else if (curvedSeekbar != null) {
                progressF = (float) ((double) curvedSeekbar.getProgress() / (double) curvedSeekbar.getMax());
                curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, AppUtils.formatDuration(curvedSeekbar.getProgress()), true);
            }

            PlaybackEngine.getInstanceOrNull().seekToPercent(progressF, false);
        }
    };

    /**
     * Dispatches on which view was clicked; exactly one branch runs, then onControlClicked is
     * called for every click, including views matched by no branch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.equals(nextButton)) {
                PlaybackEngine.getInstanceOrNull().playNavigation(PlaybackEngine.TrackNavigation.Next, AppService.getInstance().active, true, true);
            } else if (view.equals(playPauseButton)) {
                AppService service = AppService.getInstance();
                if (service == null) return;
                PlaybackEngine player = PlaybackEngine.getInstanceOrNull();
                if (player == null) return;
                // The ad manager is told about a pause before the toggle, while the engine still
                // reports Playing.
                if (player.getPlayState() == PlaybackEngine.PlayState.Playing) {
                    AdManager.onPlaybackPaused();
                }
                // The toggle's return value becomes the service's active flag, which the next and
                // previous navigation calls pass back to the engine.
                service.active = player.togglePlayPause(false, null);
                MainActivity activity = MainActivity.getInstance();
                if (activity != null && player.getPlayState() == PlaybackEngine.PlayState.Paused) {
                    activity.onPlaybackPaused();
                }
            } else if (view.equals(previousButton)) {
                PlaybackEngine.getInstanceOrNull().playNavigation(PlaybackEngine.TrackNavigation.Previous, AppService.getInstance().active, true, true);
            } else if (view.equals(favouriteButton) && PlaybackEngine.getInstanceOrNull().getCurrentTrack() != null) {
                FavouriteTracks.toggle(PlaybackEngine.getInstanceOrNull().getCurrentTrack().filePath, new FavouriteTracks.ToggleListener() {
                    @Override
                    public void onToggled(String filePath, boolean isFavourite) {
                        MyAppWidgetProvider.updateWidgets();
                        updateFavouriteIcon(isFavourite);
                    }
                });
            } else if (view.equals(repeatButton)) {
                PlaybackEngine.getInstanceOrNull().toggleRepeatMode();
            } else if (view.equals(shuffleButton)) {
                PlaybackEngine.getInstanceOrNull().toggleShuffleMode();
            } else if (view.equals(virtual3DButton)) {
                // Flips the Virtual3D effect, refreshes the effects panel, and shows the effect
                // notice only when the effect was just turned on and the engine asks for the
                // notice.
                DSPManager manager = PlaybackEngine.getInstanceOrNull().getDspManager();
                DSPManager.DspParameter parameter = DSPManager.DspParameter.Virtual3D;
                int id = parameter.id;
                manager.setEnabled(id, !manager.isEnabled(id), PlayerPanel.class);
                AudioEffectsPanel.getInstance().updateControls();
                if (PlaybackEngine.getInstanceOrNull().shouldShowEffectNotice() && manager.isEnabled(parameter.id)) {
                    EffectNoticeDialog.show(getContext());
                }
            } else if (view.equals(surroundButton)) {
                // Same as the Virtual3D branch, applied to the ReverbLevel parameter.
                DSPManager manager = PlaybackEngine.getInstanceOrNull().getDspManager();
                DSPManager.DspParameter parameter = DSPManager.DspParameter.ReverbLevel;
                int id = parameter.id;
                manager.setEnabled(id, !manager.isEnabled(id), PlayerPanel.class);
                AudioEffectsPanel.getInstance().updateControls();
                if (PlaybackEngine.getInstanceOrNull().shouldShowEffectNotice() && manager.isEnabled(parameter.id)) {
                    EffectNoticeDialog.show(getContext());
                }
            } else if (view.equals(musicLibraryButton)) {
                MainActivity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.panelHolder.slideToLibrary();
                }
            } else if (view.equals(soundEffectsButton)) {
                MainActivity.getInstance().panelHolder.showSoundEffect();
            } else if (view.equals(settingsButton)) {
                MainActivity.getInstance().panelHolder.showSettings();
            } else if (view.equals(showMenuButton)) {
                // Once the menu is shown, a banner is loaded into this panel's ad container.
                MenuPanel.show(getContext(), new PanelListener() {
                    @Override
                    public void onShown(ViewGroup group) {
                        AdManager.loadBanner((ViewGroup) PlayerPanel.this.findViewById(R.id.adContainer));
                    }
                });
            } else if (view.equals(showQueueButton)) {
                QueuePanel.show(getContext(), new PanelListener() {
                    @Override
                    public void onShown(ViewGroup group) {
                        AdManager.loadBanner((ViewGroup) PlayerPanel.this.findViewById(R.id.adContainer));
                    }
                });
            } else if (view.getId() == R.id.imageView_ShowVideoWindow) {
                // Opens the floating video window only for video files and only if none is open;
                // any other file gives a toast.
                if (VideoPlayerView.isVideoFile(PlaybackEngine.getInstanceOrNull().getCurrentTrack().filePath)) {
                    if (FloatingPlayerWindow.getInstance() == null) {
                        FloatingPlayerWindow.show();
                    }
                } else {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.not_a_video_file), 0);
                }
            }
            onControlClicked(view);
        }
    };

    @Override
    public void onReset() {

    }

    @Override
    public void onInitialized() {

    }

    /**
     * Refreshes the Virtual3D and surround button tints when a preset was saved or the changed
     * parameter is one of those two. Their icons are set only if none is loaded yet, then each
     * tint follows its effect's enabled state.
     */
    @Override
    public void onSoundEffectChanged(boolean isSaved, String name, Integer value, Class _class) {
        if (isSaved || value == DSPManager.DspParameter.Virtual3D.id || value == DSPManager.DspParameter.ReverbLevel.id) {
            if (virtual3DButton.getDrawable() == null) virtual3DButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.virtual3d));
            if (surroundButton.getDrawable() == null) surroundButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.surround));

            virtual3DButton.setColorReplaceWith(getActivatedColor(PlaybackEngine.getInstanceOrNull().getDspManager().isEnabled(DSPManager.DspParameter.Virtual3D.id)));
            surroundButton.setColorReplaceWith(getActivatedColor(PlaybackEngine.getInstanceOrNull().getDspManager().isEnabled(DSPManager.DspParameter.ReverbLevel.id)));
        }
    }

    @Override
    public void onNormalizeProgress(String filePath, int progressPercent) {
        // THEME_1 and THEME_3 do nothing with normalizer progress.
        if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {

        } else if (theme == Theme.THEME_2) {
            // Secondary progress is the same share of the track length. Example: max 180000 ms at
            // 25 percent gives 45000.
            curvedSeekbar.setSecondaryProgress(Math.round(curvedSeekbar.getMax() * progressPercent / 100.0f), true);
        }
    }

    @Override
    public void onRepeatModeChanged(PlaybackEngine.RepeatMode repeatMode) {
        // Repeat icon per mode, mapped through getThemedDrawable so THEME_2 and THEME_3 get their
        // variant artwork.
        if (repeatMode == PlaybackEngine.RepeatMode.Off) {
            repeatButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.repeat_off));
        } else if (repeatMode == PlaybackEngine.RepeatMode.All) {
            repeatButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.repeat_all));
        } else if (repeatMode == PlaybackEngine.RepeatMode.One) {
            repeatButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.repeat_one));
        }
    }

    @Override
    public void onShuffleChanged(PlaybackEngine.ShuffleMode shuffleMode) {
        if (shuffleMode == PlaybackEngine.ShuffleMode.ON) {
            shuffleButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.shuffle_on));
        } else if (shuffleMode == PlaybackEngine.ShuffleMode.OFF) {
            shuffleButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.shuffle_off));
        }
        // Shuffle changes which tracks neighbour the current one, so only the previous and next
        // pages are rebound; the current page is left as is.
        final PlaybackEngine.TrackInfo trackInfo = PlaybackEngine.getInstanceOrNull().getCurrentTrack();
        if (trackInfo == null) return;
        bindPageViews(albumArtPager.getPagePrevious(), trackInfo.previousTrack, albumArtPager.isRounded(), albumArtPager.getCornerRadius());
        bindPageViews(albumArtPager.getPageNext(), trackInfo.nextTrack, albumArtPager.isRounded(), albumArtPager.getCornerRadius());
    }

    @Override
    public void onTrackInfo(PlaybackEngine.TrackInfo trackInfo) {
        setFileInfo(trackInfo);
        // The queue adapter is disabled here and turned back on in onBusyChanged.
        QueuePanel.setAdapterEnabled(false);
    }

    @Override
    public void onTrackClosed(String filePath) {
        playPauseButton.setImageResourceThroughGlide(getThemedDrawable(R.drawable.play_track));
    }

    @Override
    public void onPlayStateChanged(String filePath, boolean isPlaying) {
        playPauseButton.setImageResourceThroughGlide(getThemedDrawable(isPlaying ? R.drawable.pause_track : R.drawable.play_track));
    }

    @Override
    public void onEvent(PlaybackEngine.PlaybackEvent event) {

    }

    /**
     * Re-enables the queue adapter on every busy change; when the engine is no longer busy it also
     * rebinds the neighbouring pages. The current track is not null-checked here.
     */
    @Override
    public void onBusyChanged(boolean isBusy) {
        QueuePanel.setAdapterEnabled(true);
        if (isBusy) return;
        final PlaybackEngine.TrackInfo trackInfo = PlaybackEngine.getInstanceOrNull().getCurrentTrack();
        bindPageViews(albumArtPager.getPagePrevious(), trackInfo.previousTrack, albumArtPager.isRounded(), albumArtPager.getCornerRadius());
        bindPageViews(albumArtPager.getPageNext(), trackInfo.nextTrack, albumArtPager.isRounded(), albumArtPager.getCornerRadius());
    }

    public TextureView getTextureView() {
        return null;
    }

    /**
     * Waveform samples are used only by THEME_1 and THEME_3 and only once the seekbar is ready.
     * Samples produced for another orientation are dropped and the normalizer is restarted
     * instead.
     */
    @Override
    public void onSeekbarSamples(String filePath, boolean inPortraitMode, int startMillis, short[] samples, int length) {
        if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
            if (seekbar.isReady()) {
                if (inPortraitMode == AppUtils.isPortraitOrientation()) {
                    seekbar.appendSamples(startMillis, samples, length);
                } else {
                    PlaybackEngine.getInstanceOrNull().restartNormalizer();
                }
            }
        }
    }

    /**
     * Engine position updates move the seekbar unless the user is seeking: userSeeking guards the
     * straight seekbar, the curved seekbar's own dragging state guards THEME_2.
     */
    @Override
    public void onPositionChanged(String filePath, long positionMs, long totalDurationMs) {
        if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
            if (userSeeking) return;
            if (seekbar.isReady()) {
                seekbar.setCurrentDuration(positionMs);
            }
        } else if (theme == Theme.THEME_2) {
            if (curvedSeekbar.isDragging()) return;
            updateCurvedSeekbar();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the static reference so getInstance returns null once this panel leaves the
        // window.
        if (currentInstance != null) currentInstance.clear();
        currentInstance = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Panel index 0 is recorded only when this panel itself becomes visible, not when an
        // ancestor's visibility changes.
        if (changedView.equals(this) && visibility == View.VISIBLE) {
            AppUtils.setCurrentPanelIndex(0);
        }
        // Loads a banner whenever the panel is visible and no video activity exists, even if the
        // change came from an ancestor.
        if (getVisibility() == View.VISIBLE && VideoPlayerViewActivity.getInstance() == null) {
            AdManager.loadBanner((ViewGroup) findViewById(R.id.adContainer));
        }
    }

    /**
     * Drag state for one swipe, reset in onSwipeStart: null before any middle-zone drag, true
     * after a downward drag, false after an upward one.
     */
    private Boolean dragDirection = null;
    private SwipeGestureHandler gestureHandler;
    /**
     * Stream volumes read at swipe start; each volume swipe sets the volume to this base plus the
     * swipe offset, so the change does not accumulate between move events.
     */
    int savedMusicVolume = 0, savedSystemVolume = 0;
    /**
     * Set when a middle-zone drag reverses direction; onSwipeEnd then returns to the last panel
     * instead of switching panels.
     */
    boolean swipeTriggered = false;

    /**
     * Vertical swipe handling. The rightmost 17.5% of the screen width controls music volume, the
     * leftmost 17.5% controls the stream given by PlaybackEngine.getDefaultValue(), and the middle
     * drags the panel by a third of the finger movement. Horizontal swipes are not consumed, and
     * nothing runs while the panel holder is animating.
     */
    private SwipeGestureHandler.SwipeListener gestureCallback = new SwipeGestureHandler.SwipeListener() {
        // Panel translation at swipe start, so each drag step is measured from where the panel
        // was, not from zero.
        private float dragOffset = 0;

        @Override
        public boolean onSwipeUp(Point start, Point end) {
            if (MainActivity.getInstance().panelHolder.isAnimating())
                return true;

            // A move with no vertical change is not consumed.
            if (end.y == start.y) {
                return false;
            } else if (start.x > screenInfo.width * 0.825f) {
                AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // One volume step per half of (panel height / max volume) pixels. Example: height
                // 2000 px and max 15 give about 66.7 px per step, so a 200 px swipe up adds 3 to
                // the saved volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume + Math.round((float) ((start.y - end.y) / ((float) PlayerPanel.getInstance().getHeight() / max / 2.0f))), AudioManager.FLAG_SHOW_UI);
            } else if (start.x < screenInfo.width * 0.175f) {
                AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
                int max = audioManager.getStreamMaxVolume(PlaybackEngine.getDefaultValue());
                audioManager.setStreamVolume(PlaybackEngine.getDefaultValue(), savedSystemVolume + Math.round((float) ((start.y - end.y) / ((float) PlayerPanel.getInstance().getHeight() / max / 2.0f))), AudioManager.FLAG_SHOW_UI);
            } else {
                if (MainActivity.getInstance().panelHolder.isAnimating())
                    return true;

                // An earlier downward drag followed by an upward one marks the swipe as cancelled
                // rather than moving the panel.
                if (dragDirection != null && dragDirection) {
                    //If previously dragged downwards then trigger release of mouse button
                    swipeTriggered = true;
                } else {
                    //Follow the drag upwards
                    float drag = dragOffset + (end.y - start.y) / 3;
                    // An upward drag is clamped at -150 px. Example: a 300 px swipe up from offset
                    // 0 gives -100.
                    if (drag < -150f) drag = -150f;
                    PlayerPanel.getInstance().setTranslationY(drag);
                    dragDirection = false;
                }
            }
            return true;
        }

        @Override
        public boolean onSwipeLeft(Point start, Point end) {
            return false;
        }

        @Override
        public boolean onSwipeRight(Point start, Point end) {
            return false;
        }

        @Override
        public boolean onSwipeDown(Point start, Point end) {
            if (MainActivity.getInstance().panelHolder.isAnimating())
                return true;

            if (end.y == start.y) {
                return false;
            }

            // Unlike onSwipeUp, the screen size is fetched again here instead of using screenInfo.
            UiUtils.Size screenSize = UiUtils.getScreenSize(getContext());
            if (start.x > screenSize.width * 0.825f) {
                AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume + Math.round((float) ((start.y - end.y) / ((float) PlayerPanel.this.getHeight() / max / 2.0f))), AudioManager.FLAG_SHOW_UI);
            } else if (start.x < screenSize.width * 0.175f) {
                AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
                int max = audioManager.getStreamMaxVolume(PlaybackEngine.getDefaultValue());
                audioManager.setStreamVolume(PlaybackEngine.getDefaultValue(), savedSystemVolume + Math.round((float) ((start.y - end.y) / ((float) PlayerPanel.this.getHeight() / max / 2.0f))), AudioManager.FLAG_SHOW_UI);
            } else {
                if (MainActivity.getInstance().panelHolder.isAnimating())
                    return true;

                if (dragDirection == null || dragDirection) {
                    //Follow the drag downwards
                    float drag = dragOffset + (end.y - start.y) / 3;
                    // A downward drag is clamped at 150 px.
                    if (drag > 150f) drag = 150f;
                    PlayerPanel.getInstance().setTranslationY(drag);
                    dragDirection = true;
                } else {
                    //If previously dragged upwards then trigger release of mouse button
                    swipeTriggered = true;
                }
            }
            return true;
        }

        @Override
        public void onSwipeEnd(Point end, SwipeGestureHandler.SwipeDirection swipeDirection) {
            if (MainActivity.getInstance().panelHolder.isAnimating())
                return;
            if (swipeDirection == SwipeGestureHandler.SwipeDirection.MovingLeft || swipeDirection == SwipeGestureHandler.SwipeDirection.MovingRight)
                return;
            if (swipeTriggered) {
                MainActivity.getInstance().panelHolder.returnToLastPanel();
            } else {
                if (dragDirection != null) {
                    if (dragDirection) {
                        MainActivity.getInstance().panelHolder.slideToLibrary();
                    } else {
                        MainActivity.getInstance().panelHolder.showSoundEffect();
                    }
                }
            }
        }

        @Override
        public void onSwipeStart(Point start) {
            dragOffset = PlayerPanel.getInstance().getTranslationY();
            dragDirection = null;
            swipeTriggered = false;

            //Get the latest screen dimensions
            screenInfo = UiUtils.getScreenSize(getContext());

            AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
            savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            savedSystemVolume = audioManager.getStreamVolume(PlaybackEngine.getDefaultValue());
        }
    };

    /**
     * Builds the technical line: the gain field divided by 1000 with one decimal, then "MONO" when
     * channelCount is 1 and "STEREO" for any other count, and the durationSec field appended only
     * when it is positive. Example: gain 44100, two channels, durationSec 0 gives "44.1KHz   :::
     * STEREO". Locale.US keeps the decimal point a dot.
     */
    protected String formatTrackInfo(PlaybackEngine.TrackInfo trackInfo) {
        if (trackInfo.durationSec > 0) {
            return String.format(Locale.US, "%.1fKHz   :::   %s   :::   %dKbps", trackInfo.gain / 1000f, trackInfo.channelCount != 1 ? "STEREO" : "MONO", trackInfo.durationSec);
        } else {
            return String.format(Locale.US, "%.1fKHz   :::   %s", trackInfo.gain / 1000f, trackInfo.channelCount != 1 ? "STEREO" : "MONO");
        }
    }

    /**
     * Only the straight seekbar reapplies its settings; THEME_2 has nothing to reset.
     */
    public void resetSeekbar() {
        if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
            seekbar.applySettings();
        } else if (theme == Theme.THEME_2) {

        }
    }

    /**
     * THEME_2 and THEME_3 fall back to the THEME_1 layout in landscape. Returns 0 when theme
     * matches none of the three, for example when fromNumber found no match.
     */
    protected int getLayoutResourceId() {
        if (theme == Theme.THEME_1) return R.layout.theme_1;
        else if (theme == Theme.THEME_2) {
            if (AppUtils.isPortraitOrientation()) return R.layout.theme_2;
            return R.layout.theme_1;
        } else if (theme == Theme.THEME_3) {
            if (AppUtils.isPortraitOrientation()) return R.layout.theme_3;
            return R.layout.theme_1;
        }
        return 0;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public PlayerPanel setLastViewGroup(ViewGroup viewGroup) {
        this.lastViewGroupRef = new WeakReference<>(viewGroup);
        return this;
    }

    public ViewGroup getLastViewGroup() {
        // Requires setLastViewGroup to have been called first; returns null once the group has
        // been collected.
        return lastViewGroupRef.get();
    }

    /**
     * Maps a base drawable id to the variant for the current theme and orientation. THEME_2 and
     * THEME_3 keep the transport and navigation icons, swap effect, repeat and shuffle icons for
     * their v2 versions, and return 0 for any id not listed. THEME_1 swaps shuffle and repeat in
     * portrait and the two effect icons in landscape, and returns every other id unchanged.
     */
    protected int getThemedDrawable(int rdrawable) {
        if (theme == Theme.THEME_2 || theme == Theme.THEME_3) {
            switch (rdrawable) {
                case R.drawable.music_collection:
                case R.drawable.settings:
                case R.drawable.play_track:
                case R.drawable.pause_track:
                case R.drawable.next_track:
                case R.drawable.previous_track:
                    return rdrawable;
                case R.drawable.sound_effects:
                    return R.drawable.sound_effects_v2;
                case R.drawable.repeat_all:
                    return R.drawable.repeat_all_v2;
                case R.drawable.repeat_off:
                    return R.drawable.repeat_off_v2;
                case R.drawable.repeat_one:
                    return R.drawable.repeat_one_v2;
                case R.drawable.shuffle_on:
                    return R.drawable.shuffle_on_v2;
                case R.drawable.shuffle_off:
                    return R.drawable.shuffle_off_v2;
                case R.drawable.virtual3d:
                case R.drawable.virtual3d_on:
                    return R.drawable.virtual3d_v2;
                case R.drawable.surround:
                case R.drawable.surround_on:
                    return R.drawable.surround_v2;
                case R.drawable.love:
                    return R.drawable.love;
            }
        } else if (theme == Theme.THEME_1) {
            if (AppUtils.isPortraitOrientation()) {
                switch (rdrawable) {
                    case R.drawable.shuffle_off:
                        return R.drawable.shuffle_off_v2;
                    case R.drawable.shuffle_on:
                        return R.drawable.shuffle_on_v2;
                    case R.drawable.repeat_all:
                        return R.drawable.repeat_all_v2;
                    case R.drawable.repeat_off:
                        return R.drawable.repeat_off_v2;
                    case R.drawable.repeat_one:
                        return R.drawable.repeat_one_v2;
                }
            } else {
                switch (rdrawable) {
                    case R.drawable.virtual3d:
                        return R.drawable.virtual3d_v2;
                    case R.drawable.surround:
                        return R.drawable.surround_v2;
                }
            }
            return rdrawable;
        }
        // Reached when the theme is none of the three, or when THEME_2 or THEME_3 received an id
        // the switch does not list.
        return 0;
    }
}

/*
 * Implements the main player screen as a RelativeLayout that inflates a theme-specific layout and
 * acts as an Engine listener. The constructor resolves the theme first because it decides the
 * layout and which seek control exists: themes 1 and 3 use seekBar, theme 2 uses curvedSeekbar,
 * and the other stays null, so most callbacks branch on theme. Every button shares one click
 * listener that drives Engine, AppService, DSPManager and the panel holder. Engine callbacks then
 * refresh icons, seek position and the three album pages. A static weak reference exposes the most
 * recently constructed panel until a panel detaches. Vertical drags either change volume or move
 * the panel, and the release opens another panel.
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
import android.widget.Toast;

import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.DSPManager;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.FavouriteUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MyAppWidgetProvider;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.VideoPlayerView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import com.priribex.musicplayer3d.VideoWindowManager;
import ads.AdManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class PanelMusicPlayer extends RelativeLayout implements Engine.EngineListener {

	/**
	 * Each constant pairs the integer stored in the AppTheme preference with a layout id and a
	 * drawable id.
	 */
	public enum Theme {
		THEME_1(0, R.layout.theme_1, R.drawable.theme_1),
		THEME_2(1, R.layout.theme_2, R.drawable.theme_2),
		THEME_3(2, R.layout.theme_3, R.drawable.theme_3);

		public int index;
		public int layoutId;
		public int drawableId;

		Theme(int index, int layoutId, int drawableId) {
			this.index = index;
			this.layoutId = layoutId;
			this.drawableId = drawableId;
		}

		/**
		 * Linear search over values(); returns null when no constant carries the index, for
		 * example an index of 5.
		 */
		public static Theme ofIndex(int index) {
			Theme[] themes = Theme.values();
			for (int i = 0; i < themes.length; ++i) {
				if (themes[i].index == index) {
					return themes[i];
				}
			}
			return null;
		}
	}

	/**
	 * Set in the constructor and cleared in onDetachedFromWindow; being weak, this static field
	 * does not by itself keep the view alive.
	 */
	private static WeakReference<PanelMusicPlayer> instanceRef = null;
	/**
	 * Starts null, so setLastViewGroup must be called before getLastViewGroup dereferences it.
	 */
	private WeakReference<ViewGroup> lastViewGroupRef;
	/**
	 * Only a default; the constructor replaces it from preferences, and the result is THEME_1
	 * whenever the user is not premium.
	 */
	private Theme theme = Theme.THEME_2;

	/**
	 * Captured in onDown and read by onDragUp, so it reflects the screen size at the start of the
	 * current touch.
	 */
	private LibraryUtils.ScreenSize screenInfo;

	/**
	 * Returns null before any panel is constructed, after a detach has cleared the reference, or
	 * once the view has been collected.
	 */
	public static PanelMusicPlayer getInstance() {
		if (instanceRef == null) {
			return null;
		}

		return instanceRef.get();
	}

	private GestureDetector gestureDetector = null;

	protected ViewPagerAlbumArt viewPager = null;
	protected TextView technicalInfo = null;
	protected SeekBar seekBar = null;
	protected CurvedSeekbar curvedSeekbar = null;

	protected XImageView menuButton = null;
	protected XImageView queueButton = null;
	protected XImageView playPauseButton = null;
	protected XImageView previousButton = null;
	protected XImageView nextButton = null;
	protected XImageView repeatButton = null;
	protected XImageView shuffleButton = null;
	protected XImageView virtual3DButton = null;
	protected XImageView surroundButton = null;
	protected XImageView favouriteButton = null;
	protected XImageView libraryButton = null;
	protected XImageView soundEffectsButton = null;
	protected XImageView settingsButton = null;

	/**
	 * True between start and stop of a touch on seekBar; onPositionChanged skips engine position
	 * updates while it is set so the thumb stays under the finger.
	 */
	private boolean seeking = false;
	private boolean pendingUpdate = false;

	/**
	 * Theme 2 only, because it dereferences curvedSeekbar. It copies the duration and position
	 * from the engine and then sets the three labels. Only the final setText passes true as its
	 * last argument. Nothing happens when there is no engine or no current track.
	 */
	private void refreshCurvedSeekbar() {
		Engine e = Engine.getInstance();
		if (e == null) {
			return;
		}

		Engine.TrackInfo info = e.getCurrentTrack();
		if (info == null) {
			return;
		}

		curvedSeekbar.setDuration(info.duration, false);
		curvedSeekbar.setPosition(e.getPlaybackPosition(), false);
		// Reads getProgress after setPosition, so the left label shows the position that was just
		// applied.
		curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, AppUtils.formatDuration(curvedSeekbar.getProgress()), false);
		curvedSeekbar.setText(CurvedSeekbar.TextPosition.CENTER, formatTrackInfo(info), false);
		curvedSeekbar.setText(CurvedSeekbar.TextPosition.RIGHT, AppUtils.formatDuration(curvedSeekbar.getMax()), true);
	}

	/**
	 * Any exception from loading or recolouring the heart icon is logged and swallowed, so the
	 * favourite callback does not throw.
	 */
	private void applyFavouriteIcon(boolean favourite) {
		try {
			favouriteButton.setImageResourceThroughGlide(
					getThemedDrawable(R.drawable.love));

			int color = getResources().getColor(
					favourite ? R.color.theme_color_activated_item : R.color.theme_color_deactivated_item);
			favouriteButton.setColorReplaceWith(color);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Depends on getInstance() being non-null. The yellow branch is taken only when theme matches
	 * none of the three constants, which happens when it is null. Otherwise the activated or
	 * deactivated theme colour is returned.
	 */
	private static int getEffectColor(boolean enabled) {
		if (getInstance().theme != Theme.THEME_1 && getInstance().theme != Theme.THEME_2 && getInstance().theme != Theme.THEME_3) {
			return Color.YELLOW;
		}

		return getInstance().getResources().getColor(
				enabled ? R.color.theme_color_activated_item : R.color.theme_color_deactivated_item);
	}

	/**
	 * Closes the queue first, then the menu, one per call; returns true only when a panel was
	 * closed, so the caller can fall back to its default handling.
	 */
	public boolean handleBackPressed() {
		if (PanelQueue.isShowing()) {
			PanelQueue.hide();
			return true;
		}

		if (PanelMenu.isShowing()) {
			PanelMenu.hide(null);
			return true;
		}

		return false;
	}

	/**
	 * Shared by both seek controls. seekAccepted holds the result of the latest live seek, so a
	 * touch release only re-seeks when that seek was refused.
	 */
	private SeekBarListener seekListener = new SeekBarListener() {

		boolean seekAccepted = false;

		@Override
		public void onInitialized(View view) {
			Engine e = Engine.getInstance();
			if (e == null) {
				return;
			}

			// Nothing is set up while the engine is in the Initialized or Released state.
			if (e.getState() == Engine.EngineState.Initialized || e.getState() == Engine.EngineState.Released) {
				return;
			}

			Engine.TrackInfo info = e.getCurrentTrack();
			if (info == null) {
				return;
			}

			if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
				seekBar.setTotalDuration(info.duration);
				seekBar.setCurrentDuration(0);
				seekBar.clearWaveform();
			} else if (theme == Theme.THEME_2) {
				refreshCurvedSeekbar();
			}
			e.requestNormalizer();
		}

		@Override
		public void onProgressChanged(View view) {
			// A missing seekBar means theme 2, so curvedSeekbar is used. The double casts keep the
			// division fractional: 30000 of 120000 ms gives 0.25. A zero total yields NaN or
			// infinity, which is passed on unchanged.
			float position = 0;
			if (seekBar != null) {
				position = (float) ((double) seekBar.getCurrentDurationMili() / (double) seekBar.getTotalDurationMili());
			} else if (curvedSeekbar != null) {
				position = (float) ((double) curvedSeekbar.getProgress() / (double) curvedSeekbar.getMax());
				curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, AppUtils.formatDuration(curvedSeekbar.getProgress()), true);
			}

			// Passing true marks this as a live seek during the drag.
			seekAccepted = Engine.getInstance().seekToPercent(position, true);
		}

		@Override
		public void onStartTrackingTouch(View view) {
			seeking = true;
		}

		@Override
		public void onStopTrackingTouch(View view) {
			seeking = false;

			// If the last live seek was refused, the final position is recomputed the same way and
			// sent once with false.
			if (!seekAccepted) {
				float position = 0;
				if (seekBar != null) {
					position = (float) ((double) seekBar.getCurrentDurationMili() / (double) seekBar.getTotalDurationMili());
				} else if (curvedSeekbar != null) {
					position = (float) ((double) curvedSeekbar.getProgress() / (double) curvedSeekbar.getMax());
					curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, AppUtils.formatDuration(curvedSeekbar.getProgress()), true);
				}
				Engine.getInstance().seekToPercent(position, false);
			}
		}
	};

	/**
	 * Retries startPlayback every 100 ms until the engine reports Playing. It stops when there is
	 * no engine, and it stops when startPlayback returns an event of type DeviceOffLine.
	 */
	private Handler pollHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (Engine.getInstance() == null) {
				return true;
			}

			if (Engine.getInstance().getState() == Engine.EngineState.Playing) {
				return true;
			}

			Engine.EngineEvent event = Engine.getInstance().startPlayback();
			// For example, a null event or a non-DeviceOffLine event reschedules another attempt;
			// a DeviceOffLine event ends the loop.
			if (event == null || (event != null && event.type != Engine.EngineEvent.EngineEventType.DeviceOffLine)) {
				pollHandler.sendEmptyMessageDelayed(0, 100);
			}

			return true;
		}
	});

	/**
	 * Matches the clicked view against the button fields by equality; the video-window button is
	 * matched by id because no field holds it. After any branch, including no match, onViewClicked
	 * runs.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {

			if (view.equals(nextButton)) {
				Engine.getInstance().playTrack(Engine.TrackTarget.Next, AppService.getInstance().playbackState, true, true);
			} else if (view.equals(playPauseButton)) {
				final AppService s = AppService.getInstance();
				if (s == null) {
					return;
				}
				Engine e = Engine.getInstance();
				if (e == null) {
					return;
				}

				// Checked before the toggle, because togglePlayPause changes the state; only a
				// pause from Playing is reported to the ad manager.
				if (e.getState() == Engine.EngineState.Playing) {
					AdManager.onUserPause();
				}

				// The returned state is stored on the service, and the next and previous buttons
				// pass that stored value to playTrack.
				s.playbackState = e.togglePlayPause(false, null);
				MainActivity mainActivity = MainActivity.getInstance();
				if (mainActivity != null) {
					// The state is read again after the toggle, so restartService runs only when
					// this click left the engine paused.
					if (e.getState() == Engine.EngineState.Paused) {
						mainActivity.restartService();
					}
				}
			} else if (view.equals(previousButton)) {
				Engine.getInstance().playTrack(Engine.TrackTarget.Previous, AppService.getInstance().playbackState, true, true);
			} else if (view.equals(favouriteButton)) {
				// Keyed by the current track's path; the callback refreshes home-screen widgets
				// and recolours the heart.
				FavouriteUtils.toggleFavourite(Engine.getInstance().getCurrentTrack().path, new FavouriteUtils.FavouriteCallback() {
					@Override
					public void onFavouriteChanged(String key, boolean favourite) {
						MyAppWidgetProvider.updateWidgets();
						applyFavouriteIcon(favourite);
					}
				});
			} else if (view.equals(repeatButton)) {
				Engine.getInstance().cycleRepeatMode();
			} else if (view.equals(shuffleButton)) {
				Engine.getInstance().toggleShuffle();
			} else if (view.equals(virtual3DButton)) {
				DSPManager effectsManager = Engine.getInstance().getDSPManager();
				// Flips Virtual3D to the opposite of its current state and passes this class as
				// the source, which onEffectChanged receives. The sound-effects panel is
				// refreshed, and the recommendation shows only when output is on the speaker and
				// the effect is now on.
				effectsManager.setEnabled(DSPManager.EffectType.Virtual3D.id, !effectsManager.isEnabled(DSPManager.EffectType.Virtual3D.id), PanelMusicPlayer.class);

				PanelSoundEffects.getInstance().refresh();

				if (Engine.getInstance().isOnSpeaker() && effectsManager.isEnabled(DSPManager.EffectType.Virtual3D.id)) {
					PanelV3DSurroundRecommendation.show(getContext());
				}

			} else if (view.equals(surroundButton)) {
				DSPManager effectsManager = Engine.getInstance().getDSPManager();
				// Same toggle, refresh and speaker recommendation as the Virtual3D branch, applied
				// to the ReverbLevel effect.
				effectsManager.setEnabled(DSPManager.EffectType.ReverbLevel.id, !effectsManager.isEnabled(DSPManager.EffectType.ReverbLevel.id), PanelMusicPlayer.class);

				PanelSoundEffects.getInstance().refresh();

				if (Engine.getInstance().isOnSpeaker() && effectsManager.isEnabled(DSPManager.EffectType.ReverbLevel.id)) {
					PanelV3DSurroundRecommendation.show(getContext());
				}
			} else if (view.equals(libraryButton)) {
				MainActivity mainActivity = MainActivity.getInstance();
				if (mainActivity != null) {
					mainActivity.panelHolder.showMusicLibrary();
				}
			} else if (view.equals(soundEffectsButton)) {
				MainActivity.getInstance().panelHolder.showSoundEffects();
			} else if (view.equals(settingsButton)) {
				MainActivity.getInstance().panelHolder.showSettings();
			} else if (view.equals(menuButton)) {
				// When the menu closes, the ad banner is loaded again into adContainer.
				PanelMenu.show(getContext(), new PanelCallback() {
					@Override
					public void onClosed(ViewGroup panel) {
						AdManager.loadBanner((ViewGroup) findViewById(R.id.adContainer));
					}
				});
			} else if (view.equals(queueButton)) {
				// As with the menu, closing the queue reloads the ad banner.
				PanelQueue.show(getContext(), new PanelCallback() {
					@Override
					public void onClosed(ViewGroup panel) {
						AdManager.loadBanner((ViewGroup) findViewById(R.id.adContainer));
					}
				});
			} else if (view.getId() == R.id.imageView_ShowVideoWindow) {

				if (VideoPlayerView.isVideoFile(Engine.getInstance().getCurrentTrack().path)) {
					// Opens a window only when none exists, so repeated taps do not stack windows;
					// non-video tracks get a toast instead.
					if (VideoWindowManager.getInstance() == null) {
						VideoWindowManager.show();
					}
				} else {
					LibraryUtils.showToast(getContext(), getResources().getString(R.string.not_a_video_file), Toast.LENGTH_SHORT);
				}
			}

			onViewClicked(view);
		}
	};

	/**
	 * Empty hook that subclasses can override; it is called after the built-in handling of every
	 * click.
	 */
	protected void onViewClicked(View view) {

	}

	/**
	 * Holds the group only weakly and returns this so calls can be chained.
	 */
	public PanelMusicPlayer setLastViewGroup(ViewGroup lastViewGroup) {
		this.lastViewGroupRef = new WeakReference<ViewGroup>(lastViewGroup);
		return this;
	}

	public ViewGroup getLastViewGroup() {
		return this.lastViewGroupRef.get();
	}

	public PanelMusicPlayer(Context context) {
		super(context);

		// Registered before anything else so getInstance works inside listeners that fire during
		// the rest of construction.
		instanceRef = new WeakReference<PanelMusicPlayer>(PanelMusicPlayer.this);

		// Must be resolved before inflation because getLayoutResourceId and the seek-bar setup
		// both read theme; ofIndex yields null for an unknown stored index.
		theme = Theme.ofIndex(
				Preferences.getInstance(getContext()).get(
						Preferences.PrefKey.AppTheme,
						Integer.class));

		if (AppUtils.isPremium() == false) {
			theme = Theme.THEME_1;
		}

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false and added explicitly, so the theme layout becomes this
		// panel's single child.
		View view = layoutInflater.inflate(getLayoutResourceId(), this, false);
		addView(view);

		gestureDetector = new GestureDetector(gestureListener);

		viewPager = (ViewPagerAlbumArt) findViewById(R.id.viewPager);
		// Sharing the detector lets drags over the album art reach gestureListener.
		viewPager.setGestureDetector(gestureDetector);
		// Page swipes play the neighbouring track, with false as the last playTrack argument where
		// the buttons pass true. Freshly created pages are bound with a null track, so they show
		// placeholders until setFileInfo fills them.
		viewPager.setListener(new ViewPagerAlbumArt.PagerListener() {
			@Override
			public void onNext() {
				Engine.getInstance().playTrack(Engine.TrackTarget.Next, AppService.getInstance().playbackState, true, false);
			}

			@Override
			public void onPagesCreated(View[] views) {
				bindPageViews(views, null, viewPager.isRoundDisc(), viewPager.getCornerRadius());
			}

			@Override
			public void onPrevious() {
				Engine.getInstance().playTrack(Engine.TrackTarget.Previous, AppService.getInstance().playbackState, true, false);
			}
		});

		technicalInfo = (TextView) findViewById(R.id.textView_TechnicalInfo);

		// Only the control for the active theme is looked up and wired; the other field stays
		// null, which the seek listener relies on to pick a control.
		if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			seekBar.setSeekBarListener(seekListener);
		} else if (theme == Theme.THEME_2) {
			curvedSeekbar = (CurvedSeekbar) findViewById(R.id.curvedSeekbar);
			// The bottom layer is black at alpha 200 of 255. The middle and top layers come from
			// the two seek-bar colour preferences.
			curvedSeekbar.setLayerColor(CurvedSeekbar.Layer.BOTTOM, Color.argb(200, 0, 0, 0), false);
			curvedSeekbar.setLayerColor(CurvedSeekbar.Layer.MIDDLE, Preferences.getInstance(getContext()).get(Preferences.PrefKey.Settings_SeekbarColorRight, Integer.class), false);
			curvedSeekbar.setLayerColor(CurvedSeekbar.Layer.TOP, Preferences.getInstance(getContext()).get(Preferences.PrefKey.Settings_SeekbarColorLeft, Integer.class), false);
			curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.LEFT, Color.WHITE, false);
			curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.RIGHT, Color.WHITE, false);
			curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.CENTER, Color.argb(255, 0, 192, 255), false);
			curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.LEFT, 12, false);
			curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.CENTER, 10, false);
			curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.RIGHT, 12, false);
			curvedSeekbar.setListener(seekListener);
		}

		playPauseButton = (XImageView) findViewById(R.id.imageView_PlayPause);
		previousButton = (XImageView) findViewById(R.id.imageView_PreviousTrack);
		nextButton = (XImageView) findViewById(R.id.imageView_NextTrack);

		repeatButton = (XImageView) findViewById(R.id.imageView_Repeat);
		shuffleButton = (XImageView) findViewById(R.id.imageView_Shuffle);
		favouriteButton = (XImageView) findViewById(R.id.imageView_Favourite);

		virtual3DButton = (XImageView) findViewById(R.id.imageView_Virtual3D);
		surroundButton = (XImageView) findViewById(R.id.imageView_Surround);

		libraryButton = (XImageView) findViewById(R.id.imageView_MusicLibrary);
		soundEffectsButton = (XImageView) findViewById(R.id.imageView_SoundEffects);
		settingsButton = (XImageView) findViewById(R.id.imageView_Settings);

		menuButton = (XImageView) findViewById(R.id.imageView_ShowMenu);
		queueButton = (XImageView) findViewById(R.id.imageView_ShowQueue);

		playPauseButton.setOnClickListener(clickListener);
		previousButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		repeatButton.setOnClickListener(clickListener);
		shuffleButton.setOnClickListener(clickListener);
		virtual3DButton.setOnClickListener(clickListener);
		surroundButton.setOnClickListener(clickListener);
		favouriteButton.setOnClickListener(clickListener);
		libraryButton.setOnClickListener(clickListener);
		soundEffectsButton.setOnClickListener(clickListener);
		settingsButton.setOnClickListener(clickListener);
		menuButton.setOnClickListener(clickListener);
		queueButton.setOnClickListener(clickListener);
		findViewById(R.id.imageView_ShowVideoWindow).setOnClickListener(clickListener);

		if (theme == Theme.THEME_2) {
			// places the round buttons on a circle around the pallet
			findViewById(R.id.imageView_Pallet).addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

					// Centre y adds half the width to top, treating the pallet as a square of its
					// width. Radius is half the width plus half the favourite button height plus
					// 10 dp. With width 600, top 100, button height 80 and 10 dp = 30 px, the
					// centre is (300, 400) and the radius is 370. Each button keeps its own angle.
					int centerX = view.getWidth() / 2;
					int centerY = top + view.getWidth() / 2;
					int radius = view.getWidth() / 2 + favouriteButton.getHeight() / 2 + LibraryUtils.dpToPx(10);

					favouriteButton.setCirclePosition(centerX, centerY, radius, favouriteButton.getAngleInDegree());
					shuffleButton.setCirclePosition(centerX, centerY, radius, shuffleButton.getAngleInDegree());

					repeatButton.setCirclePosition(centerX, centerY, radius, repeatButton.getAngleInDegree());

					virtual3DButton.setCirclePosition(centerX, centerY, radius, virtual3DButton.getAngleInDegree());
					surroundButton.setCirclePosition(centerX, centerY, radius, surroundButton.getAngleInDegree());
				}
			});
		}

		// Removes itself before acting, so the engine is told about the audio-player panel only
		// after the first layout. Layout-editor previews, which report edit mode, are skipped.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);

				if (isInEditMode()) {
					return;
				} else {
					if (Engine.getInstance() != null) {
						Engine.getInstance().onPanelChanged(PanelHolder.PanelId.AudioPlayer);
					}
				}
			}
		});

		// The no-ads button opens the purchase options on the main activity.
		findViewById(R.id.imageView_NoAds).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				PanelPurchaseOption.show(MainActivity.getInstance());
			}
		});

		// The ad container is hidden entirely once the service reports ads removed.
		findViewById(R.id.adContainer).setVisibility(
				AppService.getInstance().adsRemoved ? GONE : VISIBLE);
	}

	/**
	 * Maps a base drawable id to the one for the active theme. THEME_1 premium swaps shuffle and
	 * repeat icons to v2; THEME_1 non-premium swaps only virtual3d and surround. Other ids pass
	 * through. Themes 2 and 3 keep the transport, library and settings icons, map the rest to v2,
	 * and keep love. A null theme returns 0.
	 */
	protected int getThemedDrawable(int drawableId) {
		if (theme == Theme.THEME_1) {
			if (AppUtils.isPremium() == true) {
				if (drawableId == R.drawable.shuffle_off) {
					drawableId = R.drawable.shuffle_off_v2;
				} else if (drawableId == R.drawable.shuffle_on) {
					drawableId = R.drawable.shuffle_on_v2;
				} else if (drawableId == R.drawable.repeat_all) {
					drawableId = R.drawable.repeat_all_v2;
				} else if (drawableId == R.drawable.repeat_off) {
					drawableId = R.drawable.repeat_off_v2;
				} else if (drawableId == R.drawable.repeat_one) {
					drawableId = R.drawable.repeat_one_v2;
				}
			} else {
				if (drawableId == R.drawable.virtual3d) {
					drawableId = R.drawable.virtual3d_v2;
				} else if (drawableId == R.drawable.surround) {
					drawableId = R.drawable.surround_v2;
				}
			}
		} else if (theme == Theme.THEME_2 || theme == Theme.THEME_3) {
			if (
					drawableId == R.drawable.music_collection ||
							drawableId == R.drawable.settings ||
							drawableId == R.drawable.play_track ||
							drawableId == R.drawable.pause_track ||
							drawableId == R.drawable.next_track ||
							drawableId == R.drawable.previous_track
					) {
				//do nothing
			} else if (
					drawableId == R.drawable.sound_effects) {
				// For example, under THEME_3 sound_effects becomes sound_effects_v2; under THEME_2
				// both virtual3d and virtual3d_on become virtual3d_v2.
				drawableId = R.drawable.sound_effects_v2;
			} else if (
					drawableId == R.drawable.repeat_all) {
				drawableId = R.drawable.repeat_all_v2;
			} else if (
					drawableId == R.drawable.repeat_off) {
				drawableId = R.drawable.repeat_off_v2;
			} else if (
					drawableId == R.drawable.repeat_one) {
				drawableId = R.drawable.repeat_one_v2;
			} else if (
					drawableId == R.drawable.shuffle_on) {
				drawableId = R.drawable.shuffle_on_v2;
			} else if (
					drawableId == R.drawable.shuffle_off) {
				drawableId = R.drawable.shuffle_off_v2;
			} else if (
					drawableId == R.drawable.virtual3d_on || drawableId == R.drawable.virtual3d
					) {
				drawableId = R.drawable.virtual3d_v2;
			} else if (
					drawableId == R.drawable.surround_on || drawableId == R.drawable.surround) {
				drawableId = R.drawable.surround_v2;
			} else if (
					drawableId == R.drawable.love) {
				drawableId = R.drawable.love;
			} else {
				// Any id not listed for themes 2 and 3 maps to 0 rather than passing through.
				drawableId = 0;
			}
		} else {
			drawableId = 0;
		}

		return drawableId;
	}

	/**
	 * For 44100 Hz, 2 channels and 320 kbps this gives "44.1KHz   :::   STEREO   :::   320Kbps".
	 * Locale.US fixes the decimal point. Every channel count other than 1 is labelled STEREO. A
	 * bitrate of zero or less drops the last part.
	 */
	protected String formatTrackInfo(Engine.TrackInfo info) {
		if (info.bitRate > 0) {
			return String.format(Locale.US,
					"%.1fKHz   :::   %s   :::   %dKbps",
					(float) info.sampleRate / 1000,
					(info.channels == 1 ? "MONO" : "STEREO"),
					info.bitRate);
		} else {
			return String.format(Locale.US,
					"%.1fKHz   :::   %s",
					(float) info.sampleRate / 1000,
					(info.channels == 1 ? "MONO" : "STEREO"));
		}
	}

	/**
	 * Premium is checked again for themes 2 and 3, and non-premium users fall back to the theme 1
	 * layout. A null theme yields 0. Subclasses can override this method.
	 */
	protected int getLayoutResourceId() {
		if (theme == Theme.THEME_1) {
			return R.layout.theme_1;
		} else if (theme == Theme.THEME_2) {
			if (AppUtils.isPremium() == true) {
				return R.layout.theme_2;
			} else {
				return R.layout.theme_1;
			}
		} else if (theme == Theme.THEME_3) {
			if (AppUtils.isPremium() == true) {
				return R.layout.theme_3;
			} else {
				return R.layout.theme_1;
			}
		}

		return 0;
	}

	/**
	 * Only themes 1 and 3 have a seekBar to reset; for theme 2 this does nothing.
	 */
	public void resetSeekBarState() {
		if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
			seekBar.reset();
		} else if (theme == Theme.THEME_2) {

		}
	}

	/**
	 * Unless forceRefresh is set, only Virtual3D and ReverbLevel changes are handled. Icons are
	 * loaded only while a button has no drawable yet. Both buttons are then recoloured from the
	 * current enabled state.
	 */
	@Override
	public void onEffectChanged(boolean forceRefresh, String name, Integer effectId, Class source) {
		if (!forceRefresh && effectId.intValue() != DSPManager.EffectType.Virtual3D.id && effectId.intValue() != DSPManager.EffectType.ReverbLevel.id) {
			return;
		}

		if (virtual3DButton.getDrawable() == null) {
			virtual3DButton.setImageResourceThroughGlide(
					getThemedDrawable(R.drawable.virtual3d));
		}

		if (surroundButton.getDrawable() == null) {
			surroundButton.setImageResourceThroughGlide(
					getThemedDrawable(R.drawable.surround));
		}

		virtual3DButton.setColorReplaceWith(getEffectColor(Engine.getInstance().getDSPManager().isEnabled(DSPManager.EffectType.Virtual3D.id)));
		surroundButton.setColorReplaceWith(getEffectColor(Engine.getInstance().getDSPManager().isEnabled(DSPManager.EffectType.ReverbLevel.id)));
	}

	/**
	 * Refreshes every track-dependent view and turns off the queue's loading indicator.
	 */
	@Override
	public void onTrackChanged(Engine.TrackInfo info) {
		setFileInfo(info);
		PanelQueue.setLoadingEnabled(false);
	}

	@Override
	public void onTrackStopped(String trackPath) {
		playPauseButton.setImageResourceThroughGlide(
				getThemedDrawable(R.drawable.play_track));
	}

	@Override
	public void onTrackEnded() {

	}

	@Override
	public void onError(Engine.EngineEvent error) {

	}

	/**
	 * Themes 1 and 3 only, and only once the seek bar is ready. The samples are added to the
	 * waveform when reversed equals the premium flag, for example reversed true on a premium
	 * install. Otherwise the normalizer is restarted.
	 */
	@Override
	public void onPcmData(String trackPath, boolean reversed, int sampleCount, short[] pcm1, int pcm2) {
		if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
			if (seekBar.isReady()) {
				if (reversed == AppUtils.isPremium()) {
					seekBar.addWaveformData(sampleCount, pcm1, pcm2);
				} else {
					Engine.getInstance().restartNormalizer();
				}
			}
		}
	}

	/**
	 * Theme 1 and 3 updates are skipped while the user drags seekBar. Theme 2 updates are skipped
	 * while curvedSeekbar is tracking a touch, and otherwise the whole curved bar is refreshed.
	 */
	@Override
	public void onPositionChanged(String trackPath, long position, long lastPosition) {
		if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
			if (seeking) {
				return;
			}

			if (seekBar.isReady()) {
				seekBar.setCurrentDuration(position);
			}
		} else if (theme == Theme.THEME_2) {
			if (curvedSeekbar.isTracking()) {
				return;
			}

			refreshCurvedSeekbar();
		}
	}

	@Override
	public void onPlayPauseChanged(String trackPath, boolean isPlaying) {
		playPauseButton.setImageResourceThroughGlide(
				getThemedDrawable((isPlaying) ? R.drawable.pause_track : R.drawable.play_track));
	}

	/**
	 * Expects a current track to exist when playback stops, because info is dereferenced. Only the
	 * neighbouring pages are rebound at that point.
	 */
	@Override
	public void onPlayingChanged(boolean isPlaying) {
		PanelQueue.setLoadingEnabled(true);

		if (isPlaying == false) {
			Engine.TrackInfo info = Engine.getInstance().getCurrentTrack();

			bindPageViews(viewPager.getPagePrevious(), info.previous, viewPager.isRoundDisc(), viewPager.getCornerRadius());
			bindPageViews(viewPager.getPageNext(), info.next, viewPager.isRoundDisc(), viewPager.getCornerRadius());
		}
	}

	/**
	 * Shuffle changes which tracks are previous and next, so both neighbouring pages are rebound
	 * after the icon changes.
	 */
	@Override
	public void onShuffleModeChanged(Engine.ShuffleMode mode) {
		if (mode == Engine.ShuffleMode.ON) {
			shuffleButton.setImageResourceThroughGlide(
					getThemedDrawable(R.drawable.shuffle_on));
		} else if (mode == Engine.ShuffleMode.OFF) {
			shuffleButton.setImageResourceThroughGlide(
					getThemedDrawable(R.drawable.shuffle_off));
		}

		Engine.TrackInfo info = Engine.getInstance().getCurrentTrack();
		bindPageViews(viewPager.getPagePrevious(), info.previous, viewPager.isRoundDisc(), viewPager.getCornerRadius());
		bindPageViews(viewPager.getPageNext(), info.next, viewPager.isRoundDisc(), viewPager.getCornerRadius());
	}

	@Override
	public void onRepeatModeChanged(Engine.RepeatMode mode) {
		if (mode == Engine.RepeatMode.Off) {
			repeatButton.setImageResourceThroughGlide(
					getThemedDrawable(R.drawable.repeat_off));
		} else if (mode == Engine.RepeatMode.All) {
			repeatButton.setImageResourceThroughGlide(
					getThemedDrawable(R.drawable.repeat_all));
		} else if (mode == Engine.RepeatMode.One) {
			repeatButton.setImageResourceThroughGlide(
					getThemedDrawable(R.drawable.repeat_one));
		}
	}

	/**
	 * Only theme 2 shows buffering progress. With a max of 240000 and 25 percent, the secondary
	 * progress becomes round(60000.0) = 60000.
	 */
	@Override
	public void onPercentProgress(String trackName, int percent) {
		if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {

		} else if (theme == Theme.THEME_2) {
			curvedSeekbar.setSecondaryProgress(
					Math.round(curvedSeekbar.getMax() * percent / 100.0f),
					true);
		}
	}

	@Override
	public void onReset() {

	}

	/**
	 * Clears the shared reference whichever panel it points to, so getInstance returns null
	 * afterwards even if a newer panel had registered.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (instanceRef != null) {
			instanceRef.clear();
		}

		instanceRef = null;
	}

	/**
	 * Returns null in this class; it is public so it can be overridden.
	 */
	public TextureView getTextureView() {
		return null;
	}

	/**
	 * Runs for visibility changes of this view and of its ancestors. The current page is set to 0
	 * only when this panel itself became visible. The banner reloads whenever this panel is
	 * visible and no video activity instance exists.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (changedView.equals(PanelMusicPlayer.this)) {
			if (visibility == VISIBLE) {
				AppUtils.setCurrentPage(0);
			}
		}

		if (PanelMusicPlayer.this.getVisibility() == VISIBLE) {
			if (VideoPlayerViewActivity.getInstance() == null) {
				AdManager.loadBanner((ViewGroup) findViewById(R.id.adContainer));
			}
		}
	}

	/**
	 * Recolours the heart from the stored favourite state of the track path. It then resets the
	 * seek control for the new duration and binds the previous, current and next pages from the
	 * track and its neighbours.
	 */
	protected void setFileInfo(Engine.TrackInfo info) {
		if (info == null) {
			return;
		}

		this.favouriteButton.setImageResourceThroughGlide(
				getThemedDrawable(R.drawable.love));
		int color = getResources().getColor(
				FavouriteUtils.isFavourite(info.path) ?
						R.color.theme_color_activated_item : R.color.theme_color_deactivated_item);
		this.favouriteButton.setColorReplaceWith(color);

		if (theme == Theme.THEME_1 || theme == Theme.THEME_3) {
			this.technicalInfo.setText(formatTrackInfo(info));

			// When seekBar is not ready yet, the same duration, position and waveform setup is
			// done later by the seek listener's onInitialized.
			if (seekBar.isReady()) {
				seekBar.setTotalDuration(info.duration);
				seekBar.setCurrentDuration(0);
				seekBar.clearWaveform();
				Engine.getInstance().requestNormalizer();
			}
		} else if (theme == Theme.THEME_2) {
			refreshCurvedSeekbar();
		}

		bindPageViews(viewPager.getPagePrevious(), info.previous, viewPager.isRoundDisc(), viewPager.getCornerRadius());
		bindPageViews(viewPager.getPageCurrent(), info, viewPager.isRoundDisc(), viewPager.getCornerRadius());
		bindPageViews(viewPager.getPageNext(), info.next, viewPager.isRoundDisc(), viewPager.getCornerRadius());
	}

	/**
	 * Fills every view of one pager page. A null track shows the spinner, clears the art and its
	 * tag, and writes "...." placeholders. Otherwise the spinner is hidden, art is loaded by key,
	 * and each label is written only when its text differs.
	 */
	private static void bindPageViews(View[] views, Engine.TrackInfo track, boolean roundDisc, int cornerRadius) {
		if (views == null) {
			return;
		}
		if (views.length == 0) {
			return;
		}

		for (int i = 0; i < views.length; ++i) {
			View view = views[i];

			if (track == null) {
				((ProgressBar) view.findViewById(R.id.progressBar)).setVisibility(VISIBLE);

				XImageView albumArtImageView = (XImageView) view.findViewById(R.id.imageView_AlbumArt);
				albumArtImageView.clearImage();
				// With the tag cleared, any artwork callback still pending finds a null tag and is
				// dropped, and the next bind reloads the art.
				albumArtImageView.setTag(null);

				((TextView) view.findViewById(R.id.textView_TrackName)).setText("....");
				((TextView) view.findViewById(R.id.textView_AlbumName)).setText("....");
				((TextView) view.findViewById(R.id.textView_ArtistName)).setText("....");
			} else {
				((ProgressBar) view.findViewById(R.id.progressBar)).setVisibility(INVISIBLE);

				XImageView albumArtImageView = (XImageView) view.findViewById(R.id.imageView_AlbumArt);

				Long artKey = track.albumArtId;
				if (artKey == null) {
					// Without a stored art id, the key comes from the path when id is -1 and from
					// the id otherwise.
					artKey = AppUtils.getAlbumArtKey((track.id == -1) ? track.path : track.id);
				}

				// the tag guards against a late artwork result landing on a recycled page
				if (artKey.equals(albumArtImageView.getTag()) == false) {
					// The same key skips the reload. A new key is stored before loading, and the
					// callback applies its drawable only if the tag still equals that key.
					albumArtImageView.setTag(artKey);
					final Object expectedTag = artKey;

					track.loadArtwork(
							view.getContext(),
							roundDisc,
							cornerRadius,
							albumArtImageView.getWidth() / 2,
							new Engine.TrackInfo.ArtworkCallback() {
								@Override
								public void onArtworkLoaded(final Drawable drawable) {
									Object imageTag = albumArtImageView.getTag();

									if (imageTag == null) {
										return;
									}

									if (imageTag.equals(expectedTag)) {
										albumArtImageView.setImageDrawable(drawable);
									}
								}
							});
				}

				// Tracks without a title fall back to the file name taken from the path.
				String trackName = track.title == null
						?
						LibraryUtils.getFileName(new File(track.path))
						: track.title;

				String albumName = AppUtils.formatTagValue(track.album);
				String artistName = AppUtils.formatTagValue(track.artist);

				TextView trackNameTextView = (TextView) view.findViewById(R.id.textView_TrackName);

				// Labels are set and selected only when the text actually changes, so an unchanged
				// label is not reset on each bind.
				if (trackNameTextView.getText().equals(trackName) == false) {
					trackNameTextView.setText(trackName);
					trackNameTextView.setSelected(true);
				}

				TextView albumNameTextView = (TextView) view.findViewById(R.id.textView_AlbumName);
				if (albumNameTextView.getText().equals(albumName) == false) {
					albumNameTextView.setText(albumName);
					albumNameTextView.setSelected(true);
				}

				TextView artistNameTextView = (TextView) view.findViewById(R.id.textView_ArtistName);
				if (artistNameTextView.getText().equals(artistName) == false) {
					artistNameTextView.setText(artistName);
					artistNameTextView.setSelected(true);
				}

			}
		}
	}

	/**
	 * Panel translationY at touch down; middle-zone drags offset from it.
	 */
	private float dragOffset = 0;
	/**
	 * Null until the first middle-zone drag. onDragDown sets it true and onDragUp sets it false;
	 * onRelease uses it to choose which panel to open.
	 */
	private Boolean swipeUp = null;

	/**
	 * Volumes captured at touch down; edge drags set absolute volumes from these, so each drag
	 * event recomputes from the start values instead of adding up.
	 */
	int startMusicVolume = 0;
	int startSystemVolume = 0;
	/**
	 * Set when a middle-zone drag reverses after swipeUp was decided; on release it restores the
	 * player instead of switching panels.
	 */
	boolean sideSwipeActive = false;

	// vertical drags on the right edge change the music volume, on the left edge the engine's stream,
	// in the middle they move the panel
	private GestureDetector.GestureListener gestureListener = new GestureDetector.GestureListener() {

		@Override
		public void onDown(Point downPoint) {
			// Snapshots the translation, the screen size and both stream volumes at the start of
			// each touch, and clears the previous gesture's state.
			dragOffset = PanelMusicPlayer.getInstance().getTranslationY();
			swipeUp = null;

			sideSwipeActive = false;
			screenInfo = LibraryUtils.getScreenSize(getContext());
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			startMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Uses the stream id returned by Engine.getDefaultState(); the left edge later adjusts
			// the same stream.
			startSystemVolume = audioManager.getStreamVolume(Engine.getDefaultState());
		}

		@Override
		public boolean onDragLeft(Point startPointRaw, Point downPointRaw) {
			return false;
		}

		@Override
		public boolean onDragRight(Point startPointRaw, Point downPointRaw) {
			return false;
		}

		@Override
		public boolean onDragDown(Point startPointRaw, Point downPointRaw) {

			// Drags are consumed without effect while the panel holder is animating.
			if (MainActivity.getInstance().panelHolder.isAnimating()) {
				return true;
			}

			// No vertical movement is reported as not handled.
			if (downPointRaw.y == startPointRaw.y) {
				return false;
			}

			LibraryUtils.ScreenSize screenSize = LibraryUtils.getScreenSize(getContext());

			// The right zone is x beyond 82.5% of the width and the left zone is x below 17.5%. On
			// a 1080 px screen these are x > 891 and x < 189.
			if ((float) startPointRaw.x > (float) screenSize.width * 0.825f) {
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// One volume step per half of height divided by max volume. With height 1800 and
				// max 15 that is 60 px, so startPointRaw.y 1000 and downPointRaw.y 820 set
				// startMusicVolume + 3.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, startMusicVolume + Math.round(((float) (startPointRaw.y - downPointRaw.y)) / (((float) getHeight() / (float) max) / 2)), AudioManager.FLAG_SHOW_UI);
			} else if ((float) startPointRaw.x < (float) screenSize.width * 0.175f) {
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				int max = audioManager.getStreamMaxVolume(Engine.getDefaultState());
				audioManager.setStreamVolume(Engine.getDefaultState(), startSystemVolume + Math.round(((float) (startPointRaw.y - downPointRaw.y)) / (((float) getHeight() / (float) max) / 2)), AudioManager.FLAG_SHOW_UI);
			} else {
				if (MainActivity.getInstance().panelHolder.isAnimating()) {
					return true;
				}

				if (swipeUp == null || swipeUp == true) {
					// Integer division comes first: a delta of 100 adds 33. The result is capped
					// at +150 px, so dragOffset 0 with a delta of 600 gives 200, which becomes
					// 150.
					float dy = dragOffset + (downPointRaw.y - startPointRaw.y) / 3;
					dy = (dy > 150) ? 150 : dy;

					PanelMusicPlayer.getInstance().setTranslationY(dy);

					swipeUp = true;
				} else {
					sideSwipeActive = true;
				}
			}

			return true;
		}

		@Override
		public boolean onDragUp(Point startPointRaw, Point downPointRaw) {

			if (MainActivity.getInstance().panelHolder.isAnimating()) {
				return true;
			}

			if (downPointRaw.y == startPointRaw.y) {
				return false;
			}

			// Unlike onDragDown, the zones use screenInfo captured in onDown, and the volume step
			// uses the current panel instance's height.
			if ((float) startPointRaw.x > (float) screenInfo.width * 0.825f) {
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, startMusicVolume + Math.round(((float) (startPointRaw.y - downPointRaw.y)) / (((float) PanelMusicPlayer.getInstance().getHeight() / (float) max) / 2)), AudioManager.FLAG_SHOW_UI);
			} else if ((float) startPointRaw.x < (float) screenInfo.width * 0.175f) {
				AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				int max = audioManager.getStreamMaxVolume(Engine.getDefaultState());
				audioManager.setStreamVolume(Engine.getDefaultState(), startSystemVolume + Math.round(((float) (startPointRaw.y - downPointRaw.y)) / (((float) PanelMusicPlayer.getInstance().getHeight() / (float) max) / 2)), AudioManager.FLAG_SHOW_UI);
			} else {
				if (MainActivity.getInstance().panelHolder.isAnimating()) {
					return true;
				}

				if (swipeUp == null || swipeUp == false) {
					float dy = dragOffset + (downPointRaw.y - startPointRaw.y) / 3;
					// Mirrors onDragDown, but the floor is -150 px instead of a ceiling.
					dy = (dy < -150) ? -150 : dy;

					PanelMusicPlayer.getInstance().setTranslationY(dy);

					swipeUp = false;
				} else {
					sideSwipeActive = true;
				}
			}
			return true;
		}

		// Horizontal releases do nothing here. Otherwise a reversed middle drag restores the
		// player. swipeUp true opens the library, false opens sound effects, and null, meaning no
		// middle drag happened, leaves everything as is.
		@Override
		public void onRelease(Point startPointRaw, GestureDetector.GestureDirection direction) {
			if (MainActivity.getInstance().panelHolder.isAnimating()) {
				return;
			}

			if (direction == GestureDetector.GestureDirection.MovingLeft
					|| direction == GestureDetector.GestureDirection.MovingRight) {
			} else {
				if (sideSwipeActive) {
					MainActivity.getInstance().panelHolder.restorePlayer();
				} else if (swipeUp != null) {
					if (swipeUp) {
						MainActivity.getInstance().panelHolder.showMusicLibrary();
					} else {
						MainActivity.getInstance().panelHolder.showSoundEffects();
					}
				}
			}
		}
	};

}

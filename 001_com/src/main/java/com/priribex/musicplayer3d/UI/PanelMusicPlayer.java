/*
 * Builds the main player screen from one of three theme layouts, sends button, seekbar and swipe
 * input to the Engine singleton, and redraws the views from the engine's listener callbacks. The
 * constructor reads the theme from preferences and forces THEME_1 outside portrait. It inflates
 * the matching layout and wires either the linear SeekBar (themes 1 and 3) or the CurvedSeekbar
 * (theme 2), so at most one of those two fields is set. Later methods branch on the same theme
 * field. bindPageViews fills the previous, current and next album art pages of ViewPagerAlbumArt.
 * A static weak reference exposes the most recently constructed panel and is cleared on detach.
 */
package com.priribex.musicplayer3d.UI;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.DSPManager;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.FavouriteTracks;
import com.priribex.musicplayer3d.FloatingPlayer;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MyAppWidgetProvider;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.VideoPlayerView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import com.priribex.musicplayer3d.ads.AdManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import static com.priribex.musicplayer3d.UI.PanelMusicPlayer.Theme.THEME_1;
import static com.priribex.musicplayer3d.UI.PanelMusicPlayer.Theme.THEME_2;
import static com.priribex.musicplayer3d.UI.PanelMusicPlayer.Theme.THEME_3;

@SuppressLint({"ClickableViewAccessibility", "ViewConstructor"})
public class PanelMusicPlayer extends RelativeLayout implements Engine.EngineListener {

	// Returns null; this panel hands out no TextureView.
	public TextureView getTextureView() {
		return null;
	}

	// Requires setLastViewGroup to have run first, because lastViewGroup starts unset. Returns
	// null once the referenced group has been garbage collected.
	public ViewGroup getLastViewGroup() {
			return lastViewGroup.get();
	}

	// Holds the group only weakly, so the panel does not keep it alive. Returns this so calls can
	// be chained.
	public PanelMusicPlayer setLastViewGroup(ViewGroup lastViewGroup) {
		this.lastViewGroup = new WeakReference<>(lastViewGroup);
		return this;
	}

	private WeakReference<ViewGroup> lastViewGroup;

	// index matches the integer stored under the AppTheme preference, and drawableRes is the
	// preview image. The layout actually inflated comes from getLayoutResourceId, not from the
	// constant's layout argument.
	public enum Theme {
		THEME_1(0, R.layout.ui_music_player_theme_1, R.drawable.music_player_theme_preview_1),
		THEME_2(1, R.layout.ui_music_player_theme_2_1, R.drawable.music_player_theme_preview_2),
		THEME_3(2, R.layout.ui_music_player_theme_3_1, R.drawable.music_player_theme_preview_3)
		;

		public int index = 0;
		public int drawableRes = 0;
		Theme(int index, int layoutRes, int drawableRes){
			this.index = index;
			this.drawableRes = drawableRes;
		}
		/**
		 * Linear search over all constants. Returns null for an index no constant carries, e.g. 7.
		 */
		public static Theme fromIndex(int index){
			Theme[] themes = Theme.values();
			for (int i = 0; i < themes.length; i++)
				if (themes[i].index == index)
					return themes[i];
			return null;
		}
	}

	// Replaced in the constructor by the preference value, or by THEME_1 in landscape.
	private Theme theme = THEME_2;
	private SwipeGestureDetector gestureDetector = null;
	protected ViewPagerAlbumArt albumArtPager = null;
	protected TextView infoText = null;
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
	protected XImageView reverbButton = null;
	protected XImageView favoriteButton = null;
	protected XImageView playlistButton = null;
	protected XImageView lyricsButton = null;
	protected XImageView shareButton = null;

	// Shared between seekListener and onPositionUpdate. It is true only between onShow and onHide
	// of the linear seekbar.
	private boolean seeking = false;
	// One listener serves both seekbar kinds. It reads whichever of seekBar or curvedSeekbar is
	// non-null. playbackRequested carries the result of the seek in onDetach over to onHide, so
	// onHide issues its own seek only when that first seek did not report true.
	private ViewCallback seekListener = new ViewCallback() {
		boolean playbackRequested = false;
		@Override
		public void onAttach(View sender){
			Engine engine = Engine.getInstance();
			if (engine == null)
				return;
			// An engine with no track open has no duration to show, so nothing is reset.
			if (engine.getPlayerState() == Engine.PlayerState.Initialized || engine.getPlayerState() == Engine.PlayerState.Released)
				return;
			Engine.Song song = engine.getCurrentSong();
			if (song == null)
				return;
			// The linear bar is set to the song length at position zero with an empty waveform.
			// requestSeekbarRefresh then asks the engine to send fresh position and sample data.
			if (theme == THEME_1 || theme == THEME_3){
				seekBar.setTotalDuration(song.durationMs);
				seekBar.setCurrentDuration(0l);
				seekBar.clearWaveform();
			}
			else if (theme == THEME_2)
				refreshCurvedSeekbar();
			engine.requestSeekbarRefresh();
		}
		@Override
		public void onDetach(View sender) {
			float percent = 0f;
			// Position as a fraction of the length: 30000 ms of 120000 ms gives 0.25, which
			// seekToPercent receives.
			if (seekBar != null)
				percent = (float)((double)seekBar.getCurrentDurationMili() / (double)seekBar.getTotalDurationMili());
			else if (curvedSeekbar != null) {
				percent = (float) ((double) curvedSeekbar.getProgress() / (double) curvedSeekbar.getMax());
				curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, CommonUtils.formatDuration(curvedSeekbar.getProgress()), true);
			}
			// The boolean result decides whether onHide seeks again.
			playbackRequested = Engine.getInstance().seekToPercent(percent, true);
		}

		@Override
		public void onShow(View sender) {
			// While true, onPositionUpdate leaves the linear seekbar alone so engine updates
			// don't pull the thumb away from the finger.
			seeking = true;
		}
		@Override
		public void onHide(View sender) {
			// Cleared before any seek, so the next position update can move the thumb again.
			seeking = false;
			if (!playbackRequested) {
				float percent = 0f;
				if (seekBar != null)
					percent = (float)((double)seekBar.getCurrentDurationMili() / (double)seekBar.getTotalDurationMili());
				else if (curvedSeekbar != null) {
					percent = (float) ((double) curvedSeekbar.getProgress() / (double) curvedSeekbar.getMax());
					curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, CommonUtils.formatDuration(curvedSeekbar.getProgress()), true);
				}
				Engine.getInstance().seekToPercent(percent, false);
			}
		}
	};

	// On each message it calls play2 and, unless the engine is now Playing or play2 failed with
	// DeviceOffLine, schedules itself again 100 ms later. A missing engine also ends the loop.
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(@NonNull Message msg) {
			if (Engine.getInstance() == null)
				return true;
			if (Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing)
				return true;
			Engine.PlayerError error = Engine.getInstance().play2();
			// A null error or any error type other than DeviceOffLine keeps the retry loop
			// running.
			if (error == null || (error != null && error.type != Engine.PlayerError.ErrorType.DeviceOffLine)){
				messageHandler.sendEmptyMessageDelayed(0, 100);
			}
			return true;
		}
	});
	// Dispatches on which view was clicked, compared with equals against the button fields.
	// onViewClicked runs after every branch, including clicks that matched none.
	private View.OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(nextButton))
				Engine.getInstance().changeTrack(Engine.TrackTarget.Next, AppService.getInstance().started, true, true);
			else if (v.equals(playPauseButton)){
				if (AppService.getInstance() == null) return;
				Engine engine = Engine.getInstance();
				if (engine == null) return;
				// The interstitial is requested only when the click is about to pause a playing
				// track.
				if (engine.getPlayerState() == Engine.PlayerState.Playing) {
					AdManager.showInterstitial();
				}
				// The toggle result becomes AppService.started, which the next and previous
				// buttons and page swipes later pass to changeTrack.
				AppService.getInstance().started = engine.togglePlayPause(false, null);
				MainActivity activity = MainActivity.getInstance();
				if (activity != null)
					if (engine.getPlayerState() == Engine.PlayerState.Paused) {
						activity.showLikeFollowDialog();
					}
			}
			else if (v.equals(previousButton))
				Engine.getInstance().changeTrack(Engine.TrackTarget.Previous, AppService.getInstance().started, true, true);
			else if (v.equals(favoriteButton) && Engine.getInstance().getCurrentSong() != null)
				FavouriteTracks.toggleFavourite(Engine.getInstance().getCurrentSong().path, new FavouriteTracks.FavouriteCallback() {
					@Override
					public void onFavouriteChanged(String fileName, boolean isFav) {
						MyAppWidgetProvider.updateWidgets();
						updateFavoriteIcon(isFav);
					}
				});
			else if (v.equals(repeatButton))
				Engine.getInstance().cycleRepeatMode();
			else if (v.equals(shuffleButton))
				Engine.getInstance().toggleShuffle();
			else if (v.equals(virtual3DButton)) {
			 	// Flips the Virtual3D band, then syncs the sound effects panel so its controls
			 	// match. When output goes to the speaker and the effect is now on, a
			 	// recommendation panel is shown.
			 	DSPManager dsp = Engine.getInstance().getDspManager();
			 	dsp.setEnabled(DSPManager.BandLimit.Virtual3D.id, !dsp.isEnabled(DSPManager.BandLimit.Virtual3D.id), PanelMusicPlayer.class);
			 	PanelSoundEffects.getInstance().syncSettings();
			 	if (Engine.getInstance().isSpeakerOutput() && dsp.isEnabled(DSPManager.BandLimit.Virtual3D.id))
			 		PanelV3DSurroundRecommendation.show(PanelMusicPlayer.this.getContext());
			}
			else if (v.equals(reverbButton)){
			 	// Same flow as the Virtual3D branch, applied to the ReverbLevel band.
			 	DSPManager dsp = Engine.getInstance().getDspManager();
			 	dsp.setEnabled(DSPManager.BandLimit.ReverbLevel.id, !dsp.isEnabled(DSPManager.BandLimit.ReverbLevel.id), PanelMusicPlayer.class);
			 	PanelSoundEffects.getInstance().syncSettings();
			 	if (Engine.getInstance().isSpeakerOutput() && dsp.isEnabled(DSPManager.BandLimit.ReverbLevel.id))
					PanelV3DSurroundRecommendation.show(PanelMusicPlayer.this.getContext());
			}
			else if (v.equals(playlistButton)){
				MainActivity activity = MainActivity.getInstance();
				if (activity != null)
					activity.panelHolder.showMusicLibrary();
			}
			else if (v.equals(lyricsButton))
				MainActivity.getInstance().panelHolder.showSoundEffects();
			else if (v.equals(shareButton))
				MainActivity.getInstance().panelHolder.showSettings();
			else if (v.equals(menuButton))
				PanelMenu.show(getContext(), new ContainerCallback() {
					@Override
					public void onContainerReady(ViewGroup container) {
						AdManager.loadBanner((ViewGroup) findViewById(R.id.adView));
					}
				});
			else if (v.equals(queueButton))
				PanelQueue.show(getContext(), new ContainerCallback() {
					@Override
					public void onContainerReady(ViewGroup container) {
						AdManager.loadBanner((ViewGroup) findViewById(R.id.adView));
					}
				});
			else if (v.getId() == R.id.openVideo)
				if (VideoPlayerView.canOpenVideo(Engine.getInstance().getCurrentSong().path)) {
					if (FloatingPlayer.getInstance() == null)
						FloatingPlayer.start();
				} else
					AndroidUtils.showToast(PanelMusicPlayer.this.getContext(), getResources().getString(R.string.not_a_video), 0);
			onViewClicked(v);
		}
	};

	public PanelMusicPlayer(Context context) {
		super(context);
		// Published before inflation, so getInstance works for listeners created during
		// construction.
		sInstance = new WeakReference<>(this);

		theme = Theme.fromIndex(Preferences.getInstance(getContext()).getValue(Preferences.PrefKey.AppTheme, Integer.class));
		if (!CommonUtils.isUiOrientationPortrait())
			theme = THEME_1;
		// Inflated with attachToRoot false and then added explicitly as the panel's only child.
		addView(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutResourceId(), this, false));
		gestureDetector = new SwipeGestureDetector(gestureListener);
		albumArtPager = findViewById(R.id.albumArtContainer);
		albumArtPager.setGestureDetector(gestureDetector);
		// Swiping the art pager changes track with a final false argument, while the buttons pass
		// true. onPagesPrepared passes a null song, so new pages start with placeholders until
		// setFileInfo binds real songs.
		albumArtPager.setListener(new ViewPagerAlbumArt.PageListener() {
			@Override
			public void onMovedForward() {
				Engine.getInstance().changeTrack(Engine.TrackTarget.Next, AppService.getInstance().started, true, false);
			}

			@Override
			public void onPagesPrepared(View[] pages) {
				bindPageViews(pages, null, albumArtPager.isAlbumRounded(), albumArtPager.getCornerRadius());
			}

			@Override
			public void onMovedBackward() {
				Engine.getInstance().changeTrack(Engine.TrackTarget.Previous, AppService.getInstance().started, true, false);
			}
		});
		infoText = findViewById(R.id.infoText);
		// Only the seekbar of the active theme is looked up and wired. The other field stays null,
		// and every later access is guarded by the same theme check.
		if (theme == THEME_1 || theme == THEME_3) {
			seekBar = findViewById(R.id.seekbar);
			seekBar.setSeekBarListener(seekListener);
		} else if (theme == THEME_2){
			curvedSeekbar = findViewById(R.id.curvedSeekbar);
			// Bottom is translucent black, and the middle and top colours come from the seekbar
			// colour preferences. Every setup call here passes false as its last argument.
			curvedSeekbar.setPartColor(CurvedSeekbar.SeekbarPart.BOTTOM, Color.argb(200, 0, 0, 0),false);
			curvedSeekbar.setPartColor(CurvedSeekbar.SeekbarPart.MIDDLE, Preferences.getInstance(getContext()).getValue(Preferences.PrefKey.Settings_SeekbarColorRight, Integer.class),false);
			curvedSeekbar.setPartColor(CurvedSeekbar.SeekbarPart.TOP, Preferences.getInstance(getContext()).getValue(Preferences.PrefKey.Settings_SeekbarColorLeft, Integer.class), false);
			curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.LEFT, 0xFFFFFFFF, false);
			curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.RIGHT, 0xFFFFFFFF, false);
			curvedSeekbar.setTextColor(CurvedSeekbar.TextPosition.CENTER, Color.argb(255, 0, 192, 255), false);
			curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.LEFT, 12, false);
			curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.CENTER, 10, false);
			curvedSeekbar.setTextSize(CurvedSeekbar.TextPosition.RIGHT, 12, false);
			curvedSeekbar.setListener(seekListener);
		}

		playPauseButton = findViewById(R.id.playPause);
		previousButton = findViewById(R.id.previous);
		nextButton = findViewById(R.id.next);
		repeatButton = findViewById(R.id.repeat);
		shuffleButton = findViewById(R.id.shuffle);
		favoriteButton = findViewById(R.id.favourite);
		virtual3DButton = findViewById(R.id.virtual3D);
		reverbButton = findViewById(R.id.reverb);
		playlistButton = findViewById(R.id.music_library);
		lyricsButton = findViewById(R.id.lyrics);
		shareButton = findViewById(R.id.share);
		menuButton = findViewById(R.id.menu);
		queueButton = findViewById(R.id.queue);

		playPauseButton.setOnClickListener(clickListener);
		previousButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		repeatButton.setOnClickListener(clickListener);
		shuffleButton.setOnClickListener(clickListener);
		virtual3DButton.setOnClickListener(clickListener);
		reverbButton.setOnClickListener(clickListener);
		favoriteButton.setOnClickListener(clickListener);
		playlistButton.setOnClickListener(clickListener);
		lyricsButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);


		menuButton.setOnClickListener(clickListener);
		queueButton.setOnClickListener(clickListener);
		findViewById(R.id.openVideo).setOnClickListener(clickListener);
		if (theme == THEME_2) {
			// Lays the round buttons out on a circle around the slider
			findViewById(R.id.sliderOuter).addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
					// The slider is treated as a square of its width, centred horizontally, with
					// its top at t. For example, a width of 600 px, a button height of 120 px and
					// 10 dp of 30 px give a radius of 300 + 60 + 30 = 390. Each button keeps its
					// own angle on that circle.
					final int cX = view.getWidth() / 2;
					final int cY = t + view.getWidth() / 2;
					final int radius = view.getWidth() / 2 + favoriteButton.getHeight() / 2 + AndroidUtils.dpToPx(10);
					favoriteButton.placeOnCircle(cX, cY, radius, favoriteButton.getAngleInDegree());
					shuffleButton.placeOnCircle(cX, cY, radius, shuffleButton.getAngleInDegree());
					repeatButton.placeOnCircle(cX, cY, radius, repeatButton.getAngleInDegree());
					virtual3DButton.placeOnCircle(cX, cY, radius, virtual3DButton.getAngleInDegree());
					reverbButton.placeOnCircle(cX, cY, radius, reverbButton.getAngleInDegree());
				}
			});
		}
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the callback runs once, on the first global layout.
				PanelMusicPlayer.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (isInEditMode())
					return;
				// Asks the engine to push its current state to the audio player panel once the
				// views have been laid out.
				if (Engine.getInstance() != null)
					Engine.getInstance().refreshForPanel(PanelHolder.PanelKind.AudioPlayer);
			}
		});
		findViewById(R.id.heroContainer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PanelPurchaseOption.show(MainActivity.getInstance());
			}
		});
        // Purchased users get no banner area. onVisibilityChanged still requests banners into the
        // hidden view.
        findViewById(R.id.adView).setVisibility(AppService.getInstance().purchased ? View.GONE : View.VISIBLE);
    }

	// Binds each given page to one song. A null song shows the spinner, "...." text and no image.
	// A real song hides the spinner, loads artwork and sets the labels. The artwork key is stored
	// as the image view's tag, so rebinding the same song skips reloading.
	private static void bindPageViews(View[] pages, final Engine.Song song, final boolean rounded, final int cornerRadius) {
		if (pages == null || pages.length == 0)
			return;
		for (int i=0; i<pages.length; i++) {
			final View view = pages[i];
			if (song == null) {
				((ProgressBar) view.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
				final XImageView artView = view.findViewById(R.id.albumArt);
				artView.clearImage();
				artView.setTag(null);
				((TextView) view.findViewById(R.id.info_title)).setText("....");
				((TextView) view.findViewById(R.id.info_artist)).setText("....");
				((TextView) view.findViewById(R.id.info_album)).setText("....");
			}
			else {
				((ProgressBar) view.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
				final XImageView artView = view.findViewById(R.id.albumArt);
				// The key is the artwork CRC when present. Otherwise it is a placeholder resource
				// chosen from the path when id is -1, or from the id.
				final Object artKey = song.artworkCrc != null ? song.artworkCrc : CommonUtils.getPlaceholderArtRes(song.id == -1L ? song.path : song.id);
				if (!artKey.equals(artView.getTag())) {
					artView.setTag(artKey);
					// Loading is asynchronous. The callback compares the view's tag with this key,
					// so a late result for a song the page has since moved away from, or a cleared
					// page, is dropped.
					song.loadArtwork(view.getContext(), rounded, cornerRadius, artView.getWidth() / 2, new Engine.Song.ArtworkCallback() {
						@SuppressLint("UseCompatLoadingForDrawables")
						@Override
						public void onArtworkReady(Drawable result) {
							Object tag = artView.getTag();
							if (tag == null)
								return;
							if (tag.equals(artKey)){
								artView.setImageDrawable(result);
							}
						}
					});
				}
				// A song with no title shows its file name without extension.
				String title = (song.title == null) ? AndroidUtils.getFileNameWithoutExtension(new File(song.path)) : song.title;
				String artist = CommonUtils.getOrUnknown(song.artist);
				String album = CommonUtils.getOrUnknown(song.album);

				TextView tv = view.findViewById(R.id.info_title);
				// Text is set only when it differs, so setSelected(true), which lets a
				// marquee-ellipsized TextView scroll, is not retriggered on every rebind.
				if (!tv.getText().equals(title)){
					tv.setText(title);
					tv.setSelected(true);
				}
				tv = view.findViewById(R.id.info_artist);
				if (!tv.getText().equals(artist)){
					tv.setText(artist);
					tv.setSelected(true);
				}
				tv = view.findViewById(R.id.info_album);
				if (!tv.getText().equals(album)){
					tv.setText(album);
					tv.setSelected(true);
				}
			}
		}
	}

	// Closes the queue first, then the menu, one per press. Returns false when neither is showing,
	// so the caller handles back itself.
	public boolean handleBackPressed(){
		if (PanelQueue.isShowing()){
			PanelQueue.hide();
			return true;
		}
		if (PanelMenu.isShowing()){
			PanelMenu.dismissAnimated(null);
			return true;
		}
		return false;
	}

	@Override
	public void onSongLoaded(Engine.Song song) {
		this.setFileInfo(song);
		// Pairs with onQueueUpdated, which sets the queue panel paused.
		PanelQueue.setPaused(false);
	}

	@Override
	public void onSeekbarProgress(String path, int percentDone) {
		if (theme == THEME_2){
			// Theme 2 only. The percent is scaled to the bar's maximum: with a maximum of 240000
			// and 50 percent, the secondary progress becomes 120000.
			curvedSeekbar.setSecondaryProgress(Math.round(curvedSeekbar.getMax() * percentDone / 100f), true);
		}
	}

	@Override
	public void onRepeatModeChanged(Engine.RepeatMode repeatMode) {
		// Each repeat mode picks its white icon, and getThemeIconResource maps it to the theme's
		// variant.
		if (repeatMode == Engine.RepeatMode.Off)
			repeatButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_repeat_off_white_24dp));
		else if (repeatMode == Engine.RepeatMode.All)
			repeatButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_repeat_white_24dp));
		else if (repeatMode == Engine.RepeatMode.One)
			repeatButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_repeat_one_white_24dp));
	}

	// Exceptions from loading or colouring are logged rather than thrown into the favourite
	// callback.
	private void updateFavoriteIcon(boolean fav){
		try {
			favoriteButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_favorite_white_24dp));
			favoriteButton.setColorReplaceWith(getResources().getColor(fav ? R.color.selectedButtonColor : R.color.disabledButtonColor));
		}catch (Exception E){
			CommonUtils.logException(E);
		}
	}


	@Override
	public void onTrackClosed(String path) {
		playPauseButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_play_white_24dp));
	}

	// Static, so it reads the theme and resources through getInstance and needs a live panel. Each
	// of the three themes gives the selected or disabled colour; yellow is returned only for a
	// null theme.
	private static int getIconColor(boolean selected){
		if (getInstance().theme == PanelMusicPlayer.Theme.THEME_1 || getInstance().theme == PanelMusicPlayer.Theme.THEME_2|| getInstance().theme == PanelMusicPlayer.Theme.THEME_3)
			return getInstance().getResources().getColor(selected ? R.color.selectedButtonColor : R.color.disabledButtonColor);
		return Color.YELLOW;
	}

	@Override
	public void onShuffleModeChanged(Engine.ShuffleMode shuffleMode) {
		if (shuffleMode == Engine.ShuffleMode.ON)
			shuffleButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_shuffle_white_24dp));
		else if (shuffleMode == Engine.ShuffleMode.OFF)
			shuffleButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_shuffle_off_white_24dp));
		// After the shuffle icon changes, the side pages are rebound from the current song's
		// previous and next links. Without a current song they are left alone.
		Engine.Song song = Engine.getInstance().getCurrentSong();
		if (song == null) return;
		bindPageViews(albumArtPager.getPagePrevious(), song.previous, albumArtPager.isAlbumRounded(), albumArtPager.getCornerRadius());
		bindPageViews(albumArtPager.getPageNext(), song.next, albumArtPager.isAlbumRounded(), albumArtPager.getCornerRadius());
	}

	@Override
	public void onPlayStateChanged(String path, boolean isPlaying) {
		playPauseButton.setImageResourceThroughGlide(getThemeIconResource(isPlaying ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_white_24dp));
	}

	@Override
	public void onQueueUpdated(boolean newList) {
		// onSongLoaded clears this again when the next song loads.
		PanelQueue.setPaused(true);
		// On a new list the neighbours are left as they are. onShuffleModeChanged
		// rebinds them.
		if (newList == false){
			Engine.Song song = Engine.getInstance().getCurrentSong();
			bindPageViews(albumArtPager.getPagePrevious(), song.previous, albumArtPager.isAlbumRounded(), albumArtPager.getCornerRadius());
			bindPageViews(albumArtPager.getPageNext(), song.next, albumArtPager.isAlbumRounded(), albumArtPager.getCornerRadius());
		}
	}

	@Override
	public void onEffectChanged(boolean presetChanged, String presetName, Integer band, Class sender) {
		// For changes that are not a preset change, only the Virtual3D and ReverbLevel ids
		// carried in band update these buttons.
		if (!presetChanged)
			if (band != DSPManager.BandLimit.Virtual3D.id && band != DSPManager.BandLimit.ReverbLevel.id)
				return;
		// Icons are loaded lazily the first time an effect event arrives. Afterwards only the tint
		// changes.
		if (((ImageView) virtual3DButton).getDrawable() == null)
			virtual3DButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_virtual3d_white_24dp));
		if (((ImageView)reverbButton).getDrawable() == null)
			reverbButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_reverb_enabled_white_24dp));
		// The tint reflects whether each DSP band is enabled, through getIconColor.
		virtual3DButton.setColorReplaceWith(getIconColor(Engine.getInstance().getDspManager().isEnabled(DSPManager.BandLimit.Virtual3D.id)));
		reverbButton.setColorReplaceWith(getIconColor(Engine.getInstance().getDspManager().isEnabled(DSPManager.BandLimit.ReverbLevel.id)));
	}

	@Override
	public void onUiRefresh() {

	}

	@Override
	public void onTrackOpening() {

	}

	@Override
	public void onError(Engine.PlayerError playerStatus) {

	}

	@Override
	public void onWaveformSamples(String path, boolean portrait, int bucketOffset, short[] buckets, int bucketsAdded) {
		// Waveform data applies to the linear seekbar only, and only once that bar reports ready.
		if (theme == THEME_1 || theme == THEME_3) {
			if (seekBar.isReady()) {
				// Samples go to the waveform only when portrait matches the current portrait check.
				// Otherwise the engine is asked to restart its normalizer.
				if (portrait == CommonUtils.isUiOrientationPortrait())
					seekBar.addSamples(bucketOffset, buckets, bucketsAdded);
				else
					Engine.getInstance().requestNormalizerRestart();
			}
		}
	}

	@Override
	public void onPositionUpdate(String path, long positionMs, long durationMs) {
		// Linear themes ignore updates while the user holds the thumb. Theme 2 checks the curved
		// bar's own dragging state instead of the seeking flag.
		if (theme == THEME_1 || theme == THEME_3) {
			if (seeking)
				return;
			if (seekBar.isReady())
				seekBar.setCurrentDuration(positionMs);
		}
		else if (theme == THEME_2){
			if (curvedSeekbar.isDragging())
				return;
			refreshCurvedSeekbar();
		}
	}

	// Rebuilds the whole curved bar from the engine: maximum is the song length, progress is the
	// playback position, left text is elapsed time, centre text is audio info, right text is total
	// time. Only the last call passes true.
	private void refreshCurvedSeekbar(){
		Engine engine = Engine.getInstance();
		if (engine == null)
			return;
		Engine.Song song = engine.getCurrentSong();
		if (song == null)
			return;
		curvedSeekbar.setMax(song.durationMs, false);
		curvedSeekbar.setProgress(engine.getPlaybackPositionMs(), false);
		curvedSeekbar.setText(CurvedSeekbar.TextPosition.LEFT, CommonUtils.formatDuration(curvedSeekbar.getProgress()), false);
		curvedSeekbar.setText(CurvedSeekbar.TextPosition.CENTER, formatAudioInfo(song), false);
		curvedSeekbar.setText(CurvedSeekbar.TextPosition.RIGHT, CommonUtils.formatDuration(curvedSeekbar.getMax()), true);
	}

	// Drag state captured in onPress. verticalSwipe is null before any middle-zone vertical move,
	// true after a downward drag and false after an upward one. swipeHandled is set when the drag
	// reverses against the recorded direction.
	private float startTranslationY = 0;
	private Boolean verticalSwipe = null;
	private static WeakReference<PanelMusicPlayer> sInstance = null;
	public static PanelMusicPlayer getInstance(){ return sInstance == null ? null : sInstance.get(); }
	int startMusicVolume = 0;
	int startOtherVolume = 0;
	boolean swipeHandled = false;
	private AndroidUtils.Size screenSize;
	// Vertical swipes at the right edge change the music volume, at the left edge the engine's stream volume,
	// and in the middle they drag the panel to switch to another panel
	private SwipeGestureDetector.SwipeListener gestureListener = new SwipeGestureDetector.SwipeListener() {
		@Override
		public void onPress(Point pressedDownAt) {
			// Snapshots the panel offset, screen size and both stream volumes, so each move
			// computes absolute values from the press point instead of accumulating steps.
			startTranslationY = PanelMusicPlayer.getInstance().getTranslationY();
			verticalSwipe = null;
			swipeHandled = false;
			screenSize = AndroidUtils.getScreenSize(getContext());
			AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			startMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			startOtherVolume = audio.getStreamVolume(Engine.getDefaultValue());
		}

		@Override
		public boolean onMoveUp(Point pressedDownAt, Point currPointAt) {
			// No gesture handling while panelHolder animates, but the move is still reported as
			// consumed.
			if (MainActivity.getInstance().panelHolder.isAnimating())
				return true;

			if (currPointAt.y == pressedDownAt.y)
				return false;

			// The right 17.5% of the screen width controls STREAM_MUSIC and the left 17.5%
			// controls the Engine.getDefaultValue() stream. For example, at 1080 px width the right zone
			// starts past x = 891 and the left zone ends below x = 189.
			if (pressedDownAt.x > screenSize.width * .825f){
				AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// One volume step per height/max/2 pixels. With a height of 1800 px and a maximum
				// of 15, a step is 60 px, so dragging up 180 px adds 3 to the starting volume.
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, startMusicVolume + Math.round((float)(pressedDownAt.y - currPointAt.y) / ((float)PanelMusicPlayer.getInstance().getHeight() / (float)maxVolume / 2f)), AudioManager.FLAG_SHOW_UI);
			}
			else if (pressedDownAt.x < screenSize.width * .175f){
				AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audio.getStreamMaxVolume(Engine.getDefaultValue());
				audio.setStreamVolume(Engine.getDefaultValue(), startOtherVolume + Math.round((float)(pressedDownAt.y - currPointAt.y) / ((float)PanelMusicPlayer.getInstance().getHeight() / (float)maxVolume / 2f)), AudioManager.FLAG_SHOW_UI);
			}
			else {
				if (MainActivity.getInstance().panelHolder.isAnimating())
					return true;
				if (verticalSwipe == null || verticalSwipe == true) {
					int accumulatedMovementScaled = currPointAt.y - pressedDownAt.y;
					// Integer division damps the drag to a third. A 600 px upward drag gives -200,
					// which is clamped to -150.
					float requestedOffset = startTranslationY + accumulatedMovementScaled / 3;
					if (requestedOffset < -150f)
						requestedOffset = -150f;
					PanelMusicPlayer.getInstance().setTranslationY(requestedOffset);
					// Upward movement records false, which makes onRelease open the sound effects
					// panel. Downward movement records true, which opens the music library.
					verticalSwipe = false;
				}
				else
					swipeHandled = true;
			}
			return true;
		}

		@Override
		public void onRelease(Point pressedDownAt, SwipeGestureDetector.Direction direction) {
			// Horizontal releases are left to the pager. A reversed drag restores the player
			// panel. Otherwise the recorded direction picks the library or the sound effects
			// panel, and a press with no vertical move does nothing.
			if (MainActivity.getInstance().panelHolder.isAnimating())
				return;
			if (direction == SwipeGestureDetector.Direction.MovingLeft || direction == SwipeGestureDetector.Direction.MovingRight)
				return;
			if (swipeHandled)
				MainActivity.getInstance().panelHolder.showMusicPlayer();
			else if (verticalSwipe != null){
				if (verticalSwipe)
					MainActivity.getInstance().panelHolder.showMusicLibrary();
				else
					MainActivity.getInstance().panelHolder.showSoundEffects();
			}
		}

		// Horizontal moves are not consumed here.
		@Override
		public boolean onMoveLeft(Point pressedDownAt, Point currPointAt) {
			return false;
		}

		@Override
		public boolean onMoveRight(Point pressedDownAt, Point currPointAt) {
			return false;
		}

		@Override
		public boolean onMoveDown(Point pressedDownAt, Point currPointAt) {
			if (MainActivity.getInstance().panelHolder.isAnimating())
				return true;

			if (currPointAt.y == pressedDownAt.y)
				return false;

			// Mirror of onMoveUp. Here the drag distance is negative, so the same formula lowers
			// the volume, and the panel offset is clamped at +150 instead of -150.
			AndroidUtils.Size size = AndroidUtils.getScreenSize(getContext());
			if (pressedDownAt.x > size.width * .825f){
				AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, startMusicVolume + Math.round((float)(pressedDownAt.y - currPointAt.y) / ((float)getHeight() / (float)maxVolume / 2f)), AudioManager.FLAG_SHOW_UI);
			}
			else if (pressedDownAt.x < size.width * .175f){
				AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
				int maxVolume = audio.getStreamMaxVolume(Engine.getDefaultValue());
				audio.setStreamVolume(Engine.getDefaultValue(), startOtherVolume + Math.round((float)(pressedDownAt.y - currPointAt.y) / ((float)getHeight() / (float)maxVolume / 2f)), AudioManager.FLAG_SHOW_UI);
			}
			else {
				if (MainActivity.getInstance().panelHolder.isAnimating())
					return true;
				if (verticalSwipe == null || verticalSwipe == false) {
					int accumulatedMovementScaled = currPointAt.y - pressedDownAt.y;
					float requestedOffset = startTranslationY + accumulatedMovementScaled / 3;
					if (requestedOffset > 150f)
						requestedOffset = 150f;
					PanelMusicPlayer.getInstance().setTranslationY(requestedOffset);
					verticalSwipe = true;
				}
				else
					swipeHandled = true;
			}
			return true;
		}
	};

	// Themes 2 and 3 use their own layouts only in portrait and fall back to the theme 1 layout
	// otherwise. A null theme yields 0.
	protected int getLayoutResourceId(){
		if (theme == THEME_1)
			return R.layout.ui_music_player_theme_1;
		else if (theme == THEME_2){
			if (CommonUtils.isUiOrientationPortrait())
				return R.layout.ui_music_player_theme_2_1;
			else
				return R.layout.ui_music_player_theme_1;
		}
		else if (theme == THEME_3){
			if (CommonUtils.isUiOrientationPortrait())
				return R.layout.ui_music_player_theme_3_1;
			else
				return R.layout.ui_music_player_theme_1;
		}
		return 0;
	}
	// Locale.US keeps a dot as the decimal separator. For example, 44100 Hz stereo at 320 kbps
	// gives "44.1KHz   :::   STEREO   :::   320Kbps", and a bitrate of 0 or less drops the last
	// part.
	protected String formatAudioInfo(Engine.Song song){
		return song.bitrate > 0 ?
				String.format(Locale.US, "%.1fKHz   :::   %s   :::   %dKbps", song.sampleRate / 1000f, (song.channelCount == 1) ? "MONO" : "STEREO", song.bitrate) :
				String.format(Locale.US, "%.1fKHz   :::   %s", song.sampleRate / 1000f, (song.channelCount == 1) ? "MONO" : "STEREO") ;
	}
	// Maps a white icon id to the theme's variant. Theme 1 swaps repeat and shuffle icons in
	// portrait and reverb and Virtual3D icons otherwise, and returns any other id unchanged.
	// Themes 2 and 3 return 0 for ids not listed, as does a null theme.
	protected int getThemeIconResource(int icon){
		if (theme == THEME_1) {
			if (CommonUtils.isUiOrientationPortrait()) {
				if (icon == (R.drawable.ic_repeat_off_white_24dp))
					return R.drawable.ic_repeat_off_selected_24dp;
				else if (icon == (R.drawable.ic_shuffle_off_white_24dp))
					return R.drawable.ic_shuffle_off_selected_24dp;
				else if (icon == (R.drawable.ic_repeat_white_24dp))
					return R.drawable.ic_repeat_selected_24dp;
				else if (icon == (R.drawable.ic_shuffle_white_24dp))
					return R.drawable.ic_shuffle_selected_24dp;
				else if (icon == (R.drawable.ic_repeat_one_white_24dp))
					return R.drawable.ic_repeat_one_selected_24dp;
				else
					return icon;
			}
			else {
				if (icon == (R.drawable.ic_reverb_enabled_white_24dp))
					return R.drawable.ic_reverb_selected_24dp;
				else if (icon == (R.drawable.ic_virtual3d_white_24dp))
					return R.drawable.ic_virtual3d_selected_24dp;
				else
					return icon;
			}
		}
		else if (theme == THEME_2 || theme == THEME_3){
			if (icon == (R.drawable.ic_pause_white_24dp))
				return R.drawable.ic_pause_white_24dp;
			else if (icon == (R.drawable.ic_fast_rewind_white_24dp))
				return R.drawable.ic_fast_rewind_white_24dp;
			else if (icon == (R.drawable.ic_playlist_play_white_24dp))
				return R.drawable.ic_playlist_play_white_24dp;
			else if (icon == (R.drawable.ic_play_white_24dp))
				return R.drawable.ic_play_white_24dp;
			else if (icon == (R.drawable.ic_fast_forward_white_24dp))
				return R.drawable.ic_fast_forward_white_24dp;
			else if (icon == R.drawable.ic_share_white_24dp)
				return R.drawable.ic_share_white_24dp;
			else if (icon == (R.drawable.ic_repeat_none_white_24dp))
				return R.drawable.ic_repeat_none_selected_24dp;
			else if (icon == (R.drawable.ic_repeat_off_white_24dp))
				return R.drawable.ic_repeat_off_selected_24dp;
			else if (icon == (R.drawable.ic_repeat_white_24dp))
				return R.drawable.ic_repeat_selected_24dp;
			else if (icon == (R.drawable.ic_repeat_one_white_24dp))
				return R.drawable.ic_repeat_one_selected_24dp;
			else if (icon == (R.drawable.ic_shuffle_off_white_24dp))
				return R.drawable.ic_shuffle_off_selected_24dp;
			else if (icon == (R.drawable.ic_shuffle_white_24dp))
				return R.drawable.ic_shuffle_selected_24dp;
			else if (icon == (R.drawable.ic_virtual3d_enabled_white_24dp) || icon == (R.drawable.ic_virtual3d_white_24dp))
				return R.drawable.ic_virtual3d_selected_24dp;
			else if (icon == (R.drawable.ic_reverb_white_24dp) || icon == (R.drawable.ic_reverb_enabled_white_24dp))
				return R.drawable.ic_reverb_selected_24dp;
			else if (icon == (R.drawable.ic_favorite_white_24dp))
				return R.drawable.ic_favorite_white_24dp;
		}
		return 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears the static reference on detach, so getInstance returns null afterwards.
		if (sInstance != null)
			sInstance.clear();
		sInstance = null;
	}

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Only the panel itself becoming visible resets the navigation bar colour. The banner
		// check uses the panel's own visibility on any change, and skips loading while a video
		// player activity instance exists.
		if (changedView.equals(this) && visibility == VISIBLE)
			CommonUtils.setNavigationBarColor(0);
		if (getVisibility() == View.VISIBLE)
			if (VideoPlayerViewActivity.getInstance() == null)
				AdManager.loadBanner((ViewGroup) findViewById(R.id.adView));
	}

	// Called for each loaded song. It recolours the favourite heart from FavouriteTracks, resets
	// the theme's seekbar and rebinds all three art pages, so the neighbours follow the new
	// current song.
	protected void setFileInfo(Engine.Song song){
		if (song == null)
			return;
		favoriteButton.setImageResourceThroughGlide(getThemeIconResource(R.drawable.ic_favorite_white_24dp));
		favoriteButton.setColorReplaceWith(getResources().getColor(FavouriteTracks.isFavourite(song.path) ?  R.color.selectedButtonColor : R.color.disabledButtonColor));

		if (theme == THEME_1 || theme == THEME_3) {
			infoText.setText(formatAudioInfo(song));
			// A linear bar that is not ready yet keeps its old state, and no refresh is requested.
			if (seekBar.isReady()) {
				seekBar.setTotalDuration(song.durationMs);
				seekBar.setCurrentDuration(0l);
				seekBar.clearWaveform();
				Engine.getInstance().requestSeekbarRefresh();
			}
		}
		else if (theme == THEME_2){
			refreshCurvedSeekbar();
		}

		bindPageViews(albumArtPager.getPagePrevious(), song.previous, albumArtPager.isAlbumRounded(), albumArtPager.getCornerRadius());
		bindPageViews(albumArtPager.getPageCurrent(), song, albumArtPager.isAlbumRounded(), albumArtPager.getCornerRadius());
		bindPageViews(albumArtPager.getPageNext(), song.next, albumArtPager.isAlbumRounded(), albumArtPager.getCornerRadius());
	}

	// Only the linear seekbar recolours; theme 2 does nothing here.
	public void refreshSeekBar() {
		if (theme == THEME_1 || theme == THEME_3)
			seekBar.refreshColors();
		else if (theme == THEME_2){
		}
	}

	// Empty hook that the click listener calls after handling every click, for subclasses to
	// override.
	protected void onViewClicked(View view){

	}
}

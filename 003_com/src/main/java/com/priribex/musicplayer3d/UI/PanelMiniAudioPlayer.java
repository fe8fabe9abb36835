/*
 * Shows the current track's title, album, artist and artwork in a compact bar and forwards its
 * buttons to the shared playback engine. The constructor inflates the layout, looks up the child
 * views and attaches one shared click handler to the buttons. updateControls runs once in the
 * constructor, and both it and updateTrackInfo refresh the purchase buttons and track display when
 * called again. Each button tap looks up the engine singleton at that moment instead of holding a
 * reference. A touch that ends on the panel's own area is reported through ControlListener.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AdManager;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.FloatingPlayerWindow;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.PurchaseOptionsPanel;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.VideoPlayerView;

public class PanelMiniAudioPlayer extends RelativeLayout
{

    private XImageView albumArtView = null;

    private TextView trackNameView = null;

    private TextView albumNameView = null;

    private TextView artistNameView = null;

    private XImageView playPauseButton = null;

    private XImageView nextTrackButton = null;

    private XImageView previousTrackButton = null;

    /**
     * Set through setListener; onTouchEvent calls it without a null check, so it must be set
     * before the panel receives a touch that ends.
     */
    private ControlListener controlListener = null;

    private String trackNameText = "";
    private String albumNameText = "";
    private String artistNameText = "";

    private XImageView showVideoButton;

    private Button playOfflineButton;
    private Button clearButton;

    public interface ControlListener
    {
        void onTouchRelease();
    }

    public void setListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    /**
     * Lookups of the clear, offline, video and track-skip views are null-checked. The play/pause
     * button and the text views are used directly, so the layout must contain them.
     */
    public PanelMiniAudioPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.panel_mini_audio_player, this, true);

        albumArtView = (XImageView) findViewById(R.id.imageView_AlbumArt);

        trackNameView = (TextView) findViewById(R.id.textView_TrackName);
        albumNameView = (TextView) findViewById(R.id.textView_AlbumName);
        artistNameView = (TextView) findViewById(R.id.textView_ArtistName);

        playPauseButton = (XImageView) findViewById(R.id.imageView_PlayPause);
        showVideoButton = (XImageView) findViewById(R.id.imageView_ShowVideoWindow);
        nextTrackButton = (XImageView) findViewById(R.id.imageView_NextTrack);
        previousTrackButton = (XImageView) findViewById(R.id.imageView_PreviousTrack);

        playOfflineButton = (Button)findViewById(R.id.button_PlayOffline);
        if (playOfflineButton != null) playOfflineButton.setOnClickListener(clickHandler);

        clearButton = (Button)findViewById(R.id.button_Clear);
        if(clearButton != null) clearButton.setOnClickListener(clickHandler);

        // Runs after both purchase buttons are looked up, since updateControls changes nothing
        // unless both exist.
        updateControls();

        // clickHandler is a field initializer, and Java runs those before the constructor body, so
        // it is already set here and on the listeners attached above.
        playPauseButton.setOnClickListener(clickHandler);
        if (showVideoButton != null) showVideoButton.setOnClickListener(clickHandler);
        if (nextTrackButton != null) nextTrackButton.setOnClickListener(clickHandler);
        if (previousTrackButton != null) previousTrackButton.setOnClickListener(clickHandler);
    }

    /**
     * Shows the clear and offline buttons unless the service reports a purchase. A missing service
     * counts as not purchased, and if either button is absent from the layout nothing changes.
     */
    public void updateControls()
    {
        if (clearButton != null && playOfflineButton != null)
        {
            AppService appService = AppService.getInstance();
            if (appService != null && appService.purchased)
            {
                clearButton.setVisibility(GONE);
                playOfflineButton.setVisibility(GONE);
            }
            else
            {
                clearButton.setVisibility(VISIBLE);
                playOfflineButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Pulls the current track from the engine and refreshes the text, artwork, play/pause icon and
     * video button; setArtwork false leaves the artwork as is. A missing track returns before any
     * view changes. Any exception, including one from a null engine, is logged by the catch, so a
     * failed refresh never reaches the caller.
     */
    public void updateTrackInfo(boolean setArtwork)
    {
        try
        {
            PlaybackEngine playbackEngine = PlaybackEngine.getInstanceOrNull();

            PlaybackEngine.TrackInfo trackInfo = playbackEngine.getCurrentTrack();

            if (trackInfo == null) return;

            trackNameView.setText(trackInfo.title);
            albumNameView.setText(AppUtils.nonEmptyOrDefault(trackInfo.album));
            artistNameView.setText(AppUtils.nonEmptyOrDefault(trackInfo.artist));

            // A TextView only scrolls a marquee ellipsize while it is selected, so each line is
            // selected after its text is set.
            trackNameView.setSelected(true);
            albumNameView.setSelected(true);
            artistNameView.setSelected(true);

            if (setArtwork && (albumArtView.getTag() == null
                               || !albumArtView.getTag().equals(trackInfo.filePath)))
            {
                // The tag holds the file path whose artwork is already shown. A repeat for the
                // same path skips this block, while the play/pause icon and video button below
                // are still updated on that call.

                albumArtView.setTag(trackInfo.filePath);

                // Requests an image sized to 70% of the view's current width, e.g. 200 px wide
                // gives 140. The tag is set before the load starts, so a second call for the same
                // path skips the load even if the first has not finished.
                trackInfo.loadArtwork(getContext(),
                                      false,
                                      0,
                                      Math.round(albumArtView.getWidth() * 0.7f),
                                      new PlaybackEngine.TrackInfo.ArtworkCallback() {
                    @Override public void onLoaded(final Drawable drawable)
                    {
                        // Runs a 600 ms linear fade with no delay. The listener sets the drawable
                        // on whatever animation event it receives, without checking the event
                        // type.
                        AppUtils.fadeOutThenIn(albumArtView,
                                               0L,
                                               600L,
                                               new LinearInterpolator(),
                                               new AppUtils.AnimationListener() {
                            @Override public void onAnimationEvent(Animator animation,
                                                                   AppUtils.AnimationEvent event)
                            {
                                albumArtView.setImageDrawable(drawable);
                            }
                        });
                    }
                });
            }

            // Shows the pause icon while the engine is playing and the play icon in every other
            // state.
            playPauseButton.setImageResourceThroughGlide(
                    playbackEngine.getPlayState() == PlaybackEngine.PlayState.Playing ?
                    R.drawable.pause_track : R.drawable.play_track);

            showVideoButton.setVisibility(VideoPlayerView.canOpenVideo(trackInfo.filePath) ?
                                          View.VISIBLE :
                                          View.GONE);
        }
        catch (Exception lastException)
        {
            AppUtils.logException(lastException);
        }
    }

    /**
     * Consumes every event so the view keeps receiving the gesture through ACTION_UP, and reports
     * only the release. Touches taken by the child buttons do not reach here.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            controlListener.onTouchRelease();
        }
        return true;
    }

    /**
     * The play/pause, next and previous buttons are matched against the fields, the rest by view
     * id.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override public void onClick(View v)
        {
            if (v.equals(playPauseButton))
            {
                PlaybackEngine playbackEngine = PlaybackEngine.getInstanceOrNull();

                if (playbackEngine == null) return;

                // An interstitial is shown only when the tap pauses playback, and before the
                // toggle.
                if (playbackEngine.getPlayState() == PlaybackEngine.PlayState.Playing)
                {
                    AdManager.showInterstitial();
                }

                playbackEngine.togglePlayPause(false, null);
            }
            else if (v.equals(nextTrackButton))
            {
                PlaybackEngine playbackEngine = PlaybackEngine.getInstanceOrNull();

                if (playbackEngine == null) return;

                playbackEngine.playNavigation(
                        PlaybackEngine.TrackNavigation.Next,
                        false,
                        true,
                        false);
            }
            else if (v.equals(previousTrackButton))
            {
                PlaybackEngine playbackEngine = PlaybackEngine.getInstanceOrNull();

                if (playbackEngine == null) return;

                playbackEngine.playNavigation(
                        PlaybackEngine.TrackNavigation.Previous,
                        false,
                        true,
                        false);
            }
            else if (v.getId() == R.id.imageView_ShowVideoWindow)
            {
                // Opens the floating video window only when none exists, so a tap while one is
                // open does nothing.
                if (FloatingPlayerWindow.getInstance() == null)
                {
                    FloatingPlayerWindow.show();
                }
            }
            else if (v.getId() == R.id.button_Clear)
            {
                // Hides both buttons for this panel only; the next updateControls call shows them
                // again unless a purchase is recorded.
                clearButton.setVisibility(GONE);
                playOfflineButton.setVisibility(GONE);
            }
            else if (v.getId() == R.id.button_PlayOffline)
            {
                PurchaseOptionsPanel.showPurchaseDialog(MainActivity.getInstance());
            }
        }
    };

    int accentColor = 0xFFFF0000;

}

/*
 * Shows a compact now-playing bar with the current Engine song's title, artist, album, artwork and
 * play state. Its buttons control playback, open the floating video player or lead to purchase.
 * Callers push changes in through updateTrackInfo and updateButtonVisibility; nothing shown here
 * listens for Engine events itself. Taps on the bar outside its buttons are passed to
 * TouchListener.onTap, so setListener must be called before the first tap arrives.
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

import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.FloatingPlayer;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.VideoPlayerView;
import com.priribex.musicplayer3d.ads.AdManager;

public class PanelMiniAudioPlayer extends RelativeLayout {

    private XImageView albumArt = null;
    private TextView titleText = null;
    private TextView artistText = null;
    private TextView extraText = null;
    private XImageView playPauseButton = null;
    private XImageView videoButton;
    private XImageView nextButton = null;
    private XImageView previousButton = null;
    private Button purchaseButton;
    private Button dismissButton;
    /**
     * Receives onTap on each ACTION_UP that reaches the bar; it is null until setListener is
     * called.
     */
    private TouchListener listener = null;

    /**
     * Only playPauseButton is used without a null check, so a layout that lacks the other buttons
     * still works. The clickListener field initializer has run before this body, so each button
     * gets a non-null listener.
     */
    public PanelMiniAudioPlayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_miniaudioplayer, this, true);

        this.albumArt = (XImageView)findViewById(R.id.imageView_ArtWork);
        this.titleText = (TextView)findViewById(R.id.textView_Title);
        this.artistText = (TextView)findViewById(R.id.textView_Caption2);
        this.extraText = (TextView)findViewById(R.id.textView_Caption3);
        this.playPauseButton = (XImageView)findViewById(R.id.imageView_PlayPause);
        this.videoButton = (XImageView)findViewById(R.id.videoPlayButton);
        this.nextButton = (XImageView)findViewById(R.id.imageView_Next);
        this.previousButton = (XImageView)findViewById(R.id.imageView_Previous);

        this.purchaseButton = (Button)findViewById(R.id.purchaseButton);
        if (this.purchaseButton != null) {
            this.purchaseButton.setOnClickListener(clickListener);
        }
        this.dismissButton = (Button)findViewById(R.id.dismissButton);
        if (this.dismissButton != null) {
            this.dismissButton.setOnClickListener(clickListener);
        }
        updateButtonVisibility();

        this.playPauseButton.setOnClickListener(clickListener);
        if (this.videoButton != null) this.videoButton.setOnClickListener(clickListener);
        if (this.nextButton != null) this.nextButton.setOnClickListener(clickListener);
        if (this.previousButton != null) this.previousButton.setOnClickListener(clickListener);
    }

    /**
     * Acts only when both the purchase and dismiss buttons exist. A missing AppService counts as
     * not purchased, so both buttons are shown.
     */
    public void updateButtonVisibility() {
        if ((this.dismissButton == null) || (this.purchaseButton == null)) return;

        AppService appService = AppService.getInstance();
        if ((appService != null) && (appService.purchased)) {
            this.dismissButton.setVisibility(View.GONE);
            this.purchaseButton.setVisibility(View.GONE);
        }
        else {
            this.dismissButton.setVisibility(View.VISIBLE);
            this.purchaseButton.setVisibility(View.VISIBLE);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Play/pause, next and previous are matched by view identity; the other buttons are
            // matched by id.
            if (view.equals(playPauseButton) == true) {
                Engine engine = Engine.getInstance();
                if (engine == null) return; //We should never encounter that, but let us just be safe
                // The interstitial is requested only when playback is about to pause, and before
                // the toggle.
                if (engine.getPlayerState() == Engine.PlayerState.Playing) {
                    AdManager.showInterstitial();
                }
                engine.togglePlayPause(false, null);
            }
            else if (view.equals(nextButton) == true) {
                if (Engine.getInstance() != null) Engine.getInstance().changeTrack(Engine.TrackTarget.Next, false, true, false);
            }
            else if (view.equals(previousButton) == true) {
                if (Engine.getInstance() != null) Engine.getInstance().changeTrack(Engine.TrackTarget.Previous, false, true, false);
            }
            else if (view.getId() == R.id.videoPlayButton) {
                // There is no canOpenVideo check here because updateTrackInfo hides this button
                // when the song has no video.
                if (FloatingPlayer.getInstance() == null) {
                    FloatingPlayer.start();
                }
            }
            else if (view.getId() == R.id.dismissButton) {
                // Hides both buttons on this bar only; the next updateButtonVisibility call shows
                // them again unless the user has purchased.
                dismissButton.setVisibility(View.GONE);
                purchaseButton.setVisibility(View.GONE);
            }
            else if (view.getId() == R.id.purchaseButton) {
                PanelPurchaseOption.show(MainActivity.getInstance());
            }
        }
    };

    /**
     * Rewrites the three text views and marks each as selected on every call. If there is no
     * current song, it returns before touching the play/pause icon or the video button. Any
     * exception, including one from a missing Engine, is logged and swallowed.
     */
    public void updateTrackInfo(boolean bArtWorkToo) {
        try {
            Engine.Song song = Engine.getInstance().getCurrentSong();
            if (song == null) return;

            this.titleText.setText(song.title);
            this.artistText.setText(CommonUtils.getOrUnknown(song.artist));
            this.extraText.setText(CommonUtils.getOrUnknown(song.album));
            this.titleText.setSelected(true);
            this.artistText.setSelected(true);
            this.extraText.setSelected(true);

            if (bArtWorkToo && !((this.albumArt.getTag() != null) && (this.albumArt.getTag().equals(song.path) == true))) {
                // The tag holds the path of the loaded artwork. On a match the artwork reload is
                // skipped, but the play/pause icon and video button updates below still run.
                this.albumArt.setTag(song.path);

                // The requested artwork size is 70 percent of the view's current width, rounded;
                // for example, 200 px gives 140. Before layout the width is 0, so 0 is passed.
                song.loadArtwork(getContext(), false, 0, Math.round(albumArt.getWidth() * 0.70f), new Engine.Song.ArtworkCallback() {
                    @Override
                    public void onArtworkReady(final Drawable artwork) {
                        // The listener sets the drawable on every event it receives without
                        // checking the event type.
                        CommonUtils.animateFadeOutIn(albumArt, 0, 600, new LinearInterpolator(), new CommonUtils.AnimationEventListener() {
                            @Override
                            public void onAnimationEvent(Animator animation, CommonUtils.AnimationEvent event) {
                                albumArt.setImageDrawable(artwork);
                            }
                        });
                    }
                });
            }

            // Shows the pause icon while playing and the play icon otherwise, reflecting the state
            // at the moment of this call.
            this.playPauseButton.setImageResourceThroughGlide(Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing ? R.drawable.controlbutton_pause_light : R.drawable.controlbutton_play_light);
            if (videoButton != null) videoButton.setVisibility(VideoPlayerView.canOpenVideo(song.path)? View.VISIBLE: View.GONE);
        }
        catch(Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Returning true claims the gesture from ACTION_DOWN onward, which is what lets the later
     * ACTION_UP arrive here and call the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            listener.onTap();
        }

        return true;
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public interface TouchListener {
        void onTap();
    }
}

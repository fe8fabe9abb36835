/*
 * Pauses reaction to audio focus for one VAST view controller: when focus is lost while the player
 * from e0() is playing, it logs the event and calls h0() on the controller.
 */
package app.ui.web;

import android.media.AudioManager;

import com.draratix.android.sdk.activity.DraraTixBaseViewController;
import com.draratix.android.sdk.activity.DraraTixVastViewController;
import com.draratix.android.sdk.utility.DraraTixLog;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {
        ((DraraTixBaseViewController) controller).w().runningOnMainThread();
        // -1, -2 and -3 are AudioManager's AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT and
        // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK. Positive focus-gain codes skip this branch, so
        // regaining focus never calls back into the controller.
        if ((focusChange == -3 || focusChange == -2 || focusChange == -1) && controller.e0().isPlaying()) {
            DraraTixLog.d("Audio focus loss while playing video");
            controller.h0();
        }
    }

    public final DraraTixVastViewController controller;

    public AudioFocusListener(DraraTixVastViewController controller) {
        this.controller = controller;
    }

}

/*
 * Runs once the MediaPlayer is prepared. It sets the controller's d0 flag, calls p0(), runs k(),
 * l() and n() on j0 in that order, and then calls i0(). Finally it unregisters itself from the
 * video view.
 */
package app.ui.web;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.draratix.android.sdk.activity.DraraTixBaseViewController;
import com.draratix.android.sdk.activity.DraraTixVastViewController;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer player) {
        ((DraraTixBaseViewController) controller).w().runningOnMainThread();
        DraraTixVastViewController vastController = controller;
        vastController.d0 = true;
        vastController.p0();
        controller.j0.k();
        controller.j0.l();
        controller.j0.n();
        controller.i0();
        // After this the same VideoView will not rerun the sequence on a later prepare unless a
        // listener is registered again.
        view.setOnPreparedListener(null);
    }

    public VideoPreparedListener(DraraTixVastViewController controller, VideoView view) {
        this.controller = controller;
        this.view = view;
    }

    public final DraraTixVastViewController controller;
    public final VideoView view;

}

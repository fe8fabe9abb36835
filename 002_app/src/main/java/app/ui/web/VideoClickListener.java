/*
 * Toggles VAST video playback when the video view is tapped: a playing video goes to o0() and a
 * stopped one to i0(), all through the controller.
 */
package app.ui.web;

import android.view.View;
import android.widget.VideoView;

import com.draratix.android.sdk.activity.DraraTixBaseViewController;
import com.draratix.android.sdk.activity.DraraTixVastViewController;

public final class VideoClickListener implements View.OnClickListener {
    public final DraraTixVastViewController controller;
    public final VideoView view;

    public VideoClickListener(DraraTixVastViewController controller, VideoView view) {
        this.controller = controller;
        this.view = view;
    }

    @Override
    public final void onClick(View clickedView) {
        // Taps are ignored while the controller's A() returns non-null or while its V flag is
        // true; only with A() null and V false does a tap call o0() or i0().
        if (((DraraTixBaseViewController) controller).A() == null) {
            if (!controller.V && view.isPlaying()) {
                controller.o0();
            } else if (!controller.V && !view.isPlaying()) {
                controller.i0();
            }
        }
    }
}

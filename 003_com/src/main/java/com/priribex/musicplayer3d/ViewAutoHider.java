/*
 * Shows a text, with an optional image, as an overlay that appears on each setText() and fades out
 * once the auto-hide delay passes without a new text. setText() makes the view fully opaque and
 * reschedules the hide message; the Handler callback then runs a 250 ms alpha fade to 0 and sets
 * the view GONE. The textVisible flag, set by setText() and cleared when the fade starts, lets a
 * new text cancel a fade that is in progress.
 */
package com.priribex.musicplayer3d;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priribex.musicplayer3d.UI.XControls.XImageView;

public class ViewAutoHider extends FrameLayout {

    private TextView textView;
    private XImageView imageView;
    private boolean textVisible = false;
    private long autoHideDelayMs = 1000;
    private int imageResId = -1;

    public ViewAutoHider(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_auto_hider, this, true);
        this.imageView = (XImageView)findViewById(R.id.imageView);
        this.textView = (TextView)findViewById(R.id.textView);
        setVisibility(GONE);
        // hideHandler is already assigned here, since field initializers run before the
        // constructor body.
        setAutoHideDelay(autoHideDelayMs);
    }

    /**
     * Restarts the countdown from now with the new delay; a zero or negative delay cancels any
     * pending hide and turns auto-hide off.
     */
    public void setAutoHideDelay(long delayMs) {
        hideHandler.removeMessages(0);
        autoHideDelayMs = delayMs;
        if (delayMs>0)
            hideHandler.sendEmptyMessageDelayed(0, delayMs);
        else
            hideHandler.removeMessages(0);
    }

    /**
     * A repeated id is ignored, and 0 clears and hides the image. imageResId starts at -1, so a
     * first call with 0 still takes effect.
     */
    public void setImage(int resId) {
        if (resId==imageResId)
            return;
        imageResId = resId;
        if (resId==0) {
            imageView.clearImage();
            imageView.setVisibility(GONE);
        } else {
            imageView.setImageResourceThroughGlide(resId);
            imageView.setVisibility(VISIBLE);
        }
    }

    public void setText(String text) {
        textView.setText(text);
        textVisible = true;
        setVisibility(VISIBLE);
        setAlpha(1);
        if (hideHandler != null) {
            hideHandler.removeMessages(0);
            if (autoHideDelayMs>0)
                hideHandler.sendEmptyMessageDelayed(0, autoHideDelayMs);
        }
    }

    // Fades the view out; a new setText() during the fade cancels it
    private Handler hideHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            textVisible = false;
            ValueAnimator animator = new ValueAnimator();
            animator.setFloatValues(1, 0);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (textVisible) {
                        animation.cancel();
                        return;
                    }
                    float alpha = (float)animation.getAnimatedValue();
                    setAlpha(alpha);
                    // The fade's last frame is exactly 0, and that frame takes the view out of
                    // layout.
                    if (alpha==0) {
                        setVisibility(GONE);
                    }
                }
            });
            animator.start();
            return false;
        }
    });
}

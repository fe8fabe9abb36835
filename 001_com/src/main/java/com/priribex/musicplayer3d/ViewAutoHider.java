/*
 * A FrameLayout showing an optional image and a text message, which fades out and collapses after
 * a delay. setText shows the view at full opacity and restarts a delayed message 0. When that
 * message fires, the handler animates alpha from 1 to 0 over 250 ms and sets the view GONE at
 * zero. A setText call during the fade cancels the animation. The view starts GONE, and the
 * constructor schedules a hide with the default 1000 ms delay.
 */
package com.priribex.musicplayer3d;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

public class ViewAutoHider extends FrameLayout {
    private XImageView imageView;
    private TextView textView;
    private boolean textVisible = false;
    private long autoHideDelay = 1000;
    private int currentImage = -1;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            textVisible = false;
            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.setFloatValues(1f, 0f);
            valueAnimator.setDuration(250);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // setText has run since the fade began, so the fade stops and the full opacity
                    // set by setText stays.
                    if(textVisible) {
                        animation.cancel();
                        return;
                    }
                    float value = (float) animation.getAnimatedValue();
                    setAlpha(value);
                    // The animator finishes on its end value 0f, so the view collapses on the last
                    // update.
                    if(value==0f)
                    setVisibility(View.GONE);
                }
            });
            valueAnimator.start();
            return false;
        }
    });

    public ViewAutoHider(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_auto_hider, this, true);
        imageView = (XImageView) findViewById(R.id.imageView);
        textView = (TextView) findViewById(R.id.textView);
        setVisibility(View.GONE);
        setAutoHideDelay(autoHideDelay);
    }

    /**
     * Any pending hide is removed first so that only one is ever queued. A delay of zero or less
     * turns auto hiding off, so text then stays until a later delay is set.
     */
    public void setAutoHideDelay(long delayMilli){
        handler.removeMessages(0);
        autoHideDelay = delayMilli;
        if(delayMilli > 0)
            handler.sendEmptyMessageDelayed(0, autoHideDelay);
        else
            handler.removeMessages(0);
    }

    public void setImage(int resourceId){
        // Repeating the same id skips reloading. Id 0 clears the image and hides it, and because
        // currentImage starts at -1, a first call with 0 still clears.
        if(resourceId == currentImage)
            return;
        currentImage = resourceId;
        if(resourceId == 0){
            imageView.clearImage();
            imageView.setVisibility(View.GONE);
        }else {
            imageView.setImageResourceThroughGlide(resourceId);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public void setText(String text){
        textView.setText(text);
        textVisible = true;
        setVisibility(View.VISIBLE);
        setAlpha(1f);
        if(handler!=null) {
            handler.removeMessages(0);
            if(autoHideDelay>0)
            handler.sendEmptyMessageDelayed(0, autoHideDelay);
        }
    }
}

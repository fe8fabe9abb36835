/*
 * Draws a rounded track, a white fill from the left edge to progressX and a centered "Slide To
 * Unlock" label. It calls onUnlocked when a drag that began on the left knob is released within 5
 * px of the right end. The optional auto-reset posts message 0 to resetHandler after resetDelay,
 * which fades the view out and sets it GONE. A touch down cancels that message and releasing
 * reschedules it. show and hide fade alpha over 300 ms, and show arms the auto-reset again once
 * fully visible.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priribex.library.AndroidUtils;

public class SlideToUnlock extends FrameLayout {

    private Paint      trackPaint;
    private Paint      fillPaint;
    private RectF      bounds;
    /**
     * Right edge of the fill in pixels. onSizeChanged replaces this start value with the view
     * height, the smallest fill, a circle-shaped knob.
     */
    private int        progressX   = 300;
    private boolean    dragStarted = false;
    private boolean    vibrated    = false;
    /**
     * Zero means no auto-reset; otherwise it is the delay in ms used each time the fade-out is
     * rescheduled.
     */
    private long       resetDelay  = 0;
    private SlideListener listener = null;

    public SlideToUnlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(Color.argb(100, 255, 255, 255));
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        TextView textView = new TextView(getContext());
        textView.setText("Slide To Unlock");
        textView.setTextColor(Color.WHITE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        textView.setLayoutParams(params);
        addView(textView);
        // The view has no size yet here, so these bounds are empty until onSizeChanged rebuilds
        // them.
        bounds = new RectF(0, 0, getWidth(), getHeight());
    }

    private Handler resetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any message fades the view from opaque to transparent over 300 ms and sets it GONE
            // when alpha reaches 0.
            ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
            anim.setDuration(300);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = ((Float) (animation.getAnimatedValue())).floatValue();
                    SlideToUnlock.this.setAlpha(value);
                    if (value == 0) {
                        SlideToUnlock.this.setVisibility(View.GONE);
                    }
                }
            });
            anim.start();
            return false;
        }
    });

    public void hide() {
        if (getVisibility() == View.GONE) {
            return;
        }
        // Drops a pending auto-reset so it cannot start a second fade.
        resetHandler.removeMessages(0);
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) (animation.getAnimatedValue())).floatValue();
                SlideToUnlock.this.setAlpha(value);
                if (value == 0) {
                    SlideToUnlock.this.setVisibility(View.GONE);
                }
            }
        });
        anim.start();
    }

    public void resetProgress() {
        // Puts the fill back to its minimum width, which equals the height.
        this.progressX = (int) bounds.height();
        invalidate();
    }

    public void setAutoReset(boolean enable, long delay) {
        // Clears any earlier delay and pending message first, so disabling or changing the delay
        // takes effect at once.
        this.resetDelay = 0;
        resetHandler.removeMessages(0);
        if (enable) {
            resetHandler.sendEmptyMessageDelayed(0, delay);
            this.resetDelay = delay;
        }
    }

    public void show() {
        if (this.getVisibility() != View.GONE) {
            return;
        }
        this.setVisibility(View.VISIBLE);
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1f);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) (animation.getAnimatedValue())).floatValue();
                SlideToUnlock.this.setAlpha(value);
                // The auto-reset timer starts only once the fade-in reaches full opacity.
                if (value == 1) {
                    if (resetDelay > 0) {
                        resetHandler.sendEmptyMessageDelayed(0, resetDelay);
                    }
                }
            }
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A corner radius of half the height makes both ends semicircles.
        canvas.drawRoundRect(bounds, getHeight() / 2, getHeight() / 2, trackPaint);
        RectF pr = new RectF(0, 0, progressX, getHeight());
        canvas.drawRoundRect(pr, getHeight() / 2, getHeight() / 2, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0, 0, getWidth(), getHeight());
        progressX = (int) bounds.height();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The listener sees every event before it is handled, so it has to be set before the first
        // touch.
        listener.onTouched(this, motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A drag counts only when it starts on the knob, the leftmost square as wide as the
            // view is high.
            dragStarted = motionEvent.getX() <= bounds.height();
            resetHandler.removeMessages(0);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (!dragStarted) {
                return false;
            }
            progressX = (int) motionEvent.getX();
            // Clamps the fill between the knob width and the full width.
            if (progressX < bounds.height()) {
                progressX = (int) bounds.height();
            } else if (progressX > bounds.width()) {
                progressX = (int) bounds.width();
            }
            // Vibrates for 100 ms once when the fill comes within 5 px of the end; leaving that
            // zone rearms it.
            if (progressX >= bounds.width() - 5) {
                if (!vibrated) {
                    vibrated = true;
                    AndroidUtils.getVibrator(getContext()).vibrate(100);
                }
            } else {
                vibrated = false;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // A touch that did not start on the knob only reschedules the auto-reset.
            if (!dragStarted) {
                if (resetDelay > 0) {
                    resetHandler.sendEmptyMessageDelayed(0, resetDelay);
                }
                return false;
            }
            // Released short of the end, the fill snaps back to the knob; otherwise onUnlocked
            // fires and the fill stays at the end.
            if (progressX < bounds.width() - 5) {
                progressX = (int) bounds.height();
            } else {
                listener.onUnlocked(this);
            }
            if (resetDelay > 0) {
                resetHandler.sendEmptyMessageDelayed(0, resetDelay);
            }
        }
        invalidate();
        return true;
    }

    public void setListener(SlideListener listener) {
        this.listener = listener;
    }

    public interface SlideListener {
        void onUnlocked(SlideToUnlock view);

        void onTouched(SlideToUnlock view, MotionEvent event);
    }
}

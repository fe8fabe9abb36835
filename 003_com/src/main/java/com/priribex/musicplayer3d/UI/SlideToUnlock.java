/*
 * A translucent pill-shaped overlay with a centered label that the user drags from its left end to
 * unlock. onDraw paints a full-width rounded background and a white rounded fill whose right edge
 * is slidePosition. onTouchEvent moves that edge, vibrates once at the end, and on release either
 * calls onUnlock or snaps the fill back. A Handler message fades the view out and hides it.
 * setAutoUnlock, the end of showSlider's fade-in and every release schedule that message after
 * autoLockDelay, and a touch-down or hideSlider cancels it.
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

import com.priribex.library.UiUtils;

public class SlideToUnlock extends FrameLayout {

    /**
     * Whole-view rectangle, rebuilt in onSizeChanged because the constructor runs before the size
     * is known.
     */
    private RectF bounds;
    private Paint backgroundPaint;
    private Paint fillPaint;
    /**
     * Right edge of the fill in pixels. Its resting value is the view height, so the fill is a
     * circle at the left end.
     */
    private int slidePosition = 300;
    private SlideListener listener;
    /**
     * 0 means no auto-hide is scheduled.
     */
    private long autoLockDelay = 0;
    private boolean dragging = false;
    /**
     * Ensures one vibration each time the fill reaches the end, until it moves back out of the
     * threshold.
     */
    private boolean vibrated = false;
    /**
     * Any message fades alpha from 1 to 0 over 300 ms and sets the view GONE when it reaches 0.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    setAlpha(value);
                    if (value == 0f) {
                        setVisibility(View.GONE);
                    }
                }
            });
            valueAnimator.start();
            return false;
        }
    });


    public SlideToUnlock(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setBackgroundColor(Color.TRANSPARENT);

        //init background paint
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.argb(100, 255, 255, 255));

        //init fill paint;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);

        //init text
        TextView text = new TextView(getContext());
        text.setText("Slide To Unlock");
        text.setTextColor(Color.WHITE);
        text.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(text);

        // Width and height are still 0 here, so this rectangle is empty until onSizeChanged
        // replaces it.
        bounds = new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * Does nothing if already hidden. It removes a pending auto-hide so no second fade starts.
     */
    public void hideSlider() {
        if (getVisibility() == View.GONE) {
            return;
        }

        handler.removeMessages(0);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setAlpha(value);
                if (value == 0f) {
                    setVisibility(View.GONE);
                }
            }
        });
        valueAnimator.start();
    }

    public void resetSlide() {
        this.slidePosition = (int) bounds.height();
        invalidate();
    }

    /**
     * Hide the slider automatically after the specified delay
     *
     * @param on    Hide automatically or not
     * @param delay If on=true then the delay in miliSecond before hiding. Not used when on=false.
     */

    public void setAutoUnlock(boolean on, long delay) {
        // Cleared first so that calling with on=false both cancels a pending hide and stops
        // showSlider and releases from rescheduling one.
        autoLockDelay = 0;
        handler.removeMessages(0);
        if (on) {
            handler.sendEmptyMessageDelayed(0, delay);
            autoLockDelay = delay;
        }
    }

    /**
     * Acts only from GONE. When the fade-in reaches full alpha, it schedules the auto-hide if a
     * delay is set.
     */
    public void showSlider() {
        if (getVisibility() != View.GONE) {
            return;
        }

        setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(300);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setAlpha(value);
                if (value == 1f) {
                    if (autoLockDelay > 0) {
                        handler.sendEmptyMessageDelayed(0, autoLockDelay);
                    }
                }
            }
        });
        valueAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A corner radius of half the height (integer division) gives semicircular ends.
        canvas.drawRoundRect(bounds, getHeight() / 2, getHeight() / 2, backgroundPaint);
        RectF fillBounds = new RectF(0, 0, slidePosition, getHeight());
        canvas.drawRoundRect(fillBounds, getHeight() / 2, getHeight() / 2, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.bounds = new RectF(0, 0, getWidth(), getHeight());
        // Every resize puts the fill back at its resting circle.
        slidePosition = (int) this.bounds.height();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener receives every event before any handling, so it must be set before the view
        // is touched.
        listener.onSlide(this, event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //allows dragging ONLY if touched at left of the curve a.k.a slider
            dragging = event.getX() <= this.bounds.height();

            handler.removeMessages(0);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!dragging) {
                return false;
            }
            slidePosition = (int) event.getX();

            // Clamps the edge between the height and the width; for example, width 600 and height
            // 80 turn x 40 into 80 and x 650 into 600.
            if (slidePosition < bounds.height()) {
                slidePosition = (int) bounds.height();
            } else if (slidePosition > bounds.width()) {
                slidePosition = (int) bounds.width();
            }

            // The end threshold is 5 pixels short of the full width, and the vibration lasts 100
            // ms.
            if (slidePosition >= bounds.width() - 5) {
                if (!vibrated) {
                    vibrated = true;
                    UiUtils.getVibrator(getContext()).vibrate(100);
                }
            } else {
                vibrated = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Rescheduled on every release or cancel, even when no drag took place.
            if (autoLockDelay > 0) {
                handler.sendEmptyMessageDelayed(0, autoLockDelay);
            }

            if (!dragging) {
                return false;
            }

            // A release short of the threshold, or a cancelled gesture, snaps the fill back. A
            // release at the end calls onUnlock and leaves the fill full.
            if (slidePosition < bounds.width() - 5
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                slidePosition = (int) bounds.height();
            } else {
                // The fill stays full after unlocking, and vibrated stays set.
                listener.onUnlock(this);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Static accessors for the delay and the handler.
     */
    static long getAutoLockDelay(SlideToUnlock slideToUnlock) {
        return slideToUnlock.autoLockDelay;
    }

    static Handler handlerOf(SlideToUnlock slideToUnlock) {
        return slideToUnlock.handler;
    }

    public void setListener(SlideListener listener) {
        this.listener = listener;
    }

    /**
     * onSlide gets every raw touch event; onUnlock fires on a release past the end threshold.
     */
    public interface SlideListener {
        void onSlide(SlideToUnlock view, MotionEvent motionEvent);

        void onUnlock(SlideToUnlock view);
    }
}

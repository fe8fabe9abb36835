package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.images.StyleableIds;
import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;

import java.util.Locale;

public class CircularSeekBar extends View {
    private Paint fillPaint = null;
    private Paint progressPaint = null;
    private Paint backgroundPaint = null;
    private Paint textPaint = null;

    private Point centerPoint;
    private Point lastTouchPoint;
    private Point initialTouchPoint;

    private int gradientStartColor;
    private int gradientEndColor;

    /**
     * Arc angles follow Android's convention of 0° at 3 o'clock running clockwise, so startAngle
     * 115 and a 310° sweep (360 - gapAngle) end at 65°, leaving the 50° gap centered at 6 o'clock.
     */
    private int startOffset = 25;
    private int gapAngle = startOffset * 2;
    private int startAngle = startOffset + 90;
    /**
     * Progress sweep in degrees, kept within 0.5 to 310 by both setProgress and onTouchEvent.
     */
    private float progressAngle = 0.5f;

    private RectF arcBounds = new RectF();
    private RectF ringBounds;
    /**
     * Touches are accepted in a band 20dp inside and 20dp outside the arc's radius.
     */
    private float outerRadius;
    private float innerRadius;
    private float strokeWidth;

    /**
     * Last reported percentage, compared in onTouchEvent so the listener is called only when the
     * whole percentage actually changes.
     */
    private int lastPercentage = -1;
    public OnProgressChangeListener listener = null;
    private boolean enabled = true;

    public interface OnProgressChangeListener {
        void onStartTrackingTouch(CircularSeekBar o);
        void onProgressChanged(CircularSeekBar o, int percentage);
    }

    /**
     * Touch position at which progress last hit either limit; later move/up events that keep
     * heading past that point horizontally are dropped.
     */
    Point clampPoint = new Point(-1, -1);
    /**
     * Decided on ACTION_DOWN and kept for the rest of the gesture.
     */
    boolean outsideTouch = false;

    public CircularSeekBar(Context context, AttributeSet attr) {
        super(context, attr);

        fillPaint = new Paint();

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        // A 1dp-on, 1dp-off dash turns the thick stroke into the segmented ring look.
        progressPaint.setPathEffect(new DashPathEffect(new float[]{UiUtils.dpToPx(1), UiUtils.dpToPx(1)}, 0));

        // Copy constructor, so the background arc shares the progress paint's stroke style, cap
        // and dash before its color is changed.
        backgroundPaint = new Paint(progressPaint);
        backgroundPaint.setColor(Color.DKGRAY);

        textPaint = new Paint();
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(UiUtils.dpToPx(5), UiUtils.dpToPx(3), UiUtils.dpToPx(3), (int) 0xFF000000);

        // Runs while the view has no size yet, so updateStrokeWidth does nothing here and
        // updateArcRect gives a placeholder rectangle.
        readAttributes(context, attr);
    }

    private void readAttributes(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, StyleableIds.CircularSeekBar);
        // Indexes are positions in StyleableIds.CircularSeekBar and must follow that array's
        // order.
        textPaint.setColor(a.getColor(5, Color.WHITE));
        updateStrokeWidth();
        backgroundPaint.setColor(a.getColor(0, Color.GRAY));
        gradientStartColor = a.getColor(2, Color.WHITE);
        gradientEndColor = a.getColor(1, Color.RED);
        updateArcRect();
        // fromUser false skips invalidate; the first draw happens anyway once the view is laid
        // out.
        setProgress(a.getInt(6, 0), false);
        a.recycle();
    }

    private void updateStrokeWidth() {
        if (getHeight() > 0 && backgroundPaint != null && progressPaint != null) {
            // Stroke is a tenth of the height: a height of 300 gives strokeWidth 30 and margin
            // round(27.27) = 27.
            strokeWidth = Math.round((float) getHeight() / 10);
            int margin = Math.round(strokeWidth / 1.1f);
            ringBounds = new RectF(arcBounds.left + margin, arcBounds.top + margin, arcBounds.right - margin, arcBounds.bottom - margin);
            backgroundPaint.setStrokeWidth(strokeWidth);
            progressPaint.setStrokeWidth(strokeWidth);
        }
    }

    private void updateTextSize() {
        if (getHeight() > 0 && textPaint != null) {
            // Text is a sixth of the height, for example 50px for a 300px view.
            int textSize = Math.round((float) getHeight() / 6);
            textPaint.setTextSize(textSize);
        }
    }

    private void updateArcRect() {
        // The arc is a square shrunk by the stroke width and horizontal padding and centered in
        // the view: a 300x300 view with stroke 30 and no padding gives size 270 at left = top =
        // 15, so the half-stroke of 15 on each side just reaches the edge.
        int size = (int) (Math.min(getWidth(), getHeight()) - strokeWidth - getPaddingLeft() - getPaddingRight());
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        arcBounds = new RectF(left, top, left + size, top + size);

        outerRadius = arcBounds.width() / 2 + UiUtils.dpToPx(20);
        innerRadius = arcBounds.width() / 2 - UiUtils.dpToPx(20);
    }

    public void setProgress(int percentage, boolean fromUser) {
        // Maps 0 to 100 onto the 310° sweep: 50 gives 155°, and 0 gives 0, which the check below
        // raises to 0.5°, which still reads back as round(50 / 310) = 0 percent.
        progressAngle = ((360 - gapAngle) * percentage) / 100f;
        if (progressAngle < 0.5f) {
            progressAngle = 0.5f;
        } else if (progressAngle >= 360 - gapAngle) {
            progressAngle = 360 - gapAngle;
        }
        // Storing the value read back from the clamped angle keeps a later drag from re-reporting
        // the same percentage.
        lastPercentage = getPercentage();

        if (fromUser) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The whole view is filled with black on every draw, whatever background is set on it.
        canvas.drawColor(Color.BLACK);

        // The full 310° track is drawn first so the progress arc paints over it from the same
        // start angle.
        canvas.drawArc(arcBounds, startAngle, 360 - gapAngle, false, backgroundPaint);
        canvas.drawArc(arcBounds, startAngle, progressAngle, false, progressPaint);

        // Locale.US keeps the digits ASCII whatever the device locale is.
        String percentage = String.format(Locale.US, "%d", getPercentage());
        UiUtils.Size textRect = UiUtils.getTextSize(percentage, textPaint, false);
        // The text is centered horizontally and its baseline is placed half a text height below
        // (arc height + stroke) / 2, so the glyphs sit roughly centered vertically; an arc of 270
        // and stroke 30 put the baseline at 150 + height / 2.
        canvas.drawText(percentage + "%", (getWidth() / 2), ((arcBounds.height() + strokeWidth) / 2) + (textRect.height / 2), textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The view is always square, using the smaller of the offered sizes whatever the measure
        // modes are.
        int dimen = Math.min(widthSize, heightSize);
        setMeasuredDimension(dimen, dimen);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerPoint = new Point(w / 2, h / 2);
        // The bottom center of the view is the fixed reference point that touch angles are
        // measured from.
        lastTouchPoint = initialTouchPoint = new Point(centerPoint.x, h);
        // Start and end colors are each held flat for the first and last 6% of the sweep, with a
        // blend between them.
        SweepGradient gradient = new SweepGradient(
                centerPoint.x,
                centerPoint.y,
                new int[]{
                        gradientStartColor,
                        gradientStartColor,
                        gradientEndColor,
                        gradientEndColor
                },
                new float[]{
                        0.0f,
                        0.06f,
                        0.94f,
                        1.0f
                });

        Matrix matrix = new Matrix();
        gradient.getLocalMatrix(matrix);
        // SweepGradient starts at 3 o'clock; rotating it 90° about the center moves its start to 6
        // o'clock, where the ring's gap is, so the color runs from start to end in the same
        // direction as progress.
        matrix.setRotate(90, centerPoint.x, centerPoint.y);
        gradient.setLocalMatrix(matrix);

        progressPaint.setShader(gradient);

        // Stroke width must be updated before updateArcRect, which subtracts it when sizing the
        // arc.
        updateTextSize();
        updateStrokeWidth();
        updateArcRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A fully transparent sound-effects panel means the dial is not meant to be visible, so
        // the touch is refused.
        if (SoundEffectsPanel.getInstance().getAlpha() == 0.0f)
        {
            return false;
        }

        if (!enabled) {
            return false;
        }

        // Only the first pointer is tracked; other fingers are ignored.
        int id = event.getPointerId(0);
        int index = event.findPointerIndex(id);
        int x = Math.round(event.getX(index));
        int y = Math.round(event.getY(index));

        int action = event.getActionMasked();

        // Outside touch check
        if (action == MotionEvent.ACTION_DOWN)
        {
            // For example, with an arc radius of 135px a touch at the center has distance 0, below
            // innerRadius, so the whole gesture is marked as outside.
            float distance = UiUtils.getDistance(centerPoint, new Point(x, y));
            if ((distance > outerRadius) || (distance < innerRadius))
            {
                outsideTouch = true;
            }
            else
            {
                outsideTouch = false;
                // Disabling ViewPager
                XViewPager viewPager = SoundEffectsPanel.getInstance().viewPager;
                if (viewPager != null)
                {
                    viewPager.setPagingEnabled(false);
                }
            }
        }

        if (outsideTouch)
        {
            // An outside gesture is still consumed, but progress is left unchanged.
            return true;
        }

        lastTouchPoint = new Point(x, y);

        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Enabling ViewPager
                XViewPager viewPager = SoundEffectsPanel.getInstance().viewPager;
                if (viewPager != null)
                {
                    viewPager.setPagingEnabled(true);
                }
            }

            // When progress is pinned at a limit and the finger keeps moving past the x where it
            // was clamped, the event is dropped, so progress stays at that limit until the finger
            // comes back.
            if ((progressAngle == 0.5f && x > clampPoint.x) || (progressAngle == 360 - gapAngle && x < clampPoint.x)) {
                return true;
            }
        }

        // Taking the angle from the bottom reference as 0 to 180 on each side: a touch at top
        // center gives 180 - 25 = 155° (50%); a touch at the right middle gives 90 - 25 = 65,
        // which the right-side mirroring turns into 360 - 65 - 50 = 245° (79%).
        progressAngle = UiUtils.getAngle(centerPoint, initialTouchPoint, lastTouchPoint) - startOffset;
        if (x > getWidth() / 2) {
            progressAngle = 360 - progressAngle - gapAngle;
        }

        if (progressAngle < 0.5f) {
            progressAngle = 0.5f;
            // Recording where the clamp happened is what lets the drop check above tell which
            // direction goes past the limit.
            clampPoint = new Point(x, y);
        } else if (progressAngle >= 360 - gapAngle) {
            progressAngle = 360 - gapAngle;
            clampPoint = new Point(x, y);
        }

        int percentage = getPercentage();
        if (percentage != lastPercentage) {
            lastPercentage = percentage;
            if (listener != null) {
                listener.onProgressChanged(this, percentage);
            }
        }

        // Redraws on every handled event, even when the percentage did not change.
        invalidate();

        // onStartTrackingTouch is called only at ACTION_UP, after the final percentage has been
        // reported.
        if (action == MotionEvent.ACTION_UP && listener != null) {
            listener.onStartTrackingTouch(this);
        }

        return true;
    }

    /**
     * Uses its own flag rather than View.setEnabled; a disabled dial refuses touches and is drawn
     * at 20% opacity.
     */
    public void setEnable(boolean enable) {
        enabled = enable;
        setAlpha(enable ? 1.0f : 0.2f);
    }

    public int getPercentage() {
        // Converts the sweep back to 0 to 100 with rounding, for example 155° gives round(15500 /
        // 310) = 50.
        return Math.round((100 * progressAngle) / (360 - gapAngle));
    }
}

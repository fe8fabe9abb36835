/*
 * A round seek control that draws a dotted grey track arc and a gradient progress arc, leaving a
 * 50° gap at the bottom, with the percentage as centered text. Progress is stored only as
 * sweepAngle, clamped between 0.5° and 310°, and the percentage is derived from it. onSizeChanged
 * rebuilds the size-based stroke, text size, arc bounds, touch ring and shader. A touch that
 * starts inside a ring around the arc turns the touch angle into progress and turns off paging on
 * the sound-effects pager until release. The listener is notified on each whole-percent change and
 * when the touch ends.
 */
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

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.StyleableIds;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;

import java.util.Locale;

public class CircularSeekBar extends View {
    private Paint         progressPaint = null;
    private Paint         trackPaint = null;
    private Paint         textPaint = null;

    /**
     * Canvas angles run clockwise from 3 o'clock, so 90 is the bottom. Starting at 115° leaves a
     * 50° gap centered on the bottom, and the usable sweep is 310°.
     */
    private int           startOffset = 25;
    private int           sweepRange = 50;
    private int           startAngle = startOffset + 90;
    /**
     * The smallest sweep is 0.5° so a sliver of progress is always drawn.
     */
    private float         sweepAngle = 0.5f;

    private int           startColor;
    private int           endColor;
    private float         strokeWidth;
    private float         innerRadius;
    private float         outerRadius;
    private Point         center;
    private Point         startPoint;
    private Point         touchPoint;
    private RectF         arcBounds = new RectF();

    /**
     * Lets touch handling call the listener only when the whole percentage actually changes.
     */
    private int           lastPercentage = -1;
    public  OnSeekBarChangeListener listener = null;

    private boolean       enabled = true;
    /**
     * Where the finger was when the angle was last clamped to either end. Later moves are compared
     * against it.
     */
    Point lastEdgePoint = new Point(-1, -1);
    boolean dragging = false;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        Paint cgPaint = new Paint();
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        // 1dp dashes with 1dp gaps give dotted arcs. trackPaint copies this setup.
        progressPaint.setPathEffect(new DashPathEffect(new float[] {AndroidUtils.dpToPx(1), AndroidUtils.dpToPx(1)}, 0));

        trackPaint = new Paint(progressPaint);
        trackPaint.setColor(Color.DKGRAY);

        textPaint = new Paint();
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(AndroidUtils.dpToPx(5),
                AndroidUtils.dpToPx(3),
                AndroidUtils.dpToPx(3),
                Color.BLACK);

        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Attribute indexes follow the order of StyleableIds.coverAttrs.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.coverAttrs);

        textPaint.setColor(a.getColor(5, Color.WHITE));
        // While constructing, the height is 0, so this returns early. The real stroke width is set
        // from onSizeChanged.
        updateStrokeWidths();

        trackPaint.setColor(a.getColor(0, Color.GRAY));
        startColor = a.getColor(2, Color.WHITE);
        endColor = a.getColor(1, Color.RED);
        updateArcBounds();

        // No redraw is requested here. Other callers pass animate=true to get an invalidate.
        setProgress(a.getInt(6, 0), false);
        a.recycle();
    }

    private void updateStrokeWidths() {
        if (getHeight() <= 0 || trackPaint == null || progressPaint == null) {
            return;
        }

        // The stroke is a tenth of the height, so a view 300px tall has a 30px stroke.
        strokeWidth = Math.round(getHeight() / 10f);

        int offset = Math.round(strokeWidth / 1.1f);
        RectF trackRect = new RectF(arcBounds.left + offset,
                arcBounds.top + offset,
                arcBounds.right - offset,
                arcBounds.bottom - offset);

        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    private void updateTextSize() {
        if (getHeight() <= 0 || textPaint == null) {
            return;
        }

        // The text is a sixth of the height, so 300px gives 50px text.
        int textSize = Math.round(getHeight() / 6f);
        textPaint.setTextSize(textSize);
    }

    private void updateArcBounds() {
        // The arc's square side is the shorter view side minus the stroke and horizontal padding,
        // centered so the stroke stays inside the view. For 300x300 with a 30px stroke and no
        // padding, the square is 270px, from 15 to 285.
        int sizeMinusStroke = (int) (Math.min(getWidth(), getHeight()) - strokeWidth - getPaddingLeft() - getPaddingRight());
        int translationX = (this.getWidth() - sizeMinusStroke) / 2;
        int translationY = (this.getHeight() - sizeMinusStroke) / 2;
        arcBounds = new RectF(translationX, translationY, translationX + sizeMinusStroke, translationY + sizeMinusStroke);
        // A touch counts as on the control only within 20dp either side of the arc's radius.
        outerRadius = arcBounds.width() / 2f + AndroidUtils.dpToPx(20);
        innerRadius = arcBounds.width() / 2f - AndroidUtils.dpToPx(20);
    }

    public void setProgress(int progress, boolean animate) {
        // progress (%,)= (360 - sweepRange)° / 100
        sweepAngle = (progress * (360 - sweepRange) / 100f);

        if (sweepAngle < 0.5f) {
            sweepAngle = 0.5f;
        } else if (sweepAngle >= 360 - sweepRange) {
            sweepAngle = 360 - sweepRange;
        }
        lastPercentage = getPercentage();

        if (animate) {
            invalidate();
        }
    }

    public int getPercentage() {
        // This reverses setProgress: 155° gives 50. The 0.5° minimum rounds to 0%.
        return Math.round(sweepAngle * 100f / (360 - sweepRange));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw background
        canvas.drawColor(Color.BLACK);

        //draw the arcs
        canvas.drawArc(arcBounds, startAngle, 360 - sweepRange, false, trackPaint);
        // The progress arc is drawn over the full-length track with the same start angle.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, progressPaint);

        String value = String.format(Locale.US, "%d", getPercentage());
        AndroidUtils.Size valueBounds = AndroidUtils.getTextSize(value, textPaint, false);

        canvas.drawText(value + "%", getWidth() / 2, (arcBounds.height() + strokeWidth) / 2f + valueBounds.height / 2, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        mode = MeasureSpec.getMode(heightMeasureSpec);
        // The view is always square, using the smaller of the two given sizes whatever the measure
        // mode.
        size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        int finalMeasuredSize = size;
        setMeasuredDimension(finalMeasuredSize, finalMeasuredSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        center = new Point(w / 2, h / 2);
        // Touch angles are measured from this bottom-center point around the center.
        startPoint = new Point(w / 2, h);
        touchPoint = startPoint;

        // The gradient holds startColor for the first 6% of the turn, blends, then holds endColor
        // for the last 6%. A SweepGradient starts at 3 o'clock, so the 90° rotation below moves
        // its start to the bottom, next to where the arc begins.
        SweepGradient shader = new SweepGradient(center.x,
                center.y,
                new int[] {
                        startColor,
                        startColor,
                        endColor,
                        endColor},
                new float[] {0, 0.06f, 0.94f, 1});
        Matrix matrix = new Matrix();
        shader.getLocalMatrix(matrix);
        matrix.setRotate(90f, center.x, center.y);
        shader.setLocalMatrix(matrix);
        progressPaint.setShader(shader);

        updateTextSize();
        // The stroke width is computed before the arc bounds because updateArcBounds subtracts it.
        updateStrokeWidths();
        updateArcBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while the sound-effects panel is fully transparent.
        if (PanelSoundEffects.getInstance().getAlpha() == 0) return false;
        if (!enabled) {
            return false;
        }

        // Only the first pointer is tracked.
        int index = event.findPointerIndex(event.getPointerId(0));
        int x = Math.round(event.getX(index));
        int y = Math.round(event.getY(index));

        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            float distanceFromCenter = AndroidUtils.getDistance(center, new Point(x, y));
            // A touch that starts outside the ring sets dragging, and the rest of that gesture is
            // swallowed with no change to progress. A touch inside the ring stops the pager from
            // paging so horizontal moves turn the control instead.
            if (distanceFromCenter > outerRadius ||
                    distanceFromCenter < innerRadius) {
                dragging = true;
            } else {
                dragging = false;
                XViewPager pager = PanelSoundEffects.getInstance().pager;
                if (pager != null) {
                    pager.setPagingEnabled(false);
                }
            }
        }

        if (dragging) {
            return true;
        }

        // A cancel turns paging back on and reports the end of tracking, leaving progress
        // unchanged.
        if (action == MotionEvent.ACTION_CANCEL) {
            XViewPager pager = PanelSoundEffects.getInstance().pager;
            if (pager != null) {
                pager.setPagingEnabled(true);
            }
            if (listener != null) {
                listener.onStopTrackingTouch(this);
            }
            return true;
        }

        touchPoint = new Point(x, y);

        if (action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_UP) {
            // A release turns paging back on before the edge checks, so it happens even when the
            // move is ignored.
            if (action == MotionEvent.ACTION_UP) {
                XViewPager pager = PanelSoundEffects.getInstance().pager;
                if (pager != null) {
                    pager.setPagingEnabled(true);
                }
            }

            // if any of at Start or at End, ignore move in wrong direction
            if (sweepAngle == 0.5f &&
                    x > lastEdgePoint.x) {
                if (action == MotionEvent.ACTION_UP && listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            }
            if (sweepAngle == 360 - sweepRange &&
                    x < lastEdgePoint.x) {
                if (action == MotionEvent.ACTION_UP && listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            }
        }

        // On the right half the measured angle is mirrored so the sweep keeps growing clockwise. A
        // value of 65 after the offset becomes 360-65-50 = 245°, about 79%.
        sweepAngle = AndroidUtils.getAngle(center, startPoint, touchPoint) - startOffset;

        if (x > getWidth() / 2) {
            sweepAngle = 360 - sweepAngle - sweepRange;
        }

        // Clamping to either end also records the edge point used by the direction checks above.
        if (sweepAngle < 0.5f) {
            sweepAngle = 0.5f;
            lastEdgePoint = new Point(x, y);
        } else if (sweepAngle >= 360 - sweepRange) {
            sweepAngle = 360 - sweepRange;
            lastEdgePoint = new Point(x, y);
        }

        int percentage = getPercentage();
        // The listener hears only whole-percent changes, not every move event.
        if (percentage != lastPercentage) {
            lastPercentage = percentage;

            if (listener != null) {
                listener.onProgressChanged(this, percentage);
            }
        }

        invalidate();

        // On release the final progress is applied and reported before tracking is reported as
        // stopped.
        if (action == MotionEvent.ACTION_UP && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        return true;
    }

    public void setEnable(boolean b) {
        this.enabled = b;
        // When disabled the control is drawn at 20% opacity and touches fall through.
        this.setAlpha(b ? 1f : 0.2f);
    }

    public interface OnSeekBarChangeListener {
        void onStopTrackingTouch(CircularSeekBar sb);
        void onProgressChanged(CircularSeekBar sb, int percentage);
    }
}

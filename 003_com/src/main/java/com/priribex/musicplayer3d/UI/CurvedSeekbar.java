/*
 * A seek bar drawn as a circular arc running clockwise from startAngle to endAngle. On top of a
 * half-width background track it can show a secondary-progress arc and always shows a
 * primary-progress arc, a pointer circle at the end of the primary arc, and up to three labels
 * laid along an inner arc. All geometry is built once, in a layout listener that removes itself on
 * first layout and then calls listener.onViewShown. A touch can start dragging only near the ring
 * and within the arc's angle range; after that, each event turns the touch angle into progress and
 * reports through the ViewEventListener. A single Paint is reconfigured by the getPaintFor*
 * helpers right before each draw call, so every draw must fetch its paint immediately beforehand.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.images.StyleableIds;
import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.Settings2;

public class CurvedSeekbar extends View
{
    /**
     * After the first layout this holds the diameter with the horizontal padding subtracted;
     * before that it holds the XML value.
     */
    int             diameter;
    float           scale;
    int             strokeWidth;
    int             backgroundColor;
    int             middleColor;
    int             foregroundColor;
    int             pointerRadius;
    int             pointerColor;
    int             startAngle;
    int             endAngle;
    long            max;
    long            progress;
    long            secondaryProgress;
    Paint           paint;
    String          leftText;
    String          centerText;
    String          rightText;
    Path            textPath;
    int             leftTextColor;
    int             centerTextColor;
    int             rightTextColor;
    float           leftTextSize;
    float           centerTextSize;
    float           rightTextSize;
    RectF           arcRect;
    boolean         dragging                = false;
    ViewEventListener listener;

    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    /**
     * Both set in the layout listener from the diameter before padding is removed; edgeReference
     * is the 3 o'clock point that touch angles are measured from.
     */
    private Point center;
    private Point edgeReference;
    /**
     * Accepted distance, on either side of the ring, for a touch to start a drag.
     */
    private static final float TOUCH_TOLERANCE = UiUtils.dpToPx(30);

    public CurvedSeekbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Indexes are positions in StyleableIds.CurvedSeekbar and must follow that array's order;
        // the dimension defaults are raw pixels.
        TypedArray ta       = context.obtainStyledAttributes(attrs, StyleableIds.CurvedSeekbar);
        this.diameter       = (int)ta.getDimension(0, 100);
        this.scale          = ta.getFloat(11, 1);
        // Scaling goes through the view's scale properties, so drawing and touch math work in
        // unscaled coordinates.
        this.setScaleX(this.scale);
        this.setScaleY(this.scale);
        this.strokeWidth    = (int)ta.getDimension(6, 10);
        this.backgroundColor= ta.getColor(3, Color.DKGRAY);
        this.middleColor    = ta.getColor(5, Color.TRANSPARENT);
        this.foregroundColor= ta.getColor(4, Color.WHITE);
        this.pointerRadius  = (int)ta.getDimension(8, 15);
        this.pointerColor   = ta.getColor(7, Color.RED);
        this.startAngle     = ta.getInt(12, 270);
        this.endAngle       = ta.getInt(1, 2);
        // endAngle is lifted above startAngle so the sweep is always positive: the defaults 270
        // and 2 become 270 and 362, a 92° arc from 12 o'clock clockwise to just past 3 o'clock.
        this.endAngle       = (this.endAngle<=this.startAngle)? this.endAngle+360: this.endAngle;
        this.max            = ta.getInt(2, 100);
        this.progress       = ta.getInt(9, 30);
        this.secondaryProgress = ta.getInt(10, 0);
        ta.recycle();

        // Empty labels are skipped by onDraw until setText supplies text.
        this.leftText       = "";
        this.centerText     = "";
        this.rightText      = "";
        this.textPath       = new Path();
        this.leftTextColor   = Color.argb(200, 255, 255, 255);
        this.centerTextColor = Color.argb(255, 0, 190, 255);
        this.rightTextColor  = Color.argb(200, 255, 255, 255);
        // These raw pixel sizes stay in effect until setTextSize replaces them with sp-converted
        // values.
        this.leftTextSize   = 13;
        this.centerTextSize = 10;
        this.rightTextSize  = 13;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);


        // The listener runs once: it removes itself first, so the text path below gets only one
        // arc even if layout happens again.
        this.addOnLayoutChangeListener(new OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {

                CurvedSeekbar.this.removeOnLayoutChangeListener(this);

                if(!isInEditMode())
                {
                    // Outside the layout editor, each first layout of this view writes 100 to both
                    // of these settings keys.
                    Settings2.getInstance(getContext()).setInt(Settings2.PreferenceKey.SeekerControlSampleCount, 100, true);
                    Settings2.getInstance(getContext()).setInt(Settings2.PreferenceKey.SeekerControlSampleCountLandscape, 100, true);
                }

                if(CurvedSeekbar.this.diameter <= 0)
                {
                    // A diameter of zero or less from XML means the larger side of the laid-out
                    // view is used.
                    CurvedSeekbar.this.diameter = Math.max(view.getWidth(), view.getHeight());
                }

                CurvedSeekbar.this.paddingLeft   = getPaddingStart();
                CurvedSeekbar.this.paddingTop    = getPaddingTop();
                CurvedSeekbar.this.paddingRight  = getPaddingEnd();
                CurvedSeekbar.this.paddingBottom = getPaddingBottom();

                // center and edgeReference use the diameter before padding is removed: with
                // diameter 200 and 10px padding on each side, center is (100, 100), the diameter
                // becomes 180, and arcRect spans x 10 to 190.
                center = new Point(diameter/2, diameter/2);
                edgeReference = new Point(diameter, diameter/2);

                // Start and end padding serve as left and right here.
                CurvedSeekbar.this.diameter -= CurvedSeekbar.this.paddingLeft + CurvedSeekbar.this.paddingRight;

                CurvedSeekbar.this.arcRect = new RectF(CurvedSeekbar.this.paddingLeft,
                                                       CurvedSeekbar.this.paddingTop,
                                                       CurvedSeekbar.this.paddingLeft + CurvedSeekbar.this.diameter,
                                                       CurvedSeekbar.this.paddingTop + CurvedSeekbar.this.diameter);

                // Calculating the inset based on height of the leftText
                Rect bounds = new Rect();
                // Only the height of a sample string matters; 8 is that string's length.
                getPaintForText(TextPosition.LEFT).getTextBounds("ANY TEXT", 0, 8, bounds);
                // The labels' arc is pulled in by the text height plus the thicker of stroke and
                // pointer plus 7dp, so the labels clear both the track and the pointer.
                int inset = Math.round(bounds.height()) +
                            Math.max(strokeWidth, pointerRadius) +
                            UiUtils.dpToPx(7);

                RectF arc = new RectF(arcRect.left + inset, arcRect.top + inset, arcRect.right - inset, arcRect.bottom - inset);
                // The text path has the same angles as the track, so labels follow the bar's
                // curve.
                textPath.addArc(arc, startAngle, endAngle-startAngle);

                if(listener != null)
                {
                    listener.onViewShown(view);
                }
            }
        });
    }

    /**
     * With drawTextOnPath at offset 0, the LEFT, CENTER and RIGHT alignments place the labels at
     * the start, middle and end of the shared path. ALL matches none of the branches and keeps the
     * paint's current size and color.
     */
    private Paint getPaintForText(TextPosition position)
    {
        if(position == TextPosition.LEFT)
        {
            paint.setTextSize(this.leftTextSize);
            paint.setColor(this.leftTextColor);
            paint.setTextAlign(Paint.Align.LEFT);
        }
        else if(position == TextPosition.CENTER)
        {
            paint.setTextSize(this.centerTextSize);
            paint.setColor(this.centerTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        else if(position == TextPosition.RIGHT)
        {
            paint.setTextSize(this.rightTextSize);
            paint.setColor(this.rightTextColor);
            paint.setTextAlign(Paint.Align.RIGHT);
        }
        paint.setTextScaleX(1.1f);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
        return this.paint;
    }

    private Paint getPaintForBackgroundPath()
    {
        this.paint.setColor(this.backgroundColor);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStyle(Paint.Style.STROKE);
        // The background track is half the stroke width, so the progress arcs look thicker than
        // the track they sit on.
        this.paint.setStrokeWidth((float)this.strokeWidth/2);
        return this.paint;
    }

    private Paint getPaintForForegroundPath()
    {
        this.paint.setColor(this.foregroundColor);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth((float)this.strokeWidth);
        return this.paint;
    }

    private Paint getPaintForMiddlePath()
    {
        this.paint.setColor(this.middleColor);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth((float)this.strokeWidth);
        return this.paint;
    }

    private Paint getPaintForPointer()
    {
        this.paint.setColor(this.pointerColor);
        this.paint.setStrokeWidth(1);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setStyle(Paint.Style.FILL);
        return this.paint;
    }

    public void setMax(long max, boolean redraw)
    {
        // progress is not re-clamped against the new max here.
        this.max = max;
        if(redraw)
            this.invalidate();
    }

    public void setColor(ColorTarget target, int color, boolean redraw)
    {
        if(target == ColorTarget.ALL || target == ColorTarget.BOTTOM)
        {
            // BOTTOM is the background track, MIDDLE the secondary arc, TOP the primary arc;
            // setting MIDDLE to transparent stops the secondary arc from being drawn at all.
            this.backgroundColor = color;
        }

        if(target == ColorTarget.ALL || target == ColorTarget.MIDDLE)
        {
            this.middleColor = color;
        }

        if(target == ColorTarget.ALL || target == ColorTarget.TOP)
        {
            this.foregroundColor = color;
        }
        if(redraw)
            this.invalidate();
    }

    public void setProgress(long currentProgress, boolean redraw)
    {
        // Clamped to 0 to max: with max 100, -5 becomes 0 and 150 becomes 100.
        currentProgress = (currentProgress<0)? 0 : currentProgress;
        this.progress   = (currentProgress> this.max)? this.max : currentProgress;
        if(redraw)
            this.invalidate();
    }

    public void setSecondaryProgress(long currentProgress, boolean redraw)
    {
        // Stored unclamped; onDraw caps it at max when it draws.
        this.secondaryProgress = currentProgress;
        if(redraw)
            this.invalidate();
    }

    public void setText(TextPosition position, String text, boolean redraw)
    {
        // Unlike the color and size setters, ALL is not handled here, so each label needs its own
        // call.
        if(position == TextPosition.LEFT)
        {
            this.leftText = text;
        }

        if(position == TextPosition.CENTER)
        {
            this.centerText = text;
        }

        if(position == TextPosition.RIGHT)
        {
            this.rightText = text;
        }
        if(redraw)
            this.invalidate();
    }

    public void setTextColor(TextPosition position, int color, boolean redraw)
    {
        if(position == TextPosition.ALL || position == TextPosition.LEFT)
        {
            this.leftTextColor = color;
        }

        if(position == TextPosition.ALL || position == TextPosition.CENTER)
        {
            this.centerTextColor = color;
        }

        if(position == TextPosition.ALL || position == TextPosition.RIGHT)
        {
            this.rightTextColor = color;
        }
        if(redraw)
            this.invalidate();
    }

    public void setTextSize(TextPosition position, int size, boolean redraw)
    {
        // The size is taken in sp and stored in pixels, for example 12sp at a scaled density of 2
        // gives 24px.
        float sizeInSP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());

        if(position == TextPosition.ALL || position == TextPosition.LEFT)
        {
            this.leftTextSize = sizeInSP;
        }

        if(position == TextPosition.ALL || position == TextPosition.CENTER)
        {
            this.centerTextSize = sizeInSP;
        }

        if(position == TextPosition.ALL || position == TextPosition.RIGHT)
        {
            this.rightTextSize = sizeInSP;
        }

        if(redraw)
            this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawArc(this.arcRect, this.startAngle, this.endAngle-this.startAngle, false, getPaintForBackgroundPath());

        // Secondary progress path.
        if(this.middleColor != Color.TRANSPARENT)
        {
            // The cap at max is written back into the field, not just used for this draw.
            this.secondaryProgress = (this.secondaryProgress> this.max)? this.max: this.secondaryProgress;
            // Sweep is the fraction of max times the arc span: 50 of 100 on the default 92° arc
            // gives 46°.
            float swipeAngle = ((float)this.secondaryProgress / this.max) * (this.endAngle - this.startAngle);
            canvas.drawArc(this.arcRect, this.startAngle, swipeAngle, false, getPaintForMiddlePath());
        }

        // Primary progress path.
        float swipeAngle = ((float)this.progress / this.max) * (this.endAngle - this.startAngle);
        // With the defaults, progress 30 of 100 gives a 27.6° sweep from 270°.
        canvas.drawArc(this.arcRect, this.startAngle, swipeAngle, false, getPaintForForegroundPath());

        // Pointer circle
        if(this.pointerRadius > 0)
        {
            // The pointer sits on the circle at the end of the primary arc, offset by the padding;
            // at progress 0 with startAngle 270, cos is 0 and sin is -1, which puts it at (radius
            // + paddingLeft, paddingTop), the top of the circle.
            float radius = this.diameter/2;
            float pointerX = (float)(radius * Math.cos(AppUtils.toRadians(this.startAngle + swipeAngle))) + radius + this.paddingLeft;
            float pointerY = (float)(radius * Math.sin(AppUtils.toRadians(this.startAngle + swipeAngle))) + radius + this.paddingTop;
            canvas.drawCircle(pointerX, pointerY, this.pointerRadius, getPaintForPointer());
        }

        // Texts
        if(this.leftText.length() > 0)
        {
            // All three labels share one path and differ only in alignment, size and color.
            canvas.drawTextOnPath(this.leftText, this.textPath, 0, 0, getPaintForText(TextPosition.LEFT));
        }

        if(this.centerText.length() > 0)
        {
            canvas.drawTextOnPath(this.centerText, this.textPath, 0, 0, getPaintForText(TextPosition.CENTER));
        }

        if(this.rightText.length() > 0)
        {
            canvas.drawTextOnPath(this.rightText, this.textPath, 0, 0, getPaintForText(TextPosition.RIGHT));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int id  = event.getPointerId(0);
        int idx = event.findPointerIndex(id);
        int x   = Math.round(event.getX(idx));
        int y   = Math.round(event.getY(idx));

        Point touchPoint = new Point(x, y);
        // The angle from edgeReference is folded into 0 to 360 clockwise, matching drawArc: a
        // touch straight above the center gives 90, and because y is above the center that becomes
        // 270, the default start angle.
        int angle = UiUtils.getAngle(this.center, this.edgeReference, touchPoint);
        angle = (y<this.center.y)? 360 - angle: angle;
        // Arcs crossing 3 o'clock have endAngle above 360, so touches just past 0° are shifted up.
        angle = (angle < this.startAngle && angle + 360 <= this.endAngle)? angle + 360: angle;

        // With the defaults 270 to 362, a touch at 1° is shifted to 361, which is within range.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Only a touch close to the arc is allowed to initiate dragging
            float touchDistance = UiUtils.getDistance(this.center, touchPoint);
            // The touch must lie within TOUCH_TOLERANCE of the arc's radius, measured from the
            // center in either direction.
            float touchDiff     = this.diameter / 2 - touchDistance;
            touchDiff           = Math.abs(touchDiff);
            if(touchDiff > TOUCH_TOLERANCE)
            {
                return false;
            }

            // Touch outside of the defined arc is not allowed to initiate dragging
            if(angle < this.startAngle || angle > this.endAngle)
            {
                // Returning false on ACTION_DOWN refuses the gesture, so no later events of it
                // arrive here.
                return false;
            }
            // onViewClicked marks the start of a drag.
            this.dragging = true;
            if(this.listener != null)
                this.listener.onViewClicked(this);
        }

        if(event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            this.dragging = false;
            // A cancelled gesture ends dragging and leaves progress at its last value.
            return true;
        }

        // Calculation from angle to progress
        this.progress = Math.round((float)(angle - this.startAngle) / (this.endAngle - this.startAngle) * this.max);
        // Touches past either end while dragging are pinned to 0 or max.
        this.progress = (this.progress < 0)? 0 : this.progress;
        this.progress = (this.progress > this.max)? this.max : this.progress;

        if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // On this bar's listener, onViewHidden is fired for every move and onViewLongClicked
            // when the finger lifts, after progress is updated.
            if(this.listener != null)
                this.listener.onViewHidden(this);
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            this.dragging = false;
            if(this.listener != null)
                this.listener.onViewLongClicked(this);
        }

        return true;
    }

    /**
     * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    public boolean isDragging()
    {
        return this.dragging;
    }

    public long getMax()
    {
        return this.max;
    }

    public long getProgress()
    {
        return this.progress;
    }

    public void setListener(ViewEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * Selects which arc colors setColor changes; ALL changes all three.
     */
    public enum ColorTarget
    {
        ALL,BOTTOM,MIDDLE,TOP
    }

    /**
     * Selects a label; ALL is honored by setTextColor and setTextSize but not by setText.
     */
    public enum TextPosition
    {
        ALL,LEFT,CENTER,RIGHT
    }
}

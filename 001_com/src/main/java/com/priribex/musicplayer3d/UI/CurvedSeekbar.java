/*
 * Draws a circular-arc seek bar in stacked layers (background track, optional secondary progress,
 * progress), a round pointer at the progress end, and up to three labels laid along a smaller
 * inner arc, and lets the user drag along the ring to set progress. The constructor reads size,
 * colors, angles and values from styled attributes, but the geometry (center, arc bounds, text
 * path) is computed once, on the first layout pass, so drawing and touch handling depend on that
 * pass having run. All drawing shares one Paint that each getPaintFor and configureTextPaint call
 * reconfigures and returns, so each call must come right before the draw that uses it. Touch turns
 * the finger's angle around the center into progress and calls the ViewCallback listener on down,
 * move and up or cancel.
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

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.StyleableIds;

public class CurvedSeekbar extends View
{

    /**
     * Tolerance in px for the ring hit test: a press counts only if its distance from the center
     * is within this much of the radius size / 2.
     */
    private static final float touchRadius = AndroidUtils.dpToPx( 30 );

    private Point center;   // used to calculate angle
    /**
     * Point straight right of the center at the same height, which gives the zero-degree reference
     * for touch angles; set only during layout.
     */
    private Point startPoint;
    RectF arcBounds;

    boolean dragging = false;

    /**
     * Diameter in px from attributes; during layout it is reduced by the start and end padding,
     * and that reduced value is used for drawing and hit testing.
     */
    int size, paddingStart, paddingTop, paddingEnd, paddingBottom;
    float scale; // applied as the view's scaleX and scaleY

    int strokeWidth;

    int backgroundColor;    // bottom layer, background
    int middleColor;        // middle layer, secondary progress
    int foregroundColor;    // top layer, progress
    int pointerRadius;
    int pointerColor;

    /**
     * Degrees in the Canvas convention, 0 to the right and increasing clockwise; endAngle is kept
     * greater than startAngle so the sweep is always positive.
     */
    int startAngle, endAngle;
    /**
     * progress is clamped to 0..max by setProgress and by touch; secondaryProgress is only clamped
     * to max when drawn.
     */
    long max, progress, secondaryProgress;

    String leftText, centerText, rightText;
    Path arcPath;
    int leftTextColor, centerTextColor, rightTextColor;
    float leftTextSize, centerTextSize, rightTextSize;

    Paint paint;
    ViewCallback listener;

    public enum SeekbarPart { ALL, BOTTOM, MIDDLE, TOP }
    public enum TextPosition { ALL, LEFT, CENTER, RIGHT }

    public CurvedSeekbar( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        // The numeric indices below are positions in StyleableIds.playerAttrs.
        TypedArray a = context.obtainStyledAttributes( attrs, StyleableIds.playerAttrs );

        size        = (int) a.getDimension( 0, 100 );
        scale       = a.getFloat(11, 1.0f );
        setScaleX( scale );
        setScaleY( scale );
        strokeWidth = (int) a.getDimension( 6, 10 );

        backgroundColor         = a.getColor( 3, Color.DKGRAY );
        middleColor             = a.getColor( 5, Color.TRANSPARENT );
        foregroundColor         = a.getColor( 4, Color.WHITE );
        pointerRadius           = (int) a.getDimension( 8, 15 );
        pointerColor            = a.getColor( 7, Color.RED );

        startAngle      = a.getInt( 12, 270 );
        endAngle        = a.getInt( 1, 2 );
        // An end at or before the start wraps by one turn, e.g. the defaults 270 and 2 become 270
        // and 362, a 92-degree sweep that crosses 0.
        endAngle        = endAngle <= startAngle ? endAngle + 360 : endAngle;

        max                  = a.getInt( 2, 100 );
        progress             = a.getInt( 9, 30 );
        secondaryProgress    = a.getInt( 10, 0 );

        a.recycle();

        leftText = "";
        centerText = "";
        rightText = "";
        arcPath = new Path();
        leftTextColor = Color.argb( 200, 255, 255, 255 );
        centerTextColor = Color.argb( 255, 0, 190, 255);
        rightTextColor = Color.argb( 200, 255, 255, 255 );
        // These defaults are stored as raw pixel sizes, whereas setTextSize converts sp to px.
        leftTextSize = 13f;
        centerTextSize = 10f;
        rightTextSize = 13f;

        paint = new Paint();
        paint.setAntiAlias( true );

        // Geometry needs the real view size and padding, which are only known once layout has
        // happened.
        addOnLayoutChangeListener( new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The listener removes itself, so later layout changes such as a resize or new
                // padding do not recompute the geometry.
                removeOnLayoutChangeListener( this );

                if ( ! isInEditMode() )
                {
                    // Sets both sample-count preferences to 100; skipped in edit mode, where this
                    // preview runs without the app.
                    Preferences.getInstance( getContext() ).setInt( Preferences.PrefKey.SeekerControlSampleCount, 100, true );
                    Preferences.getInstance( getContext() ).setInt( Preferences.PrefKey.SeekerControlSampleCountLandscape, 100, true );
                }

                // A size attribute of zero or less falls back to the larger view dimension.
                if ( size <= 0 )
                    size = Math.max( v.getWidth(), v.getHeight() );

                paddingStart = getPaddingStart();
                paddingTop = getPaddingTop();
                paddingEnd = getPaddingEnd();
                paddingBottom = getPaddingBottom();

                // center and startPoint use the size before padding is subtracted, in view-local
                // coordinates.
                center = new Point( size / 2, size / 2 );
                startPoint = new Point( size, size / 2 );

                // arcBounds is a square of the reduced size, placed at the top-left padding.
                size -= paddingStart + paddingEnd;
                arcBounds = new RectF(paddingStart, paddingTop,
                    paddingStart + size, paddingTop + size );

                // decreasing circle's size, so that the text fits in

                final String testString = "ANY TEXT"; // for standard height only, not length
                Rect rect = new Rect();
                configureTextPaint( TextPosition.LEFT ).getTextBounds( testString, 0, testString.length(), rect );
                // Height of a sample string at the left text size, used only to size the inset for
                // the labels.
                int textHeight = Math.round( rect.height() );

                // Inset = text height + the larger of stroke width and pointer radius + 7 dp, e.g.
                // 10 + max(10, 15) + 14 (7 dp at density 2) = 39 px on every side.
                int factor = textHeight + Math.max( strokeWidth, pointerRadius );

                factor += AndroidUtils.dpToPx( 7 );

                RectF rectF = new RectF(    arcBounds.left + factor, arcBounds.top + factor,
                        arcBounds.right - factor, arcBounds.bottom - factor );

                // Same angles as the main arc but on the inset circle, so labels follow the ring
                // just inside it.
                arcPath.addArc( rectF, startAngle, endAngle - startAngle );

                // The listener is told only after the geometry exists.
                if ( listener != null )
                    listener.onAttach( v );
            }
        } );
    }

    /**
     * LEFT, CENTER and RIGHT each set size, color and alignment; ALL keeps whatever those were
     * from the last call. On a path, LEFT starts text at the path start, CENTER centres it and
     * RIGHT ends it at the path end.
     */
    private Paint configureTextPaint( TextPosition position )
    {
        if ( position == TextPosition.LEFT ) {
            paint.setTextSize( leftTextSize );
            paint.setColor( leftTextColor );
            paint.setTextAlign( Paint.Align.LEFT );
        }
        else if ( position == TextPosition.CENTER )
        {
            paint.setTextSize( centerTextSize );
            paint.setColor( centerTextColor );
            paint.setTextAlign( Paint.Align.CENTER );
        }
        else if ( position == TextPosition.RIGHT )
        {
            paint.setTextSize( rightTextSize );
            paint.setColor( rightTextColor );
            paint.setTextAlign( Paint.Align.RIGHT );
        }

        paint.setTextScaleX( 1.1f );
        paint.setFakeBoldText( true );
        paint.setStyle( Paint.Style.FILL );

        return paint;
    }

    private Paint getPaintForBackgroundPath()
    {
        paint.setColor( backgroundColor );
        paint.setStrokeCap( Paint.Cap.ROUND );
        paint.setStyle( Paint.Style.STROKE );
        // The track is drawn at half the stroke width, so the progress layers drawn over it look
        // thicker.
        paint.setStrokeWidth( strokeWidth / 2f );
        return paint;
    }

    private Paint getPaintForForegroundPath()
    {
        paint.setColor( foregroundColor );
        paint.setStrokeCap( Paint.Cap.ROUND );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( strokeWidth );
        return paint;
    }

    private Paint getPaintForMiddlePath()
    {
        paint.setColor( middleColor );
        paint.setStrokeCap( Paint.Cap.ROUND );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( strokeWidth );
        return paint;
    }

    private Paint getPaintForPointer()
    {
        paint.setColor( pointerColor );
        paint.setStrokeWidth( 1f );
        paint.setStrokeCap( Paint.Cap.BUTT );
        paint.setStyle( Paint.Style.FILL );
        return paint;
    }

    public boolean isDragging()
    { return dragging; }

    /**
     * progress is not clamped again here; the next setProgress or touch clamps it to the new max.
     */
    public void setMax( long value, boolean shouldInvalidate )
    {
        max = value;
        if ( shouldInvalidate )
            invalidate();
    }

    public void setPartColor( SeekbarPart part, int color, boolean shouldInvalidate )
    {
        if ( part == SeekbarPart.ALL || part == SeekbarPart.BOTTOM )
            backgroundColor = color;

        if ( part == SeekbarPart.ALL || part == SeekbarPart.MIDDLE )
            middleColor = color;

        if ( part == SeekbarPart.ALL || part == SeekbarPart.TOP )
            foregroundColor = color;

        if ( shouldInvalidate )
            invalidate();
    }

    public long getMax()
    { return max; }

    public long getProgress()
    { return progress; }

    public void setProgress( long value, boolean shouldInvalidate )
    {
        // Clamps to 0..max, e.g. with max 100, 150 becomes 100 and -5 becomes 0.
        progress = value < 0 ? 0 : value;
        progress = progress > max ? max : progress;

        if ( shouldInvalidate )
            invalidate();
    }

    public void setSecondaryProgress( long value, boolean shouldInvalidate )
    {
        secondaryProgress = value;

        if ( shouldInvalidate )
            invalidate();
    }

    /**
     * Only LEFT, CENTER and RIGHT store a text here; ALL changes nothing.
     */
    public void setText( TextPosition position, String value, boolean shouldInvalidate )
    {
        if ( position == TextPosition.LEFT )
            leftText = value;

        if ( position == TextPosition.CENTER )
            centerText = value;

        if ( position == TextPosition.RIGHT )
            rightText = value;

        if ( shouldInvalidate )
            invalidate();
    }

    public void setTextColor( TextPosition position, int value, boolean shouldInvalidate )
    {
        if ( position == TextPosition.ALL || position == TextPosition.LEFT )
            leftTextColor = value;

        if ( position == TextPosition.ALL || position == TextPosition.CENTER )
            centerTextColor = value;

        if ( position == TextPosition.ALL || position == TextPosition.RIGHT )
            rightTextColor = value;

        if ( shouldInvalidate )
            invalidate();
    }

    public void setTextSize( TextPosition position, int value, boolean shouldInvalidate )
    {
        // value is in sp and is converted to px, e.g. 13 sp at a scaled density of 2 gives 26 px.
        float fontSize = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics() );
        if ( position == TextPosition.ALL || position == TextPosition.LEFT )
            leftTextSize = fontSize;

        if ( position == TextPosition.ALL || position == TextPosition.CENTER )
            centerTextSize = fontSize;

        if ( position == TextPosition.ALL || position == TextPosition.RIGHT )
            rightTextSize = fontSize;

        if ( shouldInvalidate )
            invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        // Full track over the whole sweep, drawn first so the other layers lie on top.
        canvas.drawArc( arcBounds, startAngle, endAngle - startAngle, false, getPaintForBackgroundPath() );

        // Color.TRANSPARENT is 0, so with the default middle color this layer is skipped.
        if ( middleColor != 0 )
        {
            // Clamping here also rewrites the stored secondary progress.
            secondaryProgress = secondaryProgress > max ? max : secondaryProgress;
            float middleSweep = ( (float) secondaryProgress / (float) max ) * ( endAngle - startAngle );
            canvas.drawArc( arcBounds, startAngle, middleSweep, false, getPaintForMiddlePath() );
        }

        // Sweep is the progress fraction of the full sweep, e.g. 30 / 100 of 92 degrees = 27.6
        // degrees.
        float foregroundSweep = ( (float) progress / (float) max ) * ( endAngle - startAngle );
        canvas.drawArc( arcBounds, startAngle, foregroundSweep, false, getPaintForForegroundPath() );

        if ( pointerRadius > 0 )
        {
            // The pointer sits on the circle of radius size / 2 at the progress end, shifted by
            // the padding. E.g. with size 200 and angle 270 + 27.6 = 297.6, cos ≈ 0.463 and sin ≈
            // -0.886, so x ≈ 146.3 and y ≈ 11.4 before the padding is added.
            float cX = size / 2;
            float cY = size / 2;
            float r = size / 2;
            float x = cX + (float) ( Math.cos(CommonUtils.toRadians(startAngle + foregroundSweep)) * r );
            float y = cY + (float) ( r * Math.sin(CommonUtils.toRadians(startAngle + foregroundSweep)) );
            canvas.drawCircle( x + paddingStart, y + paddingTop, pointerRadius, getPaintForPointer() );
        }

        // texts
        if ( leftText.length() > 0 )
            canvas.drawTextOnPath( leftText, arcPath, 0, 0, configureTextPaint( TextPosition.LEFT ) );

        if ( centerText.length() > 0 )
            canvas.drawTextOnPath( centerText, arcPath, 0, 0, configureTextPaint( TextPosition.CENTER ) );

        if ( rightText.length() > 0 )
            canvas.drawTextOnPath( rightText, arcPath, 0, 0, configureTextPaint( TextPosition.RIGHT ) );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Only the first pointer of the event is used.
        int pointerId = event.getPointerId( 0 );
        int pointerIndex = event.findPointerIndex( pointerId );
        int x = Math.round( event.getX( pointerIndex ) );
        int y = Math.round( event.getY( pointerIndex ) );

        Point mPoint = new Point( x, y );

        int angle = AndroidUtils.getAngle( center, startPoint, mPoint );

        // Touches above the center are mirrored to 360 - angle, so touch angles follow the same
        // clockwise convention as drawArc.
        if ( y < center.y ) // at the top
            angle = 360 - angle;

        // Angles past 0 degrees map into a sweep that crosses 0.
        if ( angle < startAngle && angle + 360 <= endAngle )
            angle += 360;

        if ( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            // Ring hit test, e.g. size 200 and a touch 120 px from the center gives 20 px, which
            // passes while it is within touchRadius.
            float dX = AndroidUtils.getDistance( center, mPoint );
            float deltaX = Math.abs( ( size / 2 ) - dX );
            if ( deltaX > touchRadius )
                return false;

            // Returning false on a down means this view does not get the rest of that gesture.
            if ( angle < startAngle || angle > endAngle )
                return false;

            dragging = true;
            if ( listener != null )
                listener.onShow( this );
        }

        // Progress is the angle's fraction of the sweep times max, e.g. (316 - 270) / 92 * 100 =
        // 50. It is recomputed for every action, including move and up.
        long p = Math.round( ( (float) ( angle - startAngle ) / (float) ( endAngle - startAngle ) ) * max );
        p = p < 0 ? 0 : p;
        progress = p > max ? max : p;

        if ( event.getAction() == MotionEvent.ACTION_MOVE )
        {
            if ( listener != null )
                listener.onDetach( this );
        }
        else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
        {
            // Up and cancel end the drag and call onHide; a move calls onDetach instead.
            dragging = false;
            if ( listener != null )
                listener.onHide( this );
        }

        return true;
    }

    public void setListener( ViewCallback listener )
    { this.listener = listener; }
}

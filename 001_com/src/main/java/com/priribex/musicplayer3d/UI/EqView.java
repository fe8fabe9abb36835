/*
 * Draws one vertical equalizer band: horizontal bars stacked above and below a center zero bar,
 * thin grid lines in the gaps, and a fill from the zero bar to the current value; touch sets the
 * value from the finger's height. Bar rectangles are cached and rebuilt from view height, line
 * height, gap and max steps, and the first layout also records the view's screen position, which
 * maps raw touch Y into view coordinates. Value changes are reported through ValueListener, with a
 * change for each new value and a commit when the finger lifts.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.StyleableIds;

import java.util.ArrayList;

public class EqView extends View
{
    /**
     * lineGap is the px spacing between bars and also the width of the left vertical strip;
     * maxSteps is the number of bars on each side of zero.
     */
    private int lineGap, lineHeight, currentValue, maxSteps;

    private Paint
        fillPaint = null,
        centerPaint = null,
        gridPaint = null,
        clearPaint = null;

    /**
     * Value up to which bars have been painted during the current onDraw pass.
     */
    private Integer drawnValue = null;

    /**
     * Filled by getLocationOnScreen at first layout; index 1 is the view's top edge in screen Y.
     */
    private int[] screenOffset = new int[2];
    private ValueListener listener = null;

    public int selection = -1;

    private ArrayList<Bar> bars = new ArrayList<>( 100 );

    public interface ValueListener
    {
        void onValueChanged( EqView equalizer );
        void onValueCommitted( EqView equalizer );
    }

    /**
     * A bar's value and its rectangle in view coordinates.
     */
    private class Bar
    {
        Rect bounds;
        int value;

        public Bar( int value, Rect bounds, boolean flag )
        {
            this.value = value;
            this.bounds = bounds;
        }
    }

    public EqView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        new Paint();
        fillPaint = new Paint();
        centerPaint = new Paint();
        gridPaint = new Paint();

        clearPaint = new Paint();
        clearPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );

        // Bars are rebuilt at first layout because their rectangles need the real width and
        // height; the listener then removes itself.
        addOnLayoutChangeListener( new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                removeOnLayoutChangeListener( this );
                v.getLocationOnScreen( screenOffset );
                rebuildBars();
                invalidate();
            }
        } );

        // The numeric indices below are positions in StyleableIds.dialogAttrs.
        TypedArray a = context.obtainStyledAttributes( attrs, StyleableIds.dialogAttrs );

        int lineHeightInPx = (int) a.getDimension( 0, 20 );
        int lineGapInPx = (int) a.getDimension( 1, 1 );

        setLineHeight( lineHeightInPx, false );
        setLineGap( lineGapInPx, false );

        // Called before layout, when the size is 0, so the bars built here are replaced by the
        // layout listener.
        setMaxValue( a.getInt( 5, 20 ), false );

        setCenterColor( a.getColor( 2, Color.argb( 150, 255, 255, 255 ) ), false );
        setFillColor( a.getColor( 6, Color.argb( 70, 255, 255, 255 ) ), false );
        setGridColor( a.getColor( 4, Color.argb( 70, 0, 0, 0) ), false );

        // Runs after setMaxValue so the clamp uses the attribute's max.
        setCurrentValue( a.getInt( 3, 0 ), true );

        a.recycle();
    }

    /**
     * Positive values sit above center because screen Y grows downward, giving 2 * maxSteps + 1
     * bars. E.g. height 400, lineHeight 20, gap 1: bar 2 is centred at 200 - 21 * 2 = 158 and
     * spans 148..168.
     */
    private void rebuildBars()
    {
        bars.clear();
        final int center = getHeight() / 2;
        for ( int i = 0; i <= maxSteps; i++ )
            bars.add( new Bar( i, barRect( center - (lineHeight + lineGap) * i ), false ) );

        for ( int i = -1; i >= -maxSteps; i-- )
            bars.add( new Bar( i, barRect( center - (lineHeight + lineGap) * i ), false ) );
    }

    /**
     * Draws a vertical strip lineGap wide at the left, then horizontal gap lines lineGap thick,
     * working up from just above the zero bar and down from just below it.
     */
    private void drawGrid( Canvas canvas )
    {
        if ( canvas == null )
            return;

        for ( int i = 0; i < lineGap; i++ )
            canvas.drawLine( i, 0, i, getHeight(), gridPaint );

        final int center = getHeight() / 2;
        final Rect zero = barRect( center );

        // E.g. center 200 and a zero bar 20 high give lines at 189, 168, 147 going up, and at 210,
        // 231 going down.
        int a = center - zero.height() / 2 - 1;

        while ( a > 0 )
        {
            for ( int i = 0; i < lineGap; i++ )
                canvas.drawLine( 0, a - i, getWidth(), a - i, gridPaint );

            a -= lineHeight + lineGap;
        }

        a = center + zero.height() / 2;

        while ( a < getHeight() )
        {
            for ( int i = 0; i < lineGap; i++ )
                canvas.drawLine( 0, a + i, getWidth(), a + i, gridPaint );

            a += lineHeight + lineGap;
        }
    }

    /**
     * Linear search; returns null for a value outside ±maxSteps or when no bars exist.
     */
    private Bar findBar( int value )
    {
        for ( int i = 0; i < bars.size(); i++ )
        {
            final Bar bar = bars.get( i );
            if ( bar.value == value )
                return bar;
        }

        return null;
    }

    /**
     * lineHeight / 2 uses integer division, so an odd height yields a bar one pixel shorter.
     */
    private Rect barRect( int y )
    { return new Rect( lineGap, y - lineHeight / 2, getWidth(), y + lineHeight / 2 ); }

    /**
     * Reverses the bar layout and rounds to the nearest bar, e.g. y 158 gives (200 - 158) / 21 =
     * 2.
     */
    private Integer valueAt( int y )
    { return Math.round( (float) (getHeight() / 2 - y) / ( lineHeight + lineGap ) ); }

    public int getCurrentValue()
    { return currentValue; }

    public void setLineHeight( int value, boolean invalidateAlso )
    {
        lineHeight = value;
        if ( invalidateAlso )
            invalidate();
    }

    public void setLineGap( int value, boolean invalidateAlso )
    {
        lineGap = value;
        if ( invalidateAlso )
            invalidate();
    }

    public void setCenterColor( int value, boolean invalidateAlso )
    {
        centerPaint.setColor( value );
        if ( invalidateAlso )
            invalidate();
    }

    public void setCurrentValue( int value, boolean invalidateAlso )
    {
        // Clamps to ±maxSteps, e.g. 25 with maxSteps 20 becomes 20.
        value = value > maxSteps ? maxSteps : ( value < -maxSteps ? -maxSteps : value );
        currentValue = value;
        if ( invalidateAlso )
            invalidate();
    }

    public void setGridColor( int value, boolean invalidateAlso )
    {
        gridPaint.setColor( value );
        if ( invalidateAlso )
            invalidate();
    }

    public void setMaxValue( int value, boolean invalidateAlso )
    {
        maxSteps = value;
        // The bar count depends on maxSteps, so the bars must be rebuilt.
        rebuildBars();
        if ( invalidateAlso )
            invalidate();
    }

    public void setFillColor( int value, boolean invalidateAlso )
    {
        fillPaint.setColor( value );
        if ( invalidateAlso )
            invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        if ( canvas == null )
            return;

        drawGrid( canvas );

        // Each frame paints the zero bar with centerPaint and then walks from 0 toward
        // currentValue.
        drawnValue = null;

        if ( drawnValue == null )
        {
            Bar a = findBar( 0 );
            canvas.drawRect( a.bounds, centerPaint );
            drawnValue = 0;
        }

        // A value of 0 shows only the center bar.
        if ( drawnValue == currentValue )
            return;

        final int step = currentValue > drawnValue ? 1 : -1;

        while ( drawnValue != currentValue )
        {
            int c = drawnValue;
            Paint p = null;

            if ( step > 0 )
            {
                if ( drawnValue < 0 )    // clearing
                {
                    p = clearPaint;
                }
                else
                {
                    p = fillPaint;
                    c++;
                }
            }
            else
            {
                if ( drawnValue > 0 )    // clearing
                {
                    p = clearPaint;
                }
                else
                {
                    p = fillPaint;
                    c--;
                }
            }

            // The zero bar was already painted, so the walk steps past it.
            if ( c == 0 )
            {
                drawnValue = c + step;
                continue;
            }

            final Bar bar = findBar( c );
            // Stops the walk if a value has no bar, for example before bars are built.
            if ( bar == null )
                break;

            canvas.drawRect( bar.bounds, p );

            if ( p.equals( clearPaint ) )
                c += step;

            drawnValue = c;
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        final float alpha = PanelSoundEffects.getInstance().getAlpha();

        // While PanelSoundEffects reports an alpha of 0, touches are not consumed.
        if ( alpha == 0 )
            return false;

        // Raw screen Y minus the top position recorded at layout gives Y inside the view.
        final int y = Math.round( event.getRawY() ) - screenOffset[ 1 ];
        final Integer value = valueAt( y );
        if ( value == null )
            return true;

        // If the clamped touch value equals the current value, nothing changes, and only a lift
        // commits.
        if ( currentValue == Math.max( -maxSteps, Math.min( maxSteps, value ) ) )
        {
            if ( event.getActionMasked() == MotionEvent.ACTION_UP )
            {
                if ( listener != null )
                    listener.onValueCommitted( EqView.this );
            }
            return true;
        }

        // A short vibration when the finger reaches the zero bar.
        if ( value == 0 )
            AndroidUtils.vibrate( getContext(), 50 );

        // setCurrentValue clamps, so a touch beyond the last bar selects ±maxSteps.
        setCurrentValue( value, true );
        if ( listener != null )
        {
            listener.onValueChanged( EqView.this );
            if ( event.getActionMasked() == MotionEvent.ACTION_UP )
                listener.onValueCommitted( EqView.this );
        }

        return true;
    }

    public void setListener( ValueListener listener )
    { this.listener = listener; }
}

/*
 * Draws a vertical slider of equal bands around the view's centre and lets the user pick a step by
 * touching it. Steps run from -maxSteps below the centre to +maxSteps above it. buildBands lays
 * out one rectangle per step. onDraw fills the centre band and then each band from the centre out
 * to value. onTouchEvent turns the touch height into a step, stores it through setValue and
 * reports it to an EqViewListener. Band positions depend on getHeight(), so they are built again
 * once the first layout has sized the view.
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

import com.priribex.library.UiUtils;

import java.util.ArrayList;

import app.images.StyleableIds;

public class EqView extends View
{
	/**
	 * Height in pixels of one band; band centres are barHeight + gap apart, and gap is also the
	 * width of the left grid strip.
	 */
	private int barHeight;
	private int gap;
	private int maxSteps;
	/**
	 * Current step, kept within [-maxSteps, maxSteps] by setValue.
	 */
	private int value;
	private Paint fillPaint = null;
	private Paint activePaint = null;
	private Paint centerPaint = null;
	private Paint gridPaint = null;
	private Paint clearPaint = null;
	/**
	 * Cursor used only inside onDraw while it walks from step 0 towards value.
	 */
	private Integer drawIndex = null;
	/**
	 * Screen position captured at layout; location[1] turns raw touch Y into a y inside the view.
	 */
	private int[] location = new int[ 2 ];

	private EqViewListener listener = null;

	public int selected = -1;

	/**
	 * After buildBands it holds 2 * maxSteps + 1 bands, steps 0..maxSteps first and then
	 * -1..-maxSteps.
	 */
	private ArrayList< Band > bands = new ArrayList<>( 100 );

	public EqView( Context context, AttributeSet attrs )
	{
		super( context , attrs );

		fillPaint = new Paint();
		activePaint = new Paint();
		centerPaint = new Paint();
		gridPaint = new Paint();
		clearPaint = new Paint();
		// CLEAR mode erases the pixels under a shape instead of painting over them.
		clearPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR) );

		addOnLayoutChangeListener( new OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange( View v , int left , int top , int right , int bottom , int oldLeft , int oldTop , int oldRight , int oldBottom )
			{
				// The listener removes itself, so the screen location and bands are captured on
				// the first layout only.
				removeOnLayoutChangeListener( this );
				v.getLocationOnScreen( location );
				buildBands();
				invalidate();
			}
		} );

		// Attributes are read by index within StyleableIds.EQ_VIEW, and the given defaults apply
		// when one is not set.
		TypedArray a = context.obtainStyledAttributes( attrs , StyleableIds.EQ_VIEW );
		setBarHeight( (int) a.getDimension( 0 , 20 ) , false );
		setGap( (int) a.getDimension( 1 , 1 ) , false );
		setMaxSteps( a.getInt( 5 , 20 ) , false );
		setCenterColor( a.getColor( 2,  Color.argb( 150 , 255 , 255 , 255 ) ) , false );
		setActiveColor( a.getColor( 6 , Color.argb( 70 , 255 , 255 , 255 ) ) , false );
		setGridColor( a.getColor( 4 , Color.argb( 70 , 0 , 0 , 0 ) ) , false );

		// setValue runs after setMaxSteps so that its clamp uses the configured maxSteps; it is
		// the only call here that invalidates.
		setValue( a.getInt( 3 , 0 ) , true );
		a.recycle();
	}

	/**
	 * Places band i centred at center - (barHeight + gap) * i; with height 400, barHeight 20 and
	 * gap 1, step 1 spans y 169..189 around 179.
	 */
	private void buildBands()
	{
		bands.clear();
		int center = getHeight() / 2;
		for ( int i = 0 ; i <= maxSteps ; i++ )
		{
			Rect rect = bandRect( center - ( barHeight + gap ) * i );
			bands.add( new Band( i , rect , false ) );
		}

		// Multiplying by a negative step moves these bands below the centre, so step -1 is centred
		// at 221 in the example above.
		for ( int i = -1 ; i >= -maxSteps ; i-- )
		{
			int top = center - ( barHeight + gap ) * i;
			Rect rect = bandRect( top );
			bands.add( new Band( i , rect , false ) );
		}
	}

	private void drawGrid( Canvas canvas )
	{
		if ( canvas == null )
			return;

		// Fills the gap-wide strip at the left edge that bandRect leaves uncovered.
		for ( int i = 0 ; i < gap ; i++ )
			canvas.drawLine( i , 0 , i , getHeight() , gridPaint );

		int center = getHeight() / 2;
		Rect canvasRect = bandRect( center );
		// The first separator lies just above the centre band; with centre 200 and barHeight 20 it
		// starts at y 189, then 168, 147 and so on.
		int y = ( center - ( canvasRect.height() / 2 ) ) - 1;
		while ( y > 0 )
		{
			for ( int i = 0 ; i < gap ; i++ )
				canvas.drawLine( 0 , y - i , getWidth() , y - i , gridPaint );
			y -= ( barHeight + gap );
		}

		// Separators below the centre start at its bottom edge, 210 in the same example, and move
		// down by barHeight + gap.
		y =  center + ( canvasRect.height() / 2 );
		while ( y < getHeight() )
		{
			for ( int i = 0 ; i < gap ; i++ )
				canvas.drawLine( 0 , y + i , getWidth() , y + i , gridPaint );
			y += ( barHeight + gap );
		}
	}

	/**
	 * Linear search by step; returns null when no band has that step, for example beyond maxSteps.
	 */
	private Band findBand( int step )
	{
		for ( int i = 0 ; i < bands.size() ; i++ )
		{
			Band band = bands.get( i ) ;
			if ( band.step == step )
				return band;
		}
		return null;
	}

	private Rect bandRect( int y )
	{
		int halfBarHeight = barHeight / 2;
		// Integer halving makes the rect one pixel shorter than barHeight when barHeight is odd.
		return new Rect( gap , y - halfBarHeight , getWidth() , y + halfBarHeight  );
	}

	// Maps a y offset inside the view to a step; steps above the centre are positive
	private Integer valueAt( int y )
	{
		int center = getHeight() / 2;
		// The float division is rounded to the nearest step, so each band's touch area is centred
		// on it. With centre 200 and barHeight + gap 21, y 205 gives round(-0.24) = 0; y 178 gives 1.
		return Math.round( ( center - y ) / ( ( float ) barHeight + gap ) );
	}

	public void setBarHeight( int barHeight , boolean shouldInvalidate )
	{
		this.barHeight = barHeight;
		if ( shouldInvalidate )
			invalidate();
	}

	public void setGap( int gap , boolean shouldInvalidate )
	{
		this.gap = gap;
		if ( shouldInvalidate )
			invalidate();
	}

	public void setCenterColor( int color , boolean shouldInvalidate )
	{
		centerPaint.setColor( color );
		if ( shouldInvalidate )
			invalidate();
	}

	/**
	 * With maxSteps 20, a value of 25 is stored as 20 and -25 as -20.
	 */
	public void setValue( int value , boolean shouldInvalidate )
	{
		if ( value > maxSteps )
			value = maxSteps;
		else if ( value < -maxSteps )
			value = -maxSteps;

		this.value = value;
		if ( shouldInvalidate )
			invalidate();
	}

	public void setGridColor( int color , boolean shouldInvalidate )
	{
		gridPaint.setColor( color );
		if ( shouldInvalidate )
			invalidate();
	}

	public void setMaxSteps( int maxSteps , boolean shouldInvalidate )
	{
		this.maxSteps = maxSteps;
		// Bands are rebuilt at once, using whatever height the view has at this moment.
		buildBands();
		if ( shouldInvalidate )
			invalidate();
	}

	public void setActiveColor( int color , boolean shouldInvalidate )
	{
		activePaint.setColor( color );
		if ( shouldInvalidate )
			invalidate();
	}

	@Override
	protected void onDraw( final Canvas canvas )
	{
		if ( canvas == null )
			return;

		// The grid is drawn first so that the band fills cover it.
		drawGrid( canvas );

		drawIndex = 0;
		canvas.drawRect( findBand(drawIndex ).rect , centerPaint );

		if ( drawIndex == value )
			return;

		// Step band by band from the centre towards the current value
		int nxt = value > drawIndex ? 1 : -1;
		// Starting from 0 the cursor moves outward one band at a time; for value 3, bands 1, 2 and
		// 3 get activePaint, and for -2, bands -1 and -2.
		while ( drawIndex != value )
		{
			int band_index = nxt > 0 ? drawIndex >= 0 ? drawIndex + 1 : drawIndex : drawIndex > 0 ? drawIndex : drawIndex - 1;
			Paint paint = nxt > 0 ? drawIndex >= 0 ? activePaint : clearPaint : drawIndex > 0 ? clearPaint : activePaint;
			if ( band_index == 0 )
			{
				drawIndex += nxt;
				continue;
			}

			Band band = findBand( band_index );
			if ( band == null )
				break;

			canvas.drawRect( band.rect , paint );

			if ( paint.equals( clearPaint ) )
				drawIndex = band_index + nxt;
			else
				drawIndex = band_index;
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Touches are left unconsumed while the sound effects panel is fully transparent.
		if ( SoundEffectsPanel.getInstance().getAlpha() == 0.0f )
			return false;

		Integer newValue = valueAt( Math.round( event.getRawY() ) - location[ 1 ] );
		if ( newValue == null )
			return true;
		newValue = Math.max( -maxSteps , Math.min( maxSteps , newValue ) );

		// When the step did not change, only a finger release is reported.
		if ( value == newValue )
		{
			if ( event.getActionMasked() == MotionEvent.ACTION_UP )
			{
				if ( listener != null )
					listener.onTouchReleased( this );
			}
			return true;
		}

		// A vibration marks reaching the centre step.
		if ( newValue == 0 )
			UiUtils.vibrate2( getContext() , 50 );

		setValue( newValue , true );

		if ( listener != null )
		{
			listener.onValueChanged( this );
			if ( event.getActionMasked() == MotionEvent.ACTION_UP )
				listener.onTouchReleased( this );

		}

		return true;
	}

	/**
	 * onValueChanged follows each change made by touch; onTouchReleased comes with ACTION_UP,
	 * after any change.
	 */
	public interface EqViewListener
	{
		void onValueChanged( EqView view );
		void onTouchReleased( EqView view );
	}

	public int getCurrentValue()
	{
		return value;
	}

	public void setListener( EqViewListener listener )
	{
		this.listener = listener;
	}

	private class Band
	{
		int step;
		Rect rect;
		boolean enabled;

		public Band( int step , Rect rect , boolean enabled )
		{
			this.step = step;
			this.rect = rect;
			this.enabled = enabled;
		}
	}

}

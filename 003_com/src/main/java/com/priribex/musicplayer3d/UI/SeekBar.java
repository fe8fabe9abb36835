/*
 * A horizontal seek control made of a current-time label, an image showing a waveform or flat bar,
 * and a total-time label. The first time the image gets a nonzero size, a layout listener builds
 * the bitmap canvas, a per-pixel column-height array and three paints, then marks the control
 * ready and tells the listener. Playback code streams samples through appendSamples, which paints
 * one column per pixel, and moves the playhead with setCurrentDuration; touches move the playhead
 * directly. Pixels and milliseconds convert through the image width and totalDuration, and columns
 * left of the playhead use the left paint while those to its right use the right paint.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.Settings2;

import java.lang.ref.WeakReference;

import drawing.BitmapCanvas;

public class SeekBar extends LinearLayout
{

	/**
	 * Constant names are what the settings store, because they are read back with valueOf. Wave
	 * draws columns scaled from the samples, and Line draws every column at flatLevel height.
	 */
	public enum SeekStyle
	{
		Line, Wave;

		/**
		 * Returns the names in declaration order, here {"Line", "Wave"}.
		 */
		public static String[] getNames()
		{
			SeekStyle seekStyles[] = SeekStyle.values();
			String seekStyleNames[] = new String[seekStyles.length];

			for (int i = 0; i < seekStyles.length; i++)
			{
				seekStyleNames[i] = seekStyles[i].name();
			}

			return seekStyleNames;
		}
	}

	public static final SeekStyle defaultStyle = SeekStyle.Wave;
	public static final int accentColor = Color.argb(0xFF, 0xFF, 0x00, 0x60);
	/**
	 * Set by each constructed control and cleared whenever a child view is removed.
	 */
	private static WeakReference<SeekBar> instance = null;
	private TextView currentTimeView = null;
	private ImageView waveImage = null;
	private TextView totalTimeView = null;
	private BitmapCanvas waveCanvas = null;
	private Paint leftPaint = null;
	private Paint rightPaint = null;
	private Paint centerPaint = null;
	/**
	 * One dp in pixels. resetWave fills samples with it, and it is the stroke width of the center
	 * line.
	 */
	private short silentLevel = -1;
	/**
	 * Divisor for the pixel-to-time conversion in setCurrentDuration and getCurrentDurationMili.
	 */
	private long totalDuration = 100;
	private ViewEventListener seekListener = null;
	private SeekStyle style = SeekStyle.Wave;
	private short flatLevel = 0;
	private boolean ready = false;
	/**
	 * Counts the columns appended since the last resetWave, and is also the x coordinate of the
	 * next column.
	 */
	private int drawnCount = 0;
	/**
	 * Holds one column height per pixel of image width. The layout listener allocates it, and
	 * drawRange reads it to recolor columns when the playhead moves.
	 */
	private short samples[] = null;
	/**
	 * Playhead column in pixels, kept within [0, width - 1] by the touch and setCurrentDuration
	 * paths.
	 */
	int position = 0;

	@Override
	public void onViewRemoved(View child)
	{
		super.onViewRemoved(child);

		instance = null;
	}

	public SeekBar(android.content.Context context, android.util.AttributeSet attrs)
	{
		super(context, attrs);

		instance = new WeakReference<>(this);

		silentLevel = (short) UiUtils.dpToPx(1);
		flatLevel = (short) UiUtils.dpToPx(3);

		// The layout editor has no settings, so the field default is used there. valueOf throws
		// IllegalArgumentException if the stored string is not a SeekStyle name.
		if (!isInEditMode())
		{
			style =
				SeekStyle.valueOf(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarType, String.class));
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.seekbar, this, true);

		currentTimeView = (TextView) findViewById(R.id.textView_CurrentTime);
		waveImage = (ImageView) findViewById(R.id.imageView);
		totalTimeView = (TextView) findViewById(R.id.textView_TotalTime);

		waveImage.setOnTouchListener(touchListener);

		// Runs on every layout until the image has a positive width and height, then removes
		// itself, so the setup below happens once.
		waveImage.addOnLayoutChangeListener(
			new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(
					View v,
					int left,
					int top,
					int right,
					int bottom,
					int oldLeft,
					int oldTop,
					int oldRight,
					int oldBottom)
				{
					if (getWaveView(SeekBar.this).getWidth() <= 0 || getWaveView(SeekBar.this).getHeight() <= 0)
					{
						return;
					}

					getWaveView(SeekBar.this).removeOnLayoutChangeListener(this);

					// Records the image width under the portrait or landscape sample-count key,
					// chosen by the current orientation.
					if (!isInEditMode())
					{
						if (AppUtils.isPortraitOrientation())
						{
							Settings2.getInstance(getContext()).setValue(
								Settings2.PreferenceKey.SeekerControlSampleCount,
								getWaveView(SeekBar.this).getWidth(),
								true);
						}
						else
						{
							Settings2.getInstance(getContext()).setValue(
								Settings2.PreferenceKey.SeekerControlSampleCountLandscape,
								getWaveView(SeekBar.this).getWidth(),
								true);
						}
					}

					// Canvas and sample array both match the image size, so there is one column
					// and one sample per horizontal pixel.
					waveCanvas = new BitmapCanvas(Bitmap.createBitmap(getWaveView(SeekBar.this).getWidth(), getWaveView(SeekBar.this).getHeight(),
						Bitmap.Config.ARGB_8888));
					samples = new short[getWaveView(SeekBar.this).getWidth()];

					leftPaint = new Paint();
					if (!isInEditMode())
					{
						leftPaint.setColor(Settings2.getInstance(getContext()).getValue(
							Settings2.PreferenceKey.Settings_SeekbarColorLeft,
							Integer.class));
					}
					leftPaint.setStrokeWidth(1);

					rightPaint = new Paint();
					if (!isInEditMode())
					{
						rightPaint.setColor(
							Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarColorRight, Integer.class));
					}
					rightPaint.setStrokeWidth(1);

					centerPaint = new Paint();
					// The center line uses the right color and is silentLevel pixels thick.
					centerPaint.setColor(rightPaint.getColor());
					centerPaint.setStrokeWidth(getSilentLevel(SeekBar.this));

					currentTimeView.setTextColor(getLeftPaint(SeekBar.this).getColor());
					totalTimeView.setTextColor(getRightPaint(SeekBar.this).getColor());

					// waveCanvas, samples and the paints exist only from here on, and drawColumn,
					// drawRange, appendSamples and resetWave all depend on them.
					ready = true;

					if (seekListener != null)
					{
						seekListener.onReady(SeekBar.this);
					}
				}
			});
	}

	static short getSilentLevel(SeekBar seek)
	{
		return seek.silentLevel;
	}

	static ImageView getWaveView(SeekBar seek)
	{
		return seek.waveImage;
	}

	static Paint getCenterPaint(SeekBar seek)
	{
		return seek.centerPaint;
	}

	static Paint getLeftPaint(SeekBar seek)
	{
		return seek.leftPaint;
	}

	static Paint getRightPaint(SeekBar seek)
	{
		return seek.rightPaint;
	}

	static ViewEventListener getSeekListener(SeekBar seek)
	{
		return seek.seekListener;
	}

	static TextView getCurrentTimeView(SeekBar seek)
	{
		return seek.currentTimeView;
	}

	static TextView getTotalTimeView(SeekBar seek)
	{
		return seek.totalTimeView;
	}

	static void setWaveCanvas(SeekBar seek, BitmapCanvas waveCanvas)
	{
		seek.waveCanvas = waveCanvas;
	}

	static void setReady(SeekBar seek, boolean ready)
	{
		seek.ready = ready;
	}

	static void setCenterPaint(SeekBar seek, Paint centerPaint)
	{
		seek.centerPaint = centerPaint;
	}

	static void setLeftPaint(SeekBar seek, Paint leftPaint)
	{
		seek.leftPaint = leftPaint;
	}

	static void setRightPaint(SeekBar seek, Paint rightPaint)
	{
		seek.rightPaint = rightPaint;
	}

	static void setSamples(SeekBar seek, short[] samples)
	{
		seek.samples = samples;
	}

	/**
	 * Converts the touch x to a column, repaints the span between the old and new playhead,
	 * forwards the action to the listener and refreshes the time text.
	 */
	OnTouchListener touchListener = new OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent e)
		{
			// A negative x leaves the column at 0, and x past the width clamps to width - 1; for
			// example, with width 300 and x 312.4 the result is 299.
			int newTouchPos = 0;
			int newPosition = Math.round(e.getX(e.findPointerIndex(e.getPointerId(0))));

			if (newPosition >= 0)
			{
				if (newPosition >= getWaveView(SeekBar.this).getWidth())
				{
					newTouchPos = getWaveView(SeekBar.this).getWidth() - 1;
				}
				else
				{
					newTouchPos = newPosition;
				}
			}

			// Runs before position is updated so the span goes from the old playhead to the new
			// one.
			drawRange(position, newTouchPos);

			position = newTouchPos;

			switch (e.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					getSeekListener(SeekBar.this).onSeekStart(SeekBar.this);
					break;
				case MotionEvent.ACTION_MOVE:
					getSeekListener(SeekBar.this).onSeekMove(SeekBar.this);
					break;
				case MotionEvent.ACTION_UP:
					getSeekListener(SeekBar.this).onSeekEnd(SeekBar.this);
					break;
			}

			// The text comes from the new pixel position; for example, position 150 of width 300
			// with a total of 240000 gives 120000 ms.
			setTimeText(getCurrentDurationMili());

			return true;
		}
	};

	/**
	 * Draw a column at the specified coordinates
	 * 
	 * @param height
	 *            the height of the column in pixels
	 * @param pos
	 *            the position to be drawn, starting from [0,waveCanvas.width).
	 */

	private void drawColumn(int height, int pos, Paint paint)
	{
		// Centers the column vertically; for example, an image height of 100 and a column of 40
		// give offset 30 and a line from 30 to 70.
		int offset = Math.round((waveImage.getHeight() - height) / 2f);
		waveCanvas.drawLine(pos, offset, pos, height + offset, paint);
		// The image is refreshed after every single column.
		waveImage.setImageBitmap(waveCanvas.toBitmap());
	}

	/**
	 * Both ends are inclusive. Moving right repaints fromPos..toPos in the left (played) paint,
	 * and any other case walks down in the right paint, so equal positions repaint one column in
	 * the right paint.
	 */
	private void drawRange(int fromPos, int toPos)
	{
		if (toPos > fromPos)
		{
			for (int i = fromPos; i <= toPos; i++)
			{
				drawColumn(samples[i], i, leftPaint);
			}
		}
		else
		{
			for (int i = fromPos; i >= toPos; i--)
			{
				drawColumn(samples[i], i, rightPaint);
			}
		}
	}

	/**
	 * Append some samples at the end from where it was last drawn.
	 * 
	 * @param offset
	 *            the index in the sample array to start reading from once drawing has begun
	 * @param data
	 *            the sample array
	 * @param count
	 *            how many samples after offset to read
	 */

	public void appendSamples(int offset, short[] data, int count)
	{
		// The first batch after a reset reads from index 0 instead of offset, while later batches
		// start at offset; for example, offset 10 and count 5 read data[0..14] when drawnCount is
		// 0, and data[10..14] otherwise.
		int start = (drawnCount == 0) ? 0 : offset;
		final int limit = offset + count;
		for (int i = start; i < limit; i++)
		{
			short current = (short) (style == SeekStyle.Wave ? toHeight(data[i]) : flatLevel);
			// Columns past the playhead get the right paint and the rest get the left paint.
			drawColumn(current, drawnCount, drawnCount > position ? rightPaint : leftPaint);
			// Only the first samples.length columns are stored, but drawnCount keeps counting
			// beyond that.
			if (drawnCount < samples.length)
			{
				samples[drawnCount] = current;
			}

			drawnCount++;
		}
	}

	/**
	 * Scale a sample value to a column height in pixels.
	 */
	private short toHeight(int data)
	{
		// Height is the fraction of Short.MAX_VALUE times the image height; for example, a height
		// of 120 and data of 16384 give 60.
		return (short) Math.round(waveImage.getHeight() * (data / (float) Short.MAX_VALUE));
	}

	/**
	 * Set Current duration
	 * 
	 * @param milis
	 *            The duration in miliseconds
	 */
	public void setCurrentDuration(long milis)
	{
		// Larger values clamp to the total, and negative values end up at column 0 through the
		// check below.
		if (milis > totalDuration)
		{
			milis = totalDuration;
		}

		int prevPosition = position;
		// For example, width 300, total 240000 and 60000 ms give column 75.
		position = (int) Math.round(waveImage.getWidth() * ((double) milis / (double) totalDuration));

		if (position < 0)
		{
			position = 0;
		}

		if (position >= waveImage.getWidth())
		{
			position = waveImage.getWidth() - 1;
		}

		if (position != prevPosition)
		{
			drawRange(prevPosition, position);
		}

		// The label shows the clamped milliseconds rather than a value rounded back from the pixel
		// position.
		setTimeText(milis);
	}

	/**
	 * Set the TOTAL duration
	 * 
	 * @param milis
	 *            The duration in miliseconds
	 */
	public void setTotalDuration(long milis)
	{
		if (getTotalDurationMili() == milis)
		{
			return;
		}

		// Reads the time under the old total so the playhead keeps its time; for example, column
		// 150 of 300 at total 100000 is 50000 ms, which becomes column 75 once the total is
		// 200000.
		long duration = getCurrentDurationMili();
		totalDuration = milis;
		setCurrentDuration(duration);

		totalTimeView.setText(AppUtils.formatDuration(milis));
	}

	/**
	 * Needs the layout setup to have run first, since it recolors existing paints. It rereads the
	 * style and colors, clears the drawn wave, and stops the engine's normalizer if an engine
	 * exists.
	 */
	public void applySettings()
	{
		style =
			SeekStyle.valueOf(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarType, String.class));

		leftPaint.setColor(Settings2.getInstance(getContext()).getValue(
			Settings2.PreferenceKey.Settings_SeekbarColorLeft,
			Integer.class));
		rightPaint.setColor(
			Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarColorRight, Integer.class));
		centerPaint.setColor(rightPaint.getColor());

		currentTimeView.setTextColor(leftPaint.getColor());
		totalTimeView.setTextColor(rightPaint.getColor());

		// Columns already drawn still have the old style and colors, so the wave is cleared.
		resetWave();

		PlaybackEngine engine = PlaybackEngine.getInstanceOrNull();
		if (engine != null)
		{
			engine.stopNormalizer();
		}
	}

	/**
	 * Fills samples with silentLevel and sets drawnCount to 0, so the next appendSamples reads
	 * from data index 0. It then replaces the bitmap with a blank one that has only the center
	 * line.
	 */
	public void resetWave()
	{
		drawnCount = 0;
		for (int i = 0; i < samples.length; i++)
		{
			samples[i] = silentLevel;
		}

		waveCanvas = new BitmapCanvas(Bitmap.createBitmap(waveImage.getWidth(), waveImage.getHeight(), Bitmap.Config.ARGB_8888));
		waveCanvas.drawLine(0, waveCanvas.getHeight() / 2, waveCanvas.getWidth(), waveCanvas.getHeight() / 2, centerPaint);
		waveImage.setImageBitmap(waveCanvas.toBitmap());
	}

	/**
	 * Set the current time as text in the TextView
	 * 
	 * @param milis
	 *            the CURRENT duration in miliseconds
	 */
	private void setTimeText(long milis)
	{
		currentTimeView.setText(AppUtils.formatDuration(milis));
	}

	/**
	 * Get CURRENT duration in miliseconds
	 * 
	 * @return current duration in miliseconds.
	 */
	public long getCurrentDurationMili()
	{
		// Inverse of setCurrentDuration; for example, column 75 of width 300 with a total of
		// 240000 gives 60000 ms.
		return Math.round((position / (double) waveImage.getWidth()) * totalDuration);
	}

	/**
	 * Get TOTAL duration in miliseconds
	 * 
	 */
	public long getTotalDurationMili()
	{
		return totalDuration;
	}

	/**
	 * Set Listener.
	 * 
	 * @param seekListener
	 *            @link ViewEventListener
	 */
	public void setSeekBarListener(ViewEventListener seekListener)
	{
		this.seekListener = seekListener;
	}

	/**
	 * Check whether the seeker component is ready for use.
	 * 
	 * @Return True for READY.
	 */
	public boolean isReady()
	{
		// Turns true once the first layout with a nonzero size has built the drawing state.
		return ready;
	}
}

/*
 * Draws a centered pan slider whose value runs from -100 at the left edge, through 0 at the
 * center, to 100 at the right. onSizeChanged creates a bitmap buffer that holds the track
 * background and the fill from center to thumb. clampAndDraw updates that buffer, and onDraw
 * copies it to the screen and adds the thumb circles. Dragging moves the thumb, locks the hosting
 * view pager for the drag and reports progress to PanListener on each move and on release.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;

public class PannerView extends LinearLayout
{

    /**
     * Cached in onSizeChanged; the buffer and the thumb coordinates are offset by the left and top
     * padding when drawn.
     */
    int paddingLeft, paddingRight, paddingTop, paddingBottom;

    public XViewPager viewPager = null;

    public PanListener panListener = null;

    private boolean touchEnabled = true;

    private drawing.BitmapCanvas drawBuffer = null;

    private Paint bitmapPaint = null, fillPaint = null, thumbPaint = null;

    /**
     * trackWidth and trackHeight match the buffer, centerOffset is half the width, and
     * thumbPosition is the thumb's x in buffer coordinates. All stay 0 until a positive size
     * arrives.
     */
    private int trackWidth = 0, trackHeight = 0, centerOffset = 0, thumbPosition = 0, backgroundColor = Color.WHITE, accentColor = 0xFFFF0000;

    public interface PanListener
    {
        void onPanMoved(PannerView pannerView, int progress);

        void onPanReleased(PannerView pannerView, int progress);
    }

    public PannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setWillNotDraw(false);

        bitmapPaint = new Paint();

        fillPaint = new Paint();
        fillPaint.setColor(accentColor);
        thumbPaint = new Paint();
        thumbPaint.setColor(accentColor);
    }

    private void clampAndDraw(boolean invalidate)
    {
        // Keep the thumb inside the track and snap it to the center when within 2dp of it
        if (thumbPosition > trackWidth)
            thumbPosition = trackWidth;
        else if (thumbPosition < 0)
            thumbPosition = 0;
        else if (thumbPosition > centerOffset &&
                 thumbPosition < centerOffset + UiUtils.dpToPx(2))
            thumbPosition = centerOffset;
        else if (thumbPosition < centerOffset &&
                 thumbPosition > centerOffset - UiUtils.dpToPx(2))
            thumbPosition = centerOffset;

        // Repaints the whole track with the background first, so the previous fill is erased
        // before the new center-to-thumb fill is drawn.
        if (drawBuffer != null)
        {
            drawBuffer.drawColor(backgroundColor);

            drawBuffer.drawRect(centerOffset,
                                0,
                                thumbPosition,
                                trackHeight,
                                fillPaint);
        }

        if (invalidate) invalidate();
    }

    /**
     * Maps -100..100 to a thumb x around the center: trackWidth 400 and progress 50 give round(200
     * * 0.5) + 200 = 300. With instant false only the position is stored, and it is drawn on the
     * next clampAndDraw. onSizeChanged resets the thumb to center, so progress set before layout
     * is lost.
     */
    public void setProgress(int progress, boolean instant, boolean invalidate)
    {
        thumbPosition = Math.round((float) (trackWidth / 2) * progress / 100f) + centerOffset;

        if (instant) clampAndDraw(invalidate);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until onSizeChanged has created a buffer.
        if (drawBuffer == null) return;

        canvas.drawBitmap(drawBuffer.getBitmap(), paddingLeft, paddingTop, bitmapPaint);

        int centerLinePosition = canvas.getHeight() / 2;

        // A translucent halo of radius 3 x trackHeight sits under a solid thumb of 1.2 x
        // trackHeight, e.g. height 4 gives radii 12 and 5. The vertical center uses the full
        // canvas height, padding included.
        thumbPaint.setAlpha(150);

        canvas.drawCircle(paddingLeft + thumbPosition,
                          centerLinePosition,
                          trackHeight * 3,
                          thumbPaint);

        thumbPaint.setAlpha(255);

        canvas.drawCircle(paddingLeft + thumbPosition,
                          centerLinePosition,
                          Math.round((float) trackHeight * 1.2f),
                          thumbPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        w -= (paddingLeft + paddingRight);
        h -= (paddingTop + paddingBottom);

        // A buffer is created only for a positive content size; each resize replaces it and
        // recenters the thumb.
        if ((w > 0) && (h > 0))
        {
            drawBuffer = new drawing.BitmapCanvas(
                    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));

            drawBuffer.drawColor(backgroundColor);

            trackWidth = drawBuffer.getWidth();
            trackHeight = drawBuffer.getHeight();
            centerOffset = trackWidth / 2;
            thumbPosition = centerOffset;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches are ignored while the sound effects panel is fully transparent.
        if (SoundEffectsPanel.getInstance().getAlpha() == 0f) return false;

        if (!touchEnabled) return false;

        int actionMasked = event.getActionMasked();

        // Paging stays off for the whole drag and is turned back on only when the gesture ends, so
        // horizontal drags move the thumb instead of the page. viewPager and panListener are used
        // without null checks and must be assigned before touches arrive.
        viewPager.setPagingEnabled(actionMasked == MotionEvent.ACTION_UP ||
                                   actionMasked == MotionEvent.ACTION_CANCEL);

        // Uses the first pointer's x, shifted by the left padding into buffer coordinates.
        thumbPosition = Math.round(event.getX(event.findPointerIndex(
                            event.getPointerId(0)))) - paddingLeft;

        clampAndDraw(true);

        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL)
        {
            panListener.onPanReleased(this, getProgress());
        }
        else
        {
            panListener.onPanMoved(this, getProgress());
        }

        return true;
    }

    /**
     * Inverse of setProgress: thumb 300 on a 400 px track gives (300 - 200) / 400 * 200 = 50. With
     * no size yet, 0 / 0 is NaN in float and Math.round returns 0.
     */
    public int getProgress()
    {
        return Math.round((float) (thumbPosition - centerOffset) / trackWidth * 2f * 100f);
    }
    
}

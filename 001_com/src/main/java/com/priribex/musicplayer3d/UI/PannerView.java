/*
 * Draws a horizontal balance-style bar whose fill runs from the center to a draggable thumb, and
 * reports a progress from -100 to 100 to a PannerListener. Pixel state lives in position and
 * origin, both measured inside the padded bitmap. setProgress and getProgress convert between
 * those pixels and progress. updatePosition clamps, snaps and repaints the bitmap that onDraw
 * copies to the screen. onSizeChanged must run before anything is drawn, since it creates the
 * bitmap and sets width, height and origin.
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

import com.priribex.library.AndroidUtils;
import com.priribex.library.BitmapCanvas;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;

public class PannerView extends LinearLayout {

    public XViewPager              pager                         = null;
    private BitmapCanvas           bitmapCanvas                  = null;
    private Paint                  bitmapPaint                   = null;
    private Paint                  fillPaint                     = null;
    private Paint                  thumbPaint                    = null;
    private int                    width                         = 0;
    private int                    height                        = 0;
    private int                    origin                        = 0;
    private int                    position                      = 0;
    private int                    backgroundColor               = Color.WHITE;
    private int                    accentColor                   = Color.RED;
    public PannerListener          listener                      = null;
    private boolean                touchEnabled                  = true;
    /**
     * Progress given to setProgress before the first layout; onSizeChanged applies it again once
     * width is known.
     */
    private int                    pendingProgress               = 0;
    int paddingLeft, paddingRight, paddingTop, paddingBottom;

    public interface PannerListener {

        void onProgressDrag(PannerView pannerView, int progress);

        void onProgressCommit(PannerView pannerView, int progress);
    }

    public PannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        bitmapPaint = new Paint();
        fillPaint = new Paint();
        fillPaint.setColor(accentColor);
        thumbPaint = new Paint();
        thumbPaint.setColor(accentColor);
    }

    /**
     * Clamps position to 0..width and snaps it to origin when it lies within 2dp on either side.
     * It then repaints the background and the fill between origin and position, and invalidates
     * only when update is true.
     */
    private void updatePosition(boolean update) {
        if (position > width) {
            position = width;
        } else if (position < 0) {
            position = 0;
        }
        else
        {
            if(position > origin && position < origin + AndroidUtils.dpToPx(2))
                position = origin;
            else if (position < origin && position > origin - AndroidUtils.dpToPx(2))
                position = origin;
        }
        if (bitmapCanvas != null) {
            bitmapCanvas.drawColor(backgroundColor);
            bitmapCanvas.drawRect(origin, 0, position, height, fillPaint);
        }
        if (update) {
            invalidate();
        }
    }

    /**
     * Maps progress onto half the width: with width 200, origin is 100 and progress 50 gives 100 +
     * round(100 * 50 / 100) = 150. The commit flag only decides whether the view is invalidated.
     */
    public void setProgress(int progressValue, boolean updateView, boolean commit) {
        pendingProgress = progressValue;
        position = origin + Math.round(((float) (width / 2) * progressValue) / 100);
        if (updateView) {
            updatePosition(commit);
        }
    }

    /**
     * Inverse of setProgress over half the width: position 150, origin 100 and width 200 give
     * round((50 / 200) * 2 * 100) = 50, and position 0 gives -100.
     */
    public int getProgress() {
        return Math.round((((float) (position - origin) / (float) width) * 2) * 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmapCanvas == null) {
            return;
        }
        canvas.drawBitmap(bitmapCanvas.getBitmap(), paddingLeft, paddingTop, bitmapPaint);
        int y = canvas.getHeight() / 2;
        thumbPaint.setAlpha(150);
        // A translucent outer circle with a radius of three times the bar height, then an opaque
        // core of 1.2 times the height, both centered on the thumb x shifted by the left padding.
        canvas.drawCircle(position + paddingLeft, y, 3 * height, thumbPaint);
        thumbPaint.setAlpha(255);
        canvas.drawCircle(position + paddingLeft, y, Math.round(1.2f * height), thumbPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        // Progress is read from the old geometry before width is overwritten, so a resize keeps
        // the same progress; before the first layout width is 0 and the pending value is used.
        int progress = width > 0 ? getProgress() : pendingProgress;
        int bitmapWidth = w - paddingLeft - paddingRight;
        int bitmapHeight = h - paddingTop - paddingBottom;
        if (bitmapWidth > 0 && bitmapHeight > 0) {
            bitmapCanvas = new BitmapCanvas(Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888));
            bitmapCanvas.drawColor(backgroundColor);
            width = bitmapCanvas.getWidth();
            height = bitmapCanvas.getHeight();
            origin = width / 2;
            setProgress(progress, true, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (PanelSoundEffects.getInstance().getAlpha() == 0) {
            //It's not visible to the user, disable touch events
            return false;
        }
        if (!touchEnabled) {
            return false;
        }
        int action = motionEvent.getActionMasked();
        boolean ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        // Paging of the pager stays off while a gesture is in progress and is enabled again by UP
        // or CANCEL; pager must be set before the first touch.
        pager.setPagingEnabled(ended);
        // X of the first pointer, moved into bitmap coordinates by removing the left padding;
        // updatePosition then clamps and snaps it.
        position = Math.round(motionEvent.getX(motionEvent.findPointerIndex(motionEvent.getPointerId(0)))) - paddingLeft;
        updatePosition(true);
        // UP or CANCEL reports a commit and every other action reports a drag, both with the
        // clamped and snapped progress; listener must be set before the first touch.
        if (ended) {
            listener.onProgressCommit(this, getProgress());
        } else {
            listener.onProgressDrag(this, getProgress());
        }
        return true;
    }
}

/*
 * Draws one horizontal row of mixed segments held in an Object list: TextSegment runs, Integer
 * pixel gaps and Bitmaps, each matched by exact class. On the first draw the total content width
 * is summed and cached, and startX is set to the centered position. If the content plus an edge
 * gap on each side fits the view, it is drawn centered. Otherwise it is drawn from startX, and a
 * message is posted to the handler after 20 ms, or after 2 s when restartPending is set.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.priribex.library.AndroidUtils;

import java.util.ArrayList;

public class AnimatedTextView extends View {
    private int startX;
    private int edgeGap;
    private int totalWidth;
    private Paint paint;
    Handler handler;
    private boolean restartPending;
    private ArrayList<Object> segments = new ArrayList<>();

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds a text segment's width in pixels, read through TextSegment.width when measuring and
     * drawing.
     */
    public static class SegmentWidth {
        int width;
    }

    public static class TextSegment {
        public String text;
        public Paint paint;
        public Paint.FontMetrics metrics;
        public SegmentWidth width;
    }

    /**
     * Adds up the widths by segment type. Text 120px, a gap Integer of 8 and a 24px bitmap give
     * 152. Objects of any other class add nothing.
     */
    private int getTotalDrawableWidth() {
        int totalWidth = 0;

        for (int i = 0; i < segments.size(); i++) {
            Object segment = segments.get(i);
            if (segment.getClass() == TextSegment.class) {
                TextSegment ts = (TextSegment) segment;
                totalWidth += ts.width.width;
            } else if (segment.getClass() == Integer.class) {
                totalWidth += (Integer) segment;
            } else if (segment.getClass() == Bitmap.class) {
                Bitmap bitmap = (Bitmap) segment;
                totalWidth += bitmap.getWidth();
            }
        }
        return totalWidth;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // A totalWidth of 0 means not yet measured, so the sum is computed only once. The initial
        // startX centers the content and is negative when the content is wider than the view.
        if (totalWidth == 0) {
            totalWidth = getTotalDrawableWidth();
            startX = (getWidth() - totalWidth) / 2;
        }

        int endX = startX;
        // The edge gap counts on both sides: content 300px with a 16px gap needs 332px to be shown
        // centered.
        int onePageWidth = totalWidth + edgeGap * 2;

        // When the content fits, no message is posted, so the repeated drawing stops.
        if (onePageWidth < getWidth()) {
            endX = (getWidth() - totalWidth) / 2; // center align
        } else {
            if (restartPending) {
                restartPending = false;
                // A pending restart is handled by waiting 2 s before the next message. This frame
                // draws from endX's initial value, which is startX.
                handler.sendEmptyMessageDelayed(0, 2000);
            } else {
                endX = startX;
                // Otherwise the content is drawn from startX and another message is posted 20 ms
                // later, about 50 per second. This method never changes startX itself.
                handler.sendEmptyMessageDelayed(0, 20);
            }
        }

        for (int i = 0; i < segments.size(); i++) {
            Object segment = segments.get(i);
            if (segment.getClass() == TextSegment.class) {
                TextSegment ts = (TextSegment) segment;
                // The baseline sits half the ascent below the vertical middle so the glyphs look
                // centered. Ascent is negative in FontMetrics, hence abs.
                canvas.drawText(ts.text, endX,
                        getHeight() / 2 + Math.abs(ts.metrics.ascent) / 2f,
                        ts.paint);
                endX += ts.width.width;
            } else if (segment.getClass() == Integer.class) {
                endX += (Integer) segment;
            } else if (segment.getClass() == Bitmap.class) {
                Bitmap bitmap = (Bitmap) segment;
                // Bitmaps are centered vertically using integer division of the leftover height.
                canvas.drawBitmap(bitmap, endX,
                        (getHeight() - bitmap.getHeight()) / 2,
                        paint);
                endX += bitmap.getWidth();
            }
        }
    }

    public void setEdgeGap(int gap) {
        // The gap is given in dp and stored in pixels.
        this.edgeGap = AndroidUtils.dpToPx(gap);
    }
}

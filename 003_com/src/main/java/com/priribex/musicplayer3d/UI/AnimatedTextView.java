/*
 * A view that draws a row of parts side by side, centred vertically: text, blank gaps given as
 * Integer widths, and bitmaps. The total width is measured on the first draw and cached. A row
 * that fits inside the view minus both edge gaps is drawn centred. A wider row starts at startX
 * and schedules a message to scrollHandler after each draw: 2000 ms when pauseNext is set, 20 ms
 * otherwise.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.priribex.library.LibraryUtils;

import java.util.ArrayList;

public class AnimatedTextView extends View {

	private boolean invalidated;
	/**
	 * Holds TextPart, Integer or Bitmap objects. Any other class draws nothing and adds no width.
	 */
	private ArrayList<Object> parts = new ArrayList<>();
	/**
	 * Zero means not yet measured. onDraw then measures the row and resets startX.
	 */
	private int totalWidth;
	private int startX;
	private int edgeGap;
	private Paint paint;
	private boolean pauseNext;

	Handler scrollHandler;

	public AnimatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class TextPart {
		public Paint.FontMetrics fontMetrics;
		public Paint textPaint;
		public String text;
	}

	private int getTotalDrawableWidth() {
		int totalWidth = 0;
		for (int i=0; i < parts.size(); ++i) {

			Object part = parts.get(i);
			int width = 0;
			// This is an exact class test, so a subclass of TextPart or Bitmap would not match.
			if (part.getClass() == TextPart.class) {
				TextPart tp = (TextPart) part;
				width = (int) tp.textPaint.measureText(tp.text);

			} else if (part.getClass() == Integer.class) {
				width = (Integer) part;

			} else if (part.getClass() == Bitmap.class) {
				width = ((Bitmap)part).getWidth();
			}

			totalWidth += width;
		}

		return totalWidth;
	}

	@Override
	public void invalidate() {

		invalidated = false;

		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (totalWidth == 0) {
			totalWidth = getTotalDrawableWidth();
			// The initial start centres the row. For example, a 400-pixel view and a 500-pixel row
			// give startX = -50.
			startX = (getWidth() - totalWidth)/2;
		}

		int x = startX;
		// With a 10-pixel edge gap and a 400-pixel view, rows up to 379 pixels wide count as
		// fitting and are centred.
		if (totalWidth + edgeGap*2 < getWidth()) {
			x = (getWidth() - totalWidth)/2;
		} else {
			if (pauseNext) {
				pauseNext = false;
				scrollHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				scrollHandler.sendEmptyMessageDelayed(0, 20);
			}
		}

		for (int i=0; i < parts.size(); ++i) {

			Object part = parts.get(i);
			int width = 0;

			if (part.getClass() == TextPart.class) {
				TextPart tp = (TextPart) part;
				// The baseline sits half the ascent below the vertical centre, which roughly
				// centres the glyphs.
				canvas.drawText(tp.text,
						x,
						getHeight()/2 + Math.abs(tp.fontMetrics.ascent)/2f,
						tp.textPaint);
				width = (int) tp.textPaint.measureText(tp.text);

			} else if (part.getClass() == Integer.class) {
				width = (Integer) part;

			} else if (part.getClass() == Bitmap.class) {
				canvas.drawBitmap((Bitmap)part,
						x,
						(getHeight() - ((Bitmap)part).getHeight())/2,
						paint);
				width = ((Bitmap)part).getWidth();
			}

			x += width;
		}
	}

	public void setEdgeGap(int edgeGap) {
		// Takes dp and stores the value in pixels.
		this.edgeGap = LibraryUtils.dpToPx(edgeGap);
	}
}

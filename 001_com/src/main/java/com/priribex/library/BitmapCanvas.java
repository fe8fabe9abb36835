package com.priribex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A Canvas that draws into the bitmap it is made with and keeps it, so the drawing can be handed
 * on with getBitmap. The bitmap must be mutable.
 */
public class BitmapCanvas extends Canvas {
	private final Bitmap bitmap;

	public BitmapCanvas(Bitmap bitmap) {
		super(bitmap);
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}

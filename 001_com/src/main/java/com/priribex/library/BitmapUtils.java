package com.priribex.library;

import android.graphics.Bitmap;

/** Bitmap post-processing for the blurred artwork background. */
public class BitmapUtils {

	/**
	 * Returns a blurred ARGB_8888 copy of the bitmap; the source is left as it is. Each pass is a
	 * box blur: every channel of every pixel becomes the mean of the (2 * radius + 1) pixels
	 * around it along its row, then along its column, with the edge pixels repeated beyond the
	 * border. For example, a row 0, 0, 90, 0, 0 with radius 1 gives 0, 30, 30, 30, 0. A maxSize
	 * above 0 first scales the copy so its longer side is at most maxSize; -1 keeps the size.
	 */
	public static Bitmap process(Bitmap bitmap, int radius, int passes, int maxSize) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (maxSize > 0 && Math.max(w, h) > maxSize) {
			float scale = (float) maxSize / Math.max(w, h);
			w = Math.max(1, Math.round(w * scale));
			h = Math.max(1, Math.round(h * scale));
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}

		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		for (int pass = 0; pass < passes; pass++) {
			// Rows into temp, then columns back into pixels.
			blur(pixels, temp, h, w, w, 1, radius);
			blur(temp, pixels, w, h, 1, w, radius);
		}

		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Box-blurs lines of pixels from in to out with a running sum. Line i starts at
	 * i * lineStep, and its pixels are pixelStep apart.
	 */
	private static void blur(int[] in, int[] out, int lines, int length, int lineStep, int pixelStep, int radius) {
		int size = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int c = in[start + clamp(i, length) * pixelStep];
				a += c >>> 24;
				r += (c >> 16) & 0xFF;
				g += (c >> 8) & 0xFF;
				b += c & 0xFF;
			}
			for (int i = 0; i < length; i++) {
				out[start + i * pixelStep] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
				// Slide the window one pixel on: drop its first pixel, add the next one.
				int leaving = in[start + clamp(i - radius, length) * pixelStep];
				int entering = in[start + clamp(i + radius + 1, length) * pixelStep];
				a += (entering >>> 24) - (leaving >>> 24);
				r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
				g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
				b += (entering & 0xFF) - (leaving & 0xFF);
			}
		}
	}

	private static int clamp(int index, int length) {
		return index < 0 ? 0 : (index >= length ? length - 1 : index);
	}
}

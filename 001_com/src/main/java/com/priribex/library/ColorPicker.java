package com.priribex.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Compound view combining a hue strip, a square saturation/value panel, RGB seek bars, a preview
 * and OK/Cancel buttons. The seek bars hold the selected color: getSelectedColor and drawPreview
 * read them, and the other controls are redrawn from them.
 */
public class ColorPicker extends LinearLayout {
	// This is the root layout
	LinearLayout root = null;
	
	// These are two important custom views
	CustomView svPanel = null, hueStrip = null;

	// This shows the preview
	CustomView preview = null;
	
	// This has the RGB Hex string
	TextView hexText = null;
	
	// These are the seekbars
	SeekBar redSeekBar = null, greenSeekBar = null, blueSeekBar = null;
	
	// These are the TextViews for the R, G and B values
	TextView redValue = null, greenValue = null, blueValue = null;

	// These are textviews for R, G, and B
	TextView redLabel = null, greenLabel = null, blueLabel = null;

	// These are the buttons
	Button okButton = null, cancelButton = null;

	// This stores position of the cursor / selected point in the hue strip
	private Point huePos = new Point(1, 0);
	
	// This stores position of the cursor / selected point in the sv panel
	private Point svPos = new Point(0, 0);
	
	// These are various _private_ things...
	private OnResultListener listener = null;
	private int fixedWidth = -1;
	private PopupWindow popup = null;
	
	/** The constructor, called by Android */
	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	/** This is the main listener for all the custom views */
	private CustomView.TouchListener touchListener = new CustomView.TouchListener() {
		
		@Override
		public boolean onTouch(CustomView view, MotionEvent event) {
			boolean result = true;

			if(view.equals(hueStrip)) {
				
				if(event.getPointerCount() > 1)
					return true;
				
				float y = event.getY();
				if(y < 0) y = 0;
				if(y > view.getHeight()-1) y = view.getHeight()-1;
				
				huePos.y = Math.round(y);
				
				// Change the color in the sv panel
				Bitmap hueBitmap = view.getLayer(0).getBitmap();
				// The hue is sampled from column 1 of the drawn strip at the touched row, not
				// computed. The clamping above keeps that row inside the bitmap.
				int color = hueBitmap.getPixel(1, huePos.y);
				setHue(color);
				drawHueCursor(true);
				
				// Get the new color from the sv panel
				Bitmap svBitmap = svPanel.getLayer(0).getBitmap();
				// This is read after setHue has redrawn the panel, so the cursor keeps its
				// saturation/value spot and picks up the new hue.
				color = svBitmap.getPixel(svPos.x, svPos.y);
				
				// sync is false so the cursors stay where they were touched. setProgress from code
				// reports fromUser as false, so the seek listener does not re-sync either.
				setRgbProgress(color, false);
				
			} else if(view.equals(svPanel)) {
				
				if(event.getPointerCount() > 1)
					return true;

				int x = Math.round(event.getX());
				int y = Math.round(event.getY());
				
				if(x < 0) x = 0;
				if(x > view.getWidth()-1) x = view.getWidth()-1;
				if(y < 0) y = 0;
				if(y > view.getHeight()-1) y = view.getHeight()-1;
				
				svPos.set(x, y);
				drawHueCursor(true);
				drawSvCursor(true);

				// Get the new color from the sv panel
				Bitmap svBitmap = svPanel.getLayer(0).getBitmap();
				int color = svBitmap.getPixel(svPos.x, svPos.y);
				
				setRgbProgress(color, false);
			}
			return result;
		}

		@Override
		public void onReady(CustomView view) {
			if(view.equals(hueStrip)) {
				// Layer 1 is the cursor overlay above the gradient in layer 0. onReady runs before
				// onSizeChanged2, so this layer exists, at full size, by the time the cursors are
				// first drawn.
				hueStrip.addLayers(1);
			} else if(view.equals(svPanel)) {
				svPanel.addLayers(1);
			} else if(view.equals(preview)) {
			}
		}

		@Override
		public void onSizeChanged2(CustomView view) {
			if(view.equals(hueStrip)) {
				drawHueStrip();
				// Set the hue using the selected color
				int color = Color.argb(255, redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
				syncFromColor(color);

			} else if(view.equals(svPanel)) {
				// The panel starts out with pure red until a synced color replaces it.
				setHue(Color.rgb(255, 0, 0));
				svPos.set(Math.min(svPos.x, svPanel.getWidth()-1), Math.min(svPos.y, svPanel.getHeight()-1));
				drawSvCursor(true);

			} else if(view.equals(preview)) {
				drawPreview();
			}

			if(view.equals(svPanel) || view.equals(hueStrip)) {
				// syncFromColor maps HSV onto the panel and strip sizes. It only runs once
				// onLayout has made the panel square and the strip the same height; earlier sizes
				// would place the cursors wrongly.
				if(svPanel.getWidth() == svPanel.getHeight() && svPanel.getHeight() == hueStrip.getHeight()) {
					// Set the hue using the selected color
					int color = Color.argb(255, redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
					syncFromColor(color);
				}
			}
		}
		
	};
	
	/** This listens for changes in the RGB seek bars */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String hex1 = null, hex2 = null, hex3 = null;
			
			int r = redSeekBar.getProgress(), g = greenSeekBar.getProgress(), b = blueSeekBar.getProgress();
			
			// Only the value text of the changed seek bar is updated
			if(seekBar.equals(redSeekBar))
				redValue.setText(Integer.toString(r));
			else if(seekBar.equals(greenSeekBar))
				greenValue.setText(Integer.toString(g));
			else if(seekBar.equals(blueSeekBar))
				blueValue.setText(Integer.toString(b));
			
			// The hex text always changes
			hex1 = Integer.toString(r, 16).toUpperCase();
			hex2 = Integer.toString(g, 16).toUpperCase();
			hex3 = Integer.toString(b, 16).toUpperCase();
			
			// Pad each component to two digits
			if(hex1.length() < 2)
				hex1 = "0" + hex1;
			if(hex2.length() < 2)
				hex2 = "0" + hex2;
			if(hex3.length() < 2)
				hex3 = "0" + hex3;
			
			hexText.setText("#" + hex1 + hex2 + hex3);
			
			drawPreview();
			
			// Only drags by the user move the hue and SV cursors. Changes pushed from the panels
			// arrive with fromUser false.
			if(fromUser)
				syncFromColor(Color.argb(255, r, g, b));
		}
	};
	
	/** This listens for cancel/ok button clicks, also ensures the popup will disappear */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Notifies the listener right away. The popup itself is only dismissed when the
			// fade-out ends.
			hidePopup();
			
			if(v.equals(okButton)) {
				if(listener != null)
					listener.onResult(ColorPicker.this, Result.Ok);
				
			} else if(v.equals(cancelButton)) {
				if(listener != null)
					listener.onResult(ColorPicker.this, Result.Cancel);

			}
		}
	};
	
	/**
	 * <pre>
	 * Set the hue, the entire SV panel changes color!
	 * 
	 * This uses the color to determine the SV Panel starting points
	 * </pre>
	 * @param color
	 */
	private void setHue(int color) {
		// Return immediately if we're not ready
		if(!svPanel.isReady())
			return;
		
		int w = svPanel.getWidth(), h = svPanel.getHeight(), i = 0;
		
		BitmapCanvas bitmapCanvas = svPanel.getLayer(0);
		Bitmap bitmap = bitmapCanvas.getBitmap();
		
		Paint paint = new Paint(0); // not anti-aliased (new Paint() is, on current Android): each line covers its pixels fully
		paint.setStrokeWidth(1);
		
		bitmap.setPixel(0, 0, 0xFFFFFFFF);
		bitmap.setPixel(w-1, 0, color);
		
		// Draw the vertical lines
		paint.setShader(new LinearGradient(0, 1, 0, h-2, Color.WHITE, Color.BLACK, Shader.TileMode.REPEAT));
		bitmapCanvas.drawLine(0, 1, 0, h-2, paint);
		
		paint.setShader(new LinearGradient(w-1, 1, w-1, h-2, color, Color.BLACK, Shader.TileMode.REPEAT));
		bitmapCanvas.drawLine(w-1, 1, w-1, h-2, paint);
		
		// Now, get the pixel array on the canvas
		int pixels[] = new int[w*h];
	
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		
		// Draw the horizontal lines
		for(i=0; i<h; i++) {
			int pos = i*w;
			paint.setShader(new LinearGradient(0, i, w-1, i, pixels[pos], pixels[pos+w-1], Shader.TileMode.MIRROR));
			bitmapCanvas.drawLine(0, i, w-1, i, paint);
		}
		
		svPanel.invalidate();
	}
	
	/**
	 * <pre>
	 * Draws the hue strip line by line, using doubles so the gradient does not
	 * have any sharp changes but rather smooth transition between all possible colors
	 * </pre>
	 */
	private void drawHueStrip() {
		if(!hueStrip.isReady())
			return;
		
		// The gradient covers only the left two thirds of the strip. The rest is room for the
		// cursor triangle.
		int w = (int) Math.round((double) hueStrip.getWidth()/1.50), h = hueStrip.getHeight();
		int i = 0;
		
		BitmapCanvas bitmapCanvas = hueStrip.getLayer(0);
		Canvas canvas = bitmapCanvas;
		
		Paint paint = new Paint(0); // not anti-aliased, as in setHue
		float x = 0, y = 0;
		
		// Non integer values are important here
		double r = 255, g = 0, b = 0;
		double s = 0;
		// Each row advances one channel by per, over six ramps of 256 steps. For example, h = 600
		// gives per of about 2.56, so each ramp is about 100 rows. Top to bottom the strip runs
		// red, magenta, blue, cyan, green, yellow, red, which is hue falling from 360 to 0.
		double per = (double) (256*6 + 1) / (double) h;
		
		boolean isr = false;
		boolean isg = false;
		boolean isb = true;
				
		for(i=0; i<h; i++) {
			y = i;
			paint.setColor(Color.rgb((int) Math.round(r), (int) Math.round(g), (int) Math.round(b)));
			canvas.drawLine(x, y, w-1, y, paint);
			
			if(isr) {
				r += per;
				// At a channel's end the value is clamped and the next channel starts. That
				// channel rises if it sits at 0 and falls if it sits at 255.
				if(r <= 0 || r >= 255) {
					isr = false;
					isg = true;
					isb = false;
					
					if(r <= 0) r = 0;
					else r = 255;
					
					if(g == 0)
						s = Math.abs(per);
					else
						s = -Math.abs(per);
					per = s;
				}
			} else if(isg) {
				g += per;
				if(g <= 0 || g >= 255) {
					isr = false;
					isg = false;
					isb = true;
					
					if(g <= 0) g = 0;
					else g = 255;
					
					if(b == 0)
						s = Math.abs(per);
					else
						s = -Math.abs(per);
					per = s;
				}
			} else if(isb) {
				b += per;
				if(b <= 0 || b >= 255) {
					isr = true;
					isg = false;
					isb = false;
					
					if(b <= 0) b = 0;
					else b = 255;
					
					if(r == 0)
						s = Math.abs(per);
					else
						s = -Math.abs(per);
					per = s;
				}
			}
		}
	}
	
	/**
	 * <pre>
	 * Draw the preview of the currently selected color, this is very simple method
	 * which paints a custom size black border, then paints a rectangle from
	 * custom size border.
	 * </pre>
	 */
	private void drawPreview() {
		if(!preview.isReady())
			return;
		
		// Get the integer components of the color
		int r = redSeekBar.getProgress(), g = greenSeekBar.getProgress(), b = blueSeekBar.getProgress();
		
		// Generate the integer version of color
		int color = Color.argb(255, r, g, b);
		
		// Draw the black border
		Canvas canvas = preview.getLayer(0);
		canvas.drawColor(0xFF000000);
		
		// The 5dp border is left black and the color fills the inside.
		int offset = AndroidUtils.dpToPx(5);
		
		// Create a rectangle from the border
		Rect rectangle = new Rect(offset, offset, preview.getWidth()-offset, preview.getHeight()-offset);
		
		// Paint it
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectangle, paint);
		
		preview.invalidate();
	}
	
	/**
	 * Just draw the cursor in the SV Panel, depending on the contrast of the
	 * color under cursor, the cursor itself can be white or black
	 * @param invalidate: true, if the change has to be immediate
	 */
	private void drawSvCursor(boolean invalidate) {
		if(!svPanel.isReady())
			return;
		
		// Before onReady has added layer 1 there is nowhere to draw the cursor.
		if(svPanel.getLayerCount() < 2)
			return;
		
		BitmapCanvas canvas = svPanel.getLayer(1);
		Bitmap bitmap = svPanel.getLayer(0).getBitmap();
		
		Paint paint = new Paint();
		paint.setStrokeWidth(AndroidUtils.dpToPx(10));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		
		int color = bitmap.getPixel(svPos.x, svPos.y);
		
		// A quick and dirty contrast algorithm using rgb difference
		int diff = 0;
		
		if(Color.red(color) < 50)
			diff++;
		else
			diff--;
		
		if(Color.green(color) < 50)
			diff++;
		else
			diff--;
		
		if(Color.blue(color) < 50)
			diff++;
		else
			diff--;
		
		if(diff > 0)
			paint.setColor(0xFFFFFFFF);
		else
			paint.setColor(0xFF000000);
		
		// SRC replaces the layer with transparent pixels, erasing the previous circle rather than
		// drawing over it.
		canvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
		canvas.drawCircle(svPos.x, svPos.y, AndroidUtils.dpToPx(30), paint);
		
		if(invalidate)
			svPanel.invalidate();
	}
	
	/**
	 * Draw the hue cursor in the right position. The spacing and the width
	 * of the lines the cursor forms are given in dp.
	 * 
	 * The cursor is a line ending in a triangle.
	 * 
	 * @param invalidate: true, if the change has to be immediate
	 */
	private void drawHueCursor(boolean invalidate) {
		if(!hueStrip.isReady())
			return;
		
		if(hueStrip.getLayerCount() < 2)
			return;
		
		BitmapCanvas bitmapCanvas = hueStrip.getLayer(1);
		Canvas canvas = bitmapCanvas;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(AndroidUtils.dpToPx(10));
		paint.setColor(0xff000000);
		
		// w is the right edge of the gradient. The cursor is drawn from the middle of the gradient
		// and then to the right of it.
		float width = hueStrip.getWidth(), w = Math.round((double) width/1.50), pos = huePos.y;
		float gap = AndroidUtils.dpToPx(35), size = AndroidUtils.dpToPx(30);
		
		// drawLines takes four floats per segment, so shared corners are repeated. The segments
		// are: the stem to the strip edge, edge to upper base, upper base to lower base, and lower
		// base back to the edge.
		float points[] = {
			w/2, pos,
			w, pos,
			
			w, pos,
			
			width-gap, pos-size,
			width-gap, pos-size,

			width-gap, pos+size,
			width-gap, pos+size,
			
			w, pos,
		};
		
		canvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
		canvas.drawLines(points, paint);
		
		if(invalidate)
			hueStrip.invalidate();
	}
	
	/**
	 * Hides the showing popup, if any
	 */
	private void hidePopup() {
		if(popup == null)
			return;
		
		// Fades this view out over 250ms. The popup is dismissed and cleared only when the
		// animation ends.
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(250);
		animatorSet.playTogether(ObjectAnimator.ofFloat(this, "Alpha", 0f));
		animatorSet.setInterpolator(new AccelerateInterpolator());
		animatorSet.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				popup.dismiss();
				popup = null;
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animatorSet.start();
	}
	
	/**
	 * <pre>
	 * This method synchronizes the SV Panel and the Hue Strip
	 * to a selected color value.
	 * </pre>
	 * @param color: the selected color
	 */
	private void syncFromColor(int color) {
		float hsv[] = new float[3];
		
		Color.colorToHSV(color, hsv);
		
		// Inverse of the strip layout, where hue 360 is at the top. For example, h = 361 and hue
		// 300 give row 61; hue 0 gives row h.
		huePos.y = (int) Math.round((double) hueStrip.getHeight() / (double) 361 * (double) (361-hsv[0]));
		drawHueCursor(true);
		
		// Full saturation and value, matching the right top corner that setHue expects.
		setHue(Color.HSVToColor(255, new float[] { hsv[0], 1, 1 }));
		
		// Saturation 1 maps to the last column and value 0 to the last row. For example, a 500px
		// panel with s = 0.5 and v = 0.25 gives x = 249 and y = 374. Low values are clamped to 0.
		int x = Math.round(svPanel.getWidth()*hsv[1])-1;
		int y = Math.round(svPanel.getHeight()*(1-hsv[2]))-1;
		
		if(x < 0)
			x = 0;
		
		if(y < 0)
			y = 0;
		
		svPos.set(x, y);
		drawSvCursor(true);
	}
	
	/**
	 * <pre>
	 * Prepares the view, gets the views from the layout and sets the
	 * listeners up.
	 * </pre>
	 * @param context
	 */
	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.colorPicker, this);
		
		root = (LinearLayout) findViewById(IdRes.root);
		
		svPanel = (CustomView) findViewById(IdRes.svPanel);
		svPanel.setListener(touchListener);

		hueStrip = (CustomView) findViewById(IdRes.hueStrip);
		hueStrip.setListener(touchListener);
		
		preview = (CustomView) findViewById(IdRes.preview);
		preview.setListener(touchListener);
		
		hexText = (TextView) findViewById(IdRes.hexText);
		
		redSeekBar = (SeekBar) findViewById(IdRes.redSeekBar);
		redSeekBar.setOnSeekBarChangeListener(seekListener);
		
		greenSeekBar = (SeekBar) findViewById(IdRes.greenSeekBar);
		greenSeekBar.setOnSeekBarChangeListener(seekListener);
		
		blueSeekBar = (SeekBar) findViewById(IdRes.blueSeekBar);
		blueSeekBar.setOnSeekBarChangeListener(seekListener);
		
		redValue = (TextView) findViewById(IdRes.redValue);
		greenValue = (TextView) findViewById(IdRes.greenValue);
		blueValue = (TextView) findViewById(IdRes.blueValue);
		
		redLabel = (TextView) findViewById(IdRes.redLabel);
		greenLabel = (TextView) findViewById(IdRes.greenLabel);
		blueLabel = (TextView) findViewById(IdRes.blueLabel);
		
		okButton = (Button) findViewById(IdRes.okButton);
		cancelButton = (Button) findViewById(IdRes.cancelButton);
		
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
	}
	
	/**
	 * A simple method which changes the seekbar progresses to values of an integer RGB color.
	 * You can select if you instantly want to sync to other elements smoothly or not
	 * @param color: integer RGB color to convert to RGB progresses
	 * @param sync: true, if you want to sync SVPanel / Hue strip to this color
	 */
	private void setRgbProgress(int color, boolean sync) {
		int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		
		redSeekBar.setProgress(r);
		greenSeekBar.setProgress(g);
		blueSeekBar.setProgress(b);
		
		if(sync)
			syncFromColor(Color.argb(255, r, g, b));
	}
	
	/******************* Very important public API **************************/
	
	/**
	 * Returns the color, in integer RGB format, currently being selected using the color picker 
	 * @return: integer RGB color
	 */
	public int getSelectedColor() {
		return Color.argb(255, redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Force the fixed width, if one is set
		int width = fixedWidth == -1 ? MeasureSpec.getSize(widthMeasureSpec) : fixedWidth;
		
		// Width is always exact: either the fixed width or the size offered by the parent.
		int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		super.onMeasure(w, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(popup != null)
			popup.update(w, -1);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(this.isInEditMode())
			return;
		
		// Keeps the SV panel square and the hue strip the same height. This is the state that
		// onSizeChanged2 waits for before syncing.
		if(svPanel.getHeight() != svPanel.getWidth()) {
			svPanel.setHeight(svPanel.getWidth());
			hueStrip.setHeight(svPanel.getWidth());
		}
	}


	@Override
	public void setBackgroundColor(int color) {
		// The color goes to the inner root layout, not to this view.
		root.setBackgroundColor(color);

	}
	
	/**
	 * This is, some times necessary. If you have a dialog
	 * whose text is white, very likely, the text on the color picker
	 * will also be white, which is bad.
	 * 
	 * Take care to use this method if your dialog has a dark background, with white
	 * @param color
	 */
	public void setForegroundColor(int color) {
		hexText.setTextColor(color);

		redValue.setTextColor(color);
		greenValue.setTextColor(color);
		blueValue.setTextColor(color);
		
		redLabel.setTextColor(color);
		greenLabel.setTextColor(color);
		blueLabel.setTextColor(color);
	}
	
	/**
	 * Sets a listener for when the ok or cancel button is clicked
	 * @param listener: the listener you want
	 */
	public void setListener(OnResultListener listener) {
		this.listener = listener;
	}

	/**
	 * <pre>
	 * Use this to set the currently selected color in the color picker.
	 * 
	 * This is used to propagate any sort of change to all the relevant places 
	 * in the color picker, like the orb cursor, hue cursor, rgb panel and seek
	 * bars! Use it with caution
	 * </pre>
	 * @param color: the integer RGB color
	 */
	public void setSelectedColor(int color) {
		// sync must be true here, because setProgress from code does not make the seek listener
		// sync the panels.
		setRgbProgress(color, true);
	}
	
	/** Sets a fixed width for this view */
	public void setWidth(int width) {
		fixedWidth = width;
		requestLayout();
	}
	
	/******************* Very important public API **************************/
	
	public enum Result {
		Ok, Cancel
	}
	
	public interface OnResultListener {
		
		public void onResult(ColorPicker csv, Result result);
	}
}

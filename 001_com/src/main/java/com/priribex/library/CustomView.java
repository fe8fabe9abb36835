package com.priribex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A view drawn as a stack of full-size bitmap layers. Layer 0 is at the bottom, and any index
 * listed in hiddenLayers is skipped.
 */
public class CustomView extends View {
	// Flag indicating ready-ness
	private boolean ready = false;
	
	// This listener methods will be called when things happen
	private TouchListener listener = null;
	
	// This is the bitmap layers
	private ArrayList<BitmapCanvas> layers = new ArrayList<BitmapCanvas>(5);
	
	// This is the important Paint
	private Paint paint = null;
	
	// This is the fixed width / height
	private int fixedWidth = -1, fixedHeight = -1;
	
	// This stores the hidden layer ids
	public ArrayList<Integer> hiddenLayers = new ArrayList<Integer>();
	
	// Set when a click listener is attached
	private boolean clickable = false;
	
	/** The constructor, called by Android */
	public CustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Layer 0 stays null until the first non-zero size creates its bitmap.
		addLayers(1);

		paint = new Paint();
	}

	/**
	 * Adds more layer(s) to this CustomView
	 * @param qty: quantity of layers to add
	 */
	public void addLayers(int qty) {
		for(int i=0;i<qty; i++) {
			// Before ready, null placeholders are added and then filled on the next size change.
			// After ready, bitmaps are created at the current size.
			if(ready)
				layers.add(new BitmapCanvas(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888)));
			else
				layers.add(null);
		}
	}

	/**
	 * @param pos: layer index (starts from 0)
	 * @return: BitmapCanvas
	 */
	public BitmapCanvas getLayer(int pos) {
		return layers.get(pos);
	}
	
	/** @return: true, if view is ready to use */
	public boolean isReady() {
		return ready;
	}

	/**
	 * @return: the quantity of layers 
	 */
	public int getLayerCount() {
		return layers.size();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draw all the layers
		if(layers.size() == 0)
			return;
		
		// A null base layer means no size is known yet, so there is nothing to draw.
		if(layers.get(0) == null)
			return;
		
		for(int i=0; i<layers.size(); i++) {
			if(!hiddenLayers.contains(i)) {
				Bitmap bitmap = layers.get(i).getBitmap();
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Decide the measurements
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int wFinal = fixedWidth == -1 ? wSize : fixedWidth;
		int hFinal = fixedHeight == -1 ? hSize : fixedHeight;
		
		// A zero dimension takes the other one
		if(wFinal != hFinal) {
			if(wFinal == 0)
				wFinal = hFinal;
			else if(hFinal == 0)
				hFinal = wFinal;
		}
		
		setMeasuredDimension(wFinal, hFinal);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Ignore if on edit mode
		if(this.isInEditMode())
			return;
		
		super.onSizeChanged(w, h, oldw, oldh);
	
		if(w > 0 && h > 0) {
			// Every resize replaces all layers with blank bitmaps. Their contents are lost, so the
			// listener has to redraw in onSizeChanged2.
			for(int i=0; i<layers.size(); i++)
				layers.set(i, new BitmapCanvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
			
			// onReady fires only once, and before onSizeChanged2 of the same resize.
			if(!ready) {
				ready = true;
				
				if(listener != null)
					listener.onReady(this);
			}
		}

		// This is called even when a dimension is zero.
		if(listener != null)
			listener.onSizeChanged2(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		
		if(listener != null)
			result = listener.onTouch(this, event);
		
		// Touches are consumed unless the listener returns false. A click is performed on release
		// only when a click listener is set.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			if(clickable)
				performClick();
		}
		
		return result;
	}
	
	/** This is simply easier to set the height than the functions in ViewGroup classes */
	public void setHeight(int height) {
		fixedHeight = height;
		requestLayout();
	}
	
	/** Simple listener attach method */
	public void setListener(TouchListener listener) {
		this.listener = listener;
	}
	
	/** Tracks whether a click listener is set, so touches can perform the click */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		clickable = l != null;
	}
	
	/** This is simply easier to set the width than the functions in ViewGroup classes */
	public void setWidth(int width) {
		fixedWidth = width;
		requestLayout();
	}

	public interface TouchListener {

		public boolean onTouch(CustomView view, MotionEvent event);

		public void onReady(CustomView view);

		public void onSizeChanged2(CustomView view);

	}
}

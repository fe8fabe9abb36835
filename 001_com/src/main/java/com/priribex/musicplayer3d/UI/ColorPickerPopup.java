/*
 * Shows a modal color chooser. showPopup builds a window-sized PopupWindow whose content is a
 * transparent mask frame holding a centered square panel. The panel's grid lists colors parsed
 * from a string-array resource, and each color is drawn as a circle. Tapping a circle records it
 * as selected and redraws the grid; Apply reports the selection to the listener and dismisses the
 * popup. The open window is kept in a static field that showing, dismissing and the dismiss
 * listener all share.
 */
package com.priribex.musicplayer3d.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;

public class ColorPickerPopup {

    /**
     * Static, so only the most recently shown window is tracked; dismissPopup and the dismiss
     * listener set it back to null.
     */
    private static PopupWindow popup = null;

    private RelativeLayout rootView = null;
    private GridView colorGrid = null;
    private Button applyButton = null, cancelButton = null;
    private ColorAdapter adapter = null;
    /**
     * Used only to split the grid's measured width after the first layout; new swatch cells take
     * the resulting width as both their width and height.
     */
    private int columnCount = 4;

    public interface OnColorSelectedListener {
        void onColorSelected (ColorPickerPopup popup, int color);
    }

    /**
     * Inflates the panel and wires the grid and buttons. Apply passes the adapter's current
     * selection, which starts as initColor even when that color is not in the list.
     */
    private ColorPickerPopup (Context context, int initColor, final OnColorSelectedListener listener) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        this.popup = popup;
        rootView = (RelativeLayout) mInflater.inflate(R.layout.colorpicker_popup, null);

        adapter = new ColorAdapter(context, initColor);

        colorGrid = (GridView) rootView.findViewById(R.id.colors_grid);
        colorGrid.setAdapter(adapter);
        applyButton = (Button) rootView.findViewById(R.id.apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(ColorPickerPopup.this, adapter.selectedColor);
                dismissPopup(ColorPickerPopup.this);
            }
        });

        cancelButton = (Button) rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup(ColorPickerPopup.this);
            }
        });

        // The grid's real width is known only after layout, so the column width is set here; the
        // listener removes itself so this runs once.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rootView.removeOnLayoutChangeListener(this);
                colorGrid.setColumnWidth(colorGrid.getWidth() / columnCount);
            }
        });
    }

    /**
     * With no window, the panel's parent is cast to TouchableFrameLayout and removed from its own
     * parent; otherwise the window is dismissed and the field cleared.
     */
    private static void dismissPopup(ColorPickerPopup cd) {
        // Without a popup window the content is detached from its parent instead
        if (popup == null) {
            FrameLayout layout = (TouchableFrameLayout) cd.getRootView().getParent();
            ViewGroup rtype = (ViewGroup) layout.getParent();
            rtype.removeView(layout);
        }
        else {
            popup.dismiss();
            popup = null;
        }
    }

    private static FrameLayout createContent(Context context, int initColor, final OnColorSelectedListener listener) {
        RelativeLayout contentView = new ColorPickerPopup(context, initColor, listener).getRootView();

        TouchableFrameLayout maskLayout = new TouchableFrameLayout(context);
        maskLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A fully transparent mask fills the window so that the panel floats over the app.
        maskLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));

        AndroidUtils.Size ss = AndroidUtils.getScreenSize(context);
        int availableWidth = ss.width;
        int availableHeight = ss.height - AndroidUtils.getStatusBarHeight(context);

        // Example: a 1080x1920 screen with a 60 px status bar gives an available height of 1860;
        // min(1080, 1860) is 1080, and 1080 * 0.95 rounds to a 1026 px side.
        int side = Math.round(Math.min(availableWidth, availableHeight) * 0.95f);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
        contentView.setBackgroundColor(Color.argb(0xff, 30, 30, 30));
        maskLayout.addView(contentView);

        return maskLayout;
    }

    /**
     * Sizes the window from MainActivity's decor view so it covers the whole window; any window
     * already in the static field is overwritten.
     */
    static void showPopup(Context context, View attachTo, int initColor, final OnColorSelectedListener listener) {
        Activity biggibulgiActivity = (Activity) MainActivity.getInstance();
        View decorView = biggibulgiActivity.getWindow().getDecorView();

        popup = new PopupWindow(createContent(context, initColor, listener), decorView.getWidth(), decorView.getHeight());
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Captured so that a late dismiss of this window does not clear the field after a newer
        // popup has replaced it.
        final PopupWindow shownPopup = popup;
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (popup == shownPopup) {
                    popup = null;
                }
            }
        });
        popup.setOutsideTouchable(true);
        // Focusable lets the popup take input focus ahead of the activity underneath.
        popup.setFocusable(true);

        popup.showAtLocation(attachTo, Gravity.CENTER, 0, 0);
    }

    private RelativeLayout getRootView() {
        return rootView;
    }

    /**
     * selectedColor holds a color value, not a position, so duplicate entries in the array are
     * highlighted together.
     */
    private class ColorAdapter extends BaseAdapter {
        Context context = null;
        int[] colors = null;
        int selectedColor = 0;

        ColorAdapter(Context context, int selectColor) {
            this.context = context;
            this.selectedColor = selectColor;

            // Each entry must be a string that Color.parseColor accepts, such as "#RRGGBB";
            // otherwise the constructor throws IllegalArgumentException.
            String[] cols = context.getResources().getStringArray(R.array.colors);
            colors = new int[cols.length];

            for (int i=0; i<cols.length; ++i) {
                colors[i] = Color.parseColor(cols[i]);
            }
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View cachedView, ViewGroup parent) {
            // Only new cells get the square size from the current column width; recycled views
            // keep the size they had.
            if (cachedView == null) {
                cachedView = new ColorSwatchView(context);
                GridView.LayoutParams lp = new GridView.LayoutParams(colorGrid.getColumnWidth(), colorGrid.getColumnWidth());
                cachedView.setLayoutParams(lp);
            }
            ColorSwatchView csw = (ColorSwatchView) cachedView;
            int currentColor = (int) getItem(position);
            csw.setSwatchColor(currentColor);
            csw.setHighlighted(currentColor == this.selectedColor);
            // The listener is set again on every bind and reads the color from the tag that
            // setSwatchColor wrote, so it follows the color the recycled view now shows.
            cachedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedColor = (int) v.getTag();
                    // Rebinds every visible cell so the highlight moves to the new selection.
                    notifyDataSetChanged();
                }
            });
            return cachedView;
        }
    }

    private class ColorSwatchView extends View {

        Paint paint = null;
        boolean selected = false;

        public ColorSwatchView(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        /**
         * The tag keeps the color so that the click listener can recover it from the view.
         */
        public void setSwatchColor(int color) {
            paint.setColor(color);
            setTag(color);
        }

        /**
         * Does not invalidate the view; the adapter's notifyDataSetChanged causes the redraw.
         */
        public void setHighlighted(boolean flag) {
            selected = flag;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.OVERLAY);
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int m = Math.min(width, height);
            // Example: in a 200 px cell the radius is round(200 / 2.5) = 80. The selection ring is
            // drawn at 90 with a 10 px stroke, so its outer edge at 95 stays inside the 100 px
            // half-width.
            int r = Math.round(((float) m / 2.5f));

            // Forces the circle to be opaque whatever alpha the parsed color carried.
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(width / 2, height / 2, r, paint);
            if (selected) {
                // The same paint is reused for the ring; its style goes back to FILL at the start
                // of the next draw.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(10f);
                canvas.drawCircle(width / 2, height / 2, r + 10, paint);
            }
        }
    }
}

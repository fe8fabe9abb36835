/*
 * Shows a modal colour picker: a square panel holding a grid of colour circles read from a string
 * array resource, plus OK and Cancel buttons. showPopup builds a new picker through
 * createWrappedLayout, which centres the panel inside a full-size transparent container, and
 * displays that container in a PopupWindow kept in a static field. Tapping a circle stores its
 * colour in the adapter and rebinds the grid so that circles of that colour are highlighted. OK
 * hands the colour to the listener and then closes the popup, while Cancel only closes it. Because
 * the window field is static, only the most recently shown popup is tracked at a time.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;

public class ColorPickerPopup {

    private RelativeLayout rootLayout = null;
    private GridView gridView = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private ColorAdapter adapter = null;
    /**
     * Number of grid columns; each column's width is the grid's measured width divided by this
     * value.
     */
    private int columns = 4;
    /**
     * Receives the chosen colour when OK is pressed; it is called without a null check, so it must
     * be non-null.
     */
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(ColorPickerPopup popup, int newColor);
    }

    /**
     * The window currently shown by showPopup, shared by every instance; it is null when no popup
     * is open, and dismissPopup uses that null to choose how to close.
     */
    private static PopupWindow popupWindow;

    /**
     * Creates a new picker and returns its panel inside a transparent container that fills its
     * parent; after this the picker object is reachable only through the button listeners it
     * installed.
     */
    private static FrameLayout createWrappedLayout(Context context,
                                                   int startingColor,
                                                   OnColorSelectedListener listener) {
        ColorPickerPopup colorPickerPopup = new ColorPickerPopup(context, startingColor, listener);
        RelativeLayout l = colorPickerPopup.getContentLayout();
        FrameLayout w = new PopupContainerLayout(context);
        w.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        w.setBackgroundColor(Color.argb(0, 0, 0, 0));
        UiUtils.Size screenSize = UiUtils.getScreenSize(context);
        // square panel that fits the screen below the status bar
        int size = Math.round(0.95f * Math.min(screenSize.width, screenSize.height - UiUtils.getStatusBarHeight(context)));

        // Example: on a 1080 by 1920 screen with a 72 pixel status bar, min(1080, 1848) is 1080,
        // and 0.95 of that gives a 1026 by 1026 panel centred in the container.
        l.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        l.setBackgroundColor(Color.argb(255, 30, 30, 30));
        w.addView(l);
        return w;
    }

    /**
     * With no tracked window, the picker's container is removed from whatever view group holds it;
     * otherwise the tracked window is dismissed and the field cleared, which also fires the
     * dismiss listener set in showPopup.
     */
    private static void dismissPopup(ColorPickerPopup colorPickerPopup) {

        if (popupWindow == null) {
            FrameLayout l = (PopupContainerLayout) colorPickerPopup.getContentLayout().getParent();
            ((ViewGroup) l.getParent()).removeView(l);
        } else {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * The window takes the decor view's current width and height, so MainActivity's window must
     * already be laid out, since both are 0 before layout. The content is inflated with the given
     * context, while the size comes from MainActivity.
     */
    static void showPopup(Context context, View anchorView, int startingColor, OnColorSelectedListener listener) {
        Activity al = MainActivity.getInstance();
        View decorView = al.getWindow().getDecorView();

        popupWindow = new PopupWindow(createWrappedLayout(context,
                startingColor,
                listener),
                decorView.getWidth(),
                decorView.getHeight());
        // Keeps the container transparent so that only the dark square panel shows over the
        // activity.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final PopupWindow shownWindow = popupWindow;
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the static field only if it still points at this window, so dismissing an
                // older window cannot drop a newer one shown after it; this also covers closing by
                // an outside touch.
                if (popupWindow == shownWindow) {
                    popupWindow = null;
                }
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }

    private RelativeLayout getContentLayout() {
        return this.rootLayout;
    }

    /**
     * Maps the parsed colour list onto the grid and tracks the chosen colour; selectedColor starts
     * as the starting colour and changes on each circle tap.
     */
    private class ColorAdapter extends BaseAdapter {
        Context context = null;
        int[] colors;
        int selectedColor;
        int selectedIndex = 0;

        ColorAdapter(Context context, int selectedColor) {
            this.context = context;
            this.selectedColor = selectedColor;

            // Each entry goes through Color.parseColor, which throws IllegalArgumentException for
            // a string it cannot read, so one bad entry makes construction fail.
            String[] colorsStr = context.getResources().getStringArray(R.array.color_selector);
            colors = new int[colorsStr.length];
            for (int i = 0; i < colorsStr.length; i++) {
                colors[i] = Color.parseColor(colorsStr[i]);
                if (colors[i] == selectedColor) {
                    selectedIndex = i;
                }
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are; only a newly created circle is sized, as a
            // square of the grid's current column width.
            View view = convertView;
            if(view == null) {
                view = new ColorCircleView(context);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        gridView.getColumnWidth(),
                        gridView.getColumnWidth());
                view.setLayoutParams(lp);
            }
            ColorCircleView colorCircleView = (ColorCircleView) view;
            int color = (int) getItem(position);
            colorCircleView.setColor(color);
            // Only circles whose colour equals selectedColor are highlighted, so a starting colour
            // that is not in the array leaves none highlighted until a tap.
            colorCircleView.setHighlighted(color == selectedColor);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the colour back from the tag set by setColor, then rebinds the visible
                    // circles so the highlight moves to the tapped colour.
                    selectedColor = (int) v.getTag();
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }

    /**
     * Draws one colour as a filled circle, with a surrounding ring of the same colour when
     * highlighted.
     */
    private class ColorCircleView extends View {
        Paint paint;
        boolean selected;
        public ColorCircleView(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        public void setColor(int color) {
            paint.setColor(color);
            // The tag holds the colour so the click handler in ColorAdapter can recover it from
            // the view alone.
            this.setTag(color);
        }

        /**
         * Only stores the flag and does not request a redraw itself; the adapter's rebinding after
         * a tap is what updates the circles.
         */
        public void setHighlighted(boolean selected) {
            this.selected = selected;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.argb(0,0,0,0), PorterDuff.Mode.OVERLAY);

            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // Example: a 250 pixel square cell gives a radius of round(250 / 2.5) = 100; the
            // highlight ring is drawn at 110 with a 10 pixel stroke, so it reaches 115, still
            // inside the cell's half-width of 125.
            int radius = Math.round(Math.min(width, height)/2.5f);
            // setColor copies the colour's alpha into the paint, so forcing 255 draws the circle
            // opaque whatever alpha the array entry has.
            paint.setAlpha(255);
            // The style must be reset on each draw because a highlighted draw leaves the shared
            // paint in STROKE mode.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(width/2, height/2, radius, paint);

            if(selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(10);
                radius += 10;
                canvas.drawCircle(width/2, height/2, radius, paint);
            }
        }
    }

    /**
     * Inflates the panel, wires up the grid adapter and buttons, and defers column sizing until
     * the first layout; it shows nothing by itself.
     */
    private ColorPickerPopup(Context context,
                             int startingColor,
                             OnColorSelectedListener listener) {

        ColorPickerPopup currentInstance = this;
        this.listener = listener;
        currentInstance.popupWindow = popupWindow;
        // CREATE POPUP
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        rootLayout = (RelativeLayout) inflater.inflate(
                R.layout.panel_color_selector, null);
        adapter = new ColorAdapter(context, startingColor);
        gridView = (GridView)rootLayout.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        // HANDLE BUTTONS
        okButton = (Button) rootLayout.findViewById(R.id.button_OK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the adapter's current selection, which is still the starting colour if no
                // circle was tapped, and only then closes the popup.
                listener.onColorSelected(ColorPickerPopup.this, adapter.selectedColor);
                dismissPopup(currentInstance);
            }
        });
        cancelButton = (Button) rootLayout.findViewById(R.id.button_Cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup(currentInstance);
            }
        });

        // size the grid columns once the panel has its final width
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener first means the columns are sized on the first layout
                // only, and later size changes keep that width. Example: a 1003 pixel grid gives
                // 1003 / 4 = 250 by integer division.
                rootLayout.removeOnLayoutChangeListener(this);
                gridView.setColumnWidth(gridView.getWidth() / columns);
            }
        });
    }
}

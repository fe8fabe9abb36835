/*
 * Builds a labelled settings row: a FrameLayout with a description TextView at the start and,
 * chosen by mode, one control at the end. The control is a color swatch that opens
 * ColorPickerPopup, a swatch with an arrow and a text label that opens a PopupMenu of strings, or
 * a SeekBar whose value is shown in bold after the description. setupViews creates the control,
 * either from layout attributes in the constructor or by direct call, and the mode-specific
 * getters and setters expect the matching child to exist. User changes are reported through
 * ChangeListener.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.StyleableIds;

import java.util.Locale;

public class ViewWithDescription extends FrameLayout {

    /**
     * The swatch fills a rounded rectangle with its color and darkens it while pressed. In
     * ContextMenu mode it also draws a small white downward arrow near the right edge, reading
     * viewMode from the outer view.
     */
    private class ColorSwatchView extends View {

        /**
         * The pressed overlay is black at alpha 150, drawn with DARKEN blending over the base
         * color.
         */
        int color = Color.BLUE, overlayColor = Color.argb(150, 0, 0, 0);
        boolean pressed = false;
        RectF rect = null;
        Paint paint;
        Xfermode xfermode;
        int radius = AndroidUtils.dpToPx(5);

        public ColorSwatchView(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // In layout preview mode the color is shown as a plain background; a fully opaque
            // color has its alpha lowered to 254 first.
            if (this.isInEditMode()) {
                if (Color.alpha(color) == 255)
                    setBackgroundColor(Color.argb(254, Color.red(color), Color.green(color), Color.blue(color)));
                else
                    setBackgroundColor(color);
            } else {
                canvas.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.OVERLAY);

                // The rectangle takes its size from the first draw and is reused after that.
                if (rect == null)
                    rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                paint.setColor(color);
                // The shared paint may still carry DARKEN from the last pressed draw, so it is
                // reset before the base fill.
                paint.setXfermode(null);

                canvas.drawRoundRect(rect, radius, radius, paint);
                if (pressed) {
                    paint.setColor(overlayColor);
                    paint.setXfermode(xfermode);
                    canvas.drawRoundRect(rect, radius, radius, paint);
                }

                if (viewMode == ViewMode.ContextMenu) {
                    int w = canvas.getWidth();
                    int h = canvas.getHeight();

                    int arrowWidth = AndroidUtils.dpToPx(7);
                    int arrowHeight = AndroidUtils.dpToPx(7);
                    int margin = AndroidUtils.dpToPx(10);

                    // Example with 7 dp = 14 px and 10 dp = 20 px on a 200×60 px canvas:
                    // p1=(166,23), p2=(180,23) and p3=(173,37), a triangle pointing down.
                    Point p1 = new Point(w - margin - arrowWidth, (h - arrowHeight) / 2);
                    Point p2 = new Point(w - margin, p1.y);
                    Point p3 = new Point(w - margin - (arrowWidth / 2), p1.y + arrowHeight);

                    Path path = new Path();
                    path.moveTo(p1.x, p1.y);
                    path.lineTo(p2.x, p2.y);
                    path.lineTo(p3.x, p3.y);
                    path.lineTo(p1.x, p1.y);
                    path.close();
                    // White with no blend mode, so the arrow stays plain even after a pressed
                    // overlay has set DARKEN.
                    paint.setColor(Color.WHITE);
                    paint.setXfermode(null);
                    canvas.drawPath(path, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_UP and ACTION_CANCEL clear the pressed state, and ACTION_UP inside the view
            // fires the click. Every other action marks the swatch pressed.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() < getWidth()
                        && event.getY() >= 0 && event.getY() < getHeight())
                    performClick();
            } else
                pressed = true;

            invalidate();
            // Returning true consumes every event, so the whole gesture stays with the swatch and
            // the pressed state tracks it.
            return true;
        }
    }

    /**
     * The order matters: the constructor indexes values() with an integer attribute, so 0, 1 and 2
     * select ColorSelector, ContextMenu and SeekBar.
     */
    public enum ViewMode {ColorSelector, ContextMenu, SeekBar}

    /**
     * Only the callback that matches the current mode is ever invoked.
     */
    public interface ChangeListener {
        void onColorChanged(ViewWithDescription sender, int color);

        void onMenuItemSelected(ViewWithDescription sender, String itemText, int itemId, int groupId);

        void onSeekBarChanged(ViewWithDescription sender, int value, boolean fromUser, boolean stopTracking);
    }

    private TextView descriptionView;
    private ViewMode viewMode;
    private String descriptionText = "";

    private ColorSwatchView actionView;
    private TextView menuLabel;
    private SeekBar seekBar;
    /**
     * Null or empty items make a ContextMenu click do nothing.
     */
    private String[] contextMenuItems = null;
    /**
     * Appended right after the numeric value in the SeekBar label.
     */
    private String valueSuffix = "%";

    private ChangeListener listener = null;

    /**
     * One handler serves the swatch in both ColorSelector and ContextMenu modes; it assumes the
     * clicked view is the ColorSwatchView.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (viewMode == ViewMode.ColorSelector) {
                ColorSwatchView swatch = (ColorSwatchView) v;
                ColorPickerPopup.showPopup(getContext(), v, swatch.getColor(), new ColorPickerPopup.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(ColorPickerPopup popup, int colorHex) {
                        // The swatch is updated before the listener is told, and a listener must
                        // already be set through setListener for this callback.
                        swatch.setColor(colorHex);
                        listener.onColorChanged(ViewWithDescription.this, colorHex);
                    }
                });
            } else if (viewMode == ViewMode.ContextMenu && contextMenuItems != null && contextMenuItems.length != 0) {
                // The menu is rebuilt from the current items on each click. menu.add(title) leaves
                // item and group ids at Menu.NONE, so the listener receives 0 for both and must
                // tell items apart by text.
                PopupMenu popupMenu = new PopupMenu(ViewWithDescription.this.getContext(), v);
                Menu menu = popupMenu.getMenu();
                for (int i = 0; i < contextMenuItems.length; i++)
                    menu.add(contextMenuItems[i]);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        menuLabel.setText(item.toString());
                        listener.onMenuItemSelected(ViewWithDescription.this, item.toString(), item.getItemId(), item.getGroupId());
                        return false;
                    }
                });
                popupMenu.show();
            }
        }
    };


    /**
     * Each of the three callbacks refreshes the label and then notifies the listener. The last
     * flag is true only on release, and the start and stop callbacks always report fromUser as
     * true.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateLabel(seekBar.getProgress());
            if (listener != null)
                listener.onSeekBarChanged(ViewWithDescription.this, progress, fromUser, false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            updateLabel(seekBar.getProgress());
            if (listener != null)
                listener.onSeekBarChanged(ViewWithDescription.this, seekBar.getProgress(), true, false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateLabel(seekBar.getProgress());
            if (listener != null)
                listener.onSeekBarChanged(ViewWithDescription.this, seekBar.getProgress(), true, true);
        }
    };

    private void updateLabel(int value) {
        // Example: description "Volume", value 40 and suffix "%" give "Volume (40%)". Locale.US
        // keeps ASCII digits.
        String str = String.format(Locale.US, "%s (%d%s)", descriptionText, value, valueSuffix);
        SpannableString spannableString = new SpannableString(str);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The bold span starts at the end of the description, so only " (40%)" is bold.
        spannableString.setSpan(boldSpan, descriptionText.length(), spannableString.length(), 0);
        descriptionView.setText(spannableString);
    }

    /**
     * The description view is created first so that attribute handling can set its text.
     * getIndexCount visits only the attributes set in XML, and indices 0–3 style the description.
     * Index 10 picks the mode, index 11 gives the control width (default 100 px), and the
     * remaining indices supply mode-specific values.
     */
    public ViewWithDescription(Context context, AttributeSet attrs) {
        super(context, attrs);

        descriptionView = new TextView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        descriptionView.setLayoutParams(lp);
        addView(descriptionView);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.buttonAttrs);
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);

            // setDescriptionText also stores the plain text that updateLabel later uses as the
            // bold-span offset.
            if (attr == 0)
                setDescriptionText(a.getString(attr));
            else if (attr == 1) {
                int align = a.getInt(attr, 1);
                if (align == 0) descriptionView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                else if (align == 1) descriptionView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                else if (align == 2) descriptionView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
            } else if (attr == 2)
                descriptionView.setTextColor(a.getColor(attr, Color.GRAY));
            else if (attr == 3)
                //noinspection ResourceType
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(attr, 20));
        }

        // Without the mode attribute, no control is created and viewMode stays null, so the
        // mode-specific getters and setters have no child to use.
        if (a.hasValue(10)) {
            int viewType = a.getInt(10, 0);
            int viewWidth = a.getDimensionPixelOffset(11, 100);

            // A mode value outside 0–2 throws ArrayIndexOutOfBoundsException from values().
            setupViews(ViewMode.values()[viewType], viewWidth);

            if (viewMode == ViewMode.ColorSelector) {
                setViewBackColor(a.getColor(7, Color.RED));
            } else if (viewMode == ViewMode.ContextMenu) {
                setViewBackColor(a.getColor(7, Color.RED));
                setViewTextColor(a.getColor(9, Color.WHITE));
            } else if (viewMode == ViewMode.SeekBar) {
                setSeekbarMaxValue(a.getInt(4, 100));
                setSeekbarValue(a.getInt(6, 0));
                if (a.hasValue(5))
                    valueSuffix = a.getString(5);
                // The label is refreshed explicitly because setting an unchanged progress does not
                // trigger onProgressChanged, and the suffix may have been read after the value was
                // set.
                updateLabel(seekBar.getProgress());
            }
        }

        // Recycled only after every index has been read.
        a.recycle();
    }

    /**
     * The width is in pixels, and each control is anchored at the END edge over the same frame as
     * the description. Each call adds new children without removing earlier ones.
     */
    public void setupViews(ViewMode viewMode, int width) {
        this.viewMode = viewMode;
        if (viewMode == ViewMode.ColorSelector) {
            actionView = new ColorSwatchView(getContext());
            LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END);
            actionView.setLayoutParams(lp);
            addView(actionView);
            actionView.setOnClickListener(clickListener);
        } else if (viewMode == ViewMode.ContextMenu) {
            actionView = new ColorSwatchView(getContext());
            LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END);
            actionView.setLayoutParams(lp);
            addView(actionView);

            // The label has the same width as the swatch and is added after it, so it is drawn
            // over the swatch, centred vertically.
            menuLabel = new TextView(getContext());
            lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
            menuLabel.setLayoutParams(lp);
            menuLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            addView(menuLabel);

            actionView.setOnClickListener(clickListener);
        } else if (viewMode == ViewMode.SeekBar) {
            seekBar = new SeekBar(getContext());
            LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END);

            seekBar.setLayoutParams(lp);
            // The listener is attached before any progress is set, so the constructor's
            // setSeekbarValue already updates the label when the value changes.
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            addView(seekBar);
        }
    }

    public int getSeekbarMaxValue() {
        // Needs SeekBar mode; in other modes seekBar is null.
        return seekBar.getMax();
    }

    public int getSeekbarValue() {
        return seekBar.getProgress();
    }

    public String getViewText() {
        // Needs ContextMenu mode, the only mode that creates menuLabel.
        return menuLabel.getText().toString();
    }

    public void setContextMenuItems(String[] items) {
        contextMenuItems = items;
    }

    public void setDescriptionText(CharSequence text) {
        // The text must be non-null. Its length is later the start of the bold span in
        // updateLabel.
        descriptionText = text.toString();
        descriptionView.setText(text);
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setSeekbarMaxValue(int maxValue) {
        seekBar.setMax(maxValue);
    }

    public void setSeekbarValue(int value) {
        seekBar.setProgress(value);
    }

    public void setViewBackColor(int color) {
        // Both swatch modes set the same color; in SeekBar mode the call does nothing.
        if (viewMode == ViewMode.ColorSelector)
            actionView.setColor(color);
        else if (viewMode == ViewMode.ContextMenu)
            actionView.setColor(color);
    }

    public void setViewText(String text) {
        menuLabel.setText(text);
    }

    public void setViewTextColor(int color) {
        // Does nothing unless ContextMenu mode has created the label.
        if (menuLabel == null)
            return;
        menuLabel.setTextColor(color);
    }

}

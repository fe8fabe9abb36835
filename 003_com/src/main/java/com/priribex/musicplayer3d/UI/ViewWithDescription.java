/*
 * Lays out a description label at the start of a FrameLayout and, depending on Mode, one control
 * at the end: a colour swatch that opens a ColorPickerPopup, a swatch with overlaid text and a
 * drop arrow that opens a PopupMenu of configured strings, or a SeekBar whose value is appended in
 * bold to the description. The constructor reads label styling and, when attribute index 10 is
 * set, the mode and control width, then calls createViews and applies that mode's colours or seek
 * bar range. User actions flow through the shared click and seek bar listeners to the optional
 * Listener. Seek bar accessors need SeekBar mode and menu text accessors need ContextMenu mode,
 * since those views exist only then.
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
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priribex.library.UiUtils;

import java.util.Locale;

import app.images.StyleableIds;

public class ViewWithDescription extends FrameLayout {

    /**
     * Null until createViews runs; the click handler and the swatch drawing branch on it.
     */
    private Mode mode;
    private TextView descriptionView;
    private ColorSwatch colorButton;
    private TextView menuText;
    private android.widget.SeekBar seekBar;

    /**
     * Kept apart from the label's shown text because SeekBar mode appends the value and unit to
     * it.
     */
    private String descriptionText = "";
    private String unit = "%";
    private String[] contextMenuItems = null;
    private Listener listener = null;

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // v is always colorButton, the only view given this listener.
            if (mode == Mode.ColorSelector) {
                ColorSwatch colorSwatch = (ColorSwatch) v;
                // The swatch's current colour is passed in as the starting colour, and the swatch
                // is recoloured before the Listener hears of the choice.
                ColorPickerPopup.showPopup(getContext(), v, colorSwatch.getColor(), new ColorPickerPopup.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(ColorPickerPopup popup, int color) {
                        ((ColorSwatch) v).setColor(color);
                        if (listener != null)
                            listener.onColorSelected(ViewWithDescription.this, color);
                    }
                });
            } else if (mode == Mode.ContextMenu) {
                // An unset or empty list opens no menu.
                if (contextMenuItems == null || contextMenuItems.length == 0)
                    return;
                PopupMenu menu = new PopupMenu(getContext(), v);
                Menu popupMenu = menu.getMenu();
                for (int i = 0; i < contextMenuItems.length; i++) {
                    // Added by title only, so every item has item and group id 0 (Menu.NONE); the
                    // Listener can tell items apart only by title.
                    popupMenu.add(contextMenuItems[i]);
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        menuText.setText(item.toString());
                        if (listener != null)
                            listener.onMenuItemSelected(ViewWithDescription.this, item.toString(), item.getItemId(), item.getGroupId());
                        return false;
                    }
                });
                menu.show();
            }
        }
    };

    private void updateDescription(int progress) {
        // Example: descriptionText "Volume", progress 40 and unit "%" give "Volume (40%)", and the
        // bold span runs from index 6 to the end, covering " (40%)". Locale.US keeps the digits
        // ASCII.
        SpannableString str = new SpannableString(String.format(Locale.US, "%s (%d%s)", descriptionText, progress, unit));
        str.setSpan(new StyleSpan(Typeface.BOLD), descriptionText.length(), str.length(), 0);
        descriptionView.setText(str);
    }

    private android.widget.SeekBar.OnSeekBarChangeListener seekBarListener = new android.widget.SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(android.widget.SeekBar seekBar, int i, boolean b) {
            updateDescription(seekBar.getProgress());
            // The value and the fromUser flag come straight from the callback; inEndMode stays
            // false until a drag ends.
            if (listener != null)
                listener.onSeekBarChanged(ViewWithDescription.this, i, b, false);
        }

        @Override
        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            updateDescription(seekBar.getProgress());
            // Both the start and the stop of a drag are reported as user changes; only the stop
            // sets inEndMode.
            if (listener != null)
                listener.onSeekBarChanged(ViewWithDescription.this, seekBar.getProgress(), true, false);
        }

        @Override
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            updateDescription(seekBar.getProgress());
            if (listener != null)
                listener.onSeekBarChanged(ViewWithDescription.this, seekBar.getProgress(), true, true);
        }
    };

    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (listener != null)
                listener.onCheckChanged(ViewWithDescription.this, b);
        }
    };

    public ViewWithDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
        descriptionView = new TextView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        descriptionView.setLayoutParams(params);
        // Added first, so controls added later by createViews draw over it on the end side.
        addView(descriptionView);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.descriptionViewAttrs);
        // Visits only attributes set in XML; indices 0–3 style the label, with the text size read
        // and applied in pixels, 20px if absent.
        for (int i = 0; i < a.getIndexCount(); i++) {
            int id = a.getIndex(i);
            if (id == 0)
                setDescriptionText(a.getString(id));
            else if (id == 2)
                descriptionView.setTextColor(a.getColor(id, Color.GRAY));
            else if (id == 3)
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(id, 20));
            else if (id == 1) {
                // 0 centres, 1 aligns to text start, 2 to text end; any other value keeps the
                // default.
                int textAlign = a.getInt(id, 1);
                if (textAlign == 0)
                    descriptionView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                else if (textAlign == 1)
                    descriptionView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                else if (textAlign == 2)
                    descriptionView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
            }
        }

        if (a.hasValue(10)) {
            // Index 10 is the Mode ordinal and must be 0–2 in enum order, or values() throws;
            // index 11 is the control width, 100px if absent.
            int idMode = a.getInt(10, 0);
            int width = a.getDimensionPixelOffset(11, 100);
            Mode mode = Mode.values()[idMode];
            createViews(mode, width);
            // this.mode was just set by createViews, so these branches follow the attribute's
            // mode.
            if (this.mode == Mode.ColorSelector) {
                setViewBackColor(a.getColor(7, Color.RED));
            } else if (this.mode == Mode.ContextMenu) {
                setViewBackColor(a.getColor(7, Color.RED));
                setViewTextColor(a.getColor(9, Color.WHITE));
            } else if (this.mode == Mode.SeekBar) {
                // Max is set before the value because setProgress clamps to the current max: a
                // value of 150 set before a max of 200 would be stored as 100.
                setSeekbarMaxValue(a.getInt(4, 100));
                setSeekbarValue(a.getInt(6, 0));
                if (a.hasValue(5))
                    unit = a.getString(5);
                // The seek bar listener already redrew the label during setSeekbarValue, but with
                // the previous unit, or not at all when the progress stayed 0, so it is redrawn
                // once the unit is read.
                updateDescription(seekBar.getProgress());
            }
        }

        a.recycle();
    }

    /**
     * Each call adds new child views without removing earlier ones.
     */
    public void createViews(Mode mode, int width) {
        this.mode = mode;
        if (mode == Mode.ColorSelector) {
            colorButton = new ColorSwatch(getContext());
            colorButton.setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END));
            addView(colorButton);
            colorButton.setOnClickListener(clickListener);
        } else if (mode == Mode.ContextMenu) {
            // ContextMenu reuses the swatch as the button background, with menuText centred over
            // it at the same width.
            colorButton = new ColorSwatch(getContext());
            colorButton.setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END));
            addView(colorButton);

            menuText = new TextView(getContext());
            menuText.setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));
            menuText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            addView(menuText);

            colorButton.setOnClickListener(clickListener);
        } else if (mode == Mode.SeekBar) {
            seekBar = new android.widget.SeekBar(getContext());
            seekBar.setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END));
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            addView(seekBar);
        }
    }

    public void setDescriptionText(CharSequence descriptionText) {
        // Stored as a String for String.format in updateDescription.
        this.descriptionText = descriptionText.toString();
        descriptionView.setText(descriptionText);
    }

    public void setViewBackColor(int color) {
        // Only the swatch modes create colorButton; other modes ignore the call.
        if (mode == Mode.ColorSelector || mode == Mode.ContextMenu)
            colorButton.setColor(color);
    }

    public void setViewTextColor(int color) {
        // menuText exists only in ContextMenu mode.
        if (menuText == null)
            return;
        else
            menuText.setTextColor(color);
    }

    public void setContextMenuItems(String[] contextMenuItems) {
        this.contextMenuItems = contextMenuItems;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getSeekbarMaxValue() {
        // The seek bar accessors require SeekBar mode, since seekBar is null otherwise.
        return seekBar.getMax();
    }

    public void setSeekbarMaxValue(int seekbarMaxValue) {
        seekBar.setMax(seekbarMaxValue);
    }

    public int getSeekbarValue() {
        return seekBar.getProgress();
    }

    public void setSeekbarValue(int seekbarValue) {
        seekBar.setProgress(seekbarValue);
    }

    public String getViewText() {
        // Requires ContextMenu mode, where menuText is created.
        return menuText.getText().toString();
    }

    public void setViewText(String viewText) {
        menuText.setText(viewText);
    }

    /**
     * Declaration order matches the integer read from attribute index 10.
     */
    public enum Mode {
        ColorSelector,
        ContextMenu,
        SeekBar
    }

    public interface Listener {
        void onColorSelected(ViewWithDescription viewWithDescription, int color);
        void onMenuItemSelected(ViewWithDescription viewWithDescription, String title, int id, int groupId);
        /**
         * inEndMode is true only for the end of a touch drag.
         */
        void onSeekBarChanged(ViewWithDescription viewWithDescription, int value, boolean changedByUser, boolean inEndMode);
        void onCheckChanged(ViewWithDescription viewWithDescription, boolean isChecked);
    }

    /**
     * Draws a rounded rectangle in its colour, darkened while pressed, plus a white drop arrow in
     * ContextMenu mode.
     */
    private class ColorSwatch extends View {
        Paint paint;
        Xfermode xfermode;
        int color = Color.BLUE;
        /**
         * Black at alpha 150, drawn with DARKEN over the fill while pressed.
         */
        int overlayColor = Color.argb(150, 0, 0, 0);
        boolean pressed = false;
        /**
         * Built from the canvas size on the first draw and reused afterwards.
         */
        RectF bounds = null;
        int cornerRadius = UiUtils.dpToPx(5);

        public ColorSwatch(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
        }

        public void setColor(int color) {
            this.color = color;
            invalidate();
        }

        public int getColor() {
            return color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isInEditMode()) {
                // In the layout editor the colour is shown as the view background and none of the
                // custom drawing runs.
                if (Color.alpha(color) == 255) {
                    int red = Color.red(color);
                    int green = Color.green(color);
                    int blue = Color.blue(color);
                    setBackgroundColor(Color.argb(254, red, green, blue));
                } else
                    setBackgroundColor(color);
                return;
            }

            canvas.drawColor(Color.argb(0, 0, 0, 0), android.graphics.PorterDuff.Mode.OVERLAY);

            if (bounds == null)
                bounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

            paint.setColor(color);
            paint.setXfermode(null);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            // The pressed overlay repeats the same shape with DARKEN, so only the fill area
            // darkens.
            if (pressed) {
                paint.setColor(overlayColor);
                paint.setXfermode(xfermode);
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            }

            if (mode == Mode.ContextMenu) {
                int width = canvas.getWidth();
                int height = canvas.getHeight();

                int arrowWidth = UiUtils.dpToPx(7);
                int arrowHeight = UiUtils.dpToPx(7);
                int marginRight = UiUtils.dpToPx(10);
                // Downward triangle: its top edge spans 7dp and ends 10dp from the right at y =
                // (height − 7dp) / 2, with the tip 7dp below its centre, so the arrow sits
                // vertically centred. Example: height 60px with 7dp as 14px puts the top edge at y
                // 23 and the tip at 37.
                Point p1 = new Point(width - marginRight - arrowWidth, (height - arrowHeight) / 2);
                Point p2 = new Point(width - marginRight, p1.y);
                Point p3 = new Point(width - marginRight - arrowWidth / 2, p1.y + arrowHeight);

                Path path = new Path();
                path.moveTo(p1.x, p1.y);
                path.lineTo(p2.x, p2.y);
                path.lineTo(p3.x, p3.y);
                path.lineTo(p1.x, p1.y);
                path.close();

                paint.setColor(Color.WHITE);
                paint.setXfermode(null);
                canvas.drawPath(path, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A click fires on every ACTION_UP, ACTION_CANCEL clears the pressed state, and every
            // other action marks the swatch pressed. All events are consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    pressed = false;
                    performClick();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    break;
                default:
                    pressed = true;
                    break;
            }
            // Redraws after each event so the pressed overlay appears or clears.
            invalidate();
            return true;
        }
    }
}

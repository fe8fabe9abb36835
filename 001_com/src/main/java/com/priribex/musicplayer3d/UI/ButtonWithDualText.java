/*
 * A compound button built from an inflated layout with an image and two lines of text, set up from
 * styled attributes. It draws its own press feedback by switching its background between
 * normalColor and clickColor as the touch moves in and out of its bounds. It fires performClick
 * only when the finger is released inside the view.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.StyleableIds;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

public class ButtonWithDualText extends LinearLayout {

    XImageView imageView;
    TextView topText;
    TextView bottomText;

    int clickColor;
    int normalColor;

    public ButtonWithDualText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.button_with_dual_text, this, true);

        imageView = findViewById(R.id.imageView);
        topText = findViewById(R.id.topText);
        bottomText = findViewById(R.id.bottomText);

        // Attributes are read by index into StyleableIds.pageAttrs, so each index must match that
        // array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.pageAttrs);

        setImage(a.getDrawable(2));
        setImageViewPadding((int) a.getDimension(4, 0));
        setImageColorReplaceWith(a.getColor(3, 0));

        setTextTop(a.getString(7));
        setTextBottom(a.getString(5));

        // Defaults when an attribute is missing: white top text, grey bottom text, transparent
        // normal background (0), and the click colour from the button_click_color resource.
        setTextTopColor(a.getColor(8, 0xFFFFFFFF));
        setTextBottomColor(a.getColor(6, 0xFF888888));

        setNormalColor(a.getColor(1, 0));
        setClickColor(a.getColor(0, getResources().getColor(R.color.button_click_color)));
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setBackgroundColor(clickColor);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // getDrawingRect gives the bounds in the view's own coordinates, the same frame as
            // event.getX and getY, so a finger sliding off the button drops the highlight.
            Rect viewRect = new Rect();
            this.getDrawingRect(viewRect);
            if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                setBackgroundColor(clickColor);
            } else {
                setBackgroundColor(normalColor);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setBackgroundColor(normalColor);

            Rect viewRect = new Rect();
            this.getDrawingRect(viewRect);
            // Releasing outside the bounds clears the highlight without a click.
            if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                performClick();
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(normalColor);
        }
        // Every event is consumed so that the MOVE and UP events of the gesture keep arriving
        // here.
        return true;
    }

    public void setClickColor(int clickColor) {
        this.clickColor = clickColor;
    }

    public void setImage(Drawable drawable) {
        // In the layout editor preview the drawable is set directly instead of going through
        // Glide.
        if (isInEditMode()) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawableThroughGlide(drawable);
        }
    }

    public void setImageColorReplaceWith(int replaceColor) {
        imageView.setColorReplaceWith(replaceColor);
    }

    public void setImageViewPadding(int padding) {
        imageView.setPadding(padding, padding, padding, padding);
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public void setTextBottom(String text) {
        this.bottomText.setText(text);
    }

    public void setTextBottomColor(int color) {
        this.bottomText.setTextColor(color);
    }

    public void setTextTop(String text) {
        this.topText.setText(text);
    }

    public void setTextTopColor(int color) {
        this.topText.setTextColor(color);
    }
}

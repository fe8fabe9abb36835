/*
 * A tappable row made of one image and two text views, built by inflating a layout into this
 * LinearLayout and then configured from XML attributes through the same public setters callers can
 * use later. Touch handling is done here instead of by a click listener: the background switches
 * to clickColor while the finger is inside the view and back to normalColor otherwise.
 * performClick runs only when the finger lifts inside the view's bounds.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.images.StyleableIds;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

public class ButtonWithDualText extends LinearLayout
{
    XImageView imageView;
    TextView topTextView;
    TextView bottomTextView;
    /**
     * Background colors for the idle and pressed states, read only by onTouchEvent, so changing
     * them does not repaint the current background until the next touch.
     */
    int normalColor;
    int clickColor;

    public ButtonWithDualText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Setting view to R.layout.button_with_dual_text
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root with attachToRoot true makes the inflated children children of this
        // layout, which is why the findViewById calls below can find them.
        inflater.inflate(R.layout.button_with_dual_text, this, true);

        // Getting handles to it's sub views
        this.imageView      = findViewById(R.id.imageView);
        this.topTextView    = findViewById(R.id.textView_Top);
        this.bottomTextView = findViewById(R.id.textView_Bottom);

        // Reading attributes
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.ButtonWithDualText);
        // The numeric indexes are positions in the StyleableIds.ButtonWithDualText array handed to
        // obtainStyledAttributes, so they must follow that array's order; an absent string
        // attribute comes back as null and is passed to setText as is.
        setImage(attributes.getDrawable(2));
        setImageViewPadding((int) attributes.getDimension(4, 0));
        setImageColorReplaceWith(attributes.getColor(3, Color.TRANSPARENT));
        setTextTop(attributes.getString(7));
        setTextBottom(attributes.getString(5));
        setTextTopColor(attributes.getColor(8, Color.WHITE));
        setTextBottomColor(attributes.getColor(6, Color.GRAY));
        setNormalColor(attributes.getColor(1, Color.TRANSPARENT));
        // When no pressed color is given in XML, the app's panel-menu foreground color resource is
        // used.
        setClickColor(attributes.getColor(0, getResources().getColor(R.color.color_of_panelmenu_foreground)));
        // The TypedArray must not be read after recycle, so every attribute is pulled before this
        // call.
        attributes.recycle();
    }

    /**
     * Returns true for every action so this view keeps receiving the whole gesture once it has the
     * down event; actions not handled below leave the background unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            this.setBackgroundColor(clickColor);
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // getDrawingRect gives the view's own bounds in local coordinates (offset by any
            // scroll), which matches event.getX/getY; for example on a 200x80 view a finger
            // dragged to x = -10 falls outside and the idle color returns.
            Rect rect = new Rect();
            this.getDrawingRect(rect);
            if (rect.contains((int) event.getX(), (int) event.getY()))
            {
                this.setBackgroundColor(clickColor);
            }
            else
            {
                this.setBackgroundColor(normalColor);
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // The idle color is restored before the bounds check, so releasing outside the view
            // undoes the pressed look without firing a click.
            this.setBackgroundColor(normalColor);
            Rect rect = new Rect();
            this.getDrawingRect(rect);
            if (rect.contains((int) event.getX(), (int) event.getY()))
            {
                performClick();
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            this.setBackgroundColor(normalColor);
        }

        return true;
    }

    public void setImage(Drawable drawable)
    {
        // In the layout editor the drawable is set directly; at runtime it goes through
        // XImageView's Glide-based setter.
        if(isInEditMode())
        {
            this.imageView.setImageDrawable(drawable);
        }
        else
        {
            this.imageView.setImageDrawableThroughGlide(drawable);
        }
    }

    public void setClickColor(int clickColor)
    {
        this.clickColor = clickColor;
    }

    public void setImageColorReplaceWith(int color)
    {
        this.imageView.setColorReplaceWith(color);
    }

    public void setImageViewPadding(int padding)
    {
        // The same padding is applied to all four sides of the image.
        this.imageView.setPadding(padding, padding, padding, padding);
    }

    public void setNormalColor(int normalColor)
    {
        this.normalColor = normalColor;
    }

    public void setTextBottom(String text)
    {
        this.bottomTextView.setText(text);
    }

    public void setTextBottomColor(int color)
    {
        this.bottomTextView.setTextColor(color);
    }

    public void setTextTop(String text)
    {
        this.topTextView.setText(text);
    }

    public void setTextTopColor(int color)
    {
        this.topTextView.setTextColor(color);
    }
}

package com.priribex.musicplayer3d.UI.XControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.musicplayer3d.GlideUtils;
import com.priribex.musicplayer3d.StyleableIds;

/**
 * FrameLayout that can force a square size and load its background image through Glide.
 */
public class XFrameLayout
        extends FrameLayout
{
    boolean squareEnabled = false;
    /// null=auto, any non null value means width (true) or height.
    Boolean squareBasis = null;

    public XFrameLayout (Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.panelAttrs);

        // Attribute indexes refer to StyleableIds.panelAttrs.
        if (a.hasValue(2))
        {
            squareEnabled = a.getBoolean(2, false);
        }
        if (a.hasValue(0))
        {
            // if square enabled, use width or height for square
            squareBasis = a.getBoolean(0, true);
        }
        if (a.hasValue(1))
        {
            // what if it is android:background instead?
            int backgroundId = a.getResourceId(1, -1);
            // A red background marks a reference that could not be resolved, and the rest of the
            // constructor is skipped after the attributes are released. In the layout editor the
            // resource is set directly instead of through Glide.
            if (backgroundId == -1)
            {
                setBackgroundColor(Color.RED);
                a.recycle();
                return;
            }
            else if (isInEditMode()) setBackgroundResource(backgroundId);
            else
            {
                ((RequestBuilder) GlideUtils.getRequestsByContext(context)
                        .load(backgroundId))
                        .into(new SimpleTarget<Drawable>()
                        {
                            @Override
                            public void onResourceReady (Drawable resource, Transition<? super Drawable> transition)
                            {
                                setBackground(resource);
                            }
                        });
            }
        }

        a.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // The square is applied after the normal measure, so children keep the size they were
        // measured at. A null basis takes the smaller side, e.g. 300x200 gives 200x200.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (squareEnabled)
        {
            int size;
            if (squareBasis == null) size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            else if (squareBasis) size = getMeasuredWidth();
            else size = getMeasuredHeight();
            setMeasuredDimension(size, size);
        }
    }
}

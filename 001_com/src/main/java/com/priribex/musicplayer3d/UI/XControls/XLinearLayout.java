/*
 * A LinearLayout that can force itself to a square measured size and take an optional background
 * from layout attributes. The constructor reads three indices of StyleableIds.menuAttrs: index 2
 * turns squaring on, index 0 picks which side sets the size, and index 1 names a background
 * resource. onMeasure lets LinearLayout measure normally, then replaces the result with a square
 * when squaring is on.
 */
package com.priribex.musicplayer3d.UI.XControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.musicplayer3d.GlideUtils;
import com.priribex.musicplayer3d.StyleableIds;

public class XLinearLayout extends LinearLayout {

    boolean square = false;
    /**
     * Stays null unless attribute 0 is present; null makes onMeasure use the smaller side, true
     * the width, false the height.
     */
    Boolean squareDimension = null;

    public XLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.menuAttrs);

        if (ta.hasValue(2)) {
            square = ta.getBoolean(2, false);
        }

        if (ta.hasValue(0)) {
            squareDimension = ta.getBoolean(0, true);
        }

        if (ta.hasValue(1)) {
            // A value that is not a resource reference yields the -1 default, which falls back to
            // a red background.
            int resId = ta.getResourceId(1, -1);
            if (resId == -1) {
            /// Set a default background
                setBackgroundColor(Color.RED);
            } else {
                if (isInEditMode()) {
                    /// Layout editor preview mode
                    setBackgroundResource(resId);
                } else {
                    // Outside the layout editor the drawable is loaded asynchronously through
                    // Glide, so the background only appears when onResourceReady fires, after the
                    // constructor has returned.
                    GlideUtils.getRequestsByContext(context).load(resId).into(new SimpleTarget<Drawable>() {

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            setBackground(resource);
                        }
                    });
                }
            }
        }

        // Recycled only after every read; the Glide callback uses the copied resId, not the
        // TypedArray.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (square) {
            int originalViewHeight = getMeasuredHeight();
            int originalViewWidth = getMeasuredWidth();
            int size;
            if (squareDimension == null) {
                // Example: a 400x300 measurement with no dimension attribute becomes 300x300.
                size = Math.min(originalViewWidth, originalViewHeight);
            } else {
                if (squareDimension /** Make height equal to the width */) {
                    size = originalViewWidth;
                } else {
                    size = originalViewHeight;
                }
            }
            // Only this view's size changes; children keep the sizes super.onMeasure gave them.
            setMeasuredDimension(size, size);
        }
    }

}

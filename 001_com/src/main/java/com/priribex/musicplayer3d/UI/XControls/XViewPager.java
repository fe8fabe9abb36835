/*
 * A ViewPager with the same square sizing and attribute-driven background as the linear layout,
 * read from StyleableIds.tabAttrs instead, plus a switch that turns swiping off. The constructor
 * reads index 2 for squaring, index 0 for the governing side and index 1 for the background. Both
 * touch hooks consult pagingEnabled, so setPagingEnabled(false) stops the pager from claiming or
 * handling touches while its children still receive them.
 */
package com.priribex.musicplayer3d.UI.XControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.GlideUtils;
import com.priribex.musicplayer3d.StyleableIds;

public class XViewPager extends ViewPager {

    private boolean   pagingEnabled = true;
    private boolean   square        = false;
    /**
     * Left null unless attribute 0 is set; null means the smaller side wins, true the width, false
     * the height.
     */
    private Boolean   squareDimension;

    public XViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.tabAttrs);

        if (ta.hasValue(2)) {
            square = ta.getBoolean(2, false);
        }

        if (ta.hasValue(0)) {
            squareDimension = ta.getBoolean(0, true);
        }

        if (ta.hasValue(1)) {
            // A non-reference value returns the -1 default and leads to the red fallback
            // background.
            int resId = ta.getResourceId(1, -1);
            if (resId == -1) {
            /// Set a default background
                setBackgroundColor(Color.RED);
            } else {
                if (isInEditMode()) {
                    /// Layout editor preview mode
                    setBackgroundResource(resId);
                } else {
                    // Loaded asynchronously, so the background is applied some time after
                    // construction when Glide delivers the drawable.
                    GlideUtils.getRequestsByContext(context).load(resId).into(new SimpleTarget<Drawable>() {

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            setBackground(resource);
                        }
                    });
                }
            }
        }

        ta.recycle();
    }

    /**
     * When paging is disabled the && short-circuits, so super is never asked and the pager never
     * starts a drag; touches go to the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    /// This prevents pager from swipe events
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (square) {
            int originalViewHeight = getMeasuredHeight();
            int originalViewWidth = getMeasuredWidth();
            int size;
            if (squareDimension == null) {
                // Example: measured 320x480 with no dimension attribute gives 320x320.
                size = Math.min(originalViewWidth, originalViewHeight);
            } else {
                if (squareDimension /** Make height equal to the width */) {
                    size = originalViewWidth;
                } else {
                    size = originalViewHeight;
                }
            }

            // Pages are not re-measured; only the pager's own size becomes square.
            setMeasuredDimension(size, size);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean superResult = false;
        // Exceptions from the pager's own touch handling are reported and treated as unhandled
        try {
            superResult = super.onTouchEvent(ev);
        } catch (Exception e) {
            CommonUtils.reportError("XViewPager.onTouchEvent", e, null);
        }
        // super runs first regardless of the flag, so the result is false whenever paging is
        // disabled or super threw.
        return pagingEnabled && superResult;
    }

    /**
     * Read on every touch event, so a change takes effect from the next event delivered.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}

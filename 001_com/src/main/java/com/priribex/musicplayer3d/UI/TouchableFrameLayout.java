package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The full-screen mask behind ColorPickerPopup's content. It takes every touch that its children
 * leave, so the views underneath do not react while the picker is shown.
 */
public class TouchableFrameLayout extends FrameLayout {

    public TouchableFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}

/*
 * Callbacks for a view being shown, hidden, clicked or long-clicked.
 */
package com.priribex.musicplayer3d.UI;

import android.view.View;

public interface ViewEventListener{
    void onViewShown(View view);
    void onViewHidden(View view);
    void onViewClicked(View view);
    void onViewLongClicked(View view);
}

/*
 * Declares four hooks that receive a View when it is attached, detached, shown or hidden.
 */
package com.priribex.musicplayer3d.UI;

import android.view.View;

public interface ViewCallback
{
    void onAttach(View view);
    void onDetach(View view);
    void onShow(View view);
    void onHide(View view);
}

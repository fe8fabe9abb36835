/*
 * Declares a callback that applies some action to a given ViewGroup.
 */
package com.priribex.musicplayer3d.UI;

import android.view.ViewGroup;

public interface ViewGroupCallback {
    public void applyTo(ViewGroup viewGroup);
}

/*
 * Callback that receives a ViewGroup once a container is ready.
 */
package com.priribex.musicplayer3d.UI;

import android.view.ViewGroup;

public interface ContainerCallback {
    void onContainerReady(ViewGroup container);
}

/*
 * Declares start, stop and release notifications for a playback source.
 */
package com.priribex.musicplayer3d;

public interface PlaybackCallback {
    void onStart();
    void onStop();
    void onRelease();
}

/*
 * Counts scan completions on the UI thread. Once the count equals the number of paths, it
 * refreshes the music library and calls the optional callback with a null result and a null error.
 */
package com.priribex.musicplayer3d.UI;

import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;

class ScanCompletedRunnable implements Runnable {
    final ScanCompletedListener listener;

    ScanCompletedRunnable(ScanCompletedListener scanCompletedListener) {
        this.listener = scanCompletedListener;
    }

    @Override
    public void run() {
        final ScanCompletedListener e = this.listener;
        e.counter[0]++;
        // With two paths, the first completion makes the count 1 and does nothing; the second
        // makes it 2 and triggers the refresh.
        if (this.listener.counter[0] == this.listener.paths.size()) {
            PanelMusicLibrary.getInstance().refresh();
            if (this.listener.callback != null) {
                this.listener.callback.onResult(null, null);
            }
        }
    }
}

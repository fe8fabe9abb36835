/*
 * Receives one media scanner callback per scanned file and hands each to the UI thread as a
 * ScanCompletedRunnable. The counter array comes from one scanMediaFiles call and is shared by
 * every file of that call.
 */
package com.priribex.musicplayer3d.UI;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.MainActivity;

import java.util.ArrayList;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final int[] counter;
    final ArrayList paths;
    final ResultCallback callback;

    ScanCompletedListener(int[] counter, ArrayList paths, ResultCallback callback) {
        this.counter = counter;
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        MainActivity.getInstance().runOnUiThread(new ScanCompletedRunnable(this));
    }
}

/*
 * Receives the media scanner's completion for each path of one scanFiles call and moves it to the
 * UI thread. There ScanCompletionRunnable counts it against the path list, sharing this object's
 * counter, paths and callback.
 */
package com.priribex.musicplayer3d.UI;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.priribex.musicplayer3d.MainActivity;

import callbacks.AsyncCallback;

import java.util.ArrayList;

class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener
{
    @Override
    public void onScanCompleted(final String path, final Uri uri)
    {
        MainActivity.getInstance().runOnUiThread(new ScanCompletionRunnable(this));
    }

    ScanCompletionListener(final int[] counter, final ArrayList paths, final AsyncCallback callback)
    {
        this.counter = counter;
        this.paths = paths;
        this.callback = callback;
    }

    final int[] counter;

    final ArrayList paths;

    final AsyncCallback callback;
}

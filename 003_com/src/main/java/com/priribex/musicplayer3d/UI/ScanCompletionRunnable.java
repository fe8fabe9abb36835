/*
 * Counts one finished scan on the UI thread. When the count reaches the number of paths, for
 * example on the third of three, it reloads the library panel and then calls the callback if one
 * was given.
 */
package com.priribex.musicplayer3d.UI;

import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel;

class ScanCompletionRunnable implements Runnable
{
    @Override
    public void run()
    {
        listener.counter[0]++;

        if (listener.counter[0] == listener.paths.size())
        {
            MusicLibraryPanel.getInstance().reload();
            if (listener.callback != null)
                listener.callback.onComplete(null, null);
        }
    }

    ScanCompletionRunnable(final ScanCompletionListener listener)
    {
        this.listener = listener;
    }

    final ScanCompletionListener listener;
}

/*
 * Completion callback for the album save's media scan; it ignores the results and only holds the
 * task.
 */
package com.priribex.musicplayer3d.UI;

import callbacks.AsyncCallback;

class EmptyScanCallback implements AsyncCallback
{
    final AlbumSaveTask saveTask;

    @Override
    public void onComplete(final Object[] results, final Exception e) {}

    EmptyScanCallback(AlbumSaveTask paramAlbumSaveTask)
    {
        this.saveTask = paramAlbumSaveTask;
    }
}

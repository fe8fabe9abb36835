/*
 * Refreshes the album save dialog on the UI thread from the task's shared counters: successes
 * against the total, the error count, and the bar at successes plus errors. For example, 3 saved
 * and 1 failed out of 10 shows 3/10, 1, and a bar at 4.
 */
package com.priribex.musicplayer3d.UI;

import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.R;

import java.util.Locale;

class ProgressUpdater implements Runnable
{
    final AlbumSaveTask saveTask;

    @Override
    public void run()
    {
        saveTask.successText.setText(String.format(Locale.US, "%s: %d/%d",
                AppUtils.getStringById(R.string.success), saveTask.successCount[0], saveTask.total));
        saveTask.errorText.setText(String.format(Locale.US, "%s: %d", AppUtils.getStringById(R.string.error), saveTask.errorCount[0]));
        saveTask.progressBar.setProgress(saveTask.successCount[0] + saveTask.errorCount[0]);
    }

    ProgressUpdater(AlbumSaveTask paramAlbumSaveTask)
    {
        this.saveTask = paramAlbumSaveTask;
    }
}

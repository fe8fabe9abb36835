/*
 * Copies a MetadataWriteTask's counters into its dialog views. The task posts one instance through
 * runOnUiThread after each processed row, so it reads the shared arrays as they are when it runs
 * rather than when it was posted.
 */
package com.priribex.musicplayer3d.UI;

import java.util.Locale;

import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.R;

class ProgressUpdater implements Runnable {
    final MetadataWriteTask task;

    ProgressUpdater(MetadataWriteTask metadataWriteTask) {
        this.task = metadataWriteTask;
    }

    @Override
    public void run() {
        task.countText.setText(
                String.format(
                        Locale.US,
                        "%s: %d/%d",
                        CommonUtils.getStringOrEmpty(R.string.total),
                        task.successCount[0],
                        task.total));
        task.failedText.setText(
                String.format(
                        Locale.US,
                        "%s: %d",
                        CommonUtils.getStringOrEmpty(R.string.error),
                        task.failCount[0]));
        MetadataWriteTask e = task;
        // Progress counts failures as well: 3 successes and 1 failure set the bar to 4 of total.
        e.progressBar.setProgress(e.successCount[0] + task.failCount[0]);
    }
}

/*
 * Handles the yes/no answer to the overwrite prompt raised by SaveNameListener. On yes it deletes
 * the existing preset file and writes the pending bands through the same store and callback. Any
 * other button does nothing.
 */
package com.priribex.musicplayer3d;

import android.content.DialogInterface;

import java.io.File;

class OverwriteConfirmListener
        implements DialogInterface.OnClickListener {
    final SaveNameListener saveListener;
    final File file;

    OverwriteConfirmListener(SaveNameListener saveListener, File file) {
        this.saveListener = saveListener;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                file.delete();
                saveListener.store.writePresetFile(file, saveListener.bands, saveListener.callback);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                break;
        }
    }
}

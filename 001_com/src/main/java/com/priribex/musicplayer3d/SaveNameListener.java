/*
 * Handles OK and Cancel in the preset name dialog. On OK the typed name becomes a file in the
 * store's directory with the store's extension. The bands are then written straight away or, if
 * that file exists, only after a yes in a confirmation dialog run by OverwriteConfirmListener,
 * which reads this listener's fields.
 */
package com.priribex.musicplayer3d;

import android.content.DialogInterface;
import android.widget.EditText;

import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;

import java.io.File;

class SaveNameListener
        implements DialogInterface.OnClickListener {
    final SoundPresetStore store;
    final EditText nameInput;
    final SoundPresetStore.EffectBand[] bands;
    final ResultCallback callback;

    SaveNameListener(SoundPresetStore store, EditText nameInput,
                         SoundPresetStore.EffectBand[] bands, ResultCallback callback) {
        this.store = store;
        this.nameInput = nameInput;
        this.bands = bands;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                String name = nameInput.getText().toString();
                // A blank or whitespace-only name returns without saving and without calling the
                // callback.
                if (name.trim().length() == 0)
                    return;
                File file = new File(store.directory,
                        String.format("%s.%s", name, store.extension));
                if (file.exists()) {
                    AndroidUtils.showSimpleDialog(MainActivity.getInstance(), CommonUtils.getStringOrEmpty(R.string.overwrite_prompt_title),
                            CommonUtils.getStringOrEmpty(R.string.are_you_sure), null,
                            AndroidUtils.DialogButtons.YesNo, new OverwriteConfirmListener(this, file));
                } else {
                    store.writePresetFile(file, bands, callback);
                }
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                break;
        }
    }
}

/*
 * Extends TimePickerDialog so that a second, caller-supplied listener receives every dialog button
 * click after the base dialog has handled it.
 */
package com.priribex.musicplayer3d.UI;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TimePickerWithClickListener extends TimePickerDialog {

    private DialogInterface.OnClickListener onClickListener = null;

    public TimePickerWithClickListener(Context context, OnTimeSetListener listener,
                                       int hourOfDay, int minute, boolean is24HourView, DialogInterface.OnClickListener onClickListener) {
        super(context, listener, hourOfDay, minute, is24HourView);
        this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Base handling runs first, then the extra listener receives the same dialog and button
        // code; when no extra listener was given, this step is skipped.
        super.onClick(dialog, which);
        if (onClickListener != null)
            onClickListener.onClick(dialog, which);
    }
}

/*
 * A time picker dialog that also reports each button click to an optional extra listener.
 */
package com.priribex.musicplayer3d.UI;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ClickableTimePickerDialog extends TimePickerDialog {

    private OnClickListener clickListener;
    public ClickableTimePickerDialog(Context context, OnTimeSetListener listener,
                                     int hourOfDay, int minute,
                                     boolean is24HourView, OnClickListener clickListener) {
        super(context, listener, hourOfDay, minute, is24HourView);
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The platform's handling runs first, then the extra listener receives the same dialog and
        // button; a null listener is skipped.
        super.onClick(dialog, which);
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }
}

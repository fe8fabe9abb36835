/*
 * Builds a full-screen placeholder view for a given empty state. Only EMPTY_FILE_LIST inflates a
 * layout and takes MATCH_PARENT size, and for that type handleBack exits the app and reports the
 * back press as handled.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.R;

public class EmptyStatePanel extends RelativeLayout {
    private EmptyStateType type;

    public enum EmptyStateType {
        EMPTY_FILE_LIST,
    }

    public EmptyStatePanel(Context context, EmptyStateType type) {
        super(context);
        this.type = type;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (type == EmptyStateType.EMPTY_FILE_LIST) {
            inflater.inflate(R.layout.panel_empty_filelist, this, true);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Returns false for any type without its own handling, so the caller processes the back press
     * itself.
     */
    public boolean handleBack() {
        if (type == EmptyStateType.EMPTY_FILE_LIST) {
            AppUtils.exitApp(true);
            return true;
        }
        return false;
    }

    public EmptyStateType getType() {
        return type;
    }
}

/*
 * Shows a placeholder panel chosen by PanelType; only EMPTY_FILE_LIST inflates a layout, the
 * no-music card, sized to fill its parent. For that type, refresh exits the app through
 * CommonUtils.exitApp(true) and returns true; any other type returns false.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.R;

public class PanelMiscellaneous extends RelativeLayout {

    private PanelType type;

    public PanelMiscellaneous(Context context, PanelType panelType) {
        super(context);

        type = panelType;
        LayoutInflater viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (panelType == PanelType.EMPTY_FILE_LIST) {
            viewInflater.inflate(R.layout.panel_nomusiccard, this, true);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public boolean refresh() {
        if (type == PanelType.EMPTY_FILE_LIST) {
            CommonUtils.exitApp(true);
            return true;
        }
        return false;
    }

    public static enum PanelType {
        EMPTY_FILE_LIST,
    }

    public PanelType getType() {
        return type;
    }
}

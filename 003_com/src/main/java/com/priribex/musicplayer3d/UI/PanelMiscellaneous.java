/*
 * Hosts a full-size placeholder panel chosen by PanelType; for EMPTY_FILE_LIST it inflates the
 * empty file list layout, and a back press switches to the file list panel.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.R;

public class PanelMiscellaneous extends RelativeLayout {
	private PanelType type;
	
	public PanelMiscellaneous(Context context, PanelType type) {
		super(context);
		
		this.type =type;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null type nothing is inflated and no layout parameters are set.
		if(type == PanelType.EMPTY_FILE_LIST) {
			inflater.inflate(R.layout.panel_empty_filelist, this, true);
			this.setLayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	
	/**
	 * Returns true when the press was consumed by switching to the file list panel, false
	 * otherwise.
	 */
	public boolean handleBackPress() {
		if(this.type == PanelType.EMPTY_FILE_LIST) {
			AppUtils.switchFileListPanel(true);
			return true;
		}

		return false;
	}

	public PanelType getType() {
		return this.type;
	}



	public enum PanelType {
		EMPTY_FILE_LIST
	}
}

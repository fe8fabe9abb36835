package com.priribex.library;

import com.priribex.musicplayer3d.R;

/** Layout resources the library classes inflate. */
public final class LayoutRes {
	public static final int colorPicker = R.layout.color_picker;
}

/*
 * Mirrors view ids from the app's generated R class under the names the library code uses to find
 * its views, so those classes need not import R themselves.
 */
package com.priribex.library;

import com.priribex.musicplayer3d.R;

/** View ids inside the library's layouts (see LayoutRes). */
public final class IdRes {
	public static final int root = R.id.root;
	public static final int svPanel = R.id.svPanel;
	public static final int hueStrip = R.id.hueStrip;
	public static final int preview = R.id.preview;
	public static final int hexText = R.id.hexText;
	/**
	 * One seek bar, value text and label for each of red, green and blue, matched by prefix.
	 */
	public static final int redSeekBar = R.id.redSeekBar;
	public static final int greenSeekBar = R.id.greenSeekBar;
	public static final int blueSeekBar = R.id.blueSeekBar;
	public static final int redValue = R.id.redValue;
	public static final int greenValue = R.id.greenValue;
	public static final int blueValue = R.id.blueValue;
	public static final int redLabel = R.id.redLabel;
	public static final int greenLabel = R.id.greenLabel;
	public static final int blueLabel = R.id.blueLabel;
	public static final int okButton = R.id.okButton;
	public static final int cancelButton = R.id.cancelButton;
}

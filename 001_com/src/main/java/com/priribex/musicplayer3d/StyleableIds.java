/*
 * Holds eleven fixed int arrays and a second set of eleven names, each bound to one of them in
 * order, so views can read an array under either name.
 */
package com.priribex.musicplayer3d;

public final class StyleableIds {
	/**
	 * ATTRS_A to ATTRS_K are separate array objects; ATTRS_H, ATTRS_J and ATTRS_K hold equal
	 * values but are distinct instances, so changing an element of one leaves the other two as
	 * they were.
	 */
	public static final int[] ATTRS_A = new int[]{ 2130968767, 2130969275, 2130969400, 2130969401, 2130969404, 2130969494, 2130969495, 2130969503, 2130969504 };
	public static final int[] ATTRS_B = new int[]{ 2130969302, 2130969303, 2130969304, 2130969306, 2130969316, 2130969317, 2130969335 };
	public static final int[] ATTRS_C = new int[]{ 2130968576, 2130968918, 2130969204, 2130969307, 2130969308, 2130969309, 2130969311, 2130969324, 2130969325, 2130969335, 2130969338, 2130969356, 2130969412, 2130969595, 2130969596 };
	public static final int[] ATTRS_D = new int[]{ 2130968719, 2130968720, 2130968721, 2130968855, 2130969175, 2130969212, 2130969566 };
	public static final int[] ATTRS_E = new int[]{ 2130969012 };
	public static final int[] ATTRS_F = new int[]{ 2130969148 };
	public static final int[] ATTRS_G = new int[]{ 2130968876, 2130968877, 2130968878, 2130968879, 2130969365, 2130969366, 2130969367, 2130969571, 2130969573, 2130969574, 2130969575, 2130969576 };
	public static final int[] ATTRS_H = new int[]{ 2130968577, 2130969006, 2130969053 };
	public static final int[] ATTRS_I = new int[]{ 2130968577, 2130968621, 2130968622, 2130968623, 2130968624, 2130968625, 2130968626, 2130968644, 2130968654, 2130968655, 2130968656, 2130968657, 2130968658, 2130968659, 2130968765, 2130968809, 2130969006, 2130969007, 2130969053, 2130969403 };
	public static final int[] ATTRS_J = new int[]{ 2130968577, 2130969006, 2130969053 };
	public static final int[] ATTRS_K = new int[]{ 2130968577, 2130969006, 2130969053 };
	// The names the views read them by (same arrays, in the order of the views' class names).
	public static final int[] pageAttrs = ATTRS_A;     // ButtonWithDualText
	public static final int[] coverAttrs = ATTRS_B;    // CircularSeekBar
	public static final int[] playerAttrs = ATTRS_C;   // CurvedSeekbar
	public static final int[] dialogAttrs = ATTRS_D;   // EqView
	public static final int[] toolbarAttrs = ATTRS_E;  // PanelHeader
	public static final int[] progressAttrs = ATTRS_F; // ViewPagerAlbumArt
	public static final int[] buttonAttrs = ATTRS_G;   // ViewWithDescription
	public static final int[] panelAttrs = ATTRS_H;    // XFrameLayout
	public static final int[] sliderAttrs = ATTRS_I;   // XImageView
	public static final int[] menuAttrs = ATTRS_J;     // XLinearLayout
	public static final int[] tabAttrs = ATTRS_K;      // XViewPager
}

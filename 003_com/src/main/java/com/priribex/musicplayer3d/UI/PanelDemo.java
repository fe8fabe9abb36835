/*
 * An empty RelativeLayout subclass whose only constructor is protected and passes a null Context
 * to the superclass.
 */
package com.priribex.musicplayer3d.UI;

import android.widget.RelativeLayout;

public class PanelDemo extends RelativeLayout {

	protected PanelDemo() {
		super(null);
	}
}

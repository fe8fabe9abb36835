/*
 * Splash panel that inflates its layout, writes the app version into its version label, and
 * registers itself in a weak static so other code can reach it through getInstance until it leaves
 * the window.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PanelSplashScreen extends RelativeLayout {
	
	private static WeakReference<PanelSplashScreen> instance;
	
	public PanelSplashScreen(Context context, AttributeSet attrs) {
		super(context, attrs);

		instance = new WeakReference<PanelSplashScreen>(this);
    	
    	{
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        inflater.inflate(R.layout.panel_splash_screen, this, true);
    	}

        // If the version cannot be read, the exception is dropped and the label keeps its layout
        // text.
        try{
            ((TextView)findViewById(R.id.textView_AppVersion)).setText(String.format(Locale.US, "Version : %s", LibraryUtils.getAppVersion(context.getApplicationContext())));
        } catch(Exception e){}
	}

    public static PanelSplashScreen getInstance(){
        return instance == null ? null : instance.get();
    }

	/**
	 * Clears the static so getInstance returns null once the current panel leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears only when the reference still points to this panel, so an older splash leaving
		// the window does not wipe the handle of a newer one.
		if(instance != null && instance.get() == this) {
			instance.clear();
			instance = null;
		}
	}
}

/*
 * Splash panel that inflates its layout, shows the app version, and registers the newest instance
 * in a static weak reference read by getInstance.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PanelSplashScreen extends RelativeLayout {

    private static WeakReference<PanelSplashScreen> currentInstance;

    public PanelSplashScreen(final Context context, AttributeSet attrs) {
        super(context, attrs);

        currentInstance = new WeakReference<>(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_splash, this, true);

        // Any failure reading the version name is swallowed, leaving the layout's own text in
        // place.
        try {
            ((TextView)findViewById(R.id.panel_splash_version)).setText(
                    String.format(Locale.US, "Version : %s", AndroidUtils.getVersionName(context.getApplicationContext()))
            );
        }
        catch (Exception e) {}
    }

    public static PanelSplashScreen getInstance() {
        if(currentInstance == null) {
            return null;
        }
        return currentInstance.get();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared only if the reference still points at this panel, so detaching an older splash
        // does not drop a newer one's registration.
        if(currentInstance != null && currentInstance.get() == this) {
            currentInstance.clear();
            currentInstance = null;
        }
    }

}

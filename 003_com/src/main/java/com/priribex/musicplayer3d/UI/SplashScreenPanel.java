/*
 * Inflates the splash layout and shows the app's version name, keeping a static weak reference to
 * the newest panel so it can be reached while attached.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class SplashScreenPanel extends RelativeLayout {

        public SplashScreenPanel(Context context, AttributeSet attrs) {
            super(context, attrs);
            SplashScreenPanel.instance = new WeakReference<>(this);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.panel_splash_screen, this, true);

            // A failure to read or show the version is ignored, so the panel is still built.
            try {
                TextView textView = findViewById(R.id.textView_AppVersion);
                textView.setText(String.format(Locale.US, "Version : %s", UiUtils.getVersionName(context.getApplicationContext())));
            } catch (Exception e) {
            }
        }

        private static WeakReference<SplashScreenPanel> instance = null;

        /**
         * Null before any panel is built, after the tracked panel detaches, or once it has been
         * collected.
         */
        public static SplashScreenPanel getInstance() {
            return instance == null? null : instance.get();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            // Only the tracked panel clears the reference, so detaching an older panel leaves a
            // newer one reachable.
            if(instance != null && instance.get() == this) {
                SplashScreenPanel.instance.clear();
                instance = null;
            }
        }

}

/*
 * Shows a full-screen tip over the main activity's panel holder. The tip fades in over 300 ms and,
 * when its button is pressed, fades out over 300 ms and removes itself. A static weak reference
 * keeps show from stacking a second tip while one is attached to the current holder.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;

public class SurroundTipPanel extends RelativeLayout {
    
    private static WeakReference<SurroundTipPanel> instance;
    
    private SurroundTipPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_v3d_surround_recommendation, this, true);
        
        Button gotItButton = findViewById(R.id.button_GotIIt);
        // Fades out linearly, then removes the panel and clears the reference so the next show
        // builds a fresh tip.
        gotItButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.createPropertyAnimator(
                        SurroundTipPanel.this,
                        View.ALPHA,
                        0,
                        300,
                        new LinearInterpolator(),
                        new AppUtils.AnimationListener() {
                            @Override
                            public void onAnimationEvent(Animator animation, AppUtils.AnimationEvent event) {
                                if (event == AppUtils.AnimationEvent.END) {
                                    MainActivity.getInstance().panelHolder.removeView(SurroundTipPanel.this);
                                    instance = null;
                                }
                            }
                        },
                        0.0f
                ).start();
            }
        });
    }
    @Override
    public boolean onTouchEvent(MotionEvent pT_Event) {
        return true;
    }
    public static void show(Context context) {
        // Returns only if the referenced panel is still in the current activity's holder.
        SurroundTipPanel current = instance != null ? instance.get() : null;
        if(current != null && current.getParent() == MainActivity.getInstance().panelHolder) return;
        
        // Replaces any reference to a panel that is gone or belongs to another holder.
        instance = new WeakReference<>(new SurroundTipPanel(context, null));
        
        // Failures while adding or animating are logged rather than passed to the caller.
        try {
            instance.get().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            instance.get().setAlpha(0.0f);
            MainActivity.getInstance().panelHolder.addView(instance.get());
            
            AppUtils.createPropertyAnimator(
                    instance.get(),
                    RelativeLayout.ALPHA,
                    0,
                    300,
                    new AccelerateInterpolator(),
                    null,
                    1.0f
            ).start();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}

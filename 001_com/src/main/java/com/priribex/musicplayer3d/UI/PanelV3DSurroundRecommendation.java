/*
 * Full-screen recommendation overlay that fades in over the main activity's panel holder and fades
 * out and removes itself when its OK button is pressed. A static weak reference tracks the shown
 * overlay so show adds no second one while it is still in the current holder. Every touch on the
 * overlay is consumed, so views beneath it receive none.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;

public class PanelV3DSurroundRecommendation extends RelativeLayout {

    private static WeakReference<PanelV3DSurroundRecommendation> currentInstance;

    /**
     * Private, so overlays are only built through show.
     */
    private PanelV3DSurroundRecommendation(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_v3d_surround_recommendation, this, true);

        ((Button)findViewById(R.id.panel_v3d_surround_recommendation_button_ok)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fades to alpha 0 over 300ms at a constant rate before removal.
                ObjectAnimator animatorFade = CommonUtils.createPropertyAnimator(
                        PanelV3DSurroundRecommendation.this,
                        View.ALPHA,
                        0L, 300L,
                        new LinearInterpolator(),
                        new CommonUtils.AnimationEventListener() {
                            @Override
                            public void onAnimationEvent(Animator animation, CommonUtils.AnimationEvent event) {
                                if(event == CommonUtils.AnimationEvent.END) {
                                    // Removed only once the fade ends; clearing the reference lets
                                    // the next show build a new overlay.
                                    MainActivity.getInstance().panelHolder.removeView(PanelV3DSurroundRecommendation.this);
                                    currentInstance = null;
                                }
                            }
                        },
                        0
                );
                animatorFade.start();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true; //eat touch
    }

    /**
     * An overlay left in an older activity's holder, or already collected, is replaced rather than
     * reused.
     */
    public static void show(Context context) {
        // Returns only while the referenced overlay is still in the current activity's holder.
        PanelV3DSurroundRecommendation current = currentInstance != null ? currentInstance.get() : null;
        if(current != null && MainActivity.getInstance() != null && current.getParent() == MainActivity.getInstance().panelHolder)
            return;

        // Assigned before the try, so if attaching fails the reference holds an unattached
        // overlay, the parent check in the next show fails, and a new one is built.
        currentInstance = new WeakReference<>(new PanelV3DSurroundRecommendation(context, null));
        try {
            currentInstance.get().setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Starts transparent and is animated to alpha 1 over 300ms with an accelerating curve.
            currentInstance.get().setAlpha(0);
            MainActivity.getInstance().panelHolder.addView(currentInstance.get());
            ObjectAnimator propertyAnimator = CommonUtils.createPropertyAnimator(
                    currentInstance.get(),
                    RelativeLayout.ALPHA,
                    0L, 300L,
                    new AccelerateInterpolator(),
                    null,
                    1
            );
            propertyAnimator.start();
        }
        catch (Exception e) {
            // Exceptions while attaching or animating are logged, not passed to the caller.
            CommonUtils.logException(e);
        }
    }

}

/*
 * Recommendation overlay that show fades in over MainActivity's root layout and that fades out and
 * removes itself when the user taps its button. The static instance acts as a guard: once show has
 * created the panel, it stays set until the fade-out after the button tap ends, and while it is
 * set further show calls do nothing.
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

public class PanelV3DSurroundRecommendation extends RelativeLayout {

	static private WeakReference<PanelV3DSurroundRecommendation> instance = null;
	private PanelV3DSurroundRecommendation(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
	        inflater.inflate(R.layout.panel_v3d_surround_recommendation, this, true);
		}
		((Button)findViewById(R.id.button_GotIIt)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fades alpha to 0; the view is removed and the guard reset only when the
				// animation reports its end.
				AppUtils.createAnimator(PanelV3DSurroundRecommendation.this, View.ALPHA, 0, 300, new LinearInterpolator(), new AppUtils.AnimatorCallback() {
					@Override
					public void onStateChanged(Animator animator, AppUtils.AnimatorState type) {
						if(type == AppUtils.AnimatorState.END){
							MainActivity.getInstance().rootLayout.removeView(PanelV3DSurroundRecommendation.this);
							instance = null;
						}
					}
				}, 0).start();
			}
		});
	}
	public static void show(Context context){
		if(instance != null)
			return;
		// Once the panel is added, rootLayout keeps it alive; the weak reference alone would not
		// hold it.
		instance = new WeakReference<PanelV3DSurroundRecommendation>(new PanelV3DSurroundRecommendation(context, null));
		try{
			instance.get().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			instance.get().setAlpha(0);
			MainActivity.getInstance().rootLayout.addView(instance.get());
			AppUtils.createAnimator(instance.get(), View.ALPHA, 0, 300, new AccelerateInterpolator(), null, 1).start();
		} catch(Exception e){
			AppUtils.logException(e);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;	//consume touch event
	}
}

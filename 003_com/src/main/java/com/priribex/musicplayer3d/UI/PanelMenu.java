/*
 * Slides a side menu in from the left over the main activity's root layout and routes its button
 * presses to purchase, video, sound, settings, sleep timer, sharing, subscription and support
 * actions. At most one panel exists at a time: the private constructor stores it in a static weak
 * reference, show3 refuses to build another while one is showing, and detaching from the window
 * clears the reference. dismiss2 animates the panel out, removes it, and only then runs the
 * caller's callback; this is how the sound effect and settings buttons open their panels after the
 * menu has gone. Ad views follow the service's premium flag through refreshAds.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TimePicker;

import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AffiliateBanner;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.PanelSettings;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.VideoPlayerView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import com.priribex.musicplayer3d.VideoWindowManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ads.AdManager;
import callbacks.LoadCallback;

public class PanelMenu extends LinearLayout {
	/**
	 * Cleared in onDetachedFromWindow; isShowing is true only while it is set and its view has not
	 * been collected.
	 */
	private static WeakReference<PanelMenu> instance;
	public static boolean isShowing() {
		if((instance==null) || (instance.get()==null))
			return false;

		return true;
	}
	public static void show3(Context ctx, PanelCallback listener) {
		if(isShowing())
			return;
		
		PanelMenu panel=new PanelMenu(ctx, null);
		panel.listener=listener;
		// Starts a third of the window width to the left and fully transparent, e.g. a
		// 1080-pixel-wide window gives -360, then animates to x 0 and alpha 1.
		panel.setTranslationX(-MainActivity.getInstance().getWindow().getDecorView().getWidth()/3);
		panel.setAlpha(0);
		MainActivity.getInstance().rootLayout.addView(panel);

		// instance now refers to the panel just created, because the constructor stored it.
		ObjectAnimator translateAnimator2 = AppUtils.createAnimator(instance.get(), View.TRANSLATION_X, 0L, 0L, null, null, 0.0f);
		ObjectAnimator alphaAnimator2 = AppUtils.createAnimator(instance.get(), View.ALPHA, 0L, 0L, null, null, 1.0f);
		AppUtils.createAnimatorSet(0L, 300L, new AccelerateDecelerateInterpolator(), null, 
				translateAnimator2,
				alphaAnimator2).start();
	}

	public static void dismiss2(LoadCallback callback) {
		if(!PanelMenu.isShowing())
			return;

		// Reverses the show animation, sliding back by a third of the window width while fading
		// out.
		ObjectAnimator translateAnimator2 = AppUtils.createAnimator(instance.get(), View.TRANSLATION_X, 0L, 0L, null, null, -MainActivity.getInstance().getWindow().getDecorView().getWidth()/3);
		ObjectAnimator alphaAnimator2 = AppUtils.createAnimator(instance.get(), View.ALPHA, 0L, 0L, null, null, 0.0f);
		AppUtils.createAnimatorSet(0L, 300L, new AccelerateDecelerateInterpolator(), new AppUtils.AnimatorStateListener() {
			@Override
			public void onStateChanged(Animator animator, AppUtils.AnimatorState callState) {
				// Removal happens only at the end of the animation and only if the panel is still
				// registered. Removing it detaches it, which clears instance, and the callback
				// then runs; if the panel was already gone, the callback is not called.
				if(callState== AppUtils.AnimatorState.END) {
					if(isShowing()) {
						MainActivity.getInstance().rootLayout.removeView((View) PanelMenu.getInstanceRef().get());
						if(callback!=null)
							callback.onResult(null, null);
					}
				}
			}
		}, 
				translateAnimator2,
				alphaAnimator2).start();

		// The listener is told right away, while the exit animation is still running.
		if(instance.get().listener !=null)
			instance.get().listener.onMenuDismissed(PanelMenu.instance.get());
	}

	private PanelCallback listener;
	/**
	 * Dispatches on the clicked view's id, one branch per menu button.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.button_RemoveAds) {
				PanelPurchaseOption.show2(MainActivity.getInstance());
			}
			else if(v.getId()==R.id.button_VideoPlayer) {
				// The video window opens only when the current track's file is a video and no
				// window already exists; otherwise a toast explains that the track is not a video.
				if(VideoPlayerView.isVideoFile(Engine.getInstance().getCurrentTrack().filePath)) {
					if(VideoWindowManager.getInstance()==null)
						VideoWindowManager.show();
				}
				else
					LibraryUtils.showToast(getContext(), getResources().getString(R.string.not_a_video_file),0);
			}
			else if(v.getId()==R.id.button_SoundEffect) {
				// The sound effect panel, like settings below, is opened from the dismiss
				// callback, so it appears only after the menu has been removed.
				dismiss2(new LoadCallback() {
					@Override
					public void onResult(Object[] result, Exception error) {
						MainActivity.getInstance().rootLayout.showSoundEffectPanel();
					}
				});
			}
			else if(v.getId()==R.id.button_Settings) {
				dismiss2(new LoadCallback() {
					@Override
					public void onResult(Object[] result, Exception error) {
						MainActivity.getInstance().rootLayout.showSettingsPanel();
					}
				});
			}
			else if(v.getId()==R.id.button_SleepTimer) {
				// With a sleep already pending, the button offers to cancel it instead of opening
				// the time picker; on yes the timer is cancelled and the button text refreshed.
				if(Engine.getInstance().hasPendingSleep()) {
					LibraryUtils.showDialog(MainActivity.getInstance(), AppUtils.getString(R.string.stop_timer),
							AppUtils.getString(R.string.are_you_sure),
							null,
							LibraryUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which != DialogInterface.BUTTON_POSITIVE)
										return;

									Engine.getInstance().cancelSleepTimer();
									refreshSleepTimer(PanelMenu.this);
								}
							});
					return;
				}

				// suggest a time ten minutes from now
				Calendar calendar = Calendar.getInstance();
				int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				int currentMinute = calendar.get(Calendar.MINUTE);
				currentMinute+=10;
				// Wraps past the hour and midnight: at 23:55 the sum is 23:65, which becomes 0:05.
				if(currentMinute>=60) {
					currentHour++;
					if(currentHour>=24)
						currentHour-=24;
					currentMinute-=60;
				}

				// A final array lets the anonymous listeners share the picked hour and minute; it
				// holds zeros until onTimeSet stores the picker's values.
				final int time[] = new int[2];
				PanelMenu.this.timerDialog = new TimerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						time[0] = hourOfDay;
						time[1]=minute;
					}
				},
						currentHour, currentMinute, DateFormat.is24HourFormat(getContext()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which != DialogInterface.BUTTON_POSITIVE)
							return;

						// After the time is confirmed, a second yes/no dialog chooses the mode:
						// yes is passed to scheduleSleepTimer as true, no as false.
						LibraryUtils.showDialog(MainActivity.getInstance(), "",
								AppUtils.getString(R.string.exit_app_after_auto_pause),
								null,
								LibraryUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A false result from scheduling is reported by a toast;
										// the button text is refreshed in either case.
										if(!Engine.getInstance().scheduleSleepTimer(time[0], time[1], (which==DialogInterface.BUTTON_POSITIVE))) {
											LibraryUtils.showToast(getContext(), AppUtils.getString(R.string.sleep_timer_error),0);
										}
										refreshSleepTimer(PanelMenu.this);
									}
								});
					}
				});

				timerDialog.show();
			}
			else if(v.getId()==R.id.button_Share) {
				PanelSettings.shareApp(MainActivity.getInstance());
			}
			else if(v.getId()==R.id.button_ManageSubscriptions) {
				// Opens the store's subscription management page with a view intent.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String link = "https://play.google.com/store/account/subscriptions";
				intent.setData(Uri.parse(link));
				MainActivity.getInstance().startActivity(intent);
			}
			else if(v.getId()==R.id.button_Support) {
				PopupMenu supportPopup = new PopupMenu(getContext(), v);
				Menu menu = supportPopup.getMenu();
				menu.add("WhatsApp or SMS");
				menu.add("Email");
				supportPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Items are matched by their title strings, so these must stay identical
						// to the ones added above.
						if(item.getTitle().equals("WhatsApp or SMS")) {
							PanelSettings.addDeveloperContact(getContext());
						}
						else if(item.getTitle().equals("Email")) {
							PanelSettings.emailSupport(MainActivity.getInstance());
						}
						return true;
					}
				});
				supportPopup.show();
			}
		}
	};
	private TimerDialog timerDialog = null;
	/**
	 * Private, so panels come only from show3, which relies on this constructor setting instance
	 * before anything else.
	 */
	private PanelMenu(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		instance=new WeakReference<PanelMenu>(this);

		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.panel_menu, this, true);

		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// The header and the scroll view are both fixed at 320 dp, giving the menu content a set
		// width.
		contentWidth = LibraryUtils.dpToPx(320);

		findViewById(R.id.textView_Header).getLayoutParams().width = contentWidth;
		findViewById(R.id.scrollView).getLayoutParams().width = contentWidth;

		findViewById(R.id.button_RemoveAds).setOnClickListener(this.clickListener);
		findViewById(R.id.button_VideoPlayer).setOnClickListener(this.clickListener);
		findViewById(R.id.button_SoundEffect).setOnClickListener(this.clickListener);
		findViewById(R.id.button_Settings).setOnClickListener(this.clickListener);
		findViewById(R.id.button_SleepTimer).setOnClickListener(this.clickListener);
		findViewById(R.id.button_Share).setOnClickListener(this.clickListener);
		findViewById(R.id.button_ManageSubscriptions).setOnClickListener(this.clickListener);
		findViewById(R.id.button_Support).setOnClickListener(this.clickListener);

		LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout);
		this.banner = new AffiliateBanner(getContext(), null);
		this.banner.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, LibraryUtils.dpToPx(88)));
		// The 88 dp banner is inserted at child index 2 of the inner linear layout.
		layout.addView(banner, 2);
		
		updateSleepTimerText();

		// refreshAds works here because instance was set at the top of the constructor.
		refreshAds();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// An ad is requested only when the panel is visible and no video player activity exists;
		// the premium visibility rules are reapplied on every change.
		if((this.getVisibility()==View.VISIBLE) && (VideoPlayerViewActivity.getInstance()==null))
			AdManager.loadAd((ViewGroup)this.findViewById(R.id.adContainer));
		
		PanelMenu.refreshAds();
	}

	private int contentWidth;
	private AffiliateBanner banner;

	/**
	 * Does nothing when the service or the panel is missing. Premium users lose the remove-ads
	 * button, the ad container and the banner; other users see all three.
	 */
	public static void refreshAds() {
		if(AppService.getInstance()==null)
			return;
		
		if(!isShowing())
			return;

		instance.get().findViewById(R.id.button_RemoveAds).setVisibility(!AppService.getInstance().isPremium?View.VISIBLE:View.GONE);

		instance.get().findViewById(R.id.adContainer).setVisibility(AppService.getInstance().isPremium?View.GONE:View.VISIBLE);
		instance.get().banner.setVisibility(AppService.getInstance().isPremium?View.GONE:View.VISIBLE);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press reaching the panel itself dismisses it. Returning true consumes the event.
		if(event.getActionMasked()==MotionEvent.ACTION_DOWN)
			PanelMenu.dismiss2(null);
    	
    	return true;
	}


	private void updateSleepTimerText() {
		// Pending sleep text reads like "Exit App at 10:30 PM" or "Auto Pause at ...", with the
		// time in the default locale's format; otherwise the plain description string is shown.
		if(Engine.getInstance().hasPendingSleep())
			((ButtonWithDualText)findViewById(R.id.button_SleepTimer)).setTextBottom(String.format(Locale.US, "%s at %s", Engine.getInstance().isSleepTimerOn()?"Exit App":"Auto Pause", java.text.DateFormat.getTimeInstance().format(new Date(Engine.getInstance().sleepTimeMillis))));
		else
			((ButtonWithDualText)findViewById(R.id.button_SleepTimer)).setTextBottom(AppUtils.getString(R.string.sleep_timer_description));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Clearing the reference makes isShowing false, so show3 can build a new panel.
		if(instance!=null)
			instance.clear();
		
		PanelMenu.instance=null;
	}


	/**
	 * These static helpers dereference the panel passed in, so it must be non-null.
	 */
	static TimerDialog getTimerDialog(PanelMenu instance) {
		return instance.timerDialog;
	}

	static void setTimerDialog(PanelMenu instance, TimerDialog timerDialog) {
		instance.timerDialog = timerDialog;
	}

	static void refreshSleepTimer(PanelMenu instance) {
		instance.updateSleepTimerText();
	}

	static WeakReference getInstanceRef() {
		return instance;
	}
}

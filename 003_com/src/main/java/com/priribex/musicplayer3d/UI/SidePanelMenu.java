/*
 * Provides a slide-in side menu that exists at most once at a time and is tracked through a static
 * weak reference. show2 builds the panel, adds it to the main activity's panel holder and animates
 * it over 300 ms from a third of the window width to the left, fully transparent, into place; hide
 * plays the reverse, removes the view when the animation ends and then runs an optional
 * completion. One click listener dispatches every menu button by view id, and some actions hide
 * the menu before opening another panel. Detaching clears the reference, which is what isShowing
 * checks.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.animation.AnimatorSet;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.AdManager;
import callbacks.AsyncCallback;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.FloatingPlayerWindow;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.PromoBannerView;
import com.priribex.musicplayer3d.PurchaseOptionsPanel;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.SettingsPanel;
import com.priribex.musicplayer3d.VideoPlayerView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SidePanelMenu extends LinearLayout {
    /**
     * Set in the constructor and cleared on detach; null or an empty reference means no menu is
     * showing.
     */
    private static WeakReference<SidePanelMenu> instance;

    /**
     * Width of the visible column in pixels, 320 dp converted; the rest of the full-size panel is
     * open area whose touches close the menu.
     */
    private int panelWidth;
    /**
     * Stored through setTimerDialog so the picker can be fetched with getTimerDialog and shown
     * right after it is created.
     */
    private ClickableTimePickerDialog timerDialog = null;
    private PromoBannerView itemView;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.button_RemoveAds) {
                PurchaseOptionsPanel.showPurchaseDialog(MainActivity.getInstance());
            } else if (v.getId() == R.id.button_VideoPlayer) {
                boolean isVideo = VideoPlayerView.canOpenVideo(PlaybackEngine.getInstanceOrNull().getCurrentTrack().filePath);
                if (isVideo) {
                    // Opens the floating player only if none is open yet, so repeated taps do not
                    // create a second window.
                    if (FloatingPlayerWindow.getInstance() == null) {
                        FloatingPlayerWindow.show();
                    }
                } else {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.not_a_video_file), 0);
                }
            } else if (v.getId() == R.id.button_SoundEffect) {
                // The next panel opens in the completion, after the slide-out ends and the menu
                // view has been removed.
                SidePanelMenu.hide(new AsyncCallback() {
                    @Override
                    public void onComplete(Object[] result, Exception error) {
                        MainActivity.getInstance().panelHolder.showSoundEffectPanel();
                    }
                });
            } else if (v.getId() == R.id.button_Settings) {
                SidePanelMenu.hide(new AsyncCallback() {
                    @Override
                    public void onComplete(Object[] result, Exception error) {
                        MainActivity.getInstance().panelHolder.showSettingsPanel();
                    }
                });
            } else if (v.getId() == R.id.button_SleepTimer) {
                // A pending scheduled message means a timer is active, so the button offers to
                // cancel it instead of setting a new one.
                if (PlaybackEngine.getInstanceOrNull().hasPendingMessage()) {
                    UiUtils.showDialog(MainActivity.getInstance(), AppUtils.getStringById(R.string.stop_timer),
                            AppUtils.getStringById(R.string.are_you_sure), null, UiUtils.DialogButtons.YesNo,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    PlaybackEngine.getInstanceOrNull().cancelScheduled();
                                    refreshSleepTimerText(SidePanelMenu.this);
                                    break;
                            }
                        }
                    });
                } else {
                    // Default to ten minutes from now
                    int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // Example: at 23:55 the minute becomes 65, so it wraps to 5 and the hour rolls
                    // from 23 to 24 to 0, giving 00:05.
                    int minuteOfHour = Calendar.getInstance().get(Calendar.MINUTE) + 10;
                    if (minuteOfHour >= 60) {
                        minuteOfHour -= 60;
                        hourOfDay += 1;
                        if (hourOfDay >= 24) {
                            hourOfDay -= 24;
                        }
                    }

                    // A final array lets the anonymous listener store the picked hour and minute;
                    // both stay 0 until onTimeSet writes them.
                    final int[] selectedTime = new int[2];
                    setTimerDialog(SidePanelMenu.this, new ClickableTimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            selectedTime[0] = hourOfDay;
                            selectedTime[1] = minute;
                        }
                    }, hourOfDay, minuteOfHour, DateFormat.is24HourFormat(getContext()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Once the time is confirmed, a second yes/no dialog sets the
                                    // third scheduleAlarm argument: yes exits the app after the
                                    // pause, no only pauses, and either answer schedules.
                                    UiUtils.showDialog(MainActivity.getInstance(), "", AppUtils.getStringById(R.string.exit_app_after_auto_pause), null, UiUtils.DialogButtons.YesNo,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A false return means the alarm was not scheduled and
                                            // is reported with a toast; the subtitle is refreshed
                                            // in both cases.
                                            if(!PlaybackEngine.getInstanceOrNull().scheduleAlarm(selectedTime[0],selectedTime[1], which == DialogInterface.BUTTON_POSITIVE)) {
                                                UiUtils.showToast(getContext(), AppUtils.getStringById(R.string.sleep_timer_error), 0);
                                            }
                                            refreshSleepTimerText(SidePanelMenu.this);
                                        }
                                    });
                                    break;
                            }
                        }
                    }));

                    SidePanelMenu.getTimerDialog(SidePanelMenu.this).show();
                }
            } else if (v.getId() == R.id.button_Share) {
                SettingsPanel.shareApp(MainActivity.getInstance());
            } else if (v.getId() == R.id.button_ManageSubscriptions) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store's subscription management page through an ACTION_VIEW intent
                // started from the main activity.
                intent.setData(Uri.parse( "https://play.google.com/store/account/subscriptions"));
                MainActivity.getInstance().startActivity(intent);
            } else if (v.getId() == R.id.button_Support) {
                PopupMenu popup = new PopupMenu(getContext(), v);

                Menu menu = popup.getMenu();
                menu.add("WhatsApp or SMS");
                menu.add("Email");

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by title text, so these strings must stay identical to
                        // the ones added to the menu above.
                        if (item.getTitle().equals("WhatsApp or SMS")) {
                            SettingsPanel.addDeveloperContact(getContext());
                        } else if (item.getTitle().equals("Email")) {
                            SettingsPanel.emailSupport(MainActivity.getInstance());
                        }
                        return true;
                    }
                });
                popup.show();
            }
        }
    };

    private SidePanelMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Assigned first so that updateAdVisibility at the end of this constructor, and show2
        // right after it, already find this panel through instance.
        instance = new WeakReference<>(this);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_menu, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Only the header and scroll view get the fixed width; the panel itself stays full size.
        panelWidth = UiUtils.dpToPx(320);
        findViewById(R.id.textView_Header).getLayoutParams().width = panelWidth;
        findViewById(R.id.scrollView).getLayoutParams().width = panelWidth;

        findViewById(R.id.button_RemoveAds).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_VideoPlayer).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_SoundEffect).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_Settings).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_SleepTimer).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_Share).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_ManageSubscriptions).setOnClickListener(buttonClickListener);
        findViewById(R.id.button_Support).setOnClickListener(buttonClickListener);

        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        itemView = new PromoBannerView(this.getContext(), null);
        itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(88)));
        // The promo banner goes in at child index 2 of the list, 88 dp tall.
        linearLayout.addView(itemView, 2);

        updateSleepTimerText();

        updateAdVisibility();
    }

    public static void hide(final AsyncCallback completion) {
        if (!isShowing()) {
            return;
        }

        // Slides left by a third of the decor view width while fading to 0, the reverse of show2.
        ObjectAnimator anim1 = AppUtils.createPropertyAnimator(instance.get(), TRANSLATION_X, 0, 0, null, null, -(MainActivity.getInstance()).getWindow().getDecorView().getWidth() / 3);
        ObjectAnimator anim2 = AppUtils.createPropertyAnimator(instance.get(), ALPHA, 0, 0, null, null, 0.0f);
        AnimatorSet animSet = AppUtils.createAnimatorSet(0, 300, new AccelerateDecelerateInterpolator(),
            new AppUtils.AnimationListener() {
                @Override
                public void onAnimationEvent(Animator animation, AppUtils.AnimationEvent event) {
                    if (event != AppUtils.AnimationEvent.END) {
                        return;
                    }
                    // If the panel was detached in the meantime, isShowing is false and neither
                    // the removal nor the completion happens.
                    if (SidePanelMenu.isShowing()) {
                        MainActivity.getInstance().panelHolder.removeView((View) SidePanelMenu.getInstance().get());
                        if(completion != null) {
                            completion.onComplete(null, null);
                        }
                    }
                }
            }, anim1, anim2);
        animSet.start();

        // The callback, if set, is applied to the panel as soon as hiding starts, not when the
        // animation ends.
        if(instance.get().callback != null)
            instance.get().callback.applyTo(instance.get());
    }

    private ViewGroupCallback callback;

    public static void show2(Context context, ViewGroupCallback callback) {
        if (isShowing()) {
            return;
        }

        SidePanelMenu panel = new SidePanelMenu(context, null);
        panel.callback = callback;

        // Start values are set before the view is added, so its first frame is already off to the
        // left and transparent.
        panel.setTranslationX(-(MainActivity.getInstance()).getWindow().getDecorView().getWidth() / 3);
        panel.setAlpha(0.0f);
        MainActivity.getInstance().panelHolder.addView(panel);

        ObjectAnimator anim1 = AppUtils.createPropertyAnimator(instance.get(), TRANSLATION_X, 0, 0, null, null, 0.0f);
        ObjectAnimator anim2 = AppUtils.createPropertyAnimator(instance.get(), ALPHA, 0, 0, null, null, 1.0f);
        AnimatorSet animSet = AppUtils.createAnimatorSet(0, 300, new AccelerateDecelerateInterpolator(), null, anim1, anim2);
        animSet.start();
    }

    public static void updateAdVisibility() {
        if (AppService.getInstance() == null) {
            return;
        }

        if (!isShowing()) {
            return;
        }

        // A purchase hides the remove-ads button, the ad container and the promo banner; otherwise
        // all three are shown.
        instance.get().findViewById(R.id.button_RemoveAds).setVisibility(AppService.getInstance().purchased ? GONE : VISIBLE);
        instance.get().findViewById(R.id.adContainer).setVisibility(AppService.getInstance().purchased ? GONE : VISIBLE);
        instance.get().itemView.setVisibility(!AppService.getInstance().purchased ? VISIBLE : GONE);
    }

    private void updateSleepTimerText() {
        // Shows "Exit App" or "Auto Pause" depending on hasAlarmRepeat, followed by
        // scheduledTimeMs in the default locale's time format.
        if(PlaybackEngine.getInstanceOrNull().hasPendingMessage()) {
            ((ButtonWithDualText) findViewById(R.id.button_SleepTimer)).setTextBottom(String.format(Locale.US, "%s at %s",PlaybackEngine.getInstanceOrNull().hasAlarmRepeat() ? "Exit App" : "Auto Pause", java.text.DateFormat.getTimeInstance().format(new Date(PlaybackEngine.getInstanceOrNull().scheduledTimeMs))));
        } else {
            ((ButtonWithDualText) findViewById(R.id.button_SleepTimer)).setTextBottom(AppUtils.getStringById(R.string.sleep_timer_description));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the reference makes isShowing false, so show2 can build a new panel and the
        // static updates stop touching this one.
        if (instance != null) {
            instance.clear();
        }
        instance = null;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Loads a banner into the ad container whenever the panel becomes visible, unless the
        // video player activity is open.
        if (getVisibility() == VISIBLE && VideoPlayerViewActivity.getInstance() == null) {
            AdManager.showBanner((ViewGroup)findViewById(R.id.adContainer));
        }

        updateAdVisibility();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that no child consumed land here; a press closes the menu, and every event is
        // consumed so none reaches the views underneath.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            SidePanelMenu.hide(null);
        }
        return true;
    }

    /**
     * Returns the raw reference, which is null after detach, so callers check it before calling
     * get.
     */
    static WeakReference getInstance() {
        return instance;
    }

    public static boolean isShowing() {
        return instance != null && instance.get() != null;
    }

    static ClickableTimePickerDialog getTimerDialog(SidePanelMenu panel) {
        return panel.timerDialog;
    }

    static void setTimerDialog(SidePanelMenu sidePanelMenu, ClickableTimePickerDialog clickableTimePickerDialog) {
        sidePanelMenu.timerDialog = clickableTimePickerDialog;
    }

    static void refreshSleepTimerText(SidePanelMenu sidePanelMenu) {
        sidePanelMenu.updateSleepTimerText();
    }
}

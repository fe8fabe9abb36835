/*
 * Runs a slide-in side menu, with at most one panel at a time, tracked by a static weak reference
 * that the constructor sets and onDetachedFromWindow clears. show builds the panel, adds it to
 * MainActivity's panelHolder and animates it in from the left. dismissAnimated animates it back
 * out, removes it, and then runs an optional callback. All menu buttons share one click listener
 * that opens other panels, dialogs or intents; some of them dismiss the menu first and act in the
 * dismissal callback. updateTimerText needs Engine to exist, while updateVisibility skips its work
 * when AppService is absent.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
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
import android.widget.Toast;

import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.AffiliateBanner;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.FloatingPlayer;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.PanelSettings;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.VideoPlayerView;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import com.priribex.musicplayer3d.ads.AdManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PanelMenu extends LinearLayout {

    /**
     * While this holds a live panel, isShowing is true. Each constructor call replaces it and
     * detach nulls it, so show and the static methods act on the most recently built panel.
     */
    private static WeakReference<PanelMenu> instance;

    private AffiliateBanner affiliateBanner;
    /**
     * Pixel width of the visible menu column (320dp). The panel itself fills its parent, so the
     * area beyond this column belongs to the panel, and onTouchEvent dismisses the menu there.
     */
    private int width;

    /**
     * Notified through onContainerReady as soon as the dismiss animation starts, not when it ends.
     */
    private ContainerCallback closeListener;
    /**
     * Replaced each time the sleep-timer button opens a new picker.
     */
    private TimePickerWithClickListener timePickerDialog = null;

    /**
     * Private, so only show creates panels. Setting instance before inflation makes isShowing true
     * for the updateVisibility call at the end of this constructor and for the animators that show
     * builds. The clickListener field initializer has already run at this point, so each button
     * receives a non-null listener.
     */
    private PanelMenu(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        instance = new WeakReference<>(this);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_menu, this, true);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        width = AndroidUtils.dpToPx(320);

        findViewById(R.id.innerContainer).getLayoutParams().width = width;
        findViewById(R.id.scrollView).getLayoutParams().width = width;

        findViewById(R.id.retryPurchaseButton).setOnClickListener(clickListener);
        findViewById(R.id.videoPlayerButton).setOnClickListener(clickListener);
        findViewById(R.id.locateFilesButton).setOnClickListener(clickListener);
        findViewById(R.id.optionsButton).setOnClickListener(clickListener);
        findViewById(R.id.sleepTimerButton).setOnClickListener(clickListener);
        findViewById(R.id.shareAppButton).setOnClickListener(clickListener);
        findViewById(R.id.manageInAppPurchaseButton).setOnClickListener(clickListener);
        findViewById(R.id.reportIssuesButton).setOnClickListener(clickListener);

        LinearLayout contentHolder = (LinearLayout)findViewById(R.id.contentHolder);
        affiliateBanner = new AffiliateBanner(getContext(), null);
        affiliateBanner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPx(88)));
        // Index 2 places the banner after the first two children of contentHolder, so that layout
        // must have at least two children here; otherwise addView throws
        // IndexOutOfBoundsException.
        contentHolder.addView(affiliateBanner, 2);

        updateTimerText();
        updateVisibility();
    }

    /**
     * Does nothing when no panel exists. The exit position is a third of the decor width to the
     * left, matching the start position in show; for example, a 1080 px wide window ends at -360
     * px. Removal and the callback happen only on the END event and only if a panel still exists
     * then. If dismissAnimated is called again during the animation, another animation starts, but
     * whichever END arrives first removes the panel. That removal detaches the view and
     * onDetachedFromWindow clears instance, so later END events skip their callbacks.
     */
    public static void dismissAnimated(final ResultCallback callback) {
        if (!isShowing()) return;

        ObjectAnimator animator1 = CommonUtils.createPropertyAnimator(instance.get(), LinearLayout.TRANSLATION_X,
                0L, 0L, null, null, -((Activity)MainActivity.getInstance()).getWindow().getDecorView().getWidth() / 3);
        ObjectAnimator animator2 = CommonUtils.createPropertyAnimator(instance.get(), LinearLayout.ALPHA,
                0L, 0L, null, null, 0f);

        AnimatorSet animatorSet = CommonUtils.createAnimatorSet(0, 300, new AccelerateDecelerateInterpolator(),
                new CommonUtils.AnimationEventListener() {
                    @Override
                    public void onAnimationEvent(Animator animation, CommonUtils.AnimationEvent event) {
                        if ((event == CommonUtils.AnimationEvent.END) && isShowing()) {
                            MainActivity.getInstance().panelHolder.removeView(instance.get());
                            if (callback != null) {
                                callback.onResult(null, null);
                            }
                        }
                    }
                },
                animator1, animator2
        );
        animatorSet.start();
        // Runs immediately, while the panel is still attached and animating out.
        if (instance.get().closeListener != null) instance.get().closeListener.onContainerReady(instance.get());
    }

    /**
     * True from construction until detach nulls the reference or the panel is garbage collected,
     * so it is also true for a panel that has been built but not yet added.
     */
    public static boolean isShowing() {
        if ((instance != null) && (instance.get() != null)) return true;
        return false;
    }

    /**
     * A call while a panel exists is ignored, and its callback is not stored. The new panel starts
     * a third of the window width to the left and fully transparent, then animates to x 0 and
     * alpha 1. Here instance.get() is the panel just built, because its constructor set the
     * reference.
     */
    public static void show(Context context, ContainerCallback callback) {
        if (isShowing()) return;

        PanelMenu panelMenu = new PanelMenu(context, null);
        panelMenu.closeListener = callback;
        panelMenu.setTranslationX(-MainActivity.getInstance().getWindow().getDecorView().getWidth() / 3);
        panelMenu.setAlpha(0f);
        MainActivity.getInstance().panelHolder.addView(panelMenu);

        ObjectAnimator animator1 = CommonUtils.createPropertyAnimator(instance.get(), LinearLayout.TRANSLATION_X,
                0L, 0L, null, null, 0);
        ObjectAnimator animator2 = CommonUtils.createPropertyAnimator(instance.get(), LinearLayout.ALPHA,
                0L, 0L, null, null, 1f);

        AnimatorSet animatorSet = CommonUtils.createAnimatorSet(0, 300, new AccelerateDecelerateInterpolator(),
                null,
                animator1, animator2
        );
        animatorSet.start();
    }

    /**
     * Branches are chosen by comparing view ids.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.retryPurchaseButton) {
                PanelPurchaseOption.show(MainActivity.getInstance());
            }
            else if (view.getId() == R.id.videoPlayerButton) {
                if (VideoPlayerView.canOpenVideo(Engine.getInstance().getCurrentSong().path))  {
                    if (FloatingPlayer.getInstance() == null) {
                        FloatingPlayer.start();
                    }
                }
                else {
                    AndroidUtils.showToast(PanelMenu.this.getContext(), getResources().getString(R.string.video_not_found_for_this_audio_file), Toast.LENGTH_SHORT);
                }

            }
            else if (view.getId() == R.id.locateFilesButton) {
                // The sound-effects panel opens from the dismissal callback, so the menu is
                // already out of panelHolder when it appears.
                PanelMenu.dismissAnimated(new ResultCallback() {
                    @Override
                    public void onResult(Object[] objects, Exception e) {
                        MainActivity.getInstance().panelHolder.showSoundEffects();
                    }
                });
            }
            else if (view.getId() == R.id.optionsButton) {
                // Same order as above: settings open only after the menu has been removed.
                PanelMenu.dismissAnimated(new ResultCallback() {
                    @Override
                    public void onResult(Object[] objects, Exception e) {
                        MainActivity.getInstance().panelHolder.showSettings();
                    }
                });
            }
            else if(view.getId() == R.id.sleepTimerButton) {
                // When a timer is already set, the button offers to cancel it instead of picking a
                // new time.
                if (Engine.getInstance().isSleepTimerSet()) {
                    //ask to cancel sleep timer
                    AndroidUtils.showSimpleDialog(MainActivity.getInstance(), CommonUtils.getStringOrEmpty(R.string.cancel_sleep_timer_message), CommonUtils.getStringOrEmpty(R.string.are_you_sure), null, AndroidUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    Engine.getInstance().cancelSleepTimer();
                                    // Refreshes the button's bottom text, which falls back to the
                                    // at_midnight string once the timer is cancelled.
                                    updateTimerText();
                                }
                            }
                        }
                    });
                }
                else {
                    //display dialog to choose sleep timer
                    int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) ;
                    // The picker defaults to ten minutes from now, carrying into the hour and
                    // wrapping past midnight. For example, 23:55 gives minute 65, which becomes 5,
                    // and hour 24, which becomes 0, so the picker shows 00:05.
                    int minute = Calendar.getInstance().get(Calendar.MINUTE) + 10;
                    if (minute >= 60) {
                        minute = minute - 60;
                        hourOfDay = hourOfDay + 1;
                        if (hourOfDay >= 24) hourOfDay -= 24;
                    }

                    // The array lets the anonymous listeners share mutable values. It starts at
                    // 0,0 and holds whatever onTimeSet last wrote when the Yes/No dialog is
                    // answered.
                    final int[] sleepTimerSetTime = new int[2];
                    // A time picker with an extra button listener; on the positive button it asks
                    // a second Yes/No question, and the answer picks the mode passed to
                    // setSleepTimer. Whether the picker uses 24-hour display follows the device
                    // setting.
                    timePickerDialog = new TimePickerWithClickListener(PanelMenu.this.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            sleepTimerSetTime[0] = hourOfDay;
                            sleepTimerSetTime[1] = minute;
                        }
                    }, hourOfDay, minute, DateFormat.is24HourFormat(PanelMenu.this.getContext()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    AndroidUtils.showSimpleDialog(MainActivity.getInstance(), "", CommonUtils.getStringOrEmpty(R.string.choose_parameter_when_sleep), null, AndroidUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Yes passes true and any other button passes false. A
                                            // false result from setSleepTimer shows the
                                            // cannot_sleep_today toast. The timer text refreshes
                                            // either way.
                                            if (!Engine.getInstance().setSleepTimer(sleepTimerSetTime[0], sleepTimerSetTime[1], (i == DialogInterface.BUTTON_POSITIVE)? true: false)) {
                                                AndroidUtils.showToast(PanelMenu.this.getContext(), CommonUtils.getStringOrEmpty(R.string.cannot_sleep_today), Toast.LENGTH_SHORT);
                                            }
                                            updateTimerText();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    timePickerDialog.show();
                }
            }
            else if (view.getId() == R.id.shareAppButton) {
                PanelSettings.shareApp(MainActivity.getInstance());
            }
            else if (view.getId() == R.id.manageInAppPurchaseButton) {
                // Opens the subscriptions web address with ACTION_VIEW, leaving the choice of
                // handler to the system.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                MainActivity.getInstance().startActivity(intent);
            }
            else if (view.getId() == R.id.reportIssuesButton) {
                // The popup is anchored to the tapped button.
                final PopupMenu popup = new PopupMenu(PanelMenu.this.getContext(), view);
                Menu m = popup.getMenu();
                m.add("WhatsApp or SMS");
                m.add("Email");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their title strings, so a title change must be made
                        // both where the item is added and here.
                        if (item.getTitle().equals("WhatsApp or SMS")) {
                            PanelSettings.addSupportContact(PanelMenu.this.getContext());
                        }
                        else if (item.getTitle().equals("Email")) {
                            PanelSettings.sendEmail(MainActivity.getInstance());
                        }
                        // Returns true for every item, marking the click as handled.
                        return true;
                    }
                });

                popup.show();
            }
        }
    };

    /**
     * Static, so an open menu can be refreshed without a reference to it. It does nothing without
     * AppService or an open panel. Purchasers have the retry button, ad container and affiliate
     * banner hidden; everyone else sees them.
     */
    public static void updateVisibility() {
        if (AppService.getInstance() == null) return;
        if (!isShowing()) return;

        instance.get().findViewById(R.id.retryPurchaseButton).setVisibility(AppService.getInstance().purchased? View.GONE: View.VISIBLE);
        instance.get().findViewById(R.id.adContainer).setVisibility(AppService.getInstance().purchased? View.GONE: View.VISIBLE);
        instance.get().affiliateBanner.setVisibility(AppService.getInstance().purchased? View.GONE: View.VISIBLE);
    }

    /**
     * When a timer is set, the bottom line shows the mode and then the time from sleepTimerTime.
     * Date reads that value as epoch milliseconds, and it is formatted with the device's default
     * locale; Locale.US applies only to the "%s at %s" pattern.
     */
    private void updateTimerText() {
        if (Engine.getInstance().isSleepTimerSet()) {
            ((ButtonWithDualText)findViewById(R.id.sleepTimerButton)).setTextBottom(String.format(Locale.US, "%s at %s",
                    Engine.getInstance().isExitOnSleepTimer()? "Exit App": "Auto Pause",
                    java.text.DateFormat.getTimeInstance().format(new Date(Engine.getInstance().sleepTimerTime))
                    ));
        }
        else {
            ((ButtonWithDualText) findViewById(R.id.sleepTimerButton)).setTextBottom(CommonUtils.getStringOrEmpty(R.string.at_midnight));
        }
    }

    /**
     * Clearing the static reference makes isShowing report false, so a later show builds a fresh
     * panel.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (instance != null) {
            instance.clear();
        }
        instance = null;
    }

    /**
     * A press that no child consumes starts dismissal. Returning true claims every touch that
     * reaches the panel, so it is not passed on to views behind the menu.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            PanelMenu.dismissAnimated(null);
        return true;
    }

    /**
     * Checks this view's own visibility rather than the visibility argument. A change on an
     * ancestor therefore also triggers a banner load whenever this panel is itself VISIBLE. No
     * banner loads while a VideoPlayerViewActivity instance exists, and updateVisibility then
     * hides the ad container again for purchasers.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (getVisibility() == View.VISIBLE) {
            if (VideoPlayerViewActivity.getInstance() == null) {
                AdManager.loadBanner((ViewGroup) findViewById(R.id.adContainer));
            }
        }

        updateVisibility();
    }
}

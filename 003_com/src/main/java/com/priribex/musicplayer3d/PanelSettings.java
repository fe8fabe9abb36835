/*
 * Builds the settings panel: a tab strip over a pager with four pages for appearance, ambient
 * noise, per-output sound effects and support, plus an ad area that is hidden once the purchase
 * flag is set. SettingsPagerAdapter creates one MyPage per tab. Each page inflates only its own
 * layout, fills the controls from Preferences and routes every change through one of three shared
 * listeners, which write the new value back and refresh the affected part of the player. The
 * support actions are static helpers that start intents, and the panel keeps a weak static
 * reference to itself so other code can reach the live instance.
 */
package com.priribex.musicplayer3d;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.priribex.library.CustomViewPager;
import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.UI.SeekBar;
import com.priribex.musicplayer3d.UI.ViewWithDescription;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import ads.AdManager;
import callbacks.LoadCallback;

/**
 * Registers as an engine listener only by its type; every engine callback below has an empty body,
 * so playback events change nothing here.
 */
public class PanelSettings extends RelativeLayout implements Engine.EngineListener
{
    /**
     * On devices with telephony, asks for READ_CONTACTS first and stops silently if it is refused.
     * If the messaging app is installed it opens a chat with the developer number. Otherwise it
     * asks for confirmation and then opens the system "insert contact" screen prefilled with name,
     * notes, work email and work phone. Devices without telephony instead get an SMS compose
     * screen for the same number.
     */
    public static void addDeveloperContact(final Context context)
    {
        if(AppUtils.hasTelephony(context))
        {
            PermissionHelper.request(Manifest.permission.READ_CONTACTS, new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(String permission, boolean isGranted) {
                    if(!isGranted)
                        return;

                    // The same fixed number is passed to the installed-app check and to the chat
                    // opener, so both look at the same contact.
                    if(AppUtils.hasWhatsApp(context, "915550100200"))
                    {
                        AppUtils.openWhatsApp(context, "915550100200", "");
                    }
                    else
                    {
                        // Only the positive button carries on. Any other button, or dismissing the
                        // dialog, leaves the contacts untouched.
                        LibraryUtils.showDialog(MainActivity.getInstance(), AppUtils.getString(R.string.add_developer_mobile_no), AppUtils.getString(R.string.are_you_sure), null, LibraryUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which != DialogInterface.BUTTON_POSITIVE)
                                    return;

                                // ACTION_INSERT with the raw-contact content type opens the
                                // contacts app's editor with the extras filled in. Nothing is
                                // saved until the user confirms there.
                                Intent i = new Intent(Intent.ACTION_INSERT);
                                i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                i.putExtra(ContactsContract.Intents.Insert.NAME, "Example Developer")
                                        .putExtra(ContactsContract.Intents.Insert.NOTES, String.format(java.util.Locale.US, "%s (%s and Others)", context.getString(R.string.mobile_application_developer), AppUtils.getAppName()))
                                        .putExtra(ContactsContract.Intents.Insert.EMAIL, "support@developer.example")
                                        .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                        .putExtra(ContactsContract.Intents.Insert.PHONE, "915550100200")
                                        .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                                context.startActivity(i);
                            }
                        });
                    }
                }
            });
        }
        else
        {
            // An "sms" URI with no fragment opens a message composer addressed to the number, with
            // an empty body.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "915550100200", null)));
        }
    }

    /**
     * Passes an empty first argument and the support address to the library mail helper.
     */
    public static void emailSupport(Activity activity) {
        LibraryUtils.sendEmail(activity, "", "support@developer.example");
    }

    /**
     * Opens the developer's social page in whatever app handles the https link.
     */
    public static void openFacebook(Context c) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.facebook.com/exampledeveloper/"));
        c.startActivity(i);
    }

    public static void rateApp(Context c) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getApplicationInfo().packageName));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setPackage("com.android.vending");
        c.startActivity(i);
    }

    public static void openTwitter(Context c) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://twitter.com/exampledeveloper"));
        c.startActivity(i);
    }

    /**
     * Shares a localized recommendation line followed by the store link as plain text. The app
     * name is both the subject and part of the chooser title, e.g. "Share <app name>".
     */
    public static void shareApp(Context c) {
        String appName = AppUtils.getAppName();

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getAppName());
        i.putExtra(Intent.EXTRA_TEXT, String.format(java.util.Locale.US, "%s https://play.google.com/store/apps/details?id=com.priribex.musicplayer3d \n\n", c.getString(R.string.let_me_recommend_this_application)));
        // The chooser makes the user pick a target each time instead of reusing a saved default.
        c.startActivity(Intent.createChooser(i, String.format(java.util.Locale.US, "%s %s", c.getString(R.string.share), appName)));
    }

    /**
     * Weak, so a static field cannot keep a detached panel and its views in memory.
     */
    private static WeakReference<PanelSettings> instance = null;
    /**
     * Returns null if no panel was ever built, if the last one was detached, or if it has been
     * garbage-collected.
     */
    public static PanelSettings getInstance() {
        return instance == null ? null : instance.get();
    }

    /**
     * Weak reference to the view group passed in at construction; getLastViewGroup returns null
     * once that group has been collected.
     */
    private WeakReference<ViewGroup> lastViewGroup;

    public void onShow() {

    }

    private TabLayout tabLayout = null;
    private CustomViewPager viewPager = null;
    /**
     * Inflates the settings layout into this view and connects the tabs to the pager, so tab
     * titles come from the adapter's getPageTitle. It also wires the no-ads button and sets the ad
     * area's first visibility. The newest instance replaces any earlier one in the static
     * reference.
     */
    public PanelSettings(Context context, final ViewGroup lastViewGroup) {
        super(context);
        // Set first, so getInstance already returns this panel while the rest of the constructor
        // runs.
        instance = new WeakReference<>(this);

        this.lastViewGroup = new WeakReference<>(lastViewGroup);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_setting, this, true);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager_in_PanelSettings);
        SettingsPagerAdapter adapter = new SettingsPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.f(adapter);
        // Must come after setAdapter, because the tab layout builds its tabs from the adapter's
        // count and titles.
        tabLayout.setupWithViewPager(viewPager);

        // The no-ads button opens the purchase options screen on the main activity.
        findViewById(R.id.imageView_NoAds).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PanelPurchaseOption.show(MainActivity.getInstance());
            }
        });

        // Only checked here, so if the purchase flag changes later the ad area keeps its old
        // visibility until a new panel is built.
        updateAdVisibility();
    }

    /**
     * Clears the static reference when the panel leaves the window, so getInstance stops handing
     * out a panel that is no longer shown.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(instance != null) instance.clear();
        instance = null;
    }

    /**
     * Called when this view or any of its ancestors changes visibility, which is why the two
     * checks below differ.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reports the panel as visible only when this view itself became visible, not when an
        // ancestor did.
        if(changedView.equals(this) && visibility == View.VISIBLE)
        {
            AppUtils.onPanelVisible(0);
        }
        // Asks for an ad whenever this view's own visibility is VISIBLE and no video player
        // activity instance exists, so ads are not loaded under the video player.
        if(getVisibility() == View.VISIBLE && VideoPlayerViewActivity.getInstance() == null)
        {
            ViewGroup adContainer = findViewById(R.id.adContainer);
            AdManager.loadAd(adContainer);
        }
    }

    /**
     * Hides the ad container entirely (GONE, so it takes no space) when the app service reports a
     * purchase, and shows it otherwise.
     */
    private void updateAdVisibility() {
        findViewById(R.id.adContainer).setVisibility(AppService.getInstance().purchased ? View.GONE : View.VISIBLE);
    }

    /**
     * Engine callbacks from here down have empty bodies and leave the panel's state unchanged.
     */
    @Override
    public void onTrackChanged(Engine.TrackInfo track) {

    }

    @Override
    public void onTrackEnded() {

    }

    @Override
    public void onPlayingChanged(boolean audioPlaying) {

    }

    @Override
    public void onRepeatModeChanged(Engine.RepeatMode repeatMode) {

    }

    @Override
    public void onShuffleModeChanged(Engine.ShuffleMode shuffleMode) {

    }

    @Override
    public void onPcmData(String currentFolder, boolean isPlaying, int channelCount, short[] pcm, int length) {

    }

    @Override
    public void onError(Engine.EngineEvent event) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onPositionChanged(String currentFolder, long position, long duration) {
    }

    @Override
    public void onPlayPauseChanged(String currentFolder, boolean isPlaying) {
    }

    @Override
    public void onPercentProgress(String currentFolder, int percent) {
    }

    @Override
    public void onEffectChanged(boolean usePreviousEffect, String effectName, Integer presetIndex, Class sender) {

    }

    @Override
    public void onTrackStopped(String path) {

    }

    /**
     * May return null once the referenced view group has been collected.
     */
    public ViewGroup getLastViewGroup() {
        return lastViewGroup.get();
    }

    /**
     * Creates one MyPage for each SettingsTab and discards it when the pager drops it. The
     * pager-change callbacks are empty.
     */
    public static class SettingsPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * Each tab's id matches its declaration order (0 to 3), so the id lookup in getPageTitle
         * and the index lookup in instantiateItem resolve a position to the same tab.
         */
        enum SettingsTab{
            /**
             * Titles are fetched from resources once, when the enum is first used, so they stay in
             * the language that was active at that time.
             */
            APPEARANCE(0, AppUtils.getString(R.string.settings_appearance)),
            AMBIENT_NOISE(1, AppUtils.getString(R.string.settings_ambient_noise)),
            DEVICE_SPECIFIC_SOUND(2, AppUtils.getString(R.string.settings_device_specific_effect)),
            SUPPORT(3, AppUtils.getString(R.string.settings_support));

            private int id;
            private String title;
            SettingsTab(int id, String title) {
                this.id = id;
                this.title = title;
            }
            /**
             * Linear search over the four tabs. It returns null for an id outside 0 to 3.
             */
            static SettingsTab findById(int id) {
                for (SettingsTab s:values()){
                    if(s.id == id) return s;
                }
                return null;
            }
            static String getTitle(SettingsTab s) {
                return s.title;
            }
        }
        SettingsPagerAdapter() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * The page count follows the enum, so adding a tab constant adds a page.
         */
        @Override
        public int getCount() {
            return SettingsTab.values().length;
        }

        /**
         * The position is treated as a tab id. For example, position 2 finds DEVICE_SPECIFIC_SOUND
         * and returns its title.
         */
        @Override
        public String getPageTitle(int position)
        {
            SettingsTab s = SettingsTab.findById(position);
            return SettingsTab.getTitle(s);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is built from scratch with its tab's layout, and it reads its controls
            // from Preferences again every time the pager creates it.
            MyPage page = new MyPage(container.getContext(), SettingsTab.values()[position]);
            container.addView(page);
            return page;
        }
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
        {
            // The page object itself was added to the container, so removing it as a View undoes
            // instantiateItem.
            container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Valid because instantiateItem returns the very view it adds.
            return view == object;
        }
    }

    /**
     * One settings page. Only the fields for its own tab are found and assigned; the others stay
     * null. The three shared listeners decide what a change means by comparing the calling control
     * with these fields.
     */
    public static class MyPage extends RelativeLayout
    {
        /**
         * Ends up as the tab passed to the constructor. Only that tab's branch of the constructor
         * inflates and wires views.
         */
        SettingsPagerAdapter.SettingsTab tab;
        ViewWithDescription.Listener listener;
        CompoundButton.OnCheckedChangeListener checkedListener;
        OnClickListener clickListener;

        /**
         * Appearance tab controls: background color and transparency, seek bar style and end
         * colors, and lock-screen album art.
         */
        private ViewWithDescription backgroundColorView;
        private ViewWithDescription transparencyView;
        private ViewWithDescription seekbarTypeView;
        private ViewWithDescription seekbarLeftColorView;
        private ViewWithDescription seekbarRightColorView;
        private CheckBox showAlbumArtCheckBox;

        private Switch ambientNoiseSwitch;
        private ViewWithDescription ambientClarityView;
        private ViewWithDescription ambientZoomView;
        private ViewWithDescription ambientVolumeView;

        /**
         * Support tab rows, each routed to clickListener.
         */
        private LinearLayout shareLayout;
        private LinearLayout rateLayout;
        private LinearLayout messageLayout;
        private LinearLayout facebookLayout;
        private LinearLayout twitterLayout;
        private LinearLayout emailLayout;
        private LinearLayout restoreLayout;
        private LinearLayout userIdLayout;
        /**
         * Creates the three listeners first and then inflates the chosen tab's layout. The
         * listeners exist before any control is given one, and because the anonymous classes read
         * the row fields only when an event fires, fields assigned later in the constructor are
         * already set by then.
         */
        public MyPage(Context context, SettingsPagerAdapter.SettingsTab tab) {
            super(context);
            this.tab = SettingsPagerAdapter.SettingsTab.APPEARANCE;
            // Handles color, seek bar, switch and menu events from every ViewWithDescription on
            // the page. Each branch stores the value with the final argument true and then
            // refreshes the part of the UI that uses it.
            this.listener = new ViewWithDescription.Listener() {
                @Override
                public void onColorChanged(ViewWithDescription caller, int newColor) {
                    // Background color changes repaint the main activity's background right away.
                    // Seek bar color changes reset the music player's seek bar so it picks up the
                    // new colors.
                    if(caller.equals(backgroundColorView)) {
                        Preferences.from(getContext()).set(Preferences.PrefKey.Settings_BackgroundColor, newColor, true);
                        AppUtils.refreshBackground(MainActivity.getInstance());
                    }
                    else if(caller.equals(seekbarLeftColorView)) {
                        Preferences.from(getContext()).set(Preferences.PrefKey.Settings_SeekbarColorLeft, newColor, true);
                        PanelMusicPlayer.getInstance().resetSeekBarState();
                    }
                    else if(caller.equals(seekbarRightColorView)) {
                        Preferences.from(getContext()).set(Preferences.PrefKey.Settings_SeekbarColorRight, newColor, true);
                        PanelMusicPlayer.getInstance().resetSeekBarState();
                    }
                }

                @Override
                public void onSeekBarChanged(ViewWithDescription caller, int progress, boolean fromUser, boolean touchEnded) {
                    // Transparency is saved and the background redrawn only when the touch ends,
                    // not for each step of a drag.
                    if(caller.equals(transparencyView)) {
                        if(touchEnded) {
                            Preferences.from(getContext()).set(Preferences.PrefKey.Settings_BackgroundColorTransparency, progress, true);
                            AppUtils.refreshBackground(MainActivity.getInstance());
                        }
                    }else if(caller.equals(ambientZoomView)){
                        // Stores the slider value as a factor. For example, progress 150 is saved
                        // as 1.5f, and the constructor turns it back into 150 with the ×100 and
                        // round.
                        Preferences.from(getContext()).set(Preferences.PrefKey.Settings_AmbientNoiseZoom, progress/100f, true);
                    }else if(caller.equals(ambientVolumeView)){
                        AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                        try {
                            // Sets the device volume of the stream the engine reports. The flag
                            // asks the system not to play a sound or vibrate as the slider moves,
                            // and any exception is logged instead of crashing the page.
                            mAudioManager.setStreamVolume(Engine.getDefaultState(), progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                }

                @Override
                public void onSwitchChanged(ViewWithDescription caller, boolean isChecked) {
                }

                @Override
                public void onMenuItemSelected(ViewWithDescription caller, String selectedText, int selectedMenuIndex, int menuItemCount) {
                    // Menu rows with a fixed field (seek bar style, ambient clarity) store the
                    // chosen text as is. Any other row counts only if it has a tag, which only the
                    // device rows built in this class are given.
                    if(caller.equals(seekbarTypeView)){
                        Preferences.from(getContext()).set(Preferences.PrefKey.Settings_SeekbarType, selectedText, true);
                        PanelMusicPlayer.getInstance().resetSeekBarState();
                    }else if(caller.equals(ambientClarityView)){
                        Preferences.from(getContext()).set(Preferences.PrefKey.Settings_AmbientNoiseClarity, selectedText, true);
                    }else {
                        // After any device row changes, the whole set of rows is saved again, not
                        // just the row that changed.
                        Object tag = caller.getTag();
                        if(tag != null) {
                            // Collect the chosen effect of every output device row and store them together
                            ArrayList<AppUtils.SoundEffect> sounds = new ArrayList<>(4);
                            ViewGroup parent = (ViewGroup)caller.getParent();
                            for(int i = 0; i < parent.getChildCount(); i++) {
                                View child = parent.getChildAt(i);
                                // Exact class match, so siblings that are not ViewWithDescription,
                                // or are subclasses of it, are skipped.
                                if(child.getClass().equals(ViewWithDescription.class)) {
                                    String key = child.getTag().toString();
                                    String name = ((ViewWithDescription) child).getViewText();
                                    // Rows showing the "no sound effect" text are left out. For
                                    // example, speaker set to effect A, headset set to none and
                                    // one Bluetooth device set to effect B gives two entries:
                                    // ("0", A) and (device address, B).
                                    if(!name.equals(AppUtils.getString(R.string.no_sound_effect))) sounds.add(new AppUtils.SoundEffect(key, name));
                                }
                            }
                            // The list is turned into one string and saved under a single
                            // preference key. The device-specific branch of the constructor reads
                            // it back with SoundEffect.parse.
                            String jsonString = AppUtils.SoundEffect.serialize(sounds);
                            Preferences.from(getContext()).set(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, jsonString, true);
                        }
                    }
                }
            };
            // Shared by the album-art checkbox and the ambient-noise switch.
            this.checkedListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if(button.equals(showAlbumArtCheckBox)) {
                        Preferences.from(getContext()).set(Preferences.PrefKey.Settings_ShowAlbumArtOnLockScreen, isChecked, true);
                        // The media session is updated right away so the lock screen reflects the
                        // new album-art choice.
                        Engine.getInstance().updateMediaSession(true, false);
                    }
                    else if(button.equals(ambientNoiseSwitch)) {
                        // Toggling the ambient-noise switch only shows the beta notice; it neither
                        // saves a value nor starts or stops anything here.
                        AppUtils.showAlert(MainActivity.getInstance(), R.string.beta_version, R.string.beta_version_description, R.string.ok, null, true);
                    }
                }
            };
            // Handles every row on the support tab. Most rows call the static helpers above;
            // restore purchase, manage subscriptions and user id run their own logic inline.
            this.clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.equals(shareLayout)){
                        shareApp(MainActivity.getInstance());
                    }else if (v.equals(rateLayout)){
                        rateApp(MainActivity.getInstance());
                    }else if (v.equals(messageLayout)){
                        addDeveloperContact(getContext());
                    }else if (v.equals(facebookLayout)){
                        openFacebook(getContext());
                    }else if (v.equals(twitterLayout)){
                        openTwitter(getContext());
                    }else if (v.equals(emailLayout)){
                        emailSupport(MainActivity.getInstance());
                    }else if (v.equals(restoreLayout)){
                        // Restore needs the main activity both to hold the callback and to launch
                        // the account chooser, so it returns early if there is none.
                        final MainActivity activity = MainActivity.getInstance();
                        if(activity == null)return;
                        // Runs once an account was picked; checks the stored purchase record on the server
                        activity.loadCallback = new LoadCallback() {
                            @Override
                            public void onResult(Object[] args, Exception e) {
                                // The first result argument is cast to a String and used as the id
                                // of the user document on the server.
                                final String androidID = (String) args[0];
                                FirebaseFirestore db = FirebaseFirestore.getInstance();
                                // Source.SERVER makes Firestore skip its local cache, so the check
                                // fails instead of using stale data when the server cannot be
                                // reached.
                                db.document("/db/Music3D/XPlayerUsers/" + androidID).get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(Task<DocumentSnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    DocumentSnapshot document = task.getResult();
                                                    if (document != null) {
                                                        String OrderID = document.getString("OrderID");
                                                        // A purchase counts as restored only when the
                                                        // document has an OrderID that starts with "GPA."; a
                                                        // missing or differently shaped OrderID goes to the
                                                        // error_1 branch.
                                                        if (OrderID != null && OrderID.startsWith("GPA.")){
                                                            String androidIDCopy = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                                            // With a non-empty ANDROID_ID that the app service
                                                            // does not yet know as a user, the user is asked to
                                                            // restart the app, and only the OK button restarts
                                                            // it. Otherwise the flag is set in memory and the
                                                            // panel holder is refreshed.
                                                            if(androidIDCopy != null && androidIDCopy.length() > 0 && AppService.findUser(androidIDCopy) == null) {
                                                                LibraryUtils.showDialog(MainActivity.getInstance(), MyPage.this.getResources().getString(R.string.success), MyPage.this.getResources().getString(R.string.restart_app), null, LibraryUtils.DialogButtons.OkCancel, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if(which != DialogInterface.BUTTON_POSITIVE)return;
                                                                        AppUtils.restartApp(true);
                                                                    }
                                                                });
                                                            } else {
                                                                // Sets the in-memory flag directly without a null
                                                                // check, unlike the failure branches below.
                                                                AppService ap = AppService.getInstance();
                                                                ap.purchased = true;
                                                                PanelHolder.refreshHolder();
                                                            }
                                                        }
                                                        else {
                                                            // Each failure path does the same three things:
                                                            // resets the stored purchase, clears the in-memory
                                                            // flag if the service exists, and refreshes the
                                                            // holder. Only the toast differs: error_1 for no
                                                            // valid order, error_2 for a null document, or a
                                                            // server error.
                                                            AppService.resetPurchase();
                                                            AppService ap = AppService.getInstance();
                                                            if(ap != null) ap.purchased = false;
                                                            PanelHolder.refreshHolder();
                                                            LibraryUtils.showToast(MyPage.this.getContext(), MyPage.this.getResources().getString(R.string.error_1), Toast.LENGTH_LONG);
                                                        }
                                                    } else {
                                                        AppService.resetPurchase();
                                                        AppService ap = AppService.getInstance();
                                                        if(ap != null) ap.purchased = false;
                                                        PanelHolder.refreshHolder();
                                                        LibraryUtils.showToast(MyPage.this.getContext(),  MyPage.this.getResources().getString(R.string.error_2), Toast.LENGTH_LONG);
                                                    }
                                                } else {
                                                    // Reached when the Firestore read itself failed, for
                                                    // example because the device is offline.
                                                    AppService.resetPurchase();
                                                    AppService ap = AppService.getInstance();
                                                    if(ap != null) ap.purchased = false;
                                                    PanelHolder.refreshHolder();
                                                    String message = MyPage.this.getResources().getString(R.string.server_error);
                                                    // Adds the exception's message after the
                                                    // server-error text when there is one, e.g. "<server
                                                    // error>: <exception message>".
                                                    String ms = task.getException() == null ? message : String.format(Locale.US, "%s: %s", message, task.getException().getMessage());
                                                    LibraryUtils.showToast(MyPage.this.getContext(), ms, Toast.LENGTH_SHORT);
                                                }
                                            }
                                        });
                            }
                        };
                        // Restricts the chooser to Google accounts.
                        AccountPicker.AccountChooserOptions.Builder builder = new AccountPicker.AccountChooserOptions.Builder();
                        builder.setAllowableAccountsTypes(Collections.singletonList("com.google"));
                        // Launched after the callback is stored on the activity; the chooser's
                        // result arrives through the activity with request code 102.
                        activity.startActivityForResult(AccountPicker.newChooseAccountIntent(builder.build()), 102);
                    } else if(v.getId() == R.id.constraintLayoutManageSubscriptions) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                        MainActivity.getInstance().startActivity(browserIntent);
                    }else if (v.equals(userIdLayout)){
                        // Fetches the advertising id asynchronously. On success it copies "UserID:
                        // <id>" to the clipboard and shows a centered toast; on error it logs the
                        // exception and shows its message.
                        AppUtils.fetchAdvertisingId(getContext(), new LoadCallback() {
                            @Override
                            public void onResult(Object[] args, Exception error) {
                                if(error == null) {
                                    AdvertisingIdClient.Info adInfo = (AdvertisingIdClient.Info) args[0];
                                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(ClipData.newPlainText("", String.format(Locale.US, "UserID: %s", adInfo.getId())));
                                    LibraryUtils.showToastWithGravity(getContext(), "Your UserID Copied...", android.widget.Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
                                } else {
                                    AppUtils.logException(error);
                                    LibraryUtils.showToastWithGravity(getContext(), "Error: " + error.getMessage(), android.widget.Toast.LENGTH_LONG, Gravity.CENTER, 0,0);
                                }
                            }
                        });
                    }
                }
            };

            this.tab = tab;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Exactly one of the four branches runs, so a page holds only its own tab's layout.
            if(tab == SettingsPagerAdapter.SettingsTab.APPEARANCE) {
                inflater.inflate(R.layout.panel_settings_appearance, this, true);

                backgroundColorView = findViewById(R.id.viewWithDescription_BackgroundColor);
                backgroundColorView.setListener(listener);
                // Every control is set up the same way: find it, attach the shared listener, then
                // show the stored value.
                backgroundColorView.setViewBackColor(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_BackgroundColor, Integer.class));

                transparencyView = findViewById(R.id.viewWithDescription_BackgroundColorTransparency);
                transparencyView.setListener(listener);
                transparencyView.setSeekbarValue(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_BackgroundColorTransparency, Integer.class));

                seekbarTypeView = findViewById(R.id.viewWithDescription_SeekBarType);
                seekbarTypeView.setListener(listener);
                // The style menu offers the seek bar type names, and the stored name is shown as
                // the current choice.
                seekbarTypeView.setContextMenuItems(SeekBar.SeekbarType.getNames());
                seekbarTypeView.setViewText(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_SeekbarType, String.class));

                seekbarLeftColorView = findViewById(R.id.viewWithDescription_SeekbarColorLeft);
                seekbarLeftColorView.setListener(listener);
                seekbarLeftColorView.setViewBackColor(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_SeekbarColorLeft, Integer.class));

                seekbarRightColorView = findViewById(R.id.viewWithDescription_SeekbarColorRight);
                seekbarRightColorView.setListener(listener);
                seekbarRightColorView.setViewBackColor(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_SeekbarColorRight, Integer.class));

                showAlbumArtCheckBox = findViewById(R.id.checkbox_ShowAlbumArtOnLockScreen);
                showAlbumArtCheckBox.setOnCheckedChangeListener(checkedListener);
                // The listener is attached before the saved state is applied.
                showAlbumArtCheckBox.setChecked(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_ShowAlbumArtOnLockScreen, Boolean.class));
            }else if(tab == SettingsPagerAdapter.SettingsTab.DEVICE_SPECIFIC_SOUND){
                inflater.inflate(R.layout.panel_settings_device_specific_sound_effect, this, true);
                LinearLayout linearLayout = findViewById(R.id.linearLayout);
                String[] effectNames = PresetStore.getInstance().getEffectNames();
                // Parsed once and used to preselect every row built below.
                ArrayList<AppUtils.SoundEffect> sounds = AppUtils.SoundEffect.parse(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class));

                // Every row gets a 1 dp margin on the top and sides (none at the bottom), 10 dp of
                // inner padding, a height of 70 dp and a 200 dp wide menu.
                int defaultPadding = LibraryUtils.dpToPx(1);
                int insidePadding = LibraryUtils.dpToPx(10);
                // Rows for the built-in outputs: "0" is the phone speaker, "1" the wired headphone/headset
                for(int i = 0; i < 2; i++) {
                    // Gives the keys "0" and "1", the same strings the menu handler reads back
                    // from the tags.
                    String key = String.format(Locale.US, "%d", i);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LibraryUtils.dpToPx(70));
                    params.setMargins(defaultPadding, defaultPadding, defaultPadding, 0);

                    ViewWithDescription viewWithDescription = new ViewWithDescription(context, null);
                    viewWithDescription.setLayoutParams(params);
                    viewWithDescription.setPadding(insidePadding, insidePadding, insidePadding, insidePadding);
                    // Rows are created in code with the context-menu type, not inflated from a
                    // layout.
                    viewWithDescription.setViewType(ViewWithDescription.ViewType.ContextMenu, LibraryUtils.dpToPx(200));
                    viewWithDescription.setDescriptionText(AppUtils.getString(i == 0 ? R.string.phone_speaker : R.string.wired_headphone_headset));
                    viewWithDescription.setTag(key);
                    viewWithDescription.setListener(listener);
                    linearLayout.addView(viewWithDescription);
                    viewWithDescription.setContextMenuItems(effectNames);
                    viewWithDescription.setBackgroundColor(Color.argb(80, 0, 0, 0));
                    viewWithDescription.setViewBackColor(Color.argb(80, 0, 0, 0));

                    // A row with no saved entry, or whose saved effect is no longer among the
                    // current effect names, shows the "no sound effect" text. That text is then
                    // left out of the list on the next save.
                    AppUtils.SoundEffect s = AppUtils.SoundEffect.find(sounds, key);
                    if(s == null)
                        viewWithDescription.setViewText(AppUtils.getString(R.string.no_sound_effect));
                    else if(s.key.equals(key)) {
                        if(LibraryUtils.contains(effectNames, s.name))
                            viewWithDescription.setViewText(s.name);
                        else
                            viewWithDescription.setViewText(AppUtils.getString(R.string.no_sound_effect));
                    }
                }

                // Paired Bluetooth devices can only be listed with the connect permission on Android 12+
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    // Falls back to the system Bluetooth service when the default adapter is null.
                    // If both are null the set below is empty and no device rows are added.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null) {
                        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                        adapter = manager.getAdapter();
                    }
                    // Only paired devices are listed, whether or not they are connected.
                    Set<BluetoothDevice> backBluToRemove = adapter == null ? Collections.<BluetoothDevice>emptySet() : adapter.getBondedDevices();

                    // Iterate over bonded devices
                    for (BluetoothDevice device : backBluToRemove) {
                        // Get the Bluetooth class of the device
                        BluetoothClass deviceClass = device.getBluetoothClass();
                        // Devices are filtered by their major class.
                        int majorDeviceClass = deviceClass.getMajorDeviceClass();

                        // Only audio/video and uncategorized devices are listed
                        if (majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO || majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LibraryUtils.dpToPx(70));
                            params.setMargins(defaultPadding, defaultPadding, defaultPadding, 0);

                            ViewWithDescription viewWithDescription = new ViewWithDescription(context, null);
                            viewWithDescription.setLayoutParams(params);
                            viewWithDescription.setPadding(insidePadding, insidePadding, insidePadding, insidePadding);
                            viewWithDescription.setViewType(ViewWithDescription.ViewType.ContextMenu, LibraryUtils.dpToPx(200));
                            // Device name in bold, address below it in a faded color
                            String headphonesName = device.getName();
                            // Length of the name part that the bold span covers.
                            int headerLen = headphonesName == null ? 1 : headphonesName.length();
                            SpannableString ss = new SpannableString(String.format(Locale.US, "%s\n%s", headphonesName, device.getAddress()));
                            // The bold span covers the name. The faded span (alpha 30 of 255,
                            // white) covers the rest, which is the line break and the address.
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, headerLen, 1);
                            ss.setSpan(new ForegroundColorSpan(Color.argb(30, 255, 255, 255)), headerLen, ss.length(), 0);
                            viewWithDescription.setDescriptionText(ss);

                            // The hardware address is used as the key, so a device's saved effect
                            // stays tied to that device when its name changes.
                            String key = device.getAddress();

                            viewWithDescription.setTag(key);
                            viewWithDescription.setListener(listener);
                            linearLayout.addView(viewWithDescription);

                            viewWithDescription.setContextMenuItems(effectNames);
                            viewWithDescription.setBackgroundColor(Color.argb(80, 0, 0, 0));
                            viewWithDescription.setViewBackColor(Color.argb(80, 0, 0, 0));

                            // Preselection works the same way as for the built-in rows.
                            AppUtils.SoundEffect s = AppUtils.SoundEffect.find(sounds, key);
                            if(s == null)
                                viewWithDescription.setViewText(AppUtils.getString(R.string.no_sound_effect));
                            else if(s.key.equals(key)) {
                                if(LibraryUtils.contains(effectNames, s.name))
                                    viewWithDescription.setViewText(s.name);
                                else
                                    viewWithDescription.setViewText(AppUtils.getString(R.string.no_sound_effect));
                            }
                        }
                    }
                }
            }else if(tab == SettingsPagerAdapter.SettingsTab.AMBIENT_NOISE){
                inflater.inflate(R.layout.panel_settings_ambient_noise, this, true);
                ambientNoiseSwitch = findViewById(R.id.switch_AmbientNoiseTurnOn);
                // The switch starts out showing whether audio is playing, not a stored setting.
                ambientNoiseSwitch.setChecked(Engine.getInstance().isAudioPlaying());
                // Attached after setChecked, so setting the first state does not bring up the beta
                // notice.
                ambientNoiseSwitch.setOnCheckedChangeListener(checkedListener);

                ambientClarityView = findViewById(R.id.viewWithDescription_AmbientNoiseClarity);
                ambientClarityView.setListener(listener);
                ambientClarityView.setContextMenuItems(Engine.ResampleQuality.getNames());
                ambientClarityView.setViewText(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_AmbientNoiseClarity, String.class));

                ambientZoomView = findViewById(R.id.viewWithDescription_AmbientNoiseZoomLevel);
                ambientZoomView.setListener(listener);
                // The stored zoom factor is shown as a slider value; for example 0.75 becomes 75.
                ambientZoomView.setSeekbarValue(Math.round(Preferences.from(getContext()).get(Preferences.PrefKey.Settings_AmbientNoiseZoom, Float.class)*100));

                ambientVolumeView = findViewById(R.id.viewWithDescription_AmbientNoiseVolumeLevel);
                ambientVolumeView.setListener(listener);
                AudioManager mAudioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
                // The slider's maximum is set before its value, so the current volume always fits
                // within the stream's real range.
                ambientVolumeView.setSeekbarMaxValue(mAudioManager.getStreamMaxVolume(Engine.getDefaultState()));
                ambientVolumeView.setSeekbarValue(mAudioManager.getStreamVolume(Engine.getDefaultState()));
            }else if(tab == SettingsPagerAdapter.SettingsTab.SUPPORT){
                inflater.inflate(R.layout.panel_settings_support, this, true);

                shareLayout = findViewById(R.id.linearLayout_ShareWithFriends);
                shareLayout.setOnClickListener(clickListener);
                rateLayout = findViewById(R.id.linearLayout_RateThisApp);
                rateLayout.setOnClickListener(clickListener);
                messageLayout = findViewById(R.id.linearLayout_MessageMe);
                messageLayout.setOnClickListener(clickListener);
                facebookLayout = findViewById(R.id.linearLayout_facebook);
                facebookLayout.setOnClickListener(clickListener);
                twitterLayout = findViewById(R.id.linearLayout_Twitter);
                twitterLayout.setOnClickListener(clickListener);
                emailLayout = findViewById(R.id.linearLayout_EmailMe);
                emailLayout.setOnClickListener(clickListener);
                restoreLayout = findViewById(R.id.linearLayout_RestorePurchase);
                restoreLayout.setOnClickListener(clickListener);
                // This row is not kept in a field; the click handler matches it by id.
                findViewById(R.id.constraintLayoutManageSubscriptions).setOnClickListener(clickListener);
                // The cast requires the user id row to be a LinearLayout in the support layout.
                userIdLayout = (LinearLayout) findViewById(R.id.linearLayout_UserID);
                userIdLayout.setOnClickListener(clickListener);
            }
        }
    }
}

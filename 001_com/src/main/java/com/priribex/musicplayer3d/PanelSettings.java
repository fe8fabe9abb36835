/*
 * Builds a tabbed settings screen: the outer panel inflates a tab strip bound to a pager, and the
 * pager's adapter creates one page per tab, each inflating its own layout. Pages write the user's
 * choices to Preferences through three shared listeners that work out which child view sent each
 * event, then ask other parts of the app (the player seek bar, the blurred background, the media
 * session) to refresh. Static helpers launch share, rate, social, email and support-contact
 * intents, and the support page reuses them. The sign-in flow stores a callback on MainActivity,
 * opens a Google account picker, and sets or clears the purchased flag from a Firestore document.
 * A static weak reference tracks the current panel and is cleared on detach.
 */
package com.priribex.musicplayer3d;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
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
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.priribex.library.AndroidUtils;
import com.priribex.library.CustomViewPager;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.UI.SeekBar;
import com.priribex.musicplayer3d.UI.ViewWithDescription;
import com.priribex.musicplayer3d.ads.AdManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Container view for the settings screen. It registers as an engine listener, but every engine
 * callback below has an empty body, so engine events change nothing here.
 */
public class PanelSettings extends RelativeLayout implements Engine.EngineListener {
  /**
   * Weak reference to the most recently constructed panel, so static code can reach it without
   * keeping a detached view alive. It is set in the constructor and cleared in
   * onDetachedFromWindow.
   */
  private static WeakReference<PanelSettings> currentInstance;
  private TabLayout tabLayout = null;
  private CustomViewPager viewPager = null;

  /**
   * Held weakly and returned by getLastViewGroup, which yields null once the parent has been
   * collected.
   */
  private WeakReference<ViewGroup> parentGroup;

  public PanelSettings(Context context, ViewGroup parent) {
    super(context);
    // Each new panel replaces the static reference, so getCurrentInstance returns the latest panel
    // built.
    currentInstance = new WeakReference<>(this);
    parentGroup = new WeakReference<>(parent);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is true, so the layout's children become children of this RelativeLayout; the
    // findViewById calls that follow depend on this.
    inflater.inflate(R.layout.layout_settings, this, true);
    tabLayout = findViewById(R.id.tab_layout);
    viewPager = findViewById(R.id.pager);

    SettingsPagerAdapter adapter = new SettingsPagerAdapter();
    viewPager.setAdapter(adapter);
    // The adapter also serves as the page change listener, but its page callbacks are empty.
    viewPager.addOnPageChangeListener(adapter);

    // The tab strip reads the tab count and titles from the pager's adapter, so this call must
    // come after setAdapter.
    tabLayout.setupWithViewPager(viewPager);

    findViewById(R.id.buttonPurchase).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        PanelPurchaseOption.show(MainActivity.getInstance());
      }
    });

    // The ad wrapper's visibility is decided once here from the current purchased flag.
    updatePurchaseVisibility();
  }

  /**
   * Delegates to AndroidUtils with an empty subject, so the user fills the subject in the mail
   * app.
   */
  public static void sendEmail(Activity activity) {
    String emailAddress = "support@studio.example";
    String subject = "";
    AndroidUtils.sendEmail(activity, subject, emailAddress);
  }

  /**
   * Returns null before any panel is built, after the current one is detached, or once the
   * referenced panel has been collected.
   */
  public static PanelSettings getCurrentInstance() {
    if (currentInstance == null) {
      return null;
    }
    return currentInstance.get();
  }

  /**
   * Takes one of two paths depending on whether WhatsApp is installed. With it, READ_CONTACTS is
   * requested; the chat opens directly if the support number is already a contact, otherwise a
   * Yes/No dialog offers to add the contact. Without it, an SMS compose screen opens for the same
   * number.
   */
  public static void addSupportContact(final Context ctx) {
    if (CommonUtils.isWhatsAppInstalled(ctx)) {
      PermissionHelper.requestPermission(Manifest.permission.READ_CONTACTS, new PermissionHelper.PermissionResultCallback() {
        @Override
        public void onPermissionResult(String permission, boolean granted) {
          // The permission is needed for the isPhoneInContacts lookup; a denial ends the flow
          // without any message.
          if (!granted) {
            return;
          }

          if (CommonUtils.isPhoneInContacts(ctx, "15550000000")) {
            CommonUtils.openWhatsAppChat(ctx, "15550000000", "");
          } else {
            AndroidUtils.showSimpleDialog(MainActivity.getInstance(), CommonUtils.getStringOrEmpty(R.string.support_contact_title),
                    CommonUtils.getStringOrEmpty(R.string.support_contact_message),
                    null,
                    AndroidUtils.DialogButtons.YesNo,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Any button other than Yes ends the flow here.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                          return;
                        }

                        // ACTION_INSERT with the RawContacts content type opens the contacts app's
                        // new-contact editor with the extras pre-filled; the user still confirms
                        // the save there.
                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                        // The notes field is built as "%s (%s and Others)". For example, a notes
                        // string "Support" and an app name "Player" give "Support (Player and
                        // Others)".
                        intent
                                .putExtra(ContactsContract.Intents.Insert.NAME, "Example Studio")
                                .putExtra(ContactsContract.Intents.Insert.NOTES, String.format(Locale.US, "%s (%s and Others)", ctx.getString(R.string.support_contact_notes), CommonUtils.getAppName()))
                                .putExtra(ContactsContract.Intents.Insert.EMAIL, "support@studio.example")
                                .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                .putExtra(ContactsContract.Intents.Insert.PHONE, "15550000000")
                                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

                        ctx.startActivity(intent);
                      }
                    });
          }
        }
      });
    }
    else {
      // The sms: URI addresses a messaging app to the number; no message body is supplied.
      ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "15550000000", null)));
    }
  }

  /**
   * A plain ACTION_VIEW on an https URL, so the system chooses between a browser and an installed
   * app that handles the link.
   */
  public static void openFacebook(Context ctx) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("https://www.facebook.com/example.studio/"));
    ctx.startActivity(intent);
  }

  /**
   * Opens the store listing for this app's own package name, taken from the context.
   */
  public static void rateApp(Context ctx) {
    Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + ctx.getApplicationInfo().packageName));

    // NEW_TASK allows starting from a non-activity context. RESET_TASK_IF_NEEDED and CLEAR_TOP
    // bring the store up at its details screen rather than at a previously left page.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Restricting the intent to the Play Store package means no other market app can handle it; if
    // the store is absent, startActivity throws ActivityNotFoundException.
    intent.setPackage("com.android.vending");
    ctx.startActivity(intent);
  }

  public static void openTwitter(Context ctx) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("https://twitter.com/example_studio"));
    ctx.startActivity(intent);
  }

  /**
   * Sends plain text whose subject is the app name and whose body is the share message followed by
   * a store link.
   */
  public static void shareApp(Context ctx) {
    String appName = CommonUtils.getAppName();
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, CommonUtils.getAppName());
    intent.putExtra(android.content.Intent.EXTRA_TEXT,
            String.format(Locale.US,
                    "%s https://play.google.com/store/apps/details?id=com.example.musicplayer \n\n",
                    ctx.getString(R.string.share_app_message)));
    // createChooser forces the app picker on every share, titled with the chooser text followed by
    // the app name.
    ctx.startActivity(Intent.createChooser(intent, String.format(Locale.US, "%s %s", ctx.getString(R.string.share_app_chooser), appName)));
  }

  /**
   * Dereferences AppService.getInstance(), so the service must exist when the panel is
   * constructed.
   */
  private void updatePurchaseVisibility() {
    final int purchaseVisibility = AppService.getInstance().purchased ? View.GONE : View.VISIBLE;
    findViewById(R.id.adWrapperView).setVisibility(purchaseVisibility);
  }

  /**
   * Returns the parent passed to the constructor, or null once it has been collected.
   */
  public ViewGroup getLastViewGroup() {
    return parentGroup.get();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (currentInstance != null) {
      currentInstance.clear();
    }
    // Nulling the field as well as clearing it makes getCurrentInstance return null once this
    // panel leaves the window.
    currentInstance = null;
  }

  /**
   * Called for visibility changes of this view and of its ancestors. The navigation bar is made
   * transparent only when this view itself becomes visible.
   */
  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (changedView.equals(this) && visibility == VISIBLE) {
      CommonUtils.setNavigationBarColor(Color.TRANSPARENT);
    }

    // getVisibility checks this view's own flag, so an ancestor's change also loads a banner while
    // this panel is flagged visible. No banner loads while the video player activity exists.
    if (getVisibility() == VISIBLE) {
      if (VideoPlayerViewActivity.getInstance() == null) {
        AdManager.loadBanner((ViewGroup) findViewById(R.id.adWrapperView));
      }
    }
  }

  /**
   * Has no body; calling it has no effect.
   */
  public void refresh() {
  }

  /**
   * The engine callbacks from here down all have empty bodies, so the panel receives engine events
   * without reacting to any of them.
   */
  @Override
  public void onUiRefresh() {
  }

  @Override
  public void onTrackClosed(String path) {
  }

  @Override
  public void onPositionUpdate(String path, long positionMs, long durationMs) {

  }

  @Override
  public void onRepeatModeChanged(Engine.RepeatMode newRepeatMode) {
  }

  @Override
  public void onShuffleModeChanged(Engine.ShuffleMode newShuffleMode) {
  }

  @Override
  public void onPlayStateChanged(String path, boolean isPlaying) {
  }

  @Override
  public void onSongLoaded(Engine.Song song) {

  }

  @Override
  public void onTrackOpening() {
  }

  @Override
  public void onError(Engine.PlayerError status) {
  }

  @Override
  public void onQueueUpdated(boolean newList) {
  }

  @Override
  public void onWaveformSamples(String path, boolean portrait, int bucketOffset, short[] buckets, int bucketsAdded) {
  }

  @Override
  public void onSeekbarProgress(String path, int percentDone) {
  }

  @Override
  public void onEffectChanged(boolean presetChanged, String presetName, Integer band, Class sender) {

  }

  /**
   * One page of the settings pager. The constructor inflates the layout for a single tab and fills
   * only that tab's fields, so the fields for the other tabs stay null. The shared listeners
   * compare the sender with these fields; a comparison with a null field is simply false, so
   * events never match a control from another tab.
   */
  public static class MyPage extends RelativeLayout {

    private ViewWithDescription backColorView;
    private ViewWithDescription transparencyView;
    private ViewWithDescription seekbarTypeView;
    private ViewWithDescription leftColorView;
    private ViewWithDescription rightColorView;
    private ViewWithDescription clarityView;
    private ViewWithDescription zoomView;
    private ViewWithDescription volumeView;
    private CheckBox albumArtCheckBox;
    private Switch ambientSwitch;
    private LinearLayout shareLayout;
    private LinearLayout rateLayout;
    private LinearLayout supportContactLayout;
    private LinearLayout facebookLayout;
    private LinearLayout twitterLayout;
    private LinearLayout emailLayout;
    private LinearLayout loginLayout;
    private LinearLayout copyUserIdLayout;

    public MyPage(Context ctx, SettingsPagerAdapter.SettingsTab settingsTab) {
      super(ctx);
      LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Every appearance control gets sharedListener before its stored value is applied.
      if (settingsTab == SettingsPagerAdapter.SettingsTab.APPEARANCE) {

        inflater.inflate(R.layout.layout_settings_page, this, true);

        backColorView = (ViewWithDescription) findViewById(R.id.backColorView);
        backColorView.setListener(sharedListener);
        backColorView.setViewBackColor(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_BackgroundColor, Integer.class));

        transparencyView = (ViewWithDescription) findViewById(R.id.transparencyView);
        transparencyView.setListener(sharedListener);
        transparencyView.setSeekbarValue(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_BackgroundColorTransparency, Integer.class));

        seekbarTypeView = (ViewWithDescription) findViewById(R.id.seekBarTypeView);
        seekbarTypeView.setListener(sharedListener);
        // The menu offers the seek bar style names, and the stored style name is shown as the
        // current text.
        seekbarTypeView.setContextMenuItems(SeekBar.SeekBarStyle.getNames());
        seekbarTypeView.setViewText(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_SeekbarType, String.class));

        leftColorView = (ViewWithDescription) findViewById(R.id.leftColorView);
        leftColorView.setListener(sharedListener);
        leftColorView.setViewBackColor(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_SeekbarColorLeft, Integer.class));

        rightColorView = (ViewWithDescription) findViewById(R.id.rightColorView);
        rightColorView.setListener(sharedListener);
        rightColorView.setViewBackColor(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_SeekbarColorRight, Integer.class));

        albumArtCheckBox = (CheckBox) findViewById(R.id.checkBox);
        // The listener is attached before setChecked. A stored value of true therefore changes the
        // state, which fires checkListener, writes the same value back and updates the media
        // session once during construction.
        albumArtCheckBox.setOnCheckedChangeListener(checkListener);
        albumArtCheckBox.setChecked(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_ShowAlbumArtOnLockScreen, Boolean.class));
      }
      else if (settingsTab == SettingsPagerAdapter.SettingsTab.DEVICE_SPECIFIC_SOUND) {
        // Rows are built in code: two fixed rows for the phone speaker and wired headset, tagged
        // "0" and "1", and one row per bonded Bluetooth audio device, tagged with its address.
        // Each row's menu lists the preset names, and its text shows the preset stored for that
        // tag.
        inflater.inflate(R.layout.layout_settings_device_specific_sound_page, this, true);
        LinearLayout parent = (LinearLayout) findViewById(R.id.device_specific_sound_parent);

        String[] contextItems = SoundPresetStore.getInstance().listPresetNames();

        // The saved mapping is a JSON list of tag-to-preset entries; onMenuItemSelected rewrites
        // it whenever a row's preset is chosen.
        ArrayList<CommonUtils.JsonEntry> soundPresets = CommonUtils.JsonEntry.parseEntries(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class));

        int marginPx = AndroidUtils.dpToPx(1);
        int paddingPx = AndroidUtils.dpToPx(10);

        // i is 0 for the phone speaker row and 1 for the wired headset row; the decimal tags share
        // one key space with Bluetooth addresses.
        for (int i = 0; i < 2; i++) {
          String tag = String.format(Locale.US, "%d", i);
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPx(70));
          layoutParams.setMargins(marginPx, marginPx, marginPx, 0);
          ViewWithDescription viewWithDescription = new ViewWithDescription(ctx, null);
          viewWithDescription.setLayoutParams(layoutParams);
          viewWithDescription.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
          viewWithDescription.setupViews(ViewWithDescription.ViewMode.ContextMenu, AndroidUtils.dpToPx(200));
          viewWithDescription.setDescriptionText(CommonUtils.getStringOrEmpty(i == 0 ? R.string.device_sound_phone_speaker : R.string.device_sound_wired_headset));
          viewWithDescription.setTag(tag);
          viewWithDescription.setListener(sharedListener);
          parent.addView(viewWithDescription);
          // Menu items are set after the row has been added to its parent.
          viewWithDescription.setContextMenuItems(contextItems);

          viewWithDescription.setBackgroundColor(Color.argb(80, 0, 0, 0));
          viewWithDescription.setViewBackColor(Color.argb(80, 0, 0, 0));

          // With no stored entry, or with a stored preset name that is no longer among the preset
          // names (for example a deleted preset), the row shows the "no preset" text, which the
          // save path later treats as unassigned.
          CommonUtils.JsonEntry jsonEntry = CommonUtils.JsonEntry.findEntry(soundPresets, tag);
          if (jsonEntry == null) {
            viewWithDescription.setViewText(CommonUtils.getStringOrEmpty(R.string.device_sound_no_preset));
          }
          else if (jsonEntry.key.equals(tag)) {
            if (AndroidUtils.contains(contextItems, jsonEntry.value)) {
              viewWithDescription.setViewText(jsonEntry.value);
            } else {
              viewWithDescription.setViewText(CommonUtils.getStringOrEmpty(R.string.device_sound_no_preset));
            }
          }
        }

        // On a device without Bluetooth the constructor returns here, after the two fixed rows
        // have already been added.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // no bluetooth hardware on this device
        if (bluetoothAdapter == null) return;
        for (BluetoothDevice pairedDevice : bluetoothAdapter.getBondedDevices()) {
          // Only the audio/video and uncategorized major classes get a row; paired keyboards,
          // phones and other devices are skipped.
          int deviceClass = pairedDevice.getBluetoothClass().getMajorDeviceClass();
          if (deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO ||
                  deviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dpToPx(70));
            layoutParams.setMargins(marginPx, marginPx, marginPx, 0);
            ViewWithDescription viewWithDescription = new ViewWithDescription(ctx, null);
            viewWithDescription.setLayoutParams(layoutParams);
            viewWithDescription.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            viewWithDescription.setupViews(ViewWithDescription.ViewMode.ContextMenu, AndroidUtils.dpToPx(200));
            String deviceName = pairedDevice.getName();
            // Span boundary between the bold name and the dimmed address. A name "Buds" gives
            // length 4: bold covers indices 0 to 4, and the faint white span (alpha 30 of 255)
            // covers the newline and the address after it.
            int deviceNameLen = deviceName == null ? 1 : deviceName.length();
            SpannableString spannableString = new SpannableString(String.format(Locale.US, "%s\n%s", deviceName, pairedDevice.getAddress()));
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, deviceNameLen, 1);
            spannableString.setSpan(new ForegroundColorSpan(Color.argb(30, 255, 255, 255)), deviceNameLen, spannableString.length(), 0);
            viewWithDescription.setDescriptionText(spannableString);
            String tag = pairedDevice.getAddress();
            viewWithDescription.setTag(tag);
            viewWithDescription.setListener(sharedListener);
            parent.addView(viewWithDescription);
            viewWithDescription.setContextMenuItems(contextItems);
            viewWithDescription.setBackgroundColor(Color.argb(80, 0, 0, 0));
            viewWithDescription.setViewBackColor(Color.argb(80, 0, 0, 0));

            // Same lookup and fallback as the fixed rows, keyed by the device address.
            CommonUtils.JsonEntry jsonEntry = CommonUtils.JsonEntry.findEntry(soundPresets, tag);
            if (jsonEntry == null) {
              viewWithDescription.setViewText(CommonUtils.getStringOrEmpty(R.string.device_sound_no_preset));
            }
            else if (jsonEntry.key.equals(tag)) {
              if (AndroidUtils.contains(contextItems, jsonEntry.value)) {
                viewWithDescription.setViewText(jsonEntry.value);
              } else {
                viewWithDescription.setViewText(CommonUtils.getStringOrEmpty(R.string.device_sound_no_preset));
              }
            }
          }
        }
      }
      else if (settingsTab == SettingsPagerAdapter.SettingsTab.AMBIENT_NOISE) {
        inflater.inflate(R.layout.layout_settings_ambient, this, true);

        ambientSwitch = (Switch) findViewById(R.id.ambientSwitch);
        // The switch starts out mirroring whether the engine is playing. Its state is set before
        // the listener is attached, so this initial value does not open the dialog.
        ambientSwitch.setChecked(Engine.getInstance().isPlaying());
        ambientSwitch.setOnCheckedChangeListener(checkListener);

        // sampling rate
        clarityView = (ViewWithDescription) findViewById(R.id.clarityView);
        clarityView.setListener(sharedListener);
        clarityView.setContextMenuItems(Engine.SampleRateQuality.getLabels());
        clarityView.setViewText(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_AmbientNoiseClarity, String.class));

        // zoom control
        zoomView = (ViewWithDescription) findViewById(R.id.zoomView);
        zoomView.setListener(sharedListener);
        // The zoom is stored as a float scale but shown as a percentage: a stored 1.25 shows as
        // 125, and onSeekBarChanged divides by 100 to store it back.
        zoomView.setSeekbarValue(Math.round(Preferences.get(getContext()).get(Preferences.PrefKey.Settings_AmbientNoiseZoom, Float.class) * 100.0f));

        // volume control
        volumeView = (ViewWithDescription) findViewById(R.id.volumeView);
        volumeView.setListener(sharedListener);
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // The range and position come straight from AudioManager for the stream
        // Engine.getDefaultValue(), so seek values are that stream's volume steps, not
        // percentages.
        volumeView.setSeekbarMaxValue(audioManager.getStreamMaxVolume(Engine.getDefaultValue()));
        volumeView.setSeekbarValue(audioManager.getStreamVolume(Engine.getDefaultValue()));
      }
      else if (settingsTab == SettingsPagerAdapter.SettingsTab.SUPPORT) {
        // Every support button shares clickListener, which tells them apart by view identity.
        inflater.inflate(R.layout.layout_settings_about, this, true);

        shareLayout = (LinearLayout) findViewById(R.id.buttonShare);
        shareLayout.setOnClickListener(clickListener);

        rateLayout = (LinearLayout) findViewById(R.id.buttonRateUs);
        rateLayout.setOnClickListener(clickListener);

        supportContactLayout = (LinearLayout) findViewById(R.id.buttonSupportContact);
        supportContactLayout.setOnClickListener(clickListener);

        facebookLayout = (LinearLayout) findViewById(R.id.buttonFacebook);
        facebookLayout.setOnClickListener(clickListener);

        twitterLayout = (LinearLayout) findViewById(R.id.buttonTwitter);
        twitterLayout.setOnClickListener(clickListener);

        emailLayout = (LinearLayout) findViewById(R.id.buttonEmail);
        emailLayout.setOnClickListener(clickListener);

        loginLayout = (LinearLayout) findViewById(R.id.buttonLoginWithGoogle);
        loginLayout.setOnClickListener(clickListener);

        // This button is not kept in a field; clickListener matches it by its id instead.
        findViewById(R.id.manageSubscription).setOnClickListener(clickListener);

        copyUserIdLayout = (LinearLayout) findViewById(R.id.copyUserIdLayout);
        copyUserIdLayout.setOnClickListener(clickListener);
      }
    }

    ViewWithDescription.ChangeListener sharedListener = new ViewWithDescription.ChangeListener() {
      @Override
      public void onColorChanged(ViewWithDescription sender, int newColor) {
        // A background color change re-applies the blurred background on the main activity; seek
        // bar color changes refresh the player panel's seek bar.
        if (sender.equals(backColorView)) {
          Preferences.get(getContext()).set(Preferences.PrefKey.Settings_BackgroundColor, newColor, true);
          CommonUtils.applyBlurredBackground(MainActivity.getInstance());
        } else if (sender.equals(leftColorView)) {
          Preferences.get(getContext()).set(Preferences.PrefKey.Settings_SeekbarColorLeft, newColor, true);
          PanelMusicPlayer.getInstance().refreshSeekBar();
        } else if (sender.equals(rightColorView)) {
          Preferences.get(getContext()).set(Preferences.PrefKey.Settings_SeekbarColorRight, newColor, true);
          PanelMusicPlayer.getInstance().refreshSeekBar();
        }
      }

      @Override
      public void onMenuItemSelected(ViewWithDescription sender, String itemText, int itemTag, int itemPosition) {
        if (sender.equals(seekbarTypeView)) {
          Preferences.get(getContext()).set(Preferences.PrefKey.Settings_SeekbarType, itemText, true);
          PanelMusicPlayer.getInstance().refreshSeekBar();
        } else if (sender.equals(clarityView)) {
          Preferences.get(getContext()).set(Preferences.PrefKey.Settings_AmbientNoiseClarity, itemText, true);
        } else if (sender.getTag() != null) {
          // Rebuilds the whole mapping from every sibling row's current text instead of editing
          // one entry, so the stored JSON matches what the rows show. Rows showing "no preset" are
          // left out, which clears their mapping. This depends on the sender already displaying
          // the chosen item, because itemText itself is not used. Example: speaker "Bass", headset
          // unset, one Bluetooth row "Vocal" gives two entries. The 4 is only an initial capacity.
          ArrayList<CommonUtils.JsonEntry> entries = new ArrayList<>(4);

          ViewGroup viewGroup = (ViewGroup) sender.getParent();
          for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            // An exact class check, so other child views and any subclasses are skipped. Every row
            // built in the constructor carries a tag, so getTag() is non-null here.
            if (childView.getClass().equals(ViewWithDescription.class)) {
              ViewWithDescription viewWithDescription = (ViewWithDescription) childView;
              String tag = childView.getTag().toString();
              String viewText = viewWithDescription.getViewText();
              if (!viewText.equals(CommonUtils.getStringOrEmpty(R.string.device_sound_no_preset))) {
                entries.add(new CommonUtils.JsonEntry(tag, viewText));
              }
            }
          }
          String json = CommonUtils.JsonEntry.toJsonString(entries);
          Preferences.get(getContext()).set(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, json, true);
        }
      }

      @Override
      public void onSeekBarChanged(ViewWithDescription sender, int newValue, boolean fromUser, boolean isFinalValue) {
        if (sender.equals(transparencyView)) {
          // Transparency is written, and the background re-blurred, only for the final value of a
          // drag, so intermediate positions are never saved.
          if (isFinalValue) {
            Preferences.get(getContext()).set(Preferences.PrefKey.Settings_BackgroundColorTransparency, newValue, true);
            CommonUtils.applyBlurredBackground(MainActivity.getInstance());
          }
        } else if (sender.equals(zoomView)) {
          // Zoom is saved on every change as percent divided by 100, for example 80 becomes 0.8f.
          Preferences.get(getContext()).set(Preferences.PrefKey.Settings_AmbientNoiseZoom, (float) newValue / 100.f, true);
        } else if (sender.equals(volumeView)) {
          final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
          try {
            // Volume goes directly to the audio stream and is not kept in Preferences. The flag
            // suppresses the change sound and vibration, and any exception thrown by the call is
            // only logged.
            audioManager.setStreamVolume(Engine.getDefaultValue(), newValue, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
          } catch (Exception e) {
            CommonUtils.logException(e);
          }
        }
      }
    };

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The album-art setting is persisted, and the media session is updated so the lock screen
        // follows it. The ambient switch saves nothing; it only shows a dialog and keeps whatever
        // state the user toggled.
        if (buttonView.equals(albumArtCheckBox)) {
          Preferences.get(getContext()).set(Preferences.PrefKey.Settings_ShowAlbumArtOnLockScreen, isChecked, true);
          Engine.getInstance().updateMediaSession(true, false);
        } else if (buttonView.equals(ambientSwitch)) {
          CommonUtils.createResourceDialog(MainActivity.getInstance(),
                  R.string.coming_soon_title,
                  R.string.coming_soon_message,
                  R.string.ok,
                  null,
                  true);
        }
      }
    };

    OnClickListener clickListener = new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view.equals(shareLayout)) {
          shareApp(MainActivity.getInstance());
        } else if (view.equals(rateLayout)) {
          rateApp(MainActivity.getInstance());
        } else if (view.equals(supportContactLayout)) {
          addSupportContact(getContext());
        } else if (view.equals(facebookLayout)) {
          openFacebook(getContext());
        } else if (view.equals(twitterLayout)) {
          openTwitter(getContext());
        } else if (view.equals(emailLayout)) {
          PanelSettings.sendEmail(MainActivity.getInstance());
        } else if (view.equals(loginLayout)) {
          // Sign-in needs the main activity. The callback is stored on it before the account
          // picker starts.
          final MainActivity activity = MainActivity.getInstance();
          if (activity == null) {
            return;
          }

          activity.authCallback = new ResultCallback() {
            @Override
            public void onResult(Object[] object, Exception ex) {
              // The callback reads object[0] as the user id and does not look at ex, so its caller
              // must pass an array with a string first element.
              String userId = (String) object[0];
              // Look up the Play order stored for the chosen account
              DocumentReference docRef = FirebaseFirestore.getInstance().document("/db/Music3D/XPlayerUsers/" + userId);
              // Source.SERVER bypasses Firestore's local cache, so without a network connection
              // the task fails and the failure branch below runs.
              docRef.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                  if (task.isSuccessful()) {
                    DocumentSnapshot documentData = task.getResult();
                    if (documentData != null) {
                      String paymentOrderId = documentData.getString("OrderID");
                      // Only an order id starting with "GPA." counts as a purchase. A missing
                      // document gives a snapshot whose getString returns null, so it falls into
                      // the else branch below.
                      if (paymentOrderId != null && paymentOrderId.startsWith("GPA.")) {
                        String uniqueDeviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        // When the device id is non-empty and writeUniqueCode returns null, a
                        // dialog appears whose OK button exits the app, and the purchased flag is
                        // not set. A null or empty device id skips the write and goes straight to
                        // marking the app purchased.
                        if (uniqueDeviceId != null && uniqueDeviceId.length() > 0 && AppService.writeUniqueCode(uniqueDeviceId) == null) {
                          AndroidUtils.showSimpleDialog(MainActivity.getInstance(),
                                  getResources().getString(2131820990),
                                  getResources().getString(2131820944),
                                  null,
                                  AndroidUtils.DialogButtons.OkCancel,
                                  new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                      if (which != DialogInterface.BUTTON_POSITIVE) {
                                        return;
                                      }

                                      CommonUtils.exitApp(true);
                                    }
                                  });
                          return;
                        }

                        AppService.getInstance().purchased = true;
                        PanelHolder.refreshPanels();
                      }
                      else {
                        // A missing or non-matching order id, a null snapshot and a failed task
                        // each delete the op file, clear the purchased flag, refresh the panels
                        // and show a toast.
                        AppService.deleteOpFile();
                        AppService service = AppService.getInstance();
                        if (service != null) {
                          service.purchased = false;
                        }
                        PanelHolder.refreshPanels();
                        AndroidUtils.showToast(getContext(), getResources().getString(2131820689), Toast.LENGTH_LONG);
                      }
                    }
                    else {
                      AppService.deleteOpFile();
                      AppService service = AppService.getInstance();
                      if (service != null) {
                        service.purchased = false;
                      }
                      PanelHolder.refreshPanels();
                      AndroidUtils.showToast(getContext(), getResources().getString(2131820690), Toast.LENGTH_LONG);
                    }
                  }
                  else {
                    AppService.deleteOpFile();
                    AppService service = AppService.getInstance();
                    if (service != null) {
                      service.purchased = false;
                    }
                    PanelHolder.refreshPanels();
                    String message = getResources().getString(2131820958);
                    if (task.getException() != null) {
                      // Appends the exception text, giving "<message>: <exception message>".
                      message = String.format(Locale.US, "%s: %s", message, task.getException().getMessage());
                    }
                    AndroidUtils.showToast(getContext(), message, Toast.LENGTH_SHORT);
                  }
                }
              });
            }
          }; // activity.authCallback

          AccountPicker.AccountChooserOptions.Builder builder = new AccountPicker.AccountChooserOptions.Builder();
          // The chooser lists only Google accounts; its result returns to the activity under
          // request code 0x66.
          builder.setAllowableAccountsTypes(Collections.singletonList("com.google"));
          Intent intent = AccountPicker.newChooseAccountIntent(builder.build());
          ((FragmentActivity) activity).startActivityForResult(intent, 0x66);
        }
        else if (view.getId() == R.id.manageSubscription) {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW);
          // Opens the Play Store's account subscriptions page.
          browserIntent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
          MainActivity.getInstance().startActivity(browserIntent);
        }
        else if (view.equals(copyUserIdLayout)) {
          // Fetches the advertising id asynchronously. On success it copies "UserID: <id>" to the
          // clipboard under an empty label; on failure it logs the error and shows its message.
          CommonUtils.fetchAdvertisingId(getContext(), new ResultCallback() {
            @Override
            public void onResult(Object[] object, Exception ex) {
              if (ex == null) {
                AdvertisingIdClient.Info adInfo =  (AdvertisingIdClient.Info) object[0];
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", String.format(Locale.US, "UserID: %s", adInfo.getId()));
                clipboard.setPrimaryClip(clip);
                AndroidUtils.showToast(getContext(), "Your UserID Copied...", Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
              }
              else {
                CommonUtils.logException(ex);
                AndroidUtils.showToast(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
              }
            }
          });
        }
      }
    };
  }

  /**
   * Builds each page anew in instantiateItem and removes it in destroyItem, with no caching, so a
   * page that is rebuilt reloads its state from Preferences.
   */
  public static class SettingsPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    SettingsPagerAdapter() {
    }

    /**
     * Maps the position through tabId, while instantiateItem indexes values() by ordinal. The two
     * agree only while each tabId equals its ordinal, as holds for 0 to 3 here. The position must
     * be a known tabId.
     */
    public String titleFor(int position) {
      return SettingsTab.fromId(position).tabTitle;
    }

    public void destroyItem(ViewGroup container, int position, Object view) {
      container.removeView(((View) view));
    }

    @Override
    public int getCount() {
      return SettingsTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titleFor(position);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
      // The page view itself is returned as the page key, which is why isViewFromObject compares
      // by identity.
      RelativeLayout relativeLayout = new MyPage(viewGroup.getContext(), SettingsTab.values()[position]);
      viewGroup.addView(relativeLayout);
      return relativeLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      return view == o;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Titles are read from resources once, when the enum is first used, and are kept for the rest
     * of the process.
     */
    enum SettingsTab {

      APPEARANCE(0, CommonUtils.getStringOrEmpty(R.string.settings_tab_appearance)),
      AMBIENT_NOISE(1, CommonUtils.getStringOrEmpty(R.string.settings_tab_ambient_noise)),
      DEVICE_SPECIFIC_SOUND(2, CommonUtils.getStringOrEmpty(R.string.settings_tab_device_sound)),
      SUPPORT(3, CommonUtils.getStringOrEmpty(R.string.settings_tab_support));

      private int tabId;
      private String tabTitle;

      SettingsTab(int id, String title) {
        this.tabId = id;
        this.tabTitle = title;
      }

      /**
       * Linear search over the constants; returns null when no tabId matches.
       */
      static SettingsTab fromId(int id) {
        SettingsTab[] arr = SettingsTab.values();
        for (int i = 0; i < arr.length; i++) {
          if (arr[i].tabId == id) {
            return arr[i];
          }
        }
        return null;
      }
    }
  }
}

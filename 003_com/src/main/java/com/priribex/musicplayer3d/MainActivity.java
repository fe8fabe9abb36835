package com.priribex.musicplayer3d;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.UI.EmptyStatePanel;
import com.priribex.musicplayer3d.UI.MessagePopup;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PermissionExplanationPanel;
import com.priribex.musicplayer3d.UI.PlayerPanel;
import com.priribex.musicplayer3d.UI.SoundEffectsPanel;
import com.priribex.musicplayer3d.UI.StartupDescriptionView;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.ads.AdManager;
import base.BaseActivity;
import callback.AsyncCallback;
import security.RootDetector;

/**
 * Hosts the panel container, forwards every playback engine callback to the live panels, and
 * routes activity results by request code. Request codes 105 and 106 must match those in
 * openDocumentPicker and createDocument.
 */
public class MainActivity extends BaseActivity {

    /**
     * Static but weak, so other classes can reach the current activity without keeping a destroyed
     * one alive. It is set in onCreate and cleared in onDestroy.
     */
    private static WeakReference<MainActivity> activityRef;
    private boolean intentHandled = false;
    public PanelHolder panelHolder = null;

    /**
     * Returns null before onCreate, after onDestroy, or once the activity has been collected, so
     * callers must check the result.
     */
    public static MainActivity getInstance() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    /**
     * Acts on the current intent at most once. If the engine does not exist yet, it returns
     * without marking the intent handled. onResume and onInitialized (via retryIntent) call it
     * again, and onNewIntent re-arms it for a new intent.
     */
    private void handleIncomingIntent() {
        try {
            if (intentHandled) return;
            Intent intent = getIntent();
            if (intent == null || intent.getAction() == null) return;

            // Returning before the flag is set keeps the intent pending until the engine has been
            // created.
            if (PlaybackEngine.getInstanceOrNull() == null) return;

            // The flag is set before dispatching, so an exception thrown below still counts as
            // handled and the same intent is not retried.
            intentHandled = true;

            if (intent.getAction().equals(Intent.ACTION_MAIN) || intent.getAction().equals(Intent.ACTION_VIEW)) {
                if (intent.hasExtra("playstore")) {
                    UiUtils.openMarket(this, intent.getStringExtra("playstore"));
                } else if (intent.hasExtra("website")) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("website")));
                    startActivity(webIntent);
                } else if (intent.hasExtra("discount")) {
                    // The handler is created on the thread running this method, and the callback
                    // runs on that thread's looper.
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            PurchaseOptionsPanel.showPurchaseDialog(MainActivity.this);
                            return false;
                        }
                    });
                    // Shows the purchase dialog 5000 ms (5 s) after the intent is handled.
                    handler.sendEmptyMessageDelayed(0, 5000);
                } else if (intent.getType() != null) {
                    if (intent.getType().equals("openSoundEffectPanel")) {
                        if (!panelHolder.currentPanel.equals(SoundEffectsPanel.getInstance()))
                            panelHolder.showSoundEffect();
                    } else if (intent.getType().startsWith("audio/") || intent.getType().startsWith("video/")) {
                        Uri uri = intent.getData();
                        // DATA is one column name shared by all MediaStore media tables, so the
                        // Images constant still reads the file path of an audio or video item. A
                        // null cursor skips playback silently.
                        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        if (cursor != null) {
                            try {
                            if (cursor.moveToFirst()) {
                                String filePath = cursor.getString(0);
                                File file = new File(filePath);
                                if (file.exists()) {
                                    // Example: "/storage/Music/b.mp3" gives parentPath
                                    // "/storage/Music".
                                    String parentPath = filePath.substring(0, filePath.lastIndexOf('/'));

                                    final ArrayList<String> list = new ArrayList<>(10);

                                    // Collects the names of all audio and video files in the same folder
                                    File parent = new File(parentPath);
                                    // The filter always returns false, so listFiles returns
                                    // nothing useful. It is used only to visit each entry and
                                    // collect bare file names (not full paths) into list.
                                    parent.listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(File pathname) {
                                            String path = pathname.getAbsolutePath();
                                            // With no '.' in the path, pos is -1 and ext becomes
                                            // the whole path. A trailing '.' gives an empty ext,
                                            // which is rejected below.
                                            int pos = path.lastIndexOf('.');
                                            String ext = path.substring(pos + 1);
                                            if (ext.length() <= 0)
                                                return false;

                                            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                            String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

                                            if (mimeType != null && mimeType.length() > 0)
                                                if (mimeType.startsWith("audio/") || mimeType.startsWith("video/"))
                                                    list.add(pathname.getName());

                                            return false;
                                        }
                                    });

                                    // Orders the names case-insensitively, e.g. "a.mp3", "B.mp3",
                                    // "c.mp3", so the playlist follows folder order regardless of
                                    // letter case.
                                    Collections.sort(list, new Comparator<String>() {
                                        @Override
                                        public int compare(String o1, String o2) {
                                            return o1.compareToIgnoreCase(o2);
                                        }
                                    });

                                    // -1 when the opened file was not collected, for example when
                                    // MimeTypeMap has no audio or video type for its extension.
                                    int lastIndex = list.indexOf(file.getName());
                                    PlaybackEngine.getInstanceOrNull().loadPlaylist(parentPath, list, lastIndex, file.getName(), false, true);
                                }
                            }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure while handling the intent is logged and shown as a toast with the
            // exception message, so the activity is never taken down.
            AppUtils.logException(ex);
            UiUtils.showToast(getApplicationContext(), "Error ::: " + ex.getMessage(), 1);
        }
    }

    /**
     * Shows the follow-page prompt at most once per 24 hours. Ticking the checkbox stores
     * Long.MAX_VALUE, which makes the difference below negative, so the prompt never appears
     * again.
     */
    public void showFollowFacebookPageDialog() {
        Settings2 settings = Settings2.getInstance(this);
        Settings2.PreferenceKey key = Settings2.PreferenceKey.LastRequestDateToLikeAndFollowFacebookPage;
        Long lastRequestTimestamp = settings.read(key, Long.class);

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the int product does not
        // overflow.
        if (System.currentTimeMillis() - lastRequestTimestamp > 24 * 60 * 60 * 1000) {
            View view = getLayoutInflater().inflate(R.layout.follow_facebook_page, null, false);
            CheckBox checkBox = view.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Settings2.getInstance(MainActivity.this)
                                .write(Settings2.PreferenceKey.LastRequestDateToLikeAndFollowFacebookPage, Long.MAX_VALUE, true);
                    }
                }
            });
            Dialog dialog = UiUtils.showCustomDialog(this, null, null,
                    view, UiUtils.DialogButtons.OkCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    SettingsPanel.openFacebookPage(MainActivity.this);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    });
            dialog.setCanceledOnTouchOutside(false);

            // Written as soon as the dialog is shown, before the user can tick the box. A later
            // tick's Long.MAX_VALUE therefore overwrites this timestamp.
            Settings2.getInstance(this).write(key, System.currentTimeMillis(), true);
        }
    }

    /**
     * Opens the system save dialog. The chosen name is kept so that request 106 in
     * onActivityResult can export under it.
     */
    public void createDocument(String fileName) {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            // The result arrives later in onActivityResult, so the title has to outlive this call.
            pendingDocumentTitle = fileName;
            startActivityForResult(intent, 106);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }


    /**
     * Two chained non-cancelable dialogs. OK on the first either exits (no live activity) or
     * offers another app; OK on the second opens its store page and exits.
     */
    public void showEmptyLibraryWarning() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.empty_library_warning_title).setMessage(R.string.empty_library_warning_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The current instance is looked up rather than captured, because the dialog can
                // outlive the activity that created it.
                if (MainActivity.getInstance() == null)
                    AppUtils.exitApp(true);
                else {
                    final AlertDialog onlineAppDialog = new AlertDialog.Builder(MainActivity.getInstance()).setTitle(R.string.try_online_app).setMessage(R.string.try_online_app_description).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity activity = MainActivity.getInstance();
                            if (activity != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.internetradio"));
                                activity.startActivity(intent);
                                AppUtils.exitApp(true);
                            }
                        }
                    }).setCancelable(false).create();
                    onlineAppDialog.show();
                }
            }
        }).setCancelable(false).create();
        dialog.show();
    }

    public void openDocumentPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*"});
            startActivityForResult(intent, 105);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * 100 and 101 are accepted and ignored. 102 is an account pick, 103 the overlay permission
     * screen, 105 preset import and 106 preset export.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                break;
            case 101:
                break;
            case 102: {
                if (resultCode == RESULT_OK) {
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (authCallback != null) {
                        authCallback.onResult(new Object[]{email}, null);
                        // Cleared after one delivery so the same callback never fires twice.
                        authCallback = null;
                    }
                }
            }
            break;
            case 103: {
                // canDrawOverlays exists only from API 23 (M). Below that, the callback is neither
                // called nor cleared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (overlayPermissionCallback != null) {
                        // The permission is read back directly rather than taken from resultCode.
                        overlayPermissionCallback.onResult(new Boolean[]{Settings.canDrawOverlays(getApplicationContext())}, null);
                        overlayPermissionCallback = null;
                    }
                }
            }
            break;
            case 105:
                if (resultCode == RESULT_OK && data != null) {
                    SoundEffectManager.importPreset(getApplicationContext(), data.getData());
                }
                break;
            case 106:
                if (resultCode == RESULT_OK && data != null) {
                    SoundEffectManager.exportPreset(getApplicationContext(), pendingDocumentTitle, data.getData());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.logCrashlyticsMessage("onBackPressed");
        // super is not called, so back never finishes the activity by default. PanelHolder decides
        // everything.
        panelHolder.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that callbacks triggered during the rest of onCreate can find this activity
        // through getInstance.
        activityRef = new WeakReference<>(this);

        AppUtils.logCrashlyticsMessage("onCreate");
        AppUtils.fetchAdvertisingId(this, new AsyncCallback() {
            @Override
            public void onResult(Object[] results, Exception exception) {
                if (exception == null) {
                    try {
                        AdvertisingIdClient.Info info = (AdvertisingIdClient.Info) results[0];
                        FirebaseCrashlytics.getInstance().setUserId(info.getId());
                        UiUtils.logInfoFormat("AD-ID = %s", info.getId());
                    } catch (Exception ex) {
                        AppUtils.logExceptionWithKeys("Can't set FirebaseCrashlytics UserID", ex, null);
                    }
                } else
                    AppUtils.logExceptionWithKeys("Can't set FirebaseCrashlytics UserID", exception, null);
            }
        });

        AdManager.initialize(this);

        UiUtils.Size baseScreenSize = UiUtils.getScreenSize(getApplicationContext());
        // Records the starting orientation. A square screen (width == height) counts as portrait.
        Settings2.getInstance(MainActivity.this).write(Settings2.PreferenceKey.UiOrientationPortrait, baseScreenSize.width <= baseScreenSize.height, true);

        getApplicationContext().setTheme(R.style.AppTheme);

        Window window = getWindow();
        // Translucent status and navigation bars let the layout draw behind the system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.activity_main);

        panelHolder = findViewById(R.id.panelholder);
        // A recreated activity must handle its intent afresh.
        intentHandled = false;

        // The app refuses to run on debuggable builds, with ADB enabled, on rooted devices or on emulators
        final boolean isDebuggable = (0 != (AppUtils.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // Defaults to 0 (disabled) when the setting is absent.
        final boolean adbEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        RootDetector rootDetector = new RootDetector(this);
        final boolean isRooted = rootDetector.isRooted();
        final boolean isEmulator = AppUtils.isEmulator();

        if (isDebuggable || adbEnabled || isRooted || isEmulator) {
            AppUtils.logException(new Exception("temp.."));
            // The message names the first matching cause, in the order debuggable, ADB, root,
            // emulator. The 0 branch is never reached because one of them is true here.
            Dialog dialog = AppUtils.createAlertDialog(this, R.string.app_will_not_start, (
                    isDebuggable ? R.string.app_will_not_start_cause_debug :
                            adbEnabled ? R.string.app_will_not_start_cause_adb :
                                    isRooted ? R.string.app_will_not_start_cause_root :
                                            isEmulator ? R.string.app_will_not_start_cause_emulator :
                                                    0
            ), R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With ADB on, developer settings are opened before exiting, if some activity
                    // can resolve that intent.
                    if (adbEnabled) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            if (intent.resolveActivity(getPackageManager()) != null)
                                startActivity(intent);
                        } catch (Exception ignore) {
                        }
                    }
                    AppUtils.exitApp(true);
                }
            }, false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            // Stops onCreate here, so neither the service nor the panels are started.
            return;
        }

        // Three paths: the service or engine is missing (start-up flow), both exist on a fresh
        // launch (splash plus panels), or both exist after recreation (restore from the last
        // engine event).
        AppService service = AppService.getInstance();
        if (service == null || PlaybackEngine.getInstanceOrNull() == null) {
            // A running service without an engine is stopped and cleared, so the next start
            // creates both together.
            if (service != null && PlaybackEngine.getInstanceOrNull() == null) {
                AppService.stop();
                AppService.clearInstance();
            }

            // The splash is shown only on first creation, not when restoring saved state.
            if (savedInstanceState == null)
                panelHolder.showSplash();

            if (!Settings2.getInstance(MainActivity.this)
                    .read(Settings2.PreferenceKey.AppIntroShown, Boolean.class).booleanValue()) {
                // The intro appears until the user confirms it once. The flag is persisted in
                // onGotIt.
                panelHolder.showIntro(UiUtils.AnimationType.LEFT, 1000, 500, true, new StartupDescriptionView.OnGotItListener() {
                    @Override
                    public void onGotIt(StartupDescriptionView view) {
                        Settings2.getInstance(MainActivity.this)
                                .write(Settings2.PreferenceKey.AppIntroShown, true, true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.hasAllPermissions())
                            panelHolder.showPermission(UiUtils.AnimationType.UP, 0, 500, true);
                        else
                            AppService.start(getApplicationContext(), null);
                    }
                });
            } else {
                if (PermissionHelper.hasAllPermissions())
                    panelHolder.showPermission(UiUtils.AnimationType.LEFT, 0, 500, true);
                else
                    AppService.start(getApplicationContext(), null);
            }
        } else if (savedInstanceState == null) {
            panelHolder.showSplash();
            panelHolder.initPanels();
        } else {
            PlaybackEngine.PlaybackEvent lastEvent = PlaybackEngine.getInstanceOrNull().getLastEvent();
            // After an empty-queue event, the empty-state panel replaces the normal panels and
            // onCreate returns early.
            if (lastEvent != null && lastEvent.type == PlaybackEngine.PlaybackEvent.EventType.EMPTY_QUEUE) {
                panelHolder.showMiscellaneous(EmptyStatePanel.EmptyStateType.EMPTY_FILE_LIST);
                return;
            } else
                panelHolder.initPanels();
        }
        AppUtils.logCrashlyticsMessage("onCreate.....");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so getInstance stops returning this activity.
        activityRef = null;

        AdManager.destroy();

        AppUtils.logCrashlyticsMessage("onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent. Resetting the flag lets the onResume
        // that follows process it.
        setIntent(intent);
        intentHandled = false;
    }

    public AsyncCallback authCallback = null;
    public AsyncCallback overlayPermissionCallback = null;

    @Override
    protected void onPause() {
        // Set before super so code running during pause already sees the activity as paused.
        paused = true;
        super.onPause();

        AppUtils.logCrashlyticsMessage("onPause");

        AdManager.pauseAds(this);
        PlaybackEngine engine = PlaybackEngine.getInstanceOrNull();
        if (engine != null) {
            // The threshold is 5 while in the background and 1.5 in onResume.
            engine.setSeekThreshold(5f);
        }

        AppUtils.logCrashlyticsMessage("onPause.....");
    }

    public boolean paused = false;

    /**
     * Fans each engine callback out to every non-null panel. Each panel must implement
     * PlaybackListener, or the cast throws ClassCastException.
     */
    PlaybackEngine.PlaybackListener playerListener = new PlaybackEngine.PlaybackListener() {
        @Override
        public void onReset() {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onReset();
            }
        }

        @Override
        public void onSoundEffectChanged(boolean isEnabled, String type, Integer value, Class clazz) {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onSoundEffectChanged(isEnabled, type, value, clazz);
            }
        }

        @Override
        public void onNormalizeProgress(String path, int percentage) {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onNormalizeProgress(path, percentage);
            }
        }

        @Override
        public void onRepeatModeChanged(PlaybackEngine.RepeatMode repeatMode) {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onRepeatModeChanged(repeatMode);
            }
        }

        @Override
        public void onTrackClosed(String path) {
            AppUtils.logCrashlyticsMessage("OnFileClosed");

            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onTrackClosed(path);
            }

            AppUtils.logCrashlyticsMessage("OnFileClosed....");
        }

        @Override
        public void onShuffleChanged(PlaybackEngine.ShuffleMode shuffleMode) {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onShuffleChanged(shuffleMode);
            }
        }

        @Override
        public void onPlayStateChanged(String path, boolean isPlaying) {
            AppUtils.logCrashlyticsMessage("OnPlayingOrPaused isPlaying=%s", isPlaying);

            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onPlayStateChanged(path, isPlaying);
            }

            AppUtils.logCrashlyticsMessage("OnPlayingOrPaused isPlaying=%s.....", isPlaying);
        }

        @Override
        public void onTrackInfo(PlaybackEngine.TrackInfo trackInfo) {
            AppUtils.logCrashlyticsMessage("OnFileOpened %s", trackInfo.filePath);

            ViewGroup[] panels;

            // When no panel exists yet, the first track info builds the panels instead of being
            // forwarded to them.
            if (PlayerPanel.getInstance() == null && MusicLibraryPanel.getInstance() == null && SoundEffectsPanel.getInstance() == null && SettingsPanel.getInstance() == null) {
                panelHolder.initPanels();
            } else {
                panels = PanelHolder.getPanels();
                for (int i = 0; i < panels.length; i++) {
                    if (panels[i] != null)
                        ((PlaybackEngine.PlaybackListener) panels[i]).onTrackInfo(trackInfo);
                }
            }
            // The blurred background is refreshed for every opened track.
            AppUtils.setBlurredBackground(getInstance());
            AppUtils.logCrashlyticsMessage("OnFileOpened.....");
        }

        @Override
        public void onInitialized() {
            AppUtils.logCrashlyticsMessage("OnEngineInitialized");

            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onInitialized();
            }

            // handleIncomingIntent returns early while the engine is missing, so the pending
            // intent is retried once the engine reports it is ready.
            retryIntent(MainActivity.this);

            AppUtils.logCrashlyticsMessage("OnEngineInitialized.....");
        }

        @Override
        public void onBusyChanged(boolean isBusy) {
            AppUtils.logCrashlyticsMessage("OnQueueChanged");

            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onBusyChanged(isBusy);
            }

            AppUtils.logCrashlyticsMessage("OnQueueChanged......");
        }

        @Override
        public void onSeekbarSamples(String path, boolean isLeft, int averageRms, short[] samples, int rmsLength) {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onSeekbarSamples(path, isLeft, averageRms, samples, rmsLength);
            }
        }

        @Override
        public void onPositionChanged(String path, long currentPosition, long totalDuration) {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null)
                    ((PlaybackEngine.PlaybackListener) panels[i]).onPositionChanged(path, currentPosition, totalDuration);
            }
        }

        @Override
        public void onEvent(PlaybackEngine.PlaybackEvent playbackEvent) {
            // EMPTY_QUEUE switches to the empty-state panel and DeviceOffLine prompts for
            // purchase. All other events go to the panels and are queued in the message popup.
            if (playbackEvent.type == PlaybackEngine.PlaybackEvent.EventType.EMPTY_QUEUE)
                panelHolder.showMiscellaneous(EmptyStatePanel.EmptyStateType.EMPTY_FILE_LIST);
            else if (playbackEvent.type == PlaybackEngine.PlaybackEvent.EventType.DeviceOffLine) {
                // Purchased users never see the offline prompt.
                if (AppService.getInstance().purchased) return;

                Dialog dialog = AppUtils.createAlertDialog(MainActivity.getInstance(), R.string.device_offline, R.string.device_offline_description, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PurchaseOptionsPanel.showPurchaseDialog(getInstance());
                    }
                }, false);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                ViewGroup[] panels = PanelHolder.getPanels();
                for (int i = 0; i < panels.length; i++) {
                    if (panels[i] != null)
                        ((PlaybackEngine.PlaybackListener) panels[i]).onEvent(playbackEvent);
                }
                MessagePopup popup = MessagePopup.getInstance();
                popup.addEvent(playbackEvent);
                popup.show(panelHolder, "Error Messages");
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionHelper.REQUEST_CODE_STORAGE) {
            // A result with fewer entries than required, such as an empty array from an
            // interrupted request, is ignored.
            if (grantResults.length < PermissionHelper.getRequiredPermissions().length)
                return;

            if (PermissionExplanationPanel.getInstance() != null)
                PermissionExplanationPanel.getInstance().updatePermissionStates();

            boolean allPermissionGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    allPermissionGranted = false;
                    break;
                }
            }
            // The service starts only when no permission was denied. Otherwise the user stays on
            // the permission panel.
            if (allPermissionGranted) {
                AppService.start(MainActivity.getInstance(), null);
            }
        } else if (requestCode == PermissionHelper.REQUEST_CODE_SINGLE) {
            if (PermissionHelper.pendingCallback != null) {
                // Only the first permission of a single request is reported to the pending
                // callback.
                PermissionHelper.pendingCallback.onPermissionResult(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();

        AppUtils.logCrashlyticsMessage("onResume");

        AdManager.resumeAds(this);

        // Intents are handled here only once the engine exists. Otherwise onInitialized retries
        // them.
        if (PlaybackEngine.getInstanceOrNull() != null)
            handleIncomingIntent();

        PlaybackEngine engine = PlaybackEngine.getInstanceOrNull();
        if (engine != null) {
            engine.setSeekThreshold(1.5f);
        }

        // Past this point in time the build asks for an update and closes
        final long DATE = 1789410600000L;
        // Checked on every resume. Once the time has passed, the non-cancelable dialog sends the
        // user to the store and exits on every launch.
        if (System.currentTimeMillis() >= DATE) {
            Dialog dialog = AppUtils.createAlertDialog(this, R.string.update_required, R.string.update_required_message, R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingsPanel.rateApp(MainActivity.this);
                    AppUtils.exitApp(true);
                }
            }, false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        // If the video player activity still exists, it is brought back to the front whenever this
        // activity resumes.
        if (VideoPlayerViewActivity.getInstance() != null) {
            startActivity(new Intent(getApplicationContext(), VideoPlayerViewActivity.class));
        }

        AppUtils.logCrashlyticsMessage("onResume....");
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppUtils.logCrashlyticsMessage("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppUtils.logCrashlyticsMessage("onStop");
    }

    /**
     * Static entry point used by the engine listener to re-run intent handling on a given
     * activity.
     */
    static void retryIntent(MainActivity ref) {
        ref.handleIncomingIntent();
    }


    /**
     * Holds the name passed to the most recent createDocument, until request 106 returns.
     */
    private String pendingDocumentTitle = "";
}

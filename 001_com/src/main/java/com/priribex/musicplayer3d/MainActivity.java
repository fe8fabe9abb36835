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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.scottyab.rootbeer.RootBeer;
import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.Engine.EngineListener;
import com.priribex.musicplayer3d.Engine.PlayerError;
import com.priribex.musicplayer3d.Engine.PlayerError.ErrorType;
import com.priribex.musicplayer3d.Engine.RepeatMode;
import com.priribex.musicplayer3d.Engine.ShuffleMode;
import com.priribex.musicplayer3d.Preferences.PrefKey;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PanelIntro;
import com.priribex.musicplayer3d.UI.PanelMiscellaneous;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.UI.PanelPermissionExplanation;
import com.priribex.musicplayer3d.UI.PanelSoundEffects;
import com.priribex.musicplayer3d.UI.TrackListPopup;
import com.priribex.musicplayer3d.ads.AdManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Single activity that hosts all UI panels in panelHolder and forwards engine events to them. A
 * weak static reference lets other code reach it through getInstance.
 */
public class MainActivity extends AppActivity
{
    private boolean intentHandled = false;
    public boolean paused = false;

    public PanelHolder panelHolder = null;

    /**
     * Weak, so this static field never keeps a destroyed activity reachable. It is also cleared in
     * onDestroy.
     */
    private static WeakReference<MainActivity> activityRef;

    /**
     * Returns null before the first onCreate, after onDestroy, or once the activity is collected,
     * so callers must check the result.
     */
    public static MainActivity getInstance()
    {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * One-shot callback. onActivityResult invokes it at most once and then clears it, so a later
     * result cannot reach a stale caller.
     */
    public ResultCallback authCallback = null;

    public ResultCallback overlayCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before the device check below, so getInstance works even when that check stops
        // startup early.
        activityRef = new WeakReference<>(this);

        CommonUtils.logCrashlyticsMessage("onCreate");

        // Use the advertising ID as the Crashlytics user ID
        CommonUtils.fetchAdvertisingId(this, (r, e) ->
        {
            if(e == null)
            {
                try
                {
                    // r[0] is expected to be an AdvertisingIdClient.Info. Any other type throws
                    // here, and the catch below reports it.
                    AdvertisingIdClient.Info info = (AdvertisingIdClient.Info)r[0];
                    FirebaseCrashlytics.getInstance().setUserId(info.getId());
                    AndroidUtils.logInfoFormat("AD-ID = %s", info.getId());
                }
                catch (Exception ex)
                {
                    CommonUtils.reportError("Can't set FirebaseCrashlytics UserID", ex, null);
                }
            }
            else CommonUtils.reportError("Can't set FirebaseCrashlytics UserID", e, null);
        });

        AdManager.init(this);

        AndroidUtils.Size size = AndroidUtils.getScreenSize(getApplicationContext());
        // Orientation is derived from raw size, so a square screen (width == height) counts as
        // portrait.
        Preferences.get(this).write(PrefKey.UiOrientationPortrait, size.width <= size.height, true);

        getApplicationContext().setTheme(R.style.AppTheme);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Must run before findViewById, otherwise panelHolder would be null.
        setContentView(R.layout.activity_main);

        panelHolder = findViewById(R.id.panelHolder);

        // Cleared so the launch intent is processed once the engine exists, either from onResume
        // or onTrackOpening.
        intentHandled = false;

        boolean debugAllowed = (CommonUtils.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // A missing setting reads as the default 0, which counts as ADB disabled.
        boolean adbEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        boolean rooted = new RootBeer(this).isRooted();
        boolean emulator = CommonUtils.isEmulator();

        // Refuse to run on debuggable, ADB-enabled, rooted or emulated devices
        if(debugAllowed || adbEnabled || rooted || emulator)
        {
            CommonUtils.logException(new Exception("temp.."));

            // Only the first matching reason is shown, in the order debuggable, ADB, rooted,
            // emulator.
            Dialog dialog = CommonUtils.createResourceDialog(this, R.string.dialog_title_sorry
                , debugAllowed ? R.string.msg_debugger_detected
                    : (adbEnabled ? R.string.msg_abd_detected
                        : (rooted ? R.string.msg_rooted : (emulator ? R.string.msg_emulator : 0))), R.string.ok
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // For ADB only, the developer settings screen is opened before exiting.
                        // resolveActivity avoids starting an intent that nothing handles. Any
                        // failure is swallowed, so the app still exits.
                        if(adbEnabled)
                        {
                            try
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                if (intent.resolveActivity(getPackageManager()) != null)
                                {
                                    startActivity(intent);
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        }

                        CommonUtils.exitApp(true);
                    }
                }
                , false);
            // Both cancel paths are disabled, so the only way out is the button, which exits the
            // app.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();

            // Skips service, engine and panel setup entirely.
            return;
        }

        // Cold-start path: the service, the engine or both are missing. A service left running
        // without an engine is stopped and cleared, so startWithAction starts a fresh one.
        if (AppService.getInstance() == null || Engine.getInstance() == null)
        {
            if (AppService.getInstance() != null && Engine.getInstance() == null)
            {
                AppService.stopServiceIfRunning();
                AppService.clearInstance();
            }
            // The splash shows only on a fresh launch, not when the activity is recreated with
            // saved state.
            if (savedInstanceState == null) panelHolder.showSplashScreen();

            // The flag is written only when the intro finishes, so a user who leaves mid-intro
            // sees it again on the next launch.
            if (!Preferences.get(this).read(PrefKey.AppIntroShown, Boolean.class))
            {
                panelHolder.showIntro(AndroidUtils.AnimationType.LEFT, 1000, 500, true
                    , new PanelIntro.IntroListener()
                    {
                        @Override
                        public void onIntroDone(PanelIntro introPanel)
                        {
                            Preferences.get(MainActivity.this).write(PrefKey.AppIntroShown, Boolean.TRUE, true);

                            // Below API 23 the service is started straight away without the
                            // permission panel.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && PermissionHelper.hasStoragePermission())
                            {
                                panelHolder.showPermissionExplanation(AndroidUtils.AnimationType.UP, 0, 500, true);
                            }
                            else AppService.startWithAction(getApplicationContext(), null);
                        }
                    });
            }
            else
            {
                if (PermissionHelper.hasStoragePermission())
                {
                    panelHolder.showPermissionExplanation(AndroidUtils.AnimationType.LEFT, 0, 500, true);
                }
                else AppService.startWithAction(getApplicationContext(), null);
            }
        }
        else
        {
            // Engine already running. A fresh launch shows the splash. On recreation, an engine
            // left with an EMPTY_QUEUE error shows the empty-list panel instead of the main panels
            // and ends onCreate there.
            if (savedInstanceState == null) panelHolder.showSplashScreen();
            else
            {
                PlayerError playerError = Engine.getInstance().getLastError();
                if (playerError != null && playerError.type == PlayerError.ErrorType.EMPTY_QUEUE)
                {
                    panelHolder.showMiscellaneous(PanelMiscellaneous.PanelType.EMPTY_FILE_LIST);
                    return;
                }
            }

            panelHolder.showMainPanels();
        }

        CommonUtils.logCrashlyticsMessage("onCreate.....");
    }

    @Override
    protected void onResume()
    {
        // Cleared before super.onResume so the flag is already false for the rest of the resume
        // work.
        paused = false;
        super.onResume();

        CommonUtils.logCrashlyticsMessage("onResume");

        AdManager.onResume(this);

        // The launch intent needs the engine. If it is absent here, onTrackOpening handles the
        // intent later.
        if (Engine.getInstance() != null) handleLaunchIntent();

        // Paired with onPause, which raises this to 5.0 while the activity is in the background.
        if(Engine.getInstance() != null) Engine.getInstance().setPreBufferFromPercent(1.5f);

        // Show the paid-version dialog once the fixed cutoff time has passed
        if(System.currentTimeMillis() >= 1657132200000L)
        {
            // Checked on every resume, so once the cutoff has passed this dialog reappears each
            // time. Its only button calls PanelSettings.rateApp and then exits.
            Dialog dialog = CommonUtils.createResourceDialog(MainActivity.this, R.string.title_paid_version
                , R.string.msg_paid_version, R.string.get_paid_version
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PanelSettings.rateApp(MainActivity.this);
                        CommonUtils.exitApp(true);
                    }
                }
                , false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        // A surviving video player activity is brought back to the front whenever this activity
        // resumes.
        if(VideoPlayerViewActivity.getInstance() != null) startActivity(new Intent(getApplicationContext(), VideoPlayerViewActivity.class));

        CommonUtils.logCrashlyticsMessage("onResume....");
    }

    @Override
    protected void onPause()
    {
        // Set before super.onPause, mirroring onResume.
        paused = true;
        super.onPause();

        CommonUtils.logCrashlyticsMessage("onPause");

        AdManager.onPause(this);

        if(Engine.getInstance() != null) Engine.getInstance().setPreBufferFromPercent(5.0f);

        CommonUtils.logCrashlyticsMessage("onPause.....");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        CommonUtils.logCrashlyticsMessage("onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        CommonUtils.logCrashlyticsMessage("onStop");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // From here on, getInstance returns null.
        activityRef = null;

        AdManager.destroy();

        CommonUtils.logCrashlyticsMessage("onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes handleLaunchIntent read the new intent. Clearing the flag lets the next
        // onResume process it.
        setIntent(intent);

        intentHandled = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == PermissionHelper.REQUEST_WRITE_STORAGE)
        {
            // The service starts only if at least as many results as required permissions arrive
            // and none is denied. A cancelled request delivers empty arrays, so it fails this
            // check whenever any permission is required.
            if (grantResults.length >= PermissionHelper.requiredPermissions().length)
            {
                // Icons refresh before the denial check, so partial grants still update the panel.
                if (PanelPermissionExplanation.getInstance() != null) PanelPermissionExplanation.getInstance().refreshPermissionIcons();

                boolean result = true;
                for (int i = 0; i < grantResults.length; i++)
                {
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        result = false;
                        break;
                    }
                }

                if(result == true) AppService.startWithAction(MainActivity.getInstance(), null);
            }
        }
        else if (requestCode == PermissionHelper.REQUEST_SINGLE_PERMISSION)
        {
            if (PermissionHelper.callback != null && grantResults.length > 0 && permissions.length > 0)
            {
                // Only the first permission's outcome is reported to the callback.
                boolean result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                PermissionHelper.callback.onPermissionResult(permissions[0], result);
            }
        }
    }

    /**
     * Acts on the current launch intent at most once. The flag is set before dispatch, so a
     * failure or a second call (onResume and onTrackOpening both call this) never repeats it. Any
     * exception is logged and shown in a toast.
     */
    private void handleLaunchIntent()
    {
        try
        {
            if (intentHandled) return;

            Intent intent = getIntent();
            // These returns leave the flag unset, so a later call can still process the intent
            // once the engine exists.
            if (intent == null || intent.getAction() == null) return;
            if (Engine.getInstance() == null) return;

            intentHandled = true;

            // Only the first match is handled, in this order: playstore extra, website extra,
            // discount extra, then the intent type.
            if (intent.getAction().equals(Intent.ACTION_MAIN) || intent.getAction().equals(Intent.ACTION_VIEW))
            {
                if (intent.hasExtra("playstore"))
                {
                    AndroidUtils.openMarket(this, intent.getStringExtra("playstore"));
                }
                else if (intent.hasExtra("website"))
                {
                    Uri websiteUri = Uri.parse(intent.getStringExtra("website"));
                    String scheme = websiteUri.getScheme();
                    // Only http and https links are opened. Any other scheme is silently ignored.
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    {
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW, websiteUri);
                        websiteIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(websiteIntent);
                    }
                }
                else if (intent.hasExtra("discount"))
                {
                    // The Handler uses the calling thread's looper. The purchase panel appears
                    // 5000 ms later, whether or not the activity is still in front.
                    new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            PanelPurchaseOption.show(MainActivity.this);
                            return false;
                        }
                    }).sendEmptyMessageDelayed(0, 5000);
                }
                else if (intent.getType() != null)
                {
                    // An app-defined type string checked before the MIME prefixes.
                    if(intent.getType().equals("openSoundEffectPanel"))
                    {
                        if(panelHolder.panels.equals(PanelSoundEffects.getInstance()) == false) panelHolder.showSoundEffects();
                    }
                    else if(intent.getType().startsWith("audio/") || intent.getType().startsWith("video/"))
                    {
                        Uri uri = intent.getData();

                        // Single-column projection, so column index 0 below is DATA.
                        final String[] projection = {MediaStore.Audio.Media.DATA};

                        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

                        if (cursor != null)
                        {
                            try
                            {
                            if (cursor.moveToFirst())
                            {
                                int column_index = 0;
                                String songPath = cursor.getString(column_index);
                                File file = new File(songPath);

                                // If the path does not exist on disk, the intent ends here with no
                                // message.
                                if (file.exists())
                                {
                                    // For example, "/music/a/song.mp3" gives the folder "/music/a"
                                    // and the name "song.mp3".
                                    String filePath = songPath.substring(0, songPath.lastIndexOf('/'));
                                    String songName = file.getName();

                                    final ArrayList<String> listFiles = new ArrayList<String>(10);

                                    // Collect the names of all audio and video files in the same folder
                                    File folder = new File(filePath);
                                    // The filter returns false for every file. Names are collected
                                    // into listFiles as a side effect, and the array returned by
                                    // listFiles is not used.
                                    folder.listFiles(new FileFilter()
                                    {
                                        @Override
                                        public boolean accept(File fl)
                                        {
                                            String filePath = fl.getAbsolutePath();
                                            // For example, "a.mp3" gives "mp3". A name without a
                                            // dot gives the whole name, because lastIndexOf
                                            // returns -1 and -1 + 1 = 0.
                                            String fileExt = filePath.substring(filePath.lastIndexOf('.') + 1);

                                            if (fileExt.length() > 0)
                                            {
                                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                                String mimeType = mime.getMimeTypeFromExtension(fileExt);
                                                if (mimeType != null && mimeType.length() > 0 && (mimeType.startsWith("audio/") || mimeType.startsWith("video/")))
                                                {
                                                    listFiles.add(fl.getName());
                                                }
                                            }

                                            return false;
                                        }
                                    });

                                    // Case-insensitive order, so "b.mp3" sorts before "C.mp3".
                                    Collections.sort(listFiles, new Comparator<String>()
                                    {
                                        @Override
                                        public int compare(String filePath1, String filePath2)
                                        {
                                            return filePath1.compareToIgnoreCase(filePath2);
                                        }
                                    });

                                    // This is -1 when the opened file's own extension does not map
                                    // to an audio or video type. The value is passed on unchanged.
                                    int selectedIndex = listFiles.indexOf(songName);
                                    Engine.getInstance().playSearchList(filePath, listFiles, selectedIndex, songName, false, true);
                                }
                            }
                            }
                            finally
                            {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CommonUtils.logException(ex);

            AndroidUtils.showToast(getApplicationContext(), "Error ::: " + ex.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Shown at most once per 24 h (24 * 60 * 60 * 1000 = 86,400,000 ms). Ticking the checkbox
     * stores Long.MAX_VALUE, which makes now minus last negative, so the early return always fires
     * from then on.
     */
    public void showLikeFollowDialog()
    {
        long lastRequestDate = Preferences.get(this).read(PrefKey.LastRequestDateToLikeAndFollowFacebookPage, Long.class);
        if ((System.currentTimeMillis() - lastRequestDate) <= 24 * 60 * 60 * 1000) return;

        View checkBoxView = getLayoutInflater().inflate(R.layout.like_follow_call_checkbox, null, false);
        CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean check)
            {
                if(check)
                {
                    Preferences.get(MainActivity.this).write(PrefKey.LastRequestDateToLikeAndFollowFacebookPage, Long.MAX_VALUE, true);
                }
            }
        });

        // Only the positive button acts. Cancel just closes the dialog.
        Dialog dialog = (Dialog)AndroidUtils.showSimpleDialog(this, null, null, checkBoxView, AndroidUtils.DialogButtons.OkCancel
                , new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which != DialogInterface.BUTTON_POSITIVE) return;

                PanelSettings.openFacebook(MainActivity.this);
            }
        });
        dialog.setCanceledOnTouchOutside(false);

        // Written right after the dialog is built. A later checkbox tick overwrites this timestamp
        // with Long.MAX_VALUE.
        Preferences.get(this).write(PrefKey.LastRequestDateToLikeAndFollowFacebookPage, System.currentTimeMillis(), true);
    }

    /**
     * Remembered between createDocument and request 106, because the picker result carries only
     * the target uri. It stays "" until the first createDocument call.
     */
    private String pendingFileName = "";

    public void createDocument(String fileName)
    {
        try
        {
            Intent saveFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            saveFile.addCategory(Intent.CATEGORY_OPENABLE);
            saveFile.setType("*/*");
            saveFile.putExtra(Intent.EXTRA_TITLE, fileName);
            pendingFileName = fileName;
            // Request code 106 must match the export branch in onActivityResult.
            startActivityForResult(saveFile, 106);
        }
        catch(Exception ex)
        {
            CommonUtils.logException(ex);
        }
    }

    public void openDocument()
    {
        try
        {
            Intent loadFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            loadFile.addCategory(Intent.CATEGORY_OPENABLE);
            loadFile.setType("*/*");
            // The type is a wildcard, and EXTRA_MIME_TYPES narrows the picker to text files.
            loadFile.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*"});
            // Request code 105 must match the import branch in onActivityResult.
            startActivityForResult(loadFile, 105);
        }
        catch(Exception ex)
        {
            CommonUtils.logException(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 102: the account name is handed to authCallback once. Results other than RESULT_OK leave
        // the callback set.
        if(requestCode == 102)
        {
            if(resultCode == RESULT_OK)
            {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                if(authCallback != null)
                {
                    authCallback.onResult(new Object[]{accountName}, null);
                    authCallback = null;
                }
            }
        }
        else if(requestCode == 103)
        {
            // canDrawOverlays exists only from API 23. resultCode is ignored and the permission
            // state is read directly. Below API 23, overlayCallback is never called.
            if (Build.VERSION.SDK_INT >= 23)
            {
                if(overlayCallback != null)
                {
                    overlayCallback.onResult(new Boolean[]{Settings.canDrawOverlays(getApplicationContext())}, null);
                    overlayCallback = null;
                }
            }
        }
        else if (requestCode == 105 && resultCode == Activity.RESULT_OK)
        {
            // A RESULT_OK without data is ignored.
            if (data == null) return;
            Uri uri = data.getData();
            SoundPresetStore.importPreset(getApplicationContext(), uri);
        }
        else if (requestCode == 106 && resultCode == Activity.RESULT_OK)
        {
            if (data == null) return;
            Uri uri = data.getData();
            SoundPresetStore.exportPreset(getApplicationContext(), pendingFileName, uri);
        }
    }

    @Override
    public void onBackPressed()
    {
        CommonUtils.logCrashlyticsMessage("onBackPressed");
        // Back handling is left entirely to panelHolder. super is not called, so the activity is
        // not finished here.
        panelHolder.onBackPressed();
    }

    /**
     * Two chained dialogs, neither cancelable. The first leads to the second, and the second opens
     * the store page and exits the app.
     */
    public void showUpdateDialog()
    {
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(MainActivity.this);
        confirmBuilder.setTitle(R.string.dialog_title_advisory);
        confirmBuilder.setMessage(R.string.msg_update_required);
        confirmBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The activity may be gone by the time of the click. In that case the app exits
                // directly.
                if(MainActivity.getInstance() == null)
                {
                    CommonUtils.exitApp(true);
                    return;
                }
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(MainActivity.getInstance());
                confirmBuilder.setTitle(R.string.please_update);
                confirmBuilder.setMessage(R.string.you_got_an_update_msg);
                confirmBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Activity activity = MainActivity.getInstance();
                        if (activity != null)
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.internetradio"));

                            activity.startActivity(browserIntent);
                            CommonUtils.exitApp(true);
                        }
                    }
                });
                confirmBuilder.setCancelable(false);
                Dialog enableLocationDialog = confirmBuilder.create();
                enableLocationDialog.show();
            }
        });
        confirmBuilder.setCancelable(false);
        Dialog permissionRequestConfirmDialog = confirmBuilder.create();
        permissionRequestConfirmDialog.show();
    }

    // Forwards every engine event to all open panels
    EngineListener engineListener = new EngineListener()
    {
        @Override
        public void onUiRefresh()
        {
            // Every non-null panel must implement EngineListener, otherwise this cast throws.
            // Empty slots are skipped. The same pattern is used in each method below.
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onUiRefresh();
            }
        }

        @Override
        public void onEffectChanged(boolean presetChanged, String presetName, Integer band, Class sender)
        {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onEffectChanged(presetChanged, presetName, band, sender);
            }
        }

        @Override
        public void onSeekbarProgress(String path, int percentDone)
        {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onSeekbarProgress(path, percentDone);
            }
        }

        @Override
        public void onRepeatModeChanged(RepeatMode repeatMode)
        {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onRepeatModeChanged(repeatMode);
            }
        }

        @Override
        public void onTrackClosed(String path)
        {
            CommonUtils.logCrashlyticsMessage("OnFileClosed");

            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onTrackClosed(path);
            }

            CommonUtils.logCrashlyticsMessage("OnFileClosed....");
        }

        @Override
        public void onShuffleModeChanged(ShuffleMode shuffleMode)
        {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onShuffleModeChanged(shuffleMode);
            }
        }

        @Override
        public void onPlayStateChanged(String path, boolean isPlaying)
        {
            CommonUtils.logCrashlyticsMessage("OnPlayingOrPaused isPlaying=%s", isPlaying);

            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onPlayStateChanged(path, isPlaying);
            }

            CommonUtils.logCrashlyticsMessage("OnPlayingOrPaused isPlaying=%s.....", isPlaying);
        }

        @Override
        public void onSongLoaded(Engine.Song song)
        {
            CommonUtils.logCrashlyticsMessage("OnFileOpened %s", song.path);

            // While none of these four panels exists, a loaded track switches to the main panels
            // instead of notifying panels.
            if(PanelMusicPlayer.getInstance() != null ||
                PanelMusicLibrary.getInstance() != null ||
                PanelSoundEffects.getInstance() != null ||
                PanelSettings.getCurrentInstance() != null)
            {
                ViewGroup[] panels = PanelHolder.getPanels();
                for (int i = 0; i < panels.length; i++)
                {
                    if (panels[i] != null) ((EngineListener) panels[i]).onSongLoaded(song);
                }
            }
            else panelHolder.showMainPanels();

            // The background is re-blurred on every track load, after panels have been notified or
            // created.
            CommonUtils.applyBlurredBackground(MainActivity.getInstance());

            CommonUtils.logCrashlyticsMessage("OnFileOpened.....");
        }

        @Override
        public void onTrackOpening()
        {
            CommonUtils.logCrashlyticsMessage("OnEngineInitialized");

            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onTrackOpening();
            }

            // Track opening is the other trigger for a pending launch intent, alongside onResume.
            handleLaunchIntent();

            CommonUtils.logCrashlyticsMessage("OnEngineInitialized.....");
        }

        @Override
        public void onQueueUpdated(boolean newList)
        {
            CommonUtils.logCrashlyticsMessage("OnQueueChanged");

            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onQueueUpdated(newList);
            }

            CommonUtils.logCrashlyticsMessage("OnQueueChanged......");
        }

        @Override
        public void onWaveformSamples(String path, boolean portrait, int bucketOffset, short[] buckets, int bucketsAdded)
        {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onWaveformSamples(path, portrait, bucketOffset, buckets, bucketsAdded);
            }
        }

        @Override
        public void onPositionUpdate(String path, long positionMs, long durationMs)
        {
            ViewGroup[] panels = PanelHolder.getPanels();
            for (int i = 0; i < panels.length; i++)
            {
                if(panels[i] != null) ((EngineListener)panels[i]).onPositionUpdate(path, positionMs, durationMs);
            }
        }

        @Override
        public void onError(Engine.PlayerError playerError)
        {
            // EMPTY_QUEUE and DeviceOffLine return early. Only other errors reach the panels and
            // the error popup.
            if(playerError.type == ErrorType.EMPTY_QUEUE)
            {
                panelHolder.showMiscellaneous(PanelMiscellaneous.PanelType.EMPTY_FILE_LIST);
                return;
            }
            else if(playerError.type == ErrorType.DeviceOffLine)
            {
                // Purchased users get no dialog for DeviceOffLine.
                if(AppService.getInstance().purchased) return;

                Dialog dialog = CommonUtils.createResourceDialog(MainActivity.getInstance()
                    , R.string.dialog_title_please_purchase, R.string.msg_purchase_for_device_limit, R.string.ok
                    , new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            PanelPurchaseOption.show(MainActivity.getInstance());
                        }
                    }
                    , false);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
            }
            else
            {
                ViewGroup[] panels = PanelHolder.getPanels();
                for (int i = 0; i < panels.length; i++)
                {
                    if(panels[i] != null) ((EngineListener)panels[i]).onError(playerError);
                }
            }

            // The popup accumulates errors: each one is added, then the popup is shown under the
            // title "Error Messages".
            TrackListPopup trackListPopup = TrackListPopup.getInstance();
            trackListPopup.addTrack(playerError);
            trackListPopup.show(panelHolder, "Error Messages");
        }
    };
}

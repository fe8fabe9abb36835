/*
 * Runs the player as a started Android service that owns app-wide state: it creates the playback
 * Engine, relays Engine events to the main activity, video activity, floating player, notification
 * and widgets, and tracks whether the app is unlocked. A static instance, set in onCreate and
 * cleared in onDestroy, lets other code reach the service and makes startWithAction start it only
 * when no instance exists. Unlock status comes from op.file matching the device ANDROID_ID, or
 * else from Google Play Billing, whose client is connected in onCreate and reconnected after
 * disconnects. onStartCommand turns the intent action into an immediate play or a next/previous
 * skip that onSongLoaded applies once the first song loads.
 */
package com.priribex.musicplayer3d;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PlaybackNotification;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Also registered as the billing client's PurchasesUpdatedListener, so results of
 * launchPurchaseFlow arrive in onPurchasesUpdated.
 */
public class AppService extends Service implements PurchasesUpdatedListener {

    /**
     * Non-null from the start of onCreate until the finally block of onDestroy; the static helpers
     * below resolve the files directory through it.
     */
    private static AppService instance = null;

    /**
     * At most one of these two flags is true. onStartCommand sets them before the Engine exists,
     * and onSongLoaded consumes them after the first song loads.
     */
    private boolean pendingNext = false;
    private boolean pendingPrevious = false;

    public boolean started = false;

    /**
     * Intent actions that startWithAction sets and onStartCommand compares against to pick what
     * the new Engine should do.
     */
    public static String actionCurrent = "AAA";
    public static String actionNext = "BBB";
    public static String actionPrevious = "CCC";

    /**
     * Null until connectBilling runs; onCreate does not connect it when op.file already unlocks
     * the app, so the billing methods then report not ready.
     */
    private BillingClient billingClient = null;
    /**
     * Only ever set to true in this class, either by a matching op.file code in onCreate or by a
     * PURCHASED purchase in handlePurchase.
     */
    public boolean purchased = false;

    /**
     * When true, a video track that loads with no video activity open does not start the floating
     * player.
     */
    public boolean keepVideo = false;

    /**
     * Needs a live service instance, since the path is built from its files directory.
     */
    public static boolean deleteOpFile() {
        return new File(getInstance().getFilesDir(),"op.file").delete();
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Returns null whenever the service is not running, and callers rely on that as the running
     * check.
     */
    public static AppService getInstance() {
        return (instance == null) ? null : instance;
    }

    // op.file holds the unique code between two random padding strings
    public static String readUniqueCode() {
        DataInputStream inputStream = null;
        try {
            File file = new File(getInstance().getFilesDir(),"op.file");
            // The file holds three writeUTF strings; the first read discards the leading padding
            // and the second is the code, so the trailing padding is never read.
            inputStream = new DataInputStream(new FileInputStream(file));
            inputStream.readUTF();
            String uniqueCode = inputStream.readUTF();
            return uniqueCode;
        } catch (Exception ig) {
            // a missing or unreadable file yields an empty code
        } finally {
            if (inputStream != null) try {inputStream.close();} catch (Exception ig) {}
        }
        return "";
    }

    /**
     * Returns the failure instead of throwing, and null on success; a missing service instance
     * also ends up as a returned exception because the lookup is inside the try.
     */
    public static Exception writeUniqueCode(String uniqueCode) {
        char[] RANDOM_CHARS = new char[] {
                'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
                '0','1','2','3','4','5','6','7','8','9',
                '!','@','#','$','%','^','&','*','-','_','+','~',' '
        };
        // Seeded with the current time, so the padding varies between writes but carries no
        // meaning; readUniqueCode skips it.
        Random random = new Random(System.currentTimeMillis());
        DataOutputStream dataOutputStream = null;
        try {
            File file = new File(getInstance().getFilesDir(),"op.file");
            if (file.exists() == false) file.delete();
            file.createNewFile();
            dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            StringBuilder randomString = new StringBuilder(100);
            // Builds 50 characters of padding by picking indexes 0 to 47 of RANDOM_CHARS.
            for (int i=0;i<50;i++) {randomString.append(RANDOM_CHARS[random.nextInt(48)]);}
            dataOutputStream.writeUTF(randomString.toString());
            // The code sits in the middle, so it stays the second UTF string that readUniqueCode
            // returns.
            dataOutputStream.writeUTF(uniqueCode);
            randomString = new StringBuilder(100);
            for (int i=0;i<50;i++) {randomString.append(RANDOM_CHARS[random.nextInt(48)]);}
            dataOutputStream.writeUTF(randomString.toString());
        } catch (Exception e) {
            return e;
        } finally {
            if (dataOutputStream != null) try {dataOutputStream.close();} catch (Exception ee) {}
        }
        return null;
    }

    /**
     * Does nothing if the service already exists, so the track target is dropped in that case; a
     * null target leaves the intent without an action, which onStartCommand treats as load without
     * playing.
     */
    public static void startWithAction(Context context, Engine.TrackTarget trackTarget) {
        if (getInstance() != null) return;
        Intent intent = new Intent(context, AppService.class);
        if (trackTarget != null) {
            if (trackTarget == Engine.TrackTarget.Current) intent.setAction(actionCurrent);
            else if (trackTarget == Engine.TrackTarget.Next) intent.setAction(actionNext);
            else if (trackTarget == Engine.TrackTarget.Previous) intent.setAction(actionPrevious);
        }
        // API 26 and above require startForegroundService for a service started from the
        // background.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Safe to call at any time; it is a no-op when no instance is registered.
     */
    public static void stopServiceIfRunning() {
        if (getInstance() == null) return;
        getInstance().stopSelf();
    }

    /**
     * Returns true only for a completed purchase, which unlocks the app and refreshes the panels
     * at once, before acknowledgement finishes.
     */
    private boolean handlePurchase(Purchase purchaseItem) {
        if (purchaseItem.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            this.purchased = true;
            PanelHolder.refreshPanels();
            // Only unacknowledged purchases are acknowledged; the response code is just logged, so
            // a failed acknowledgement does not undo purchased.
            if (!purchaseItem.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParamsBuilder.setPurchaseToken(purchaseItem.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();
                this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener(){
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        com.priribex.library.AndroidUtils.logInfoFormat("onAcknowledgePurchaseResponse = %d", billingResult.getResponseCode());
                    }
                });
            }
            return true;
        } else if (purchaseItem.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // A pending purchase only informs the user and returns false, leaving purchased
            // unchanged until a later update reports PURCHASED.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.app_name);
            adb.setMessage(R.string.purchase_status_pending);
            AlertDialog ad = adb.create();
            ad.show();
        }
        return false;
    }

    /**
     * Called from onCreate and again from the disconnect retry, each time building a new client.
     */
    private void connectBilling() {
        // Ends any previous client so a reconnect does not leave two live connections.
        if(this.billingClient != null) {
            this.billingClient.endConnection();
        }

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        // Pending purchases must be enabled on the builder for purchases to be reported with a
        // PENDING state.
        builder.enablePendingPurchases();
        this.billingClient = builder.build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Both the subscription and one-time product queries are sent back to back once
                // setup finishes, whatever the setup result code.
                String[] allSkuTypes = new String[] {BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP};
                for (int i=0;i<allSkuTypes.length;i++) {
                    billingClient.queryPurchasesAsync(allSkuTypes[i], new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Only the first purchase of each list is checked; the return just
                                // leaves this callback, and the other query's response is handled
                                // independently.
                                if (purchases != null && purchases.size() > 0 && handlePurchase(purchases.get(0))) {
                                    return;
                                }
                            }
                        }
                    });
                }
            }

            public void onBillingServiceDisconnected() {
                // retry the connection after a delay
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Reconnects through connectBilling after 10,000 ms, which ends the old
                        // client first; the Handler uses the looper of the thread that received
                        // the disconnect.
                        connectBilling();
                        return false;
                    }
                }).sendEmptyMessageDelayed(0, 10_000);
            }
        });
    }

    /**
     * Handles results of launchPurchaseFlow: every purchase in an OK result goes through
     * handlePurchase, and any other result, cancellation included, only shows the restart message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, R.string.message_please_restart_app, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.message_please_restart_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters: the instance is registered first so static helpers work, then the track check
     * can end the app early, then presets, the unlock check and banners follow.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Runs before every early return below, so it happens even when onCreate bails out.
        PlaybackNotification.getInstanceWithContext(this)
                .startForeground2(this);

        // With no tracks the service cannot play anything; it either exits the app or, with the
        // main activity open, lets that activity show its dialog, and skips the rest of setup.
        Cursor fileCursor = MediaCursors.queryTracks();
        if (fileCursor == null || fileCursor.getCount() <= 0) {
            CommonUtils.logEvent(this, CommonUtils.NO_TRACK_MARKER);
            MainActivity activityRef = MainActivity.getInstance();
            if (activityRef == null) {
                Toast.makeText(this, R.string.app_setup_cannot_find_music_files_reset_app, Toast.LENGTH_LONG).show();
                CommonUtils.exitApp(true);
            } else {
                activityRef.showUpdateDialog();
            }
            // The cursor can be non-null with a count of zero, so it is closed here as well before
            // returning.
            if (fileCursor != null) fileCursor.close();
            CommonUtils.logCrashlyticsMessage("returning from AppService onCreate() method");
            return;
        }
        fileCursor.close();

        // A failure copying the default effects is fatal and exits the app, while a failure
        // importing external effects below is only logged.
        Exception ex = SoundPresetStore.copyDefaultEffects(false);
        if (ex != null) {
            CommonUtils.logCrashlyticsMessage("CopyDeveloperEffectsFromAsset return error %s", ex.getMessage());
            CommonUtils.exitApp(true);
            return;
        } else {
            CommonUtils.logCrashlyticsMessage("CopyDeveloperEffectsFromAsset successful");
        }

        ex = SoundPresetStore.importExternalEffects();
        if (ex != null) {
            CommonUtils.logCrashlyticsMessage("CopyUserEffectsFromPublicToPrivateFolder return error %s", ex.getMessage());
        }

        // The stored code must equal the device ANDROID_ID; readUniqueCode returns an empty string
        // on any failure, and the non-empty check keeps that from matching.
        String uniqueId = android.provider.Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueId != null && uniqueId.length() > 0 && readUniqueCode().equals(uniqueId)) {
            CommonUtils.logCrashlyticsMessage("UniqueCodeFromFile Found: %s", uniqueId);
            this.purchased = true;
            PanelHolder.refreshPanels();
        } else {
            // Billing is connected only when op.file does not already unlock the app.
            connectBilling();
        }

        // Banners are loaded only when the main activity exists at service creation.
        MainActivity activityRef = MainActivity.getInstance();
        if (activityRef != null) {
            AffiliateBanner.loadBanners(null);
        }

        CommonUtils.logCrashlyticsMessage("Service created successfully...");
    }

    /**
     * Each teardown step runs in order inside one try, so an exception stops the later steps but
     * is logged instead of escaping.
     */
    @Override
    public void onDestroy() {
        try {

            FloatingPlayer.destroy();
            VideoPlayerViewActivity.finishActivity(false);

            Engine.release(null);
            PlaybackNotification.getInstance().cancelNotification();

            if (this.billingClient != null) {
                this.billingClient.endConnection();
                this.billingClient = null;
            }
        } catch (Exception ig) {
            CommonUtils.logException(ig);
        } finally {
            // Cleared in finally so getInstance returns null even when teardown throws, letting
            // startWithAction start a fresh service later.
            instance = null;
        }

        super.onDestroy();
    }

    /**
     * The intent is only examined when no Engine exists yet; once the Engine is running, later
     * start commands leave playback untouched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Engine.getInstance() == null) {
            boolean playImmediately = true;
            // A null intent or a missing action creates the Engine without playing and leaves the
            // pending flags as they were.
            if (intent == null || intent.getAction() == null) {
                playImmediately = false;
            } else if (intent.getAction().equals(actionCurrent)) {
                // start playing the current track right away
            } else if (intent.getAction().equals(actionNext)) {
                // Next and Previous load the current track without playing and record the skip,
                // which onSongLoaded performs after the song loads.
                this.pendingNext = true;
                this.pendingPrevious = false;
                playImmediately = false;
            } else if (intent.getAction().equals(actionPrevious)) {
                this.pendingNext = false;
                this.pendingPrevious = true;
                playImmediately = false;
            } else {
                // An unknown action clears both pending flags so no stale skip is applied.
                this.pendingNext = false;
                this.pendingPrevious = false;
                playImmediately = false;
            }
            Engine.create(this.engineListener, playImmediately);
        }
        // The superclass result decides how the system restarts the service; a restart delivers a
        // null intent, handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns an error instead of throwing, or null once the flow is launched; the actual purchase
     * outcome arrives later in onPurchasesUpdated.
     */
    public Exception launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        if (activity == null) return new Exception("Activity is null!");
        if (this.billingClient == null ||  !this.billingClient.isReady()) return new Exception("Error: BillingClient not ready!");

        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
        flowParamsBuilder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = flowParamsBuilder.build();
        this.billingClient.launchBillingFlow(activity, flowParams);

        return null;
    }

    /**
     * Both methods hand back the skus and type that were queried, so one callback can serve
     * several queries.
     */
    public interface SkuQueryCallback {
        void onSuccess(String[] skus, String skuType, List<SkuDetails> skuDetailsList);
        void onError(String[] skus, String skuType, String errorMessage);
    }

    /**
     * The callback gets exactly one call: onError at once when billing is not ready, otherwise
     * onSuccess or onError from the async response.
     */
    public void querySkuDetails(final String[] skus, final String skuType, final SkuQueryCallback callback) {
        if (this.billingClient == null || !this.billingClient.isReady()) {
            callback.onError(skus, skuType, "BillingClient not ready");
            return;
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<> (2);
        // Copies every requested SKU; the initial capacity of 2 is only a hint and the list grows
        // as needed.
        for(int i=0;i<skus.length;i++) skuList.add(skus[i]);
        params.setType(skuType);
        params.setSkusList(skuList);

        this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.onSuccess(skus, skuType, skuDetailsList);
                } else {
                    callback.onError(skus, skuType, "Error: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Receives Engine events on whatever thread the Engine uses and forwards most of them to the
     * main activity's listener on its UI thread, logging any exception there; events reach the
     * video activity, floating player, notification and widgets only where listed.
     */
    public Engine.EngineListener engineListener = new Engine.EngineListener() {

        // Does nothing when the main activity is not open; the same check is in every relay below.
        @Override
        public void onUiRefresh() {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onUiRefresh();
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
        }

        @Override
        public void onEffectChanged(final boolean presetChanged, final String presetName, final Integer band, final Class sender) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onEffectChanged(presetChanged, presetName, band, sender);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
        }

        @Override
        public void onSeekbarProgress(final String path, final int percentDone) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onSeekbarProgress(path, percentDone);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
        }

        @Override
        public void onRepeatModeChanged(final Engine.RepeatMode repeatMode) {
            // Stores the Engine's current repeat mode rather than the parameter, then updates the
            // UI and widgets.
            Preferences.getInstance(AppService.this).put(Preferences.PrefKey.Repeat, Engine.getInstance().repeatMode.name(), true);
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onRepeatModeChanged(repeatMode);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
            MyAppWidgetProvider.updateWidgets();
        }

        @Override
        public void onTrackClosed(final String path) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onTrackClosed(path);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
        }

        @Override
        public void onShuffleModeChanged(final Engine.ShuffleMode shuffleMode) {
            // Saves the Engine's current shuffle mode through the app context, the same way repeat
            // mode is saved above.
            Preferences.getInstance(CommonUtils.getAppContext())
                    .put(Preferences.PrefKey.Shuffle, Engine.getInstance().shuffleMode.name(), true);
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onShuffleModeChanged(shuffleMode);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
            MyAppWidgetProvider.updateWidgets();
        }

        // The video activity call runs on its UI thread without the try used for the main
        // activity, while the floating player is called directly on the calling thread.
        @Override
        public void onPlayStateChanged(final String path, final boolean isPlaying) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onPlayStateChanged(path, isPlaying);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
            VideoPlayerViewActivity vpvActivity = VideoPlayerViewActivity.getInstance();
            if (vpvActivity != null) {
                vpvActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vpvActivity.engineListener.onPlayStateChanged(path, isPlaying);
                    }
                });
            }
            FloatingPlayer floatingPlayer = FloatingPlayer.getInstance();
            if (floatingPlayer != null) {
                floatingPlayer.engineListener.onPlayStateChanged(path, isPlaying);
            }
            // Passes false for a state change, whereas onSongLoaded passes true.
            PlaybackNotification.getInstance().updateNotification(false);
            MyAppWidgetProvider.updateWidgets();
        }

        // Besides the UI relay, decides how video is shown for the new song and then applies any
        // skip recorded by onStartCommand.
        @Override
        public void onSongLoaded(final Engine.Song song) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onSongLoaded(song);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }

            // A playable video goes to the open video activity, or else to the floating player
            // unless keepVideo is set; any other file closes both video views.
            if (VideoPlayerView.canOpenVideo(song.path)) {
                VideoPlayerViewActivity vpvActivity = VideoPlayerViewActivity.getInstance();
                if (vpvActivity == null) {
                    if (!AppService.this.keepVideo) {
                        FloatingPlayer.start();
                    }
                } else {
                    vpvActivity.engineListener.onSongLoaded(song);
                }
            } else {
                FloatingPlayer.destroy();
                VideoPlayerViewActivity.finishActivity(false);
            }
            PlaybackNotification.getInstance().updateNotification(true);
            MyAppWidgetProvider.updateWidgets();
            // Example: started with the next action, the Engine loads the current track without
            // playing, then this block calls changeTrack with Next once the track has loaded.
            if (AppService.this.pendingNext || AppService.this.pendingPrevious) {
                Engine.getInstance().changeTrack(
                        AppService.this.pendingNext ? Engine.TrackTarget.Next : Engine.TrackTarget.Previous,
                        true, true, true);
                // Both flags are cleared so the skip happens only once per service start.
                AppService.this.pendingNext = false;
                AppService.this.pendingPrevious = false;
            }
        }

        @Override
        public void onTrackOpening() {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onTrackOpening();
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
        }

        @Override
        public void onQueueUpdated(final boolean newList) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onQueueUpdated(newList);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
        }

        @Override
        public void onWaveformSamples(final String path, final boolean portrait, final int bucketOffset, final short[] buckets, final int bucketsAdded) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onWaveformSamples(path, portrait, bucketOffset, buckets, bucketsAdded);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
        }

        // Position updates reach the main activity, video activity and floating player in the same
        // way as play state changes.
        @Override
        public void onPositionUpdate(final String path, final long positionMs, final long durationMs) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onPositionUpdate(path, positionMs, durationMs);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
            VideoPlayerViewActivity vpvActivity = VideoPlayerViewActivity.getInstance();
            if (vpvActivity != null) {
                vpvActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vpvActivity.engineListener.onPositionUpdate(path, positionMs, durationMs);
                    }
                });
            }
            FloatingPlayer floatingPlayer = FloatingPlayer.getInstance();
            if (floatingPlayer != null) {
                floatingPlayer.engineListener.onPositionUpdate(path, positionMs, durationMs);
            }
        }

        // Errors are passed only to the main activity, and are dropped when it is not open.
        @Override
        public void onError(final Engine.PlayerError playerError) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.engineListener.onError(playerError);
                        } catch (Exception ig) {
                            CommonUtils.logException(ig);
                        }
                    }
                });
            }
        }

    };

}

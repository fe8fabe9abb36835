/*
 * Connects the mediation layer's banner, interstitial and rewarded video calls to the InMobi SDK.
 * Every public entry point reads a placement id and account id from the config JSON and validates
 * them. Init entry points store the smash listener per placement, then post a one-time SDK init to
 * the UI thread; that init and its state are static, so all adapter instances share them. When the
 * SDK reports the init result, InMobiInitListener calls onNetworkInitCallbackSuccess or
 * onNetworkInitCallbackFailed on every waiting instance, and each instance notifies all its stored
 * listeners. Loads create InMobi ad objects on the UI thread and keep them per placement; inner
 * listener classes route SDK events back to the listener stored for the same placement.
 */
package com.ironsource.adapters.inmobi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;
import com.ironsource.environment.ContextProvider;
import com.ironsource.mediationsdk.AbstractAdapter;
import com.ironsource.mediationsdk.AdapterUtils;
import com.ironsource.mediationsdk.INetworkInitCallbackListener;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IntegrationData;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.LoadWhileShowSupportState;
import com.ironsource.mediationsdk.logger.IronLog;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerSmashListener;
import com.ironsource.mediationsdk.sdk.InterstitialSmashListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoSmashListener;
import com.ironsource.mediationsdk.utils.ErrorBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InMobi
 */
public class InMobiAdapter extends AbstractAdapter implements INetworkInitCallbackListener {

    /**
     * Error code reported by reloadBanner when no banner object is stored for the placement. For
     * example, reloadBanner after destroyBanner has removed the entry.
     */
    public static int BN_FAILED_TO_RELOAD_ERROR_CODE = 103;

    /**
     * Shared by every adapter instance. init uses compareAndSet so that only the first caller
     * starts the SDK. setConsent reads it to decide whether to push a consent update to the SDK
     * straight away.
     */
    private static AtomicBoolean mAlreadyInitiated = new AtomicBoolean(false);

    /**
     * Config keys are read with optString, which yields an empty string when the key is missing;
     * isValidPlacementId and TextUtils.isEmpty both reject that value.
     */
    private final String ACCOUNT_ID = "accountId";
    private final String PLACEMENT_ID = "placementId";

    /**
     * Instances are created only through startAdapter. The placement maps belong to each instance,
     * while the init state is static, so several instances share one SDK init but each tracks its
     * own placements.
     */
    private InMobiAdapter(String providerName) {
        super(providerName);

        mPlacementToRewardedVideoAd = new ConcurrentHashMap<>();
        mRewardedVideoPlacementToListenerMap = new ConcurrentHashMap<>();
        mPlacementToInterstitialAd = new ConcurrentHashMap<>();
        mInterstitialPlacementToListenerMap = new ConcurrentHashMap<>();
        mPlacementToBannerAd = new ConcurrentHashMap<>();
        mBannerPlacementToListenerMap = new ConcurrentHashMap<>();
        mRewardedVideoPlacementsForInitCallbacks = new CopyOnWriteArraySet<>();
        mLWSSupportState = LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_INSTANCE;
    }

    /**
     * Rewarded video ads are also InMobiInterstitial objects, kept apart from real interstitials
     * by this separate map. Each load replaces the entry for its placement with a new ad object.
     */
    private ConcurrentHashMap<String, InMobiInterstitial> mPlacementToRewardedVideoAd;
    /**
     * Filled by the init entry points and read by every SDK callback. No method in this class
     * removes entries, so the init callbacks reach every placement ever registered on this
     * instance.
     */
    private ConcurrentHashMap<String, RewardedVideoSmashListener> mRewardedVideoPlacementToListenerMap;
    private ConcurrentHashMap<String, InMobiInterstitial> mPlacementToInterstitialAd;
    private ConcurrentHashMap<String, InterstitialSmashListener> mInterstitialPlacementToListenerMap;
    private ConcurrentHashMap<String, InMobiBanner> mPlacementToBannerAd;
    private ConcurrentHashMap<String, BannerSmashListener> mBannerPlacementToListenerMap;
    /**
     * Placements registered through initRewardedVideoWithCallback. When the init result arrives,
     * these get init success or failure calls, while other rewarded placements are auto-loaded or
     * marked unavailable.
     */
    private CopyOnWriteArraySet<String> mRewardedVideoPlacementsForInitCallbacks;

    /**
     * Returned by getVersion and therefore also sent to the SDK as the tp-ver extra and reported
     * in the integration data.
     */
    private static final String VERSION = "4.3.12";

    private static final String GitHash = "b21f3e0b9";


    /**
     * Factory for the private constructor; each call returns a fresh instance with empty placement
     * maps.
     */
    public static InMobiAdapter startAdapter(String providerName) {
        return new InMobiAdapter(providerName);
    }

    /**
     * Static consent value as the string "true" or "false", written by setConsent. It stays null
     * until setConsent runs, and then getConsentObject adds no consent key.
     */
    private static String mConsentCollectingUserData;

    /**
     * Swallows any exception from the SDK and returns null in that case, unlike getCoreSDKVersion,
     * which calls the same method without a guard.
     */
    public static String getAdapterSDKVersion() {
        String version = null;
        try {
            version = InMobiSdk.getVersion();
        } catch (Exception e) {
            //ignore
        }

        return version;

    }

    /**
     * Gives no token until the static init state is SUCCESS. After that, an empty or null token
     * from the SDK becomes an empty string, so the map always carries a "token" key, for example
     * {"token": ""}.
     */
    private Map<String, Object> getBiddingData() {
        if (mInitState != InitState.INIT_STATE_SUCCESS) {
            IronLog.INTERNAL.verbose("returning null as token since init did not finish");
            return null;
        }

        // The same tp and tp-ver extras used by non-bidding loads are passed when the token is
        // requested.
        String token = InMobiSdk.getToken(getExtrasMap(), "");
        token = TextUtils.isEmpty(token) ? "" : token;

        IronLog.ADAPTER_API.verbose("token = " + token);
        Map<String, Object> ret = new HashMap<>();
        ret.put("token", token);
        return ret;
    }

    /**
     * Returns an empty object when consent was never set. After setConsent(true) it returns
     * {"gdpr_consent_available":"true"}. A JSONException is only printed, and the object built so
     * far is returned.
     */
    private JSONObject getConsentObject() {
        JSONObject consentInfo = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mConsentCollectingUserData)) {
                consentInfo.put("gdpr_consent_available", mConsentCollectingUserData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return consentInfo;
    }

    /**
     * Maps the mediation size name to a dp width and height. BANNER and LARGE both give 320x50.
     * SMART gives 728x90 on a large screen and 320x50 otherwise. RECTANGLE gives 300x250, and
     * CUSTOM copies the requested dimensions. Any other name returns null, which
     * loadBannerInternal reports as an unsupported size.
     */
    private Size getDPSize(ISBannerSize size, boolean pxIsLarge) {
        switch (size.getDescription()) {
            case "BANNER" :
            case "LARGE" :
                return new Size(320, 50);

            case "SMART" :
                if(pxIsLarge)
                    return new Size(728, 90);
                else
                    return new Size(320, 50);

            case "RECTANGLE" :
                return new Size(300, 250);

            case "CUSTOM" :
                return new Size(size.getWidth(), size.getHeight());

            default:
                return null;
        }
    }

    /**
     * A new map is built on each call. It is attached to non-bidding loads and to the token
     * request, and tp-ver carries this adapter's version.
     */
    private Map<String, String> getExtrasMap() {
        Map<String, String> extrasMap = new HashMap<>();
        extrasMap.put("tp", "c_supersonic");
        extrasMap.put("tp-ver", getVersion());
        return extrasMap;
    }

    /**
     * Static description used for integration checks: the network name, the adapter version, the
     * activity the SDK needs in the manifest, and one external library with its artifact name.
     */
    public static IntegrationData getIntegrationData(Activity activity) {
        IntegrationData integrationData = new IntegrationData("InMobi", VERSION);

        integrationData.activities = new String[]{
                "com.inmobi.ads.rendering.InMobiAdActivity",
        };
        integrationData.externalLibs = new ArrayList<>();
        integrationData.externalLibs.add(new Pair<>("com.squareup.picasso.Picasso", "picasso:2.71828"));

        return integrationData;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getCoreSDKVersion() {
        // Unlike getAdapterSDKVersion, an exception thrown by the SDK here reaches the caller.
        return InMobiSdk.getVersion();
    }

    /**
     * Lifecycle of the shared SDK init: NONE until the first init, IN_PROGRESS once it is started,
     * then SUCCESS or ERROR from InMobiInitListener. No code path returns the state to NONE or
     * clears mAlreadyInitiated, so init runs at most once per process.
     */
    private enum InitState {
        INIT_STATE_NONE, INIT_STATE_IN_PROGRESS, INIT_STATE_SUCCESS, INIT_STATE_ERROR;
    }

    private static InitState mInitState = InitState.INIT_STATE_NONE;
    /**
     * Adapter instances that asked for init before the SDK answered. InMobiInitListener notifies
     * each one once and then clears the set.
     */
    private static HashSet<INetworkInitCallbackListener> initCallbackListeners = new HashSet<>();

    /**
     * Only the first caller across all instances starts the SDK, and it registers itself as a
     * waiter first. Later callers register only while the state is IN_PROGRESS. Once the state is
     * SUCCESS or ERROR, the calling init methods read mInitState themselves, so registering would
     * bring no further callback.
     */
    private void init(Activity activity, String accountId, JSONObject config) {
        if (mAlreadyInitiated.compareAndSet(false, true)) {
            IronLog.ADAPTER_API.verbose(getProviderName() + " initSDK");
            mInitState = InitState.INIT_STATE_IN_PROGRESS;

            // Debug logging defaults to off. If isAdaptersDebugEnabled is missing at runtime, the
            // NoSuchMethodError is caught and the default stays.
            boolean areAdaptersDebugLogsEnabled = false;
            try {
                areAdaptersDebugLogsEnabled = isAdaptersDebugEnabled();
            } catch (NoSuchMethodError ignored) {
            }

            InMobiSdk.setLogLevel(areAdaptersDebugLogsEnabled ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);

            // Add listener for init success / fail
            initCallbackListeners.add(this);
            // The SDK is initialised with the activity currently tracked by ContextProvider.
            Context currentContext = ContextProvider.getInstance().getCurrentActiveActivity();
            // Consent set before this point goes in through getConsentObject; consent set
            // afterwards reaches the SDK through setConsent.
            InMobiSdk.init(currentContext, accountId, getConsentObject(), new InMobiInitListener(config));


        } else if(mInitState == InitState.INIT_STATE_IN_PROGRESS){
            initCallbackListeners.add(this);
        }
    }

    //region Banner
    @Override
    public void initBannerForBidding(String appKey, String userId, JSONObject config, BannerSmashListener listener) {
        // Bidding and non-bidding banner init share the same logic; the two paths differ only when
        // the banner is loaded.
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        initBannersInternal(config, listener);
    }

    @Override
    public void initBanners(String appKey, String userId, JSONObject config, BannerSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        initBannersInternal(config, listener);
    }

    /**
     * Checks run in this order: a null listener returns silently, a placement id that does not
     * parse as a long fails init, and an empty account id fails init. Only after all three pass is
     * the listener stored and the shared init posted.
     */
    private void initBannersInternal(JSONObject config, BannerSmashListener listener) {

        String placementId = config.optString(PLACEMENT_ID);
        String accountId = config.optString(ACCOUNT_ID);
        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " listener == null");
            return;
        }
        if(!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onBannerInitFailed(ErrorBuilder.buildInitFailedError("Invalid placement Id", "Banner"));
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid account ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onBannerInitFailed(ErrorBuilder.buildInitFailedError("Empty account ID", "Banner"));
            return;
        }

        // The listener must be stored before init is posted so that onNetworkInitCallbackSuccess
        // or onNetworkInitCallbackFailed can find it. A second init for the same placement
        // replaces the earlier listener.
        mBannerPlacementToListenerMap.put(placementId, listener);

        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                init(ContextProvider.getInstance().getCurrentActiveActivity(), accountId, config);
            }
        });

        // This check runs on the calling thread right after posting, so the posted init may not
        // have run yet. On the very first call the state is NONE, neither branch fires, and the
        // result arrives later through onNetworkInitCallbackSuccess or
        // onNetworkInitCallbackFailed.
        if (mInitState == InitState.INIT_STATE_SUCCESS) {
            IronLog.ADAPTER_API.verbose("initBanners: succeeded with placementId - " + placementId);
            listener.onBannerInitSuccess();
        } else if (mInitState == InitState.INIT_STATE_ERROR) {
            IronLog.ADAPTER_API.verbose("initBanners: failed with placementId - " + placementId);
            listener.onBannerInitFailed(ErrorBuilder.buildInitFailedError("Init Failed", "Banner"));
        }
    }


    @Override
    public void loadBanner(IronSourceBannerLayout banner, JSONObject config, BannerSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadBannerInternal(banner, config, listener, null);
    }

    @Override
    public void loadBannerForBidding(IronSourceBannerLayout banner, JSONObject config, BannerSmashListener listener, String serverData) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadBannerInternal(banner, config, listener, serverData);
    }

    /**
     * Validation and size selection happen on the calling thread; creating and loading the banner
     * is posted to the UI thread. The passed listener receives only validation errors and
     * exceptions thrown in the runnable. SDK load results go through InMobiBannerListener to the
     * listener stored at init.
     */
    private void loadBannerInternal(IronSourceBannerLayout banner, JSONObject config, BannerSmashListener listener, String serverData) {
        String placementId = config.optString(PLACEMENT_ID);
        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " listener == null");
            return;
        }

        if(!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onBannerAdLoadFailed(ErrorBuilder.buildLoadFailedError("Banner"));
            return;
        }

        if (banner == null) {
            IronLog.INTERNAL.error(getProviderName() + " banner == null");
            listener.onBannerAdLoadFailed(ErrorBuilder.buildLoadFailedError("Banner"));
            return;
        }

        // The large-screen flag only affects SMART. For example, SMART on a large screen gives
        // 728x90 dp.
        Size dpSize = getDPSize(banner.getSize(), AdapterUtils.isLargeScreen(ContextProvider.getInstance().getCurrentActiveActivity()));
        if (dpSize == null) {
            IronLog.INTERNAL.error(getProviderName() + " dpSize == null");
            listener.onBannerAdLoadFailed(ErrorBuilder.unsupportedBannerSize("InMobi"));
            return;
        }

        final String finalPlacementId = placementId;
        final Size finalDPSize = dpSize;
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The layout params are sized in pixels for the container, while setBannerSize
                    // below receives the dp values. Both come from the same dp size.
                    final int bnPxWidth = AdapterUtils.dpToPixels(ContextProvider.getInstance().getCurrentActiveActivity(), finalDPSize.getWidth());
                    final int bnPxHeight = AdapterUtils.dpToPixels(ContextProvider.getInstance().getCurrentActiveActivity(), finalDPSize.getHeight());

                    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bnPxWidth, bnPxHeight);
                    layoutParams.gravity = Gravity.CENTER;

                    // The placement string has already passed isValidPlacementId, so optLong
                    // returns its parsed value rather than a fallback.
                    Long placement = config.optLong(PLACEMENT_ID);
                    InMobiBanner inMobiBanner = new InMobiBanner(ContextProvider.getInstance().getCurrentActiveActivity(), placement);
                    // The listener carries the placement and the pixel layout params so that
                    // onAdLoadSucceeded can hand them over with the view.
                    InMobiBannerListener inMobiBannerListener = new InMobiBannerListener(finalPlacementId, layoutParams);
                    inMobiBanner.setListener(inMobiBannerListener);
                    inMobiBanner.setBannerSize(finalDPSize.getWidth(), finalDPSize.getHeight());
                    // Stored before load so that reloadBanner and destroyBanner can find it. It
                    // replaces any earlier banner for the same placement.
                    mPlacementToBannerAd.put(finalPlacementId, inMobiBanner);

                    IronLog.ADAPTER_API.verbose("loadBanner InMobi ad");
                    // A null serverData means the non-bidding path, which sends the extras and a
                    // plain load. Otherwise the bidding payload is sent to the SDK as UTF-8 bytes.
                    if (serverData == null) {
                        inMobiBanner.setExtras(getExtrasMap());
                        inMobiBanner.load();
                    } else {
                        try {
                            inMobiBanner.load(serverData.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            IronSourceError error = ErrorBuilder.buildLoadFailedError("Banner", getProviderName(), "Couldn't parse server data for placementId = " + finalPlacementId);
                            // The encoding failure goes to the listener stored at init for this
                            // placement, not to the listener passed in.
                            if (mBannerPlacementToListenerMap.containsKey(finalPlacementId)) {
                                mBannerPlacementToListenerMap.get(finalPlacementId).onBannerAdLoadFailed(error);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other exception while building or loading the banner is reported to the
                    // listener passed to this load.
                    IronSourceError error = ErrorBuilder.buildLoadFailedError("InMobiAdapter loadBanner exception " + e.getMessage());
                    listener.onBannerAdLoadFailed(error);
                }
            }
        });
    }

    @Override
    public void reloadBanner(IronSourceBannerLayout banner, JSONObject config, BannerSmashListener listener) {
        // The listener parameter is not used. A failure is reported to the listener stored at
        // init, looked up inside the runnable.
        final String placementId = config.optString(PLACEMENT_ID);
        IronLog.ADAPTER_API.info(getProviderName() + " <" + placementId + ">");
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                InMobiBanner bannerAd = mPlacementToBannerAd.get(placementId);
                if (bannerAd != null) {
                    IronLog.ADAPTER_API.verbose("reloadBanner: " + getProviderName() + " reload bn " + placementId.toString());
                    // Reloads the existing banner object with a plain load and no bidding payload.
                    // The InMobiBannerListener attached at creation receives the result.
                    bannerAd.load();
                } else {
                    IronLog.INTERNAL.error("reloadBanner: " + getProviderName() + " failed - banner is null for placement <" + placementId.toString() + ">");
                    BannerSmashListener listener = mBannerPlacementToListenerMap.get(placementId);
                    if (listener != null) {
                        String error = getProviderName() + " banner, reloadBanner failed placementID <" + placementId + ">";
                        IronLog.INTERNAL.info(error);
                        listener.onBannerAdLoadFailed(new IronSourceError(BN_FAILED_TO_RELOAD_ERROR_CODE, error));
                    }
                }
            }
        });
    }

    @Override
    public void destroyBanner(JSONObject config) {
        String placementId = config.optString(PLACEMENT_ID);
        IronLog.ADAPTER_API.info(getProviderName() + " <" + placementId + ">");
        InMobiBanner bannerAd = mPlacementToBannerAd.get(placementId);
        if (bannerAd != null) {
            IronLog.ADAPTER_API.verbose(getProviderName() + " < destroyBanner InMobi ad, with placementId - " + placementId + ">");
            bannerAd.destroy();
            mPlacementToBannerAd.remove(placementId);
        }
    }

    //endregion

    //region Interstitial
    @Override
    public void initInterstitial(String appKey, String userId, JSONObject config, InterstitialSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        initInterstitialInternal(config, listener);

    }

    @Override
    public void initInterstitialForBidding(String appKey, String userId, JSONObject config, InterstitialSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        initInterstitialInternal(config, listener);
    }

    /**
     * Same validation order and init handshake as initBannersInternal. The stored listener
     * receives init success or failure from onNetworkInitCallbackSuccess or
     * onNetworkInitCallbackFailed when init has not finished at call time.
     */
    private void initInterstitialInternal(JSONObject config, InterstitialSmashListener listener) {
        String placementId = config.optString(PLACEMENT_ID);
        String accountId = config.optString(ACCOUNT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }
        if (!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onInterstitialInitFailed(ErrorBuilder.buildInitFailedError("Invalid placement Id", "Interstitial"));
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: empty account ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onInterstitialInitFailed(ErrorBuilder.buildInitFailedError(" Empty account ID", "Interstitial"));
            return;
        }

        mInterstitialPlacementToListenerMap.put(placementId, listener);

        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                init(ContextProvider.getInstance().getCurrentActiveActivity(), accountId, config);
            }
        });

        // The state is read right after init is posted; NONE or IN_PROGRESS leave the answer to
        // the init callback.
        if (mInitState == InitState.INIT_STATE_SUCCESS) {
            IronLog.ADAPTER_API.info(getProviderName() + "onInterstitialInitSuccess with placementId:" + placementId);
            listener.onInterstitialInitSuccess();
        } else if (mInitState == InitState.INIT_STATE_ERROR) {
            IronLog.ADAPTER_API.info(getProviderName() + "onInterstitialInitFailed with placementId:" + placementId);
            listener.onInterstitialInitFailed(ErrorBuilder.buildInitFailedError("Init Failed", "Interstitial"));
        }
    }

    @Override
    public void loadInterstitial(JSONObject config, InterstitialSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadInterstitialInternal(config, listener, null);
    }

    @Override
    public void loadInterstitialForBidding(JSONObject config, InterstitialSmashListener listener, String serverData) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadInterstitialInternal(config, listener, serverData);
    }

    /**
     * Only the listener and the placement id are checked here; the account id is checked at init.
     * The passed listener receives only the validation failure. SDK results go through
     * InMobiInterstitialListener to the listener stored at init.
     */
    private void loadInterstitialInternal(JSONObject config, InterstitialSmashListener listener, String serverData) {
        String placementId = config.optString(PLACEMENT_ID);
        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + placementId + ">");
            return;
        }

        if (!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + placementId+ ">");
            listener.onInterstitialAdLoadFailed(ErrorBuilder.buildLoadFailedError("Interstitial"));
            return;
        }

        final String finalPlacementId = placementId;
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                IronLog.ADAPTER_API.verbose(getProviderName() + " create InMobi ad with placement:<" + finalPlacementId + ">");
                Long placement = config.optLong(PLACEMENT_ID);

                // Each load builds a new ad object bound to a new listener for this placement.
                InMobiInterstitial ad = new InMobiInterstitial(ContextProvider.getInstance().getCurrentActiveActivity(), placement, new InMobiInterstitialListener(finalPlacementId));
                // Replaces any earlier ad for the placement, so showInterstitial and
                // isInterstitialReady always see the most recent load.
                mPlacementToInterstitialAd.put(finalPlacementId, ad);

                IronLog.ADAPTER_API.verbose(getProviderName() + "loadInterstitial InMobi ad with placement:<" + finalPlacementId + ">");
                // A null serverData means a plain load with extras; otherwise the bidding payload
                // is loaded as UTF-8 bytes.
                if (serverData == null) {
                    ad.setExtras(getExtrasMap());
                    ad.load();
                } else {
                    try {
                        ad.load(serverData.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        IronSourceError error = ErrorBuilder.buildLoadFailedError("Interstitial", getProviderName(), "Couldn't parse server data for placementId = " + finalPlacementId);
                        if (mInterstitialPlacementToListenerMap.containsKey(finalPlacementId)) {
                            mInterstitialPlacementToListenerMap.get(finalPlacementId).onInterstitialAdLoadFailed(error);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void showInterstitial(JSONObject config, InterstitialSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        String placementId = config.optString(PLACEMENT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }

        if (!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onInterstitialAdShowFailed(ErrorBuilder.buildGenericError("Interstitial"));
            return;
        }

        // Get the desired InMobiInterstitial from the HashMap
        final InMobiInterstitial inMobiInterstitial = mPlacementToInterstitialAd.get(placementId);

        // If InMobiInterstitial is null, send show failure
        if (inMobiInterstitial == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null inMobiInterstitial <" + config.optString(PLACEMENT_ID) + ">");
            listener.onInterstitialAdShowFailed(ErrorBuilder.buildGenericError("Interstitial"));
            return;
        }

        // If InMobiInterstitial isn't ready, send show failure
        if (!inMobiInterstitial.isReady()) {
            IronLog.INTERNAL.error(getProviderName() + " failed: inMobiInterstitial isn't ready <" + config.optString(PLACEMENT_ID) + ">");
            listener.onInterstitialAdShowFailed(ErrorBuilder.buildGenericError("Interstitial"));
            return;
        }

        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Show InMobi Interstitial ad
                IronLog.ADAPTER_API.verbose(getProviderName() + "showInterstitial InMobi ad <" + placementId + ">");
                inMobiInterstitial.show();
            }
        });

    }

    @Override
    public boolean isInterstitialReady(JSONObject config) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        String placementId = config.optString(PLACEMENT_ID);
        final InMobiInterstitial inMobiInterstitial = mPlacementToInterstitialAd.get(placementId);
        if(inMobiInterstitial != null) {
            return inMobiInterstitial.isReady();
        }
        return false;

    }

    /**
     * A placement id is valid exactly when Long.parseLong accepts it. "12345" and "-5" pass. The
     * empty string from a missing key, "12a", null, and values outside the long range fail.
     */
    private boolean isValidPlacementId(String placementId){
        boolean valid;

        try {
            Long.parseLong(placementId);
            valid = true;

        } catch (Exception e){
            valid = false;
        }

        return valid;
    }

    //endregion

    //region Rewarded Video
    @Override
    public void initAndLoadRewardedVideo(String appKey, String userId, JSONObject config, RewardedVideoSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        String placementId = config.optString(PLACEMENT_ID);
        String accountId = config.optString(ACCOUNT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }
        if(!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: invalid placement ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: empty account ID <" + config.optString(PLACEMENT_ID) + ">");
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }

        // Stored before init is posted so that the init callbacks can load this placement or
        // report it as unavailable.
        mRewardedVideoPlacementToListenerMap.put(placementId, listener);

        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                init(ContextProvider.getInstance().getCurrentActiveActivity(), accountId, config);
            }
        });

        if (mInitState == InitState.INIT_STATE_SUCCESS) {
            IronLog.ADAPTER_API.verbose("initRewardedVideo: " + getProviderName() + " load rv " + placementId);
            // Passing null for serverData selects the non-bidding load with extras.
            loadRewardedVideo(placementId, null);
        } else if (mInitState == InitState.INIT_STATE_ERROR) {
            IronLog.ADAPTER_API.verbose("initRewardedVideo - onRewardedVideoAvailabilityChanged(false)");
            listener.onRewardedVideoAvailabilityChanged(false);
        }
    }

    @Override
    public void initRewardedVideoWithCallback(String appKey, String userId, JSONObject config, RewardedVideoSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        String placementId = config.optString(PLACEMENT_ID);
        String accountId = config.optString(ACCOUNT_ID);

        if (listener == null){
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }

        if(!isValidPlacementId(placementId)) {
            listener.onRewardedVideoInitFailed(ErrorBuilder.buildInitFailedError("invalid placement ID - " + config.optString(PLACEMENT_ID), "Rewarded Video"));
            return;
        }

        if (TextUtils.isEmpty(accountId)) {
            listener.onRewardedVideoInitFailed(ErrorBuilder.buildInitFailedError("empty accountId for placementID" + config.optString(PLACEMENT_ID), "Rewarded Video"));
            return;
        }

        mRewardedVideoPlacementToListenerMap.put(placementId, listener);
        // Marks the placement so that onNetworkInitCallbackSuccess sends init success instead of
        // starting a load. Nothing here removes it from the set afterwards.
        mRewardedVideoPlacementsForInitCallbacks.add(placementId);

        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                init(ContextProvider.getInstance().getCurrentActiveActivity(), accountId, config);
            }
        });

        if (mInitState == InitState.INIT_STATE_SUCCESS) {
            IronLog.ADAPTER_API.verbose("initRewardedVideo: " + getProviderName() + " load rv " + placementId);
            listener.onRewardedVideoInitSuccess();
        } else if (mInitState == InitState.INIT_STATE_ERROR) {
            IronLog.ADAPTER_API.verbose("initRewardedVideo - onRewardedVideoInitFailed");
            listener.onRewardedVideoInitFailed(ErrorBuilder.buildInitFailedError("inmobi Sdk failed to initiate", "Rewarded Video"));
        }
    }

    @Override
    public void showRewardedVideo(JSONObject config, RewardedVideoSmashListener listener) {
        String placementId = config.optString(PLACEMENT_ID);

        if (listener == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null listener <" + config.optString(PLACEMENT_ID) + ">");
            return;
        }

        if(!isValidPlacementId(placementId)) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null placementId <" + config.optString(PLACEMENT_ID) + ">");
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }

        // Get the desired InMobiInterstitial from the HashMap
        final InMobiInterstitial inMobiRewardedVideo = mPlacementToRewardedVideoAd.get(placementId);

        // If InMobiInterstitial is null, send show failure and return
        if (inMobiRewardedVideo == null) {
            IronLog.INTERNAL.error(getProviderName() + " failed: null inMobiRewardedVideo <" + config.optString(PLACEMENT_ID) + ">");
            listener.onRewardedVideoAdShowFailed(ErrorBuilder.buildGenericError("Rewarded Video"));
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }

        // If InMobiInterstitial isn't ready, send show failure and return
        if (!inMobiRewardedVideo.isReady()) {
            IronLog.INTERNAL.error(getProviderName() + " failed: InMobi ad isn't ready <" + config.optString(PLACEMENT_ID) + ">");
            listener.onRewardedVideoAdShowFailed(ErrorBuilder.buildGenericError("Rewarded Video"));
            listener.onRewardedVideoAvailabilityChanged(false);
            return;
        }

        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Show InMobi Rewarded Video ad
                IronLog.ADAPTER_API.verbose("show InMobi ad with placementId: " + placementId);
                inMobiRewardedVideo.show();
            }
        });

    }

    @Override
    public boolean isRewardedVideoAvailable(JSONObject config) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        String placementId = config.optString(PLACEMENT_ID);
        final InMobiInterstitial inMobiInterstitial = mPlacementToRewardedVideoAd.get(placementId);

        if(inMobiInterstitial != null) {
            return inMobiInterstitial.isReady();
        }

        return false;
    }

    @Override
    public void fetchRewardedVideoForAutomaticLoad(JSONObject config, RewardedVideoSmashListener listener) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadRewardedVideo(config.optString(PLACEMENT_ID), null);
    }

    @Override
    public void loadRewardedVideoForBidding(JSONObject config, RewardedVideoSmashListener listener, String serverData) {
        IronLog.ADAPTER_API.info(getProviderName() + " <" + config.optString(PLACEMENT_ID) + ">");
        loadRewardedVideo(config.optString(PLACEMENT_ID), serverData);
    }

    /**
     * Expects a placement string that Long.parseLong accepts; the parse happens inside the
     * UI-thread runnable. The init paths validate the placement before storing it. Each call
     * replaces the ad stored for the placement.
     */
    private void loadRewardedVideo(final String placement, final String serverData) {
        IronLog.ADAPTER_API.verbose("loadRewardedVideo with placement id: " + placement);
        postOnUIThread(new Runnable() {
            @Override
            public void run() {
                IronLog.ADAPTER_API.verbose("create InMobi ad with placementId: " + placement);
                Long placementLong = Long.parseLong(placement);
                // A new InMobiRewardedVideoListener is bound to each new ad, so events from this
                // ad are routed by placement to the rewarded video listener map.
                InMobiInterstitial ad = new InMobiInterstitial(ContextProvider.getInstance().getCurrentActiveActivity(), placementLong, new InMobiRewardedVideoListener(placement));
                mPlacementToRewardedVideoAd.put(placement, ad);

                IronLog.ADAPTER_API.verbose("loadRewardedVideo InMobi ad with placementId: " + placement);
                if (serverData == null) {
                    ad.setExtras(getExtrasMap());
                    ad.load();
                } else {
                    try {
                        ad.load(serverData.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        IronSourceError error = ErrorBuilder.buildLoadFailedError("Rewarded Video", getProviderName(), "Couldn't parse server data for placementId = " + placement);
                        // The encoding failure is reported only if a rewarded video listener was
                        // stored for the placement.
                        if (mRewardedVideoPlacementToListenerMap.containsKey(placement)) {
                            mRewardedVideoPlacementToListenerMap.get(placement).onRewardedVideoLoadFailed(error);
                        }
                    }
                }
            }
        });
    }

    //endregion

    private class InMobiInitListener implements SdkInitializationListener {

        final JSONObject mConfig;

        public InMobiInitListener(JSONObject config) {
            mConfig = config;
        }

        @Override
        public void onInitializationComplete(Error error) {
            // A null error means success. Either branch clears the waiting set, so each waiting
            // instance is notified exactly once.
            if(error == null) {
                mInitState = InitState.INIT_STATE_SUCCESS;
                for (INetworkInitCallbackListener listener : initCallbackListeners) {
                    listener.onNetworkInitCallbackSuccess();
                }
                initCallbackListeners.clear();
            } else {
                mInitState = InitState.INIT_STATE_ERROR;
                for (INetworkInitCallbackListener listener : initCallbackListeners) {
                    listener.onNetworkInitCallbackFailed(error.getMessage());
                }
                initCallbackListeners.clear();
            }
        }
    }

    @Override
    protected void setConsent(boolean consent) {
        // Kept as the string "true" or "false" so that getConsentObject can place it in the
        // consent JSON.
        mConsentCollectingUserData = Boolean.toString(consent);
        // Before init starts, the value is only stored and reaches the SDK with the init call.
        // After init has started, it is pushed at once. For example, setConsent(false) after init
        // sends {"gdpr_consent_available":"false"}.
        if(mAlreadyInitiated.get()){
            IronLog.ADAPTER_API.info(getProviderName() + " consent = " + consent);
            InMobiSdk.updateGDPRConsent(getConsentObject());
        }
    }

    /**
     * Fixed pair of dp dimensions produced by getDPSize and converted to pixels in
     * loadBannerInternal.
     */
    private class Size {
        private int mWidth, mHeight;

        private Size(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        int getWidth() {
            return mWidth;
        }

        int getHeight() {
            return mHeight;
        }

    }

    //region Banner callbacks
    private class InMobiBannerListener extends BannerAdEventListener {
        private final String mPlacementId;

        private InMobiBannerListener(String placementId, FrameLayout.LayoutParams layoutParams) {
            mLayoutParams = layoutParams;
            mPlacementId = placementId;
        }

        private final FrameLayout.LayoutParams mLayoutParams;

        @Override
        public void onAdLoadSucceeded(InMobiBanner ad, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, placementID <" + mPlacementId.toString() + ">");
            BannerSmashListener listener = mBannerPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                // The InMobiBanner view itself is handed over together with the centered layout
                // params for the container.
                listener.onBannerAdLoaded(ad, mLayoutParams);
                // Older mediation versions may not support onBannerAdShown
                try {
                    // Shown is reported together with loaded; onAdDisplayed below only logs. The
                    // broad catch keeps the loaded report in effect if this call fails.
                    listener.onBannerAdShown();
                } catch (Throwable e) {
                    IronLog.ADAPTER_CALLBACK.error("onBannerAdShown: method isn't supported on current mediation version");
                }
            }
        }

        @Override
        public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
            // The status is checked for null here and below, so a missing status still produces an
            // error.
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, onAdLoadFailed placementID <" + mPlacementId + "> with error: " + (status != null ? status.getMessage() : null));
            IronSourceError adapterError;

            if (status != null) {
                // The reason joins the SDK message and the status code name. A NO_FILL status with
                // message "m" gives "m( NO_FILL )" and error code 606; any other code gives a
                // generic load failure with the same reason.
                String reason = status.getMessage() + "( " + status.getStatusCode().toString() + " )";

                if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
                    adapterError = new IronSourceError(606, reason);

                } else {
                    adapterError = ErrorBuilder.buildLoadFailedError(reason);
                }

            } else {
                adapterError = ErrorBuilder.buildLoadFailedError("Banner failed to load (InMobiAdRequestStatus is null)");
            }

            IronLog.ADAPTER_CALLBACK.error("adapterError = " + adapterError);
            BannerSmashListener listener = mBannerPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onBannerAdLoadFailed(adapterError);
            }
        }

        @Override
        public void onAdClicked(InMobiBanner ad, Map map) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, placementID <" + mPlacementId.toString() + ">");
            BannerSmashListener listener = mBannerPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onBannerAdClicked();
            }
        }

        @Override
        public void onAdDisplayed(InMobiBanner ad) {
            // Only logged, because shown was already reported in onAdLoadSucceeded.
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, placementID <" + mPlacementId.toString() + ">");
        }

        @Override
        public void onUserLeftApplication(InMobiBanner ad) {
            // Leaving the app is forwarded for banners, while the interstitial and rewarded
            // listeners only log it.
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " banner, placementID <" + mPlacementId.toString() + ">");
            BannerSmashListener listener = mBannerPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onBannerAdLeftApplication();
            }
        }

    }

    //endregion

    //region Interstitial callbacks
    private class InMobiInterstitialListener extends InterstitialAdEventListener {

        private final String mPlacementId;

        private InMobiInterstitialListener(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onInterstitialAdReady();
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            IronSourceError adapterError;

            if (status != null) {
                String reason = status.getMessage() + "( " + status.getStatusCode().toString() + " )";

                // NO_FILL becomes error code 1158 with the joined reason; every other status code
                // gives a generic load failure.
                if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
                    adapterError = new IronSourceError(1158, reason);

                } else {
                    adapterError = ErrorBuilder.buildLoadFailedError(reason);
                }

            } else {
                adapterError = ErrorBuilder.buildLoadFailedError("interstitial failed to load (InMobiAdRequestStatus is null)");
            }

            IronLog.ADAPTER_CALLBACK.error("adapterError = " + adapterError);

            if (listener != null) {
                listener.onInterstitialAdLoadFailed(adapterError);
            }
        }

        /**
         * Interstitial placements have no reward event to forward, so this is left empty.
         */
        @Override
        public void onRewardsUnlocked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial ad) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial ad, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                // Opened is sent before show succeeded, both from this single SDK event.
                listener.onInterstitialAdOpened();
                listener.onInterstitialAdShowSucceeded();
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial ad) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                // A display failure is reported as a no-ads-to-show error, not with the SDK's
                // details.
                listener.onInterstitialAdShowFailed(ErrorBuilder.buildNoAdsToShowError("Interstitial"));
            }
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onInterstitialAdClosed();
            }
        }

        @Override
        public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> map) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
            InterstitialSmashListener listener = mInterstitialPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onInterstitialAdClicked();
            }
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial ad) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " interstitial, placementID <" + mPlacementId + ">");
        }
    }

    //endregion

    //region RewardedVideo callbacks
    private class InMobiRewardedVideoListener extends InterstitialAdEventListener {

        private String mPlacementId;

        private InMobiRewardedVideoListener(String placementId) {
            mPlacementId = placementId;
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onRewardedVideoAvailabilityChanged(true);
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            IronSourceError adapterError;

            if (status != null) {
                String reason = status.getMessage() + "( " + status.getStatusCode().toString() + " )";

                // NO_FILL becomes error code 1058; other status codes give a generic load failure
                // with the joined reason.
                if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
                    adapterError = new IronSourceError(1058, reason);
                } else {
                    adapterError = ErrorBuilder.buildLoadFailedError(reason);
                }
            } else {
                adapterError = ErrorBuilder.buildLoadFailedError("Rewarded video failed to load (InMobiAdRequestStatus is null)");
            }

            IronLog.ADAPTER_CALLBACK.error("adapterError = " + adapterError);

            if (listener != null) {
                // Availability false is sent before the load failure, so the availability flag is
                // already cleared when the failure arrives.
                listener.onRewardedVideoAvailabilityChanged(false);
                listener.onRewardedVideoLoadFailed(adapterError);
            }
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onRewardedVideoAdRewarded();
            }
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial ad) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial ad, AdMetaInfo info) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAvailabilityChanged(false);
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial ad) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onRewardedVideoAdShowFailed(ErrorBuilder.buildNoAdsToShowError("Rewarded Video"));
                listener.onRewardedVideoAvailabilityChanged(false);
            }
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> map) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
            RewardedVideoSmashListener listener = mRewardedVideoPlacementToListenerMap.get(mPlacementId);
            if (listener != null) {
                listener.onRewardedVideoAdClicked();
            }
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial ad) {
            IronLog.ADAPTER_CALLBACK.info(getProviderName() + " rewarded video, placementID <" + mPlacementId + ">");
        }
    }

    /**
     * Called by InMobiInitListener for each instance that was waiting. For example, with placement
     * A from initAndLoadRewardedVideo and placement B from initRewardedVideoWithCallback, A is
     * loaded and B gets init success. Every stored interstitial and banner listener then gets init
     * success.
     */
    @Override
    public void onNetworkInitCallbackSuccess() {
        for (String placement : mRewardedVideoPlacementToListenerMap.keySet()) {
            if(mRewardedVideoPlacementsForInitCallbacks.contains(placement)){
                mRewardedVideoPlacementToListenerMap.get(placement).onRewardedVideoInitSuccess();
            } else {
                // Placements not in the callback set come from initAndLoadRewardedVideo, which
                // expects a load as soon as init succeeds.
                loadRewardedVideo(placement, null);
            }
        }

        for (InterstitialSmashListener listener : mInterstitialPlacementToListenerMap.values()) {
            listener.onInterstitialInitSuccess();
        }

        for (BannerSmashListener listener : mBannerPlacementToListenerMap.values()) {
            listener.onBannerInitSuccess();
        }
    }

    @Override
    public void onNetworkInitCallbackFailed(String error) {
        String errorMessage = "init failed:" + error;
        for (String placement : mRewardedVideoPlacementToListenerMap.keySet()) {
            if(mRewardedVideoPlacementsForInitCallbacks.contains(placement)){
                mRewardedVideoPlacementToListenerMap.get(placement).onRewardedVideoInitFailed(ErrorBuilder.buildInitFailedError(error, "Rewarded Video"));
            } else {
                mRewardedVideoPlacementToListenerMap.get(placement).onRewardedVideoAvailabilityChanged(false);
            }
        }
        for (InterstitialSmashListener listener : mInterstitialPlacementToListenerMap.values()) {
            listener.onInterstitialInitFailed(new IronSourceError(508, errorMessage));
        }

        for (BannerSmashListener listener : mBannerPlacementToListenerMap.values()) {
            listener.onBannerInitFailed(new IronSourceError(508, errorMessage));
        }

    }

    /**
     * Left empty; this adapter's init flow uses only the success and failure callbacks.
     */
    @Override
    public void onNetworkInitCallbackLoadSuccess(String placementId) {

    }
    // endregion
}

/*
 * Drives IronSource banner and interstitial ads from static entry points. init tears down any
 * previous instance and builds a new one, which starts the SDK and schedules the first
 * interstitial attempt 10 seconds later; from then on interstitialHandler re-arms itself every 10
 * minutes, and load or show failures bring the next tick forward. loadBanner rebuilds the banner
 * inside a container's adViewContainer, and a failed banner load is retried 30 seconds later
 * through bannerHandler. Interstitials are skipped when AppService reports a purchase, are spaced
 * more than 10 minutes apart after the first successful show, and a floating player is stopped
 * while one is open and restarted when it closes.
 */
package com.priribex.musicplayer3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.FloatingPlayer;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;

/**
 * One instance is held in a static field. The static entry points do nothing until init has run,
 * and the instance listens to IronSource interstitial and impression events; each banner layout
 * forwards its events to the instance that created it.
 */
public class AdManager
        implements LevelPlayInterstitialListener, ImpressionDataListener
{

  private static AdManager instance = null;
  private IronSourceBannerLayout bannerLayout = null;
  private ViewGroup bannerContainer = null;
  /**
   * null while a load is in flight or after destroy, false after a failure, true after success;
   * bannerHandler only reloads on false.
   */
  private Boolean bannerLoaded = null;

  private boolean showWhenReady = false;
  /**
   * Written in onAdShowSucceeded and compared in showInterstitial to enforce the 10-minute
   * spacing.
   */
  private long lastInterstitialShownAt = 0;
  /**
   * Set only when an opening interstitial destroyed the floating player, so onAdClosed knows to
   * start it again.
   */
  private boolean resumeAfterAd = false;
  private boolean interstitialShown = false;

  /**
   * Posts to the main looper because loadBanner changes the view hierarchy. Since loadBanner
   * resets bannerLoaded to null, a retry queued before a newer load does nothing when it fires.
   */
  private Handler bannerHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      AndroidUtils.logInfo("onBannerAd loading started");
      if (bannerLoaded != null) {
        if (!bannerLoaded && bannerContainer != null) {
          AdManager.loadBanner(bannerContainer);
        }
      }
      return false;
    }
  });

  /**
   * Bound to the looper of the thread that constructs AdManager, so init needs a thread with a
   * looper.
   */
  private Handler interstitialHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(final Message message) {
      /// Generate a new ad. Ad is generated in every 10 minutes
      final AppService appService = AppService.getInstance();
      if (appService != null && !appService.purchased) {
        if (IronSource.isInterstitialReady()) {
          AdManager.showInterstitial();
        } else {
          IronSource.loadInterstitial();
        }
      }
      // Removing before sending keeps a single pending tick, so repeated triggers never stack
      // timers.
      interstitialHandler.removeMessages(0);
      // 10 * 60 * 1000 = 600000 ms, the regular interval between attempts.
      interstitialHandler.sendEmptyMessageDelayed(0, 10 * 60 * 1000);
      return false;
    }
  });

  AdManager(Activity activity) {
    IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER, IronSource.AD_UNIT.INTERSTITIAL);
    IronSource.addImpressionDataListener(this);
    IronSource.setLevelPlayInterstitialListener(this);
    interstitialHandler.removeMessages(0);
    // The first attempt comes 10000 ms after init instead of waiting a full interval.
    interstitialHandler.sendEmptyMessageDelayed(0, 10 * 1000);
  }

  /**
   * Returns silently when MainActivity or the manager is missing. bannerContainer must contain a
   * FrameLayout with id adViewContainer, which receives the new banner.
   */
  public static void loadBanner(final ViewGroup bannerContainer) {
    AndroidUtils.logInfo("onBannerAd creating");
    final MainActivity mainActivity = MainActivity.getInstance();
    if (mainActivity == null) {
      return;
    }
    if (instance == null) {
      return;
    } else {
      // Resetting to null marks a load as in flight and makes any pending retry message a no-op.
      instance.bannerLoaded = null;
      instance.bannerContainer = bannerContainer;
    }
    final FrameLayout container = bannerContainer.findViewById(R.id.adViewContainer);
    // The previous banner is destroyed before a new one is created, so at most one banner layout
    // is alive per instance.
    if (instance.bannerLayout != null) {
      IronSource.destroyBanner(instance.bannerLayout);
      instance.bannerLayout = null;
    }
    container.removeAllViews();
    instance.bannerLayout = IronSource.createBanner(mainActivity, ISBannerSize.SMART);
    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    container.addView(instance.bannerLayout, layoutParams);
    final AdManager listener = instance;
    instance.bannerLayout.setLevelPlayBannerListener(new LevelPlayBannerListener() {
      @Override public void onAdLoaded(AdInfo adInfo) { listener.onBannerAdLoaded(); }
      @Override public void onAdLoadFailed(IronSourceError error) { listener.onBannerAdLoadFailed(error); }
      @Override public void onAdClicked(AdInfo adInfo) { listener.onBannerAdClicked(); }
      @Override public void onAdLeftApplication(AdInfo adInfo) { listener.onBannerAdLeftApplication(); }
      @Override public void onAdScreenPresented(AdInfo adInfo) { listener.onBannerAdScreenPresented(); }
      @Override public void onAdScreenDismissed(AdInfo adInfo) { listener.onBannerAdScreenDismissed(); }
    });
    IronSource.loadBanner(instance.bannerLayout);
    AndroidUtils.logInfo("onBannerAd creating....");
  }

  /**
   * Clears both handlers' queued messages so no banner retry or interstitial tick from this
   * instance fires later.
   */
  public static void destroy() {

    AndroidUtils.logInfo("IronSourceMediation Destroy");
    if (instance == null) {
      return;
    } else {
      instance.bannerLoaded = null;
      instance.bannerHandler.removeMessages(0);
      instance.interstitialHandler.removeMessages(0);
      if (instance.bannerLayout != null) {
        IronSource.destroyBanner(instance.bannerLayout);
        instance.bannerLayout = null;
      }
      IronSource.removeImpressionDataListener(instance);
      instance = null;
    }
  }

  /**
   * Calling destroy first releases the old instance's banner and timers before the new one
   * registers with IronSource.
   */
  public static void init(Activity activity) {
    destroy();
    instance = new AdManager(activity);
  }

  public static void onPause(Activity activity) {
    IronSource.onPause(activity);
  }


  public static void onResume(Activity activity) {
    IronSource.onResume(activity);
  }

  /**
   * Shows nothing when a purchase exists or AppService is missing. If no ad is ready, it marks
   * showWhenReady so that onAdReady shows the ad once it loads.
   */
  public static void showInterstitial() {
    if (instance == null) {
      return;
    }
    final AppService appService = AppService.getInstance();
    if (appService == null || appService.purchased) {
      return;
    }
    if (IronSource.isInterstitialReady()) {
      // Spacing only applies once a show has succeeded; the first ready ad is shown at once.
      if (instance.interstitialShown) {
        // Example: last shown at 0 ms and called at 540000 ms gives 9 minutes, so it is logged and
        // skipped; the check is strict, so exactly 600000 ms is also skipped.
        if ((System.currentTimeMillis() - instance.lastInterstitialShownAt) > (10 * 60 * 1000 /** 10 mins */)) {
          IronSource.showInterstitial();
        } else {
          AndroidUtils.logInfoFormat("Interstitial Ad available. But can not show as time interval = %d", System.currentTimeMillis() - instance.lastInterstitialShownAt);
        }
      } else {
        IronSource.showInterstitial();
      }
    } else {
      instance.showWhenReady = true;
      IronSource.loadInterstitial();
    }
  }

  /**
   * Each failure queues its own retry without clearing earlier ones; a retry reloads only if the
   * state is still false when it fires.
   */
  public void onBannerAdLoadFailed(IronSourceError error) {
    bannerLoaded = false;
    AndroidUtils.logInfoFormat("onBannerAdLoadFailed %s", error.getErrorMessage());
    bannerHandler.sendEmptyMessageDelayed(0, 30 * 1000);
    AndroidUtils.logInfo("onBannerAd banner load request sent");
  }

  public void onBannerAdLoaded() {
    bannerLoaded = true;
    AndroidUtils.logInfo("onBannerAdLoaded");
  }

  public void onBannerAdClicked() {
  }

  public void onBannerAdScreenPresented() {
  }

  public void onBannerAdScreenDismissed() {
  }

  public void onBannerAdLeftApplication() {
  }

  @Override
  public void onImpressionSuccess(final ImpressionData impressionData) {
    AndroidUtils.logInfoFormat("on Impression Success getAllData=%s", impressionData.getAllData().toString());
  }

  /**
   * A pending request from showInterstitial is honoured first; otherwise the very first ad is
   * shown automatically only while the player is not playing. Both paths go through
   * showInterstitial, so the purchase and spacing checks still apply.
   */
  @Override
  public void onAdReady(AdInfo adInfo) {
    AndroidUtils.logInfo("onInterstitialAdReady");

    if (showWhenReady) {
      showWhenReady = false;
      showInterstitial();
    } else if (!interstitialShown && Engine.getInstance() != null && Engine.getInstance().getPlayerState() != Engine.PlayerState.Playing) {
      showInterstitial();
    }
  }

  @Override
  public void onAdLoadFailed(IronSourceError error) {
    AndroidUtils.logInfoFormat("on InterstitialAd LoadFailed %s", error.getErrorMessage());
    interstitialHandler.removeMessages(0);
    interstitialHandler.sendEmptyMessageDelayed(0, 60 * 1000);
  }

  @Override
  public void onAdOpened(AdInfo adInfo) {
    AndroidUtils.logInfo("onInterstitialAdOpened");

    // The floating player is torn down while the ad covers the screen and restarted in onAdClosed.
    if (FloatingPlayer.getInstance() != null) {
      FloatingPlayer.destroy();
      resumeAfterAd = true;
    }
  }

  @Override
  public void onAdClosed(AdInfo adInfo) {
    AndroidUtils.logInfo("onInterstitialAdClosed");

    // An immediate tick after closing either shows or loads the next ad and re-arms the 10-minute
    // timer.
    interstitialHandler.removeMessages(0);
    interstitialHandler.sendEmptyMessage(0);

    if (resumeAfterAd) {
      resumeAfterAd = false;
      FloatingPlayer.start();
    }
  }

  @Override
  public void onAdShowSucceeded(AdInfo adInfo) {
    AndroidUtils.logInfo("onInterstitialAdShowSucceeded");
    if (instance != null) {
      instance.interstitialShown = true;
      instance.lastInterstitialShownAt = System.currentTimeMillis();
    }
  }

  @Override
  public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
    AndroidUtils.logInfo("onInterstitialAdShowFailed");
    // A failed show triggers an immediate tick, which loads a new ad if none is ready.
    interstitialHandler.removeMessages(0);
    interstitialHandler.sendEmptyMessage(0);
  }

  @Override
  public void onAdClicked(AdInfo adInfo) {
    AndroidUtils.logInfo("onInterstitialAdClicked");
  }
}

package com.priribex.musicplayer3d;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.priribex.library.UiUtils;
import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * Keeps a static instance for getContext, which is valid only after onCreate has run.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The MultiDex install once made here is built into the platform from API 21, the
        // minSdkVersion: ART loads every dex file of the APK itself.
    }

    /**
     * Finds this process by matching its pid. Returns null when the context is null or no entry
     * matches.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TagOptionSingleton.getInstance().setAndroid(true);

        // Initializes the ad SDK only once per process.
        if (!AudienceNetworkAds.isInitialized(this)) {
            AudienceNetworkAds
                    .buildInitSettings(this)
                    .withInitListener(new AudienceNetworkAds.InitListener() {
                        @Override
                        public void onInitialized(AudienceNetworkAds.InitResult result) {
                            UiUtils.logInfoFormat("--->>> %s", result.getMessage());
                            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
                        }
                    })
                    .initialize();
        }

        // Secondary processes need their own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setDataDirectorySuffix must run before any WebView is used in the process. The named
            // process keeps the default directory.
            String processName = getProcessName(this);
            if (!"com.example.musicplayer3d".equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}

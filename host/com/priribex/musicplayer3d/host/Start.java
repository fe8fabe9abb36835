package com.priribex.musicplayer3d.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host of the app: what a phone's system does for it under Robolectric, and no more. It starts the launcher's
 * activity with the launcher's MAIN intent, creates and starts the services the app starts, destroys what the app
 * stops or finishes, keeps the main looper running in real time, and draws the screen.
 *
 * <pre>Start &lt;seconds&gt; &lt;png&gt; [music folder]</pre>
 * The music folder (the phone's storage; by default Music on it) gets a few short sample files if it holds no audio
 * (PhoneMedia).
 */
public final class Start {

    private static final long FRAME_MILLIS = 16;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int lastStartId = 0;
    private int toastsSeen = 0;

    public Start() {
        // frames are drawn as the real clock runs (runFor), not as fast as they are asked for
        ShadowChoreographer.setPaused(true);
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: Start <seconds> <png> [music folder]");
            System.exit(2);
        }
        System.setProperty("start.seconds", args[0]);
        System.setProperty("start.png", new File(args[1]).getAbsolutePath());
        if (args.length > 2) System.setProperty("start.music", new File(args[2]).getAbsolutePath());
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, in Robolectric's sandbox: a phone-sized screen drawn with real pixels. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h780dp-port-xhdpi")
    public static class Run {
        @Test
        public void start() throws Exception {
            long millis = Math.round(Double.parseDouble(System.getProperty("start.seconds")) * 1000);
            File png = new File(System.getProperty("start.png"));
            String named = System.getProperty("start.music");
            Application app = RuntimeEnvironment.getApplication();
            // a named folder is the phone's storage; by default the samples go to Music on it
            if (named != null) ShadowEnvironment.setExternalStorageDirectory(new File(named).toPath());
            PhoneMedia.install(app, PhoneMedia.writeSamples(named != null ? new File(named) : new File(Environment.getExternalStorageDirectory(), "Music")));

            Start host = new Start();
            RuntimeException crash = null;
            try {
                Activity activity = host.launch(app).get();
                host.runFor(millis);
                System.out.println(activity.getClass().getSimpleName() + (activity.isDestroyed() ? " has finished" : " is running"));
            } catch (RuntimeException e) {
                // an uncaught exception on a phone ends the app: the screen is drawn as it was left
                crash = e;
            }
            writeScreen(png);
            System.out.println("screen: " + png);
            if (crash != null) throw crash;
        }
    }

    /** Starts the package's launcher activity as the home screen does, through create, start and resume. */
    public ActivityController<? extends Activity> launch(Context context) throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) throw new IllegalStateException("the manifest names no launcher activity");
        // installed: the normal permissions that the app's libraries check (Robolectric grants none)
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // as the app's process starts (the first launch), the content providers its manifest declares (Robolectric creates none)
        if (activities.isEmpty()) {
            for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        controller.setup();
        serve();
        return controller;
    }

    /** Keeps the app running for the given time: the main looper's clock follows the real one. */
    public void runFor(long millis) throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long realStart = System.nanoTime();
        long clockStart = SystemClock.uptimeMillis();
        while (true) {
            long elapsed = Math.min(millis, (System.nanoTime() - realStart) / 1_000_000);
            long due = clockStart + elapsed - SystemClock.uptimeMillis();
            if (due > 0) mainLooper.idleFor(Duration.ofMillis(due));
            else mainLooper.idle();
            serve();
            if (elapsed >= millis) return;
            Thread.sleep(FRAME_MILLIS);
        }
    }

    /** The system's part: started services are created and started, stopped ones and finished activities destroyed. */
    private void serve() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication system = shadowOf(app);
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            Class<? extends Service> type = serviceClass(app, intent);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++lastStartId);
        }
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(serviceClass(app, intent));
            if (controller != null) controller.destroy();
        }
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.close();
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Ends what the host runs: its activities and services, through their last callbacks. */
    public void close() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) controller.close();
        }
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    private static Class<? extends Service> serviceClass(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            if (info == null) throw new IllegalStateException("no service for " + intent);
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: every visible window (the activity's, dialogs on top) over a black screen. */
    public static void writeScreen(File png) throws IOException {
        Bitmap windows = InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
        if (windows == null) throw new IllegalStateException("the screen is drawn only in @GraphicsMode(NATIVE)");
        Bitmap screen = Bitmap.createBitmap(windows.getWidth(), windows.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(windows, 0, 0, null);
        File folder = png.getAbsoluteFile().getParentFile();
        if (folder != null) folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package com.priribex.musicplayer3d;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.priribex.musicplayer3d.Preferences.PrefKey;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.host.PhoneMedia;
import com.priribex.musicplayer3d.host.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Shared start for the job tests: the sample music installed, the app started as the launcher does, up to the main panels. */
public abstract class StartedApp {
    @Rule public TemporaryFolder music = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();
    protected Start host = new Start();
    protected File folder;
    protected org.robolectric.android.controller.ActivityController<? extends android.app.Activity> launched;

    @Before
    public void phoneWithMusic() {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundPresetStore.class, "instance", null);
        ReflectionHelpers.setStaticField(com.priribex.musicplayer3d.db.DatabaseHelper.class, "sHelper", null);
        folder = PhoneMedia.writeSamples(music.getRoot());
        PhoneMedia.install(app, folder);
    }

    @After
    public void endTheApp() throws Exception {
        end(host);
    }

    /** Ends the app the host runs, and clears the statics that would outlive this test's app. */
    public static void end(Start host) throws Exception {
        host.close();
        // the engine is released on its threads, and the service's end runs on the main looper
        for (int i = 0; i < 30 && Engine.getInstance() != null; i++) host.runFor(100);
        ReflectionHelpers.setStaticField(Engine.class, "instance", null);
        ReflectionHelpers.setStaticField(AppService.class, "instance", null);
        FirebaseApp.clearInstancesForTest();
    }

    /** Intro seen, storage permission granted: launched and run until the library panel shows. */
    protected MainActivity startToLibrary() throws Exception {
        Preferences.get(app).write(PrefKey.AppIntroShown, Boolean.TRUE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launched = host.launch(app);
        MainActivity activity = (MainActivity) launched.get();
        for (int i = 0; i < 120 && !(activity.panelHolder.panels instanceof PanelMusicLibrary); i++) host.runFor(250);
        assertNotNull(PanelMusicLibrary.getInstance());
        return activity;
    }
}

package com.priribex.musicplayer3d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    public static class MinimalActivity extends AppActivity {
    }

    @Test
    public void registeredCallbackFollowsTheLifeCycleUntilDestroy() {
        List<String> heard = new ArrayList<>();
        ActivityController<MinimalActivity> controller = Robolectric.buildActivity(MinimalActivity.class).create();
        // Registered the way AffiliateBanner does, once the activity exists.
        controller.get().registerCallback(new PlaybackCallback() {
            @Override public void onStart() { heard.add("start"); }
            @Override public void onStop() { heard.add("stop"); }
            @Override public void onRelease() { heard.add("release"); }
        });

        controller.start();
        assertEquals(Arrays.asList("start"), heard);
        controller.resume().pause();
        assertEquals(Arrays.asList("start", "release"), heard);
        controller.stop();
        assertEquals(Arrays.asList("start", "release", "stop"), heard);
        // restart() runs onRestart and onStart, as the framework does after the app was in the background.
        controller.restart().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("start", "release", "stop", "start", "release", "stop"), heard);

        // After destroy the registration is gone: a late onStop reaches no callback.
        try {
            controller.get().onStop();
        } catch (RuntimeException ignored) {
            // the framework may refuse a stop after destroy; the callbacks run before it.
        }
        assertEquals(6, heard.size());
    }
}

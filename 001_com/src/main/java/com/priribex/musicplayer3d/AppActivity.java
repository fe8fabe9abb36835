package com.priribex.musicplayer3d;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Base of the app's activities. Views that live as long as the activity (AffiliateBanner)
 * register a PlaybackCallback here: onStart and onStop follow the activity's onStart and onStop,
 * and onRelease comes when the activity is resumed, i.e. released to the user again. The
 * registrations are dropped in onDestroy.
 */
public class AppActivity extends AppCompatActivity {

    private final ArrayList<PlaybackCallback> callbacks = new ArrayList<>();

    public void registerCallback(PlaybackCallback callback) {
        callbacks.add(callback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (PlaybackCallback callback : new ArrayList<>(callbacks)) callback.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (PlaybackCallback callback : new ArrayList<>(callbacks)) callback.onRelease();
    }

    @Override
    protected void onStop() {
        for (PlaybackCallback callback : new ArrayList<>(callbacks)) callback.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        callbacks.clear();
        super.onDestroy();
    }
}

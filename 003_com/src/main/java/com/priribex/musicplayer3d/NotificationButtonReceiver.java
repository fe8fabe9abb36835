package com.priribex.musicplayer3d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

/**
 * Handles the action codes sent by the notification and widget buttons. The widget never sends
 * 400.
 */
public class NotificationButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            MusicLibraryHelper libraryHelper = MusicLibraryHelper.getInstanceOrNull();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Every press vibrates for 50 ms before dispatch, even for an unknown action.
            vibrator.vibrate(50);

            // Action codes: 100 play/pause, 200 next, 300 previous, 400 exit, 500 repeat, 600 shuffle, 700 favourite
            if (intent.getAction().equals("100")) {
                // With no MusicLibraryHelper, play/pause, next and previous start AppService
                // instead. Repeat, shuffle and favourite are ignored in that case.
                if (libraryHelper == null) {
                    AppService.start(context, MusicLibraryHelper.TrackNavigation.Current);
                }
                else {
                    libraryHelper.togglePlayPause(false, null);
                }
            } else if (intent.getAction().equals("200")) {
                if (libraryHelper == null) {
                    AppService.start(context, MusicLibraryHelper.TrackNavigation.Next);
                }
                else {
                    // Playback continues after the skip only if it was already playing.
                    libraryHelper.playNavigation(MusicLibraryHelper.TrackNavigation.Next, libraryHelper.getPlayState() == MusicLibraryHelper.PlayState.Playing, true, false);
                }
            } else if (intent.getAction().equals("300")) {
                if (libraryHelper == null) {
                    AppService.start(context, MusicLibraryHelper.TrackNavigation.Previous);
                }
                else {
                    libraryHelper.playNavigation(MusicLibraryHelper.TrackNavigation.Previous, libraryHelper.getPlayState() == MusicLibraryHelper.PlayState.Playing, true, false);
                }
            } else if (intent.getAction().equals("400")) {
                AppUtils.exitApp(true);
            } else if (intent.getAction().equals("500")) {
                if (libraryHelper != null) {
                    libraryHelper.cycleRepeatMode();
                }
            } else if (intent.getAction().equals("700")) {
                if (libraryHelper == null) return;

                MusicLibraryHelper.TrackInfo track = MusicLibraryHelper.getInstanceOrNull().getCurrentTrack();
                boolean isFavourite = FavouriteTracks.isFavourite(track.filePath);
                FavouriteTracks.setFavourite(track.filePath, !isFavourite);

                // Only the favourite toggle triggers a widget refresh from this receiver.
                MyAppWidgetProvider.sendUpdateBroadcast();
            } else if (intent.getAction().equals("600")) {
                if (libraryHelper != null) {
                    libraryHelper.cycleShuffleMode();
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}

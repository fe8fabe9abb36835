/*
 * Handles the numeric action strings sent by notification and widget buttons, turning each one
 * into a call on the playback Engine. Each press first vibrates briefly, then the action is
 * compared against the codes in turn. When no Engine exists, the transport codes start AppService
 * with the matching track target instead. Any exception raised in the handler is logged and not
 * rethrown.
 */
package com.priribex.musicplayer3d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

public class NotificationButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Engine libraryHelper = Engine.getInstance();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The 50 ms buzz runs before dispatch, so it happens even for codes that end up
            // ignored.
            vibrator.vibrate(50);

            // Action codes: 100 play/pause, 200 next, 300 previous, 400 exit, 500 repeat, 600 shuffle, 700 favourite
            if (intent.getAction().equals("100")) {
                // With no Engine, play/pause, next and previous start AppService
                // instead. Repeat, shuffle and favourite are ignored in that case.
                if (libraryHelper == null) {
                    AppService.startWithAction(context, Engine.TrackTarget.Current);
                }
                else {
                    libraryHelper.togglePlayPause(false, null);
                }
            } else if (intent.getAction().equals("200")) {
                if (libraryHelper == null) {
                    AppService.startWithAction(context, Engine.TrackTarget.Next);
                }
                else {
                    // The second argument is true only while the player is in the Playing state at
                    // the moment of the press.
                    libraryHelper.changeTrack(Engine.TrackTarget.Next, libraryHelper.getPlayerState() == Engine.PlayerState.Playing, true, false);
                }
            } else if (intent.getAction().equals("300")) {
                if (libraryHelper == null) {
                    AppService.startWithAction(context, Engine.TrackTarget.Previous);
                }
                else {
                    libraryHelper.changeTrack(Engine.TrackTarget.Previous, libraryHelper.getPlayerState() == Engine.PlayerState.Playing, true, false);
                }
            } else if (intent.getAction().equals("400")) {
                // Exit runs whether or not an Engine exists.
                CommonUtils.exitApp(true);
            } else if (intent.getAction().equals("500")) {
                if (libraryHelper != null) {
                    libraryHelper.cycleRepeatMode();
                }
            } else if (intent.getAction().equals("700")) {
                if (libraryHelper == null) return;

                // Flips the favourite flag for the current song's path, then refreshes the
                // widgets, whose normal layout draws its favourite icon from this state.
                Engine.Song track = Engine.getInstance().getCurrentSong();
                boolean isFavourite = FavouriteTracks.isFavourite(track.path);
                FavouriteTracks.setFavourite(track.path, !isFavourite);

                MyAppWidgetProvider.updateWidgets();
            } else if (intent.getAction().equals("600")) {
                if (libraryHelper != null) {
                    libraryHelper.toggleShuffle();
                }
            }
        }
        catch (Exception e) {
            CommonUtils.logException(e);
        }
    }
}

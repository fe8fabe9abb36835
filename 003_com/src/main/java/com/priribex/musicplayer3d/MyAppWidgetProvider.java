/*
 * Drives the home-screen player widget. Each update picks one of three layouts from the widget's
 * height range, wires the tap targets, then fills in text and icons from the Engine's current
 * song. updateWidgets triggers a refresh from anywhere by broadcasting ACTION_APPWIDGET_UPDATE to
 * this provider, which lands in onUpdate. onUpdate and onAppWidgetOptionsChanged share the same
 * three-step build: root click first, then buttons, then content. The static text fields are
 * rewritten whenever a current song exists, so a later update with no song repeats the last known
 * track text.
 */
package com.priribex.musicplayer3d;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.musicplayer3d.UI.PlaybackNotification;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    /**
     * The last shown text is kept in static fields so a refresh while no Engine exists
     * still shows the previous track. It starts as "..." until a track has been seen.
     */
    private static String currentTitle;
    private static String currentAlbum;
    private static String currentArtist;

    static {
        currentTitle = "...";
        currentAlbum = "...";
        currentArtist = "...";
    }

    /**
     * Needs no Context of its own, since it borrows AppService's instance for both the widget
     * manager and the broadcast. Any exception from that chain is logged rather than thrown to the
     * caller.
     */
    public static void updateWidgets() {
        try {
            // Collects every placed instance of this widget, so the single broadcast below
            // refreshes all of them in one onUpdate call.
            int[] ids = AppWidgetManager.getInstance(AppService.getInstance()).
                    getAppWidgetIds(new ComponentName(AppService.getInstance(), MyAppWidgetProvider.class));

            // The explicit component targets only this provider, so the update action reaches
            // onUpdate with the ids carried as EXTRA_APPWIDGET_IDS.
            Intent broadCastIntent = new Intent(AppService.getInstance(), MyAppWidgetProvider.class);
            broadCastIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            broadCastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            AppService.getInstance().sendBroadcast(broadCastIntent);
        }
        catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Chooses the layout from how much the host lets the widget's height vary, not from its
     * absolute height.
     */
    private int getWidgetLayoutId(AppWidgetManager appWidgetManager, int appWidgetId) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Example: a max of 180 and a min of 110 give 70, which falls in the second band and
        // selects the small layout. Missing options read as 0, so the delta is 0 and the very
        // small layout is used.
        int deltaHeight = maxHeight - minHeight;

		if (deltaHeight <= 50) {
            return R.layout.app_widget_very_small;
        } else if (deltaHeight <= 100) {
            return R.layout.app_widget_small;
        } else {
            return R.layout.app_widget_normal;
        }
    }

    // Action codes: 100 play/pause, 200 next, 300 previous, 500 repeat, 600 shuffle, 700 favourite
    private void setButtonIntents(Context context, RemoteViews remoteViews) {
        // Previous, play/pause and next are bound for every layout, using the same codes that
        // NotificationButtonReceiver dispatches on.
        remoteViews.setOnClickPendingIntent(R.id.imagebutton_Previous, PlaybackNotification.createActionIntent(context, "300"));
        remoteViews.setOnClickPendingIntent(R.id.imagebutton_PlayPause, PlaybackNotification.createActionIntent(context, "100"));
        remoteViews.setOnClickPendingIntent(R.id.imagebutton_Next, PlaybackNotification.createActionIntent(context, "200"));

        // Repeat, favourite and shuffle are bound only when the normal layout was chosen.
        if (remoteViews.getLayoutId() == R.layout.app_widget_normal) {
            remoteViews.setOnClickPendingIntent(R.id.imageButton_Repeat, PlaybackNotification.createActionIntent(context, "500"));
            remoteViews.setOnClickPendingIntent(R.id.imageButton_favourite, PlaybackNotification.createActionIntent(context, "700"));
            remoteViews.setOnClickPendingIntent(R.id.imageButton_Shuffle, PlaybackNotification.createActionIntent(context, "600"));
        }
    }

    /**
     * Makes a tap on the widget body open MainActivity.
     */
    private void setRootClickIntent(Context context, RemoteViews remoteViews) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        int flag = 0;
        // FLAG_IMMUTABLE is added only from API 23, where the constant exists; older versions get
        // flag 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag += PendingIntent.FLAG_IMMUTABLE;
        }

        remoteViews.setOnClickPendingIntent(R.id.linearLayout, PendingIntent.getActivity(context, 0, mainIntent, flag));
    }

    private void updateWidgetViews(final Context context, final RemoteViews remoteViews) {
        Engine libraryHelper = Engine.getInstance();
        int playIconRes;

        // With no Engine or no current song, the widget shows the cached text, a play icon and the blank
        // album art.
        if (libraryHelper == null || libraryHelper.getCurrentSong() == null) {
            remoteViews.setTextViewText(R.id.textView_Title, currentTitle);
            remoteViews.setTextViewText(R.id.textView_Album, currentAlbum);
            remoteViews.setTextViewText(R.id.textView_Artist, currentArtist);

            playIconRes = R.drawable.play_track;
            // Nothing is playing in this branch, so the play icon is loaded, and its drawable is
            // unwrapped as a BitmapDrawable before it reaches the image button.
            Glide.with(context).load(playIconRes).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    remoteViews.setBitmap(R.id.imagebutton_PlayPause, "setImageBitmap", ((BitmapDrawable)resource).getBitmap());
                }
            });

            Glide.with(context).load(R.drawable.album_art_blank_v2_6).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    remoteViews.setImageViewBitmap(R.id.imageView_AlbumArt, ((BitmapDrawable)resource).getBitmap());
                }
            });
        }
        else {
            // With a song present, the cached fields are refreshed first, so later updates without
            // a song keep showing this track.
            final Engine.Song trackInfo = libraryHelper.getCurrentSong();
            currentTitle = trackInfo.title;
            // Album and artist fall back to "???" when missing or equal to
            // MediaStore.UNKNOWN_STRING, while the title is copied as is.
            currentAlbum = trackInfo.album != null && !trackInfo.album.equals(MediaStore.UNKNOWN_STRING) ? trackInfo.album : "???";
            currentArtist = trackInfo.artist != null && !trackInfo.artist.equals(MediaStore.UNKNOWN_STRING) ? trackInfo.artist : "???";

            remoteViews.setTextViewText(R.id.textView_Title, currentTitle);
            remoteViews.setTextViewText(R.id.textView_Album, currentAlbum);
            remoteViews.setTextViewText(R.id.textView_Artist, currentArtist);

            // The button shows pause while the Engine reports Playing and shows play in every
            // other state.
            playIconRes = libraryHelper.getPlayerState() == Engine.PlayerState.Playing ? R.drawable.pause_track : R.drawable.play_track;
            remoteViews.setBitmap(R.id.imagebutton_PlayPause, "setImageBitmap",
                    BitmapFactory.decodeResource(context.getResources(), playIconRes));

            // The album art is set inside the callback, from the drawable's bitmap or a GIF's
            // first frame.
            trackInfo.loadArtwork(context, false, 0, 100, new Engine.Song.ArtworkCallback() {
                @Override
                public void onArtworkReady(Drawable drawable) {
                    // Only an exact BitmapDrawable is unwrapped directly. Any other class,
                    // including a BitmapDrawable subclass, goes through the GifDrawable cast.
                    Bitmap bmImage = drawable.getClass().equals(BitmapDrawable.class) ?
                            ((BitmapDrawable)drawable).getBitmap() : ((GifDrawable)drawable).getFirstFrame();
                    remoteViews.setImageViewBitmap(R.id.imageView_AlbumArt, bmImage);
                }
            });

            // Shuffle, favourite and repeat icons are drawn only for the normal layout, matching
            // the buttons bound in setButtonIntents.
            if (remoteViews.getLayoutId() == R.layout.app_widget_normal) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                        libraryHelper.shuffleMode == Engine.ShuffleMode.ON ? R.drawable.shuffle_on : R.drawable.shuffle_off);
                remoteViews.setBitmap(R.id.imageButton_Shuffle, "setImageBitmap", bitmap);

                // Favourite state is looked up by the song's path, the same key that
                // NotificationButtonReceiver flips.
                boolean isFavourite = FavouriteTracks.isFavourite(trackInfo.path);
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        isFavourite ? R.drawable.favourite_on : R.drawable.favourite_off);
                remoteViews.setBitmap(R.id.imageButton_favourite, "setImageBitmap", bitmap);

                // Each of the three repeat modes All, Off and One gets its own icon.
                Engine.RepeatMode repeatMode = libraryHelper.repeatMode;
                if (repeatMode == Engine.RepeatMode.All) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.repeat_all);
                } else if (repeatMode == Engine.RepeatMode.Off) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.repeat_off);
                } else if (repeatMode == Engine.RepeatMode.One) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.repeat_one);
                }
                remoteViews.setBitmap(R.id.imageButton_Repeat, "setImageBitmap", bitmap);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Runs when the widget is resized. The layout is picked again from the manager's current
        // options, so the widget can switch between the three sizes.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getWidgetLayoutId(appWidgetManager, appWidgetId));

        setRootClickIntent(context, remoteViews);
        setButtonIntents(context, remoteViews);
        updateWidgetViews(context, remoteViews);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each widget id is built inside its own try, so a failure for one widget is logged and
        // the loop moves on to the rest.
        for (int i=0; i<appWidgetIds.length; i++) {
            try {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getWidgetLayoutId(appWidgetManager, appWidgetIds[i]));

                setRootClickIntent(context, remoteViews);
                setButtonIntents(context, remoteViews);
                updateWidgetViews(context, remoteViews);

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
            }
            catch (Exception e) {
                CommonUtils.logException(e);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

}

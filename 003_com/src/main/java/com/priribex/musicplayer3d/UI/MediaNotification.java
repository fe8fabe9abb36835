/*
 * Keeps one playback notification for the app. initialize sets up the builder, the tap intent that
 * opens MainActivity and the five transport actions. buildNotification then fills in the media
 * style, the action row, the title, the album and artist line and optional artwork from the
 * current PlaybackEngine track. updateNotification posts the result under NOTIFICATION_ID, either
 * at once or after the track's artwork loads; showForeground gives the same notification to an
 * AppService as its foreground notification; dismiss cancels it. The instance is held only through
 * a static weak reference, so a fresh one, with initialize run again, appears once the old one is
 * collected or dismissed.
 */
package com.priribex.musicplayer3d.UI;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.NotificationButtonReceiver;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;
import java.util.Random;

public class MediaNotification{
    /**
     * Picked once when the class loads and lies in 0 to 99999; for example, a clock reading of
     * 1234567 ms gives 34567. The notify, cancel and startForeground calls all use it, so within
     * one process they address the same notification.
     */
    private static final int NOTIFICATION_ID = (int)(System.currentTimeMillis()%100000);

    /**
     * Taken from the AppUtils context when the object is built and used by createChannel, dismiss
     * and updateNotification.
     */
    private NotificationManager manager = (NotificationManager)(AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Built by initialize and reused by every buildNotification call, so settings applied to it
     * carry over from one posted notification to the next.
     */
    private u.j_2.e_2 builder = null;
    /**
     * Supplies request codes for createActionIntent; it is static, so all instances share it.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Only a weak reference holds the instance. Once no caller keeps a strong reference it may be
     * collected, and the next getInstance then builds and initializes a new one.
     */
    private static WeakReference<MediaNotification> instance = null;

    public static MediaNotification getInstance(){
        if(instance == null || instance.get() == null)
            instance = new WeakReference<>(new MediaNotification());
        return instance.get();
    }

    /**
     * The context is used only when a new instance must be built; if one is still alive, the
     * argument is ignored.
     */
    public static MediaNotification getInstance(Context context){
        if(instance == null || instance.get() == null)
            instance = new WeakReference<>(new MediaNotification(context));
        return instance.get();
    }

    private MediaNotification(Context context){
        initialize(context);
    }
    private MediaNotification(){
        initialize(AppUtils.getContext());
    }

    /**
     * Builds a broadcast to NotificationButtonReceiver with the given action string. Each call
     * uses a random request code, so even intents with the same action, such as play and pause,
     * yield distinct PendingIntents. On API 23 and up the PendingIntent is made immutable.
     */
    public static PendingIntent createActionIntent(Context context, String action){
        Intent pauseIntent = new Intent(context, NotificationButtonReceiver.class);
        pauseIntent.setAction(action);

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

        return PendingIntent.getBroadcast(context, random.nextInt(), pauseIntent, flags);
    }

    /**
     * Created in initialize; buildNotification adds them in the order previous, play or pause,
     * next, close.
     */
    private u.j_2.a_2 playAction, pauseAction, nextAction, previousAction, closeAction;

    /**
     * Runs only on API 26 and up. The channel id is the package name, which initialize also passes
     * to the builder. It runs on every build, and creating a channel again with an existing id
     * does not reset the settings the user changed.
     */
    private void createChannel(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = AppUtils.getContext().getPackageName();
            NotificationChannel channel = new NotificationChannel(channelId, "Playback", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }
    /**
     * Created on the first build that finds an engine and then kept, so the media session token
     * and style are attached to the builder only once.
     */
    private androidx.media.app.c_2 mediaStyle = null;
    /**
     * With no PlaybackEngine instance, the builder is built as it stands, without refreshing
     * actions, text or artwork.
     */
    private Notification buildNotification(Bitmap artwork){
        createChannel();
        if(PlaybackEngine.getInstanceOrNull() != null){
            PlaybackEngine.TrackInfo trackInfo = PlaybackEngine.getInstanceOrNull().getCurrentTrack();

            if(mediaStyle == null){
                mediaStyle = new androidx.media.app.c_2()
                        .u(true)
                                .r(

                                        r0.a_2.a(
                                                AppUtils.getContext(),
                                                1L
                                        )
                                ).t(0, 1, 2)
                                .s(

                                        PlaybackEngine.getInstanceOrNull().getMediaSession().c()
                                );
                builder.D(mediaStyle);
            }

            // The play/pause slot is chosen again on each build: pauseAction while the engine
            // reports Playing, and playAction in any other state.
            builder.d().b(previousAction)
                    .b(PlaybackEngine.getInstanceOrNull().getPlayState() == PlaybackEngine.PlayState.Playing ? pauseAction : playAction)
                    .b(nextAction)
                    .b(closeAction);


            // The subtitle joins album and artist with " ::: ", each passed through
            // nonEmptyOrDefault first.
            if(trackInfo != null){
                builder
                        .q(trackInfo.title)
                        .p(
                                AppUtils.nonEmptyOrDefault(trackInfo.album)
                                        + " ::: " +
                                        AppUtils.nonEmptyOrDefault(trackInfo.artist)
                        );
            }
            if(artwork != null){
                builder.u(artwork);
            }
        }
        Notification notification = builder.c();
        return notification;
    }
    /**
     * The finally block runs even when cancel throws. It drops the static reference, so the next
     * getInstance creates and initializes a new object.
     */
    public void dismiss(){
        try{
            if(manager != null)
                manager.cancel(NOTIFICATION_ID);
        }catch(Exception ex){
            AppUtils.logException(ex);
        }finally{
            if(instance != null)
                instance.clear();
            instance = null;
        }
    }
    /**
     * The content intent uses request code 0 and opens MainActivity. The play and pause actions
     * carry the same action string "100".
     */
    public void initialize(Context context){
        Intent pendingIntent = new Intent(context, MainActivity.class);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent viewIntent = PendingIntent.getActivity(context, 0, pendingIntent, flags);

        builder = new u.j_2.e_2(
                context,
                context.getPackageName()
        )
                .A(R.drawable.notification_icon)
                .o(viewIntent)
                .l("transport");

        playAction = new u.j_2.a_2(R.drawable.notification_play, "Play", createActionIntent(context, "100"));
        pauseAction = new u.j_2.a_2(R.drawable.notification_pause, "Pause", createActionIntent(context, "100"));
        nextAction = new u.j_2.a_2(R.drawable.notification_next_track, "Next Track", createActionIntent(context, "200"));
        previousAction = new u.j_2.a_2(R.drawable.notification_previous_track, "Previous Track", createActionIntent(context, "300"));
        closeAction = new u.j_2.a_2(R.drawable.notification_close, "Finish", createActionIntent(context, "400"));

        builder.G(1);
    }
    /**
     * With no engine, no current track or loadArtwork false, the notification is posted at once without artwork.
     * Otherwise it is posted only when the artwork arrives.
     */
    public void updateNotification(boolean loadArtwork){
        try{
            // This branch also covers the case where there is no track to load artwork for, so the
            // else branch runs only with loadArtwork true.
            if(PlaybackEngine.getInstanceOrNull() == null || PlaybackEngine.getInstanceOrNull().getCurrentTrack() == null || !loadArtwork){
                manager.notify(NOTIFICATION_ID, buildNotification(null));
            }
            else if(loadArtwork){
                Context context = AppUtils.getContext();
                if(context == null)
                    return;
                if(PlaybackEngine.getInstanceOrNull() == null)
                    return;
                PlaybackEngine.getInstanceOrNull().getCurrentTrack().loadArtwork(
                        context,
                        false,
                        0,
                        UiUtils.dpToPx(100),
                        new PlaybackEngine.TrackInfo.ArtworkCallback(){
                            @Override
                            public void onLoaded(Drawable artwork){
                                Bitmap bitmap = null;
                                // The class must match exactly, so a subclass of BitmapDrawable is
                                // not accepted, and any other drawable type leaves this update
                                // unposted.
                                if(artwork.getClass().equals(BitmapDrawable.class)){
                                    bitmap = ((BitmapDrawable)(artwork)).getBitmap();
                                }
                                else if(artwork.getClass().equals(m2.c_2.class)){
                                    bitmap = ((m2.c_2)(artwork)).e();
                                }
                                else{
                                    return;
                                }
                                // This try sits inside the callback, so failures are still logged
                                // if the callback runs after updateNotification has returned and
                                // the outer try no longer applies.
                                try{
                                    manager.notify(NOTIFICATION_ID, buildNotification(bitmap));
                                }catch(Exception ex){
                                    AppUtils.logException(ex);
                                }
                            }
                        }
                );
            }
        }catch(Exception ex){
            AppUtils.logException(ex);
        }
    }

    /**
     * API 34 and up needs the foreground service type, here media playback. The notification
     * starts without artwork, which a later updateNotification can add.
     */
    public void showForeground(AppService target){
        if(Build.VERSION.SDK_INT >= 34)
            target.startForeground(NOTIFICATION_ID, buildNotification(null), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            target.startForeground(NOTIFICATION_ID, buildNotification(null));
    }
}

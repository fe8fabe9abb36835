/*
 * Builds and posts the ongoing playback notification, whose buttons broadcast commands to
 * NotificationButtonReceiver. One instance is kept behind a weak reference. Its constructor runs
 * setUp, which creates the reusable builder and the transport actions. Every later
 * buildNotification call rewrites that builder's actions, title, text and artwork from the current
 * Engine state. updateNotification loads artwork before posting, startForeground2 hands the same
 * notification id to the service, and cancelNotification removes the notification and drops the
 * instance so the next getInstance builds everything afresh.
 */
package com.priribex.musicplayer3d.UI;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.priribex.library.Utility;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.NotificationButtonReceiver;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.R;

import java.lang.ref.WeakReference;
import java.util.Random;

public class PlaybackNotification {
    /**
     * Fixed once per class load in the range 0..99999. notify, cancel and startForeground all use
     * it, so they act on one notification.
     */
    private static final int NOTIFICATION_ID = (int) (System.currentTimeMillis() % 100000);
    /**
     * Supplies a random request code for each action PendingIntent; the command itself travels in
     * the intent's action string.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Weak, so the instance can be collected when nothing else holds it; both getters then create
     * a new one.
     */
    private static WeakReference<PlaybackNotification> instance = null;

    public enum NotificationStyle {
        AndroidStyle,
        ApplicationStyle
    }

    private NotificationCompat.Action playAction;
    private NotificationCompat.Action pauseAction;
    private NotificationCompat.Action nextAction;
    private NotificationCompat.Action previousAction;
    private NotificationCompat.Action finishAction;

    private NotificationCompat.Builder builder = null;
    private NotificationManager manager;

    private PlaybackNotification() {
        manager = (NotificationManager) CommonUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        setUp(CommonUtils.getAppContext());
    }

    private PlaybackNotification(Context c) {
        manager = (NotificationManager) CommonUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        setUp(c);
    }

    public static PlaybackNotification getInstance() {
        if (instance == null || instance.get() == null) {
            instance = new WeakReference<>(new PlaybackNotification());
        }

        return instance.get();
    }

    /**
     * The context is used only when a new instance has to be created. If a live one exists, it is
     * returned as is and c is ignored. The notification manager is always taken from the
     * application context.
     */
    public static PlaybackNotification getInstanceWithContext(Context c) {
        if (instance == null || instance.get() == null) {
            instance = new WeakReference<>(new PlaybackNotification(c));
        }

        return instance.get();
    }

    /**
     * An explicit broadcast to NotificationButtonReceiver. FLAG_IMMUTABLE means the intent cannot
     * be modified when the PendingIntent is sent.
     */
    public static PendingIntent createActionIntent(Context c, String action) {
        Intent intent = new Intent(c, NotificationButtonReceiver.class);
        intent.setAction(action);

        return PendingIntent.getBroadcast(c, random.nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates the channel first, because on Android O and later a notification posted to a missing
     * channel is not shown. The builder is shared across calls, so a null song or null artwork
     * leaves the previous title, text or large icon in place.
     */
    private Notification buildNotification(Bitmap artwork, Bitmap extraBitmap) {
        createChannel();

        if (Engine.getInstance() != null) {
            NotificationStyle notificationStyle;
            // valueOf needs the stored string to match an enum constant name exactly and throws
            // IllegalArgumentException otherwise.
            notificationStyle = NotificationStyle.valueOf(Preferences.get(CommonUtils.getAppContext()).getValue(Preferences.PrefKey.NotificationStyle, String.class));

            if (notificationStyle == NotificationStyle.AndroidStyle) {
                androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                mediaStyle.setShowCancelButton(false);
                // These index into the action list below: previous, play or pause, and next show
                // in the collapsed view, while finish appears only when expanded.
                mediaStyle.setShowActionsInCompactView(new int[]{0, 1, 2});

                MediaSessionCompat session = Engine.getInstance().getMediaSession();
                if (session != null) {
                    mediaStyle.setMediaSession(session.getSessionToken());
                }

                Engine.Song song = Engine.getInstance().getCurrentSong();

                // Actions accumulate on the builder, so they are cleared and re-added each time.
                // The second slot switches between pause and play according to the player state.
                builder.mActions.clear();

                builder.addAction(previousAction);
                builder.addAction(Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing ? pauseAction : playAction);
                builder.addAction(nextAction);
                builder.addAction(finishAction);

                builder.setStyle(mediaStyle);

                if (song != null) {
                    builder.setContentTitle(song.title);
                    builder.setContentText(CommonUtils.getOrUnknown(song.artist) + " ::: " + CommonUtils.getOrUnknown(song.album));
                }

                if (artwork != null)
                    builder.setLargeIcon(artwork);

            } else if (notificationStyle == NotificationStyle.ApplicationStyle) {

            }
        }

        return builder.build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, the same id setUp passes to the builder.
            String channelId = CommonUtils.getAppContext().getPackageName();

            // Low importance, with vibration, lights and badge off, keeps playback updates quiet.
            // Creating an already existing channel id again does not reset the user's settings for
            // it.
            NotificationChannel chan = new NotificationChannel(channelId, "Playback", NotificationManager.IMPORTANCE_LOW);
            chan.enableVibration(false);
            chan.enableLights(false);
            chan.setShowBadge(false);

            manager.createNotificationChannel(chan);
        }
    }

    public void cancelNotification() {
        try {
            if (manager != null) {
                manager.cancel(NOTIFICATION_ID);
            }

        } catch (Exception e) {
            CommonUtils.logException(e);

        } finally {
            // Runs even when cancel throws, so the next getInstance call always builds a new
            // instance with a fresh builder.
            if (instance != null)
                instance.clear();

            instance = null;
        }
    }

    /**
     * Called from the constructors. buildNotification relies on the builder and the actions
     * created here, and the actions stay null unless the stored style is AndroidStyle.
     */
    public void setUp(Context c) {
        builder = new NotificationCompat.Builder(c, c.getPackageName());

        builder.setSmallIcon(R.drawable.drawable_note_white);

        Intent tapIntent = new Intent(c, MainActivity.class);
        PendingIntent tapAction = PendingIntent.getActivity(c, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(tapAction);

        builder.setCategory(Notification.CATEGORY_TRANSPORT);

        NotificationStyle notificationStyle;
        notificationStyle = NotificationStyle.valueOf(Preferences.get(c).getValue(Preferences.PrefKey.NotificationStyle, String.class));

        if (notificationStyle == NotificationStyle.AndroidStyle) {
            // Play and Pause send the same command string, so the receiver gets the same command
            // from either icon. Next, previous and finish each have their own code.
            playAction = new NotificationCompat.Action(R.drawable.drawable_play, "Play", createActionIntent(c, "100"));
            pauseAction = new NotificationCompat.Action(R.drawable.drawable_pause, "Pause", createActionIntent(c, "100"));
            nextAction = new NotificationCompat.Action(R.drawable.drawable_next, "Next Track", createActionIntent(c, "200"));
            previousAction = new NotificationCompat.Action(R.drawable.drawable_previous, "Previous Track", createActionIntent(c, "300"));
            finishAction = new NotificationCompat.Action(R.drawable.drawable_close, "Finish", createActionIntent(c, "400"));

            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // This initial order matches the order buildNotification rebuilds, so compact indexes
            // 0 to 2 point at previous, play or pause, and next.
            builder.addAction(previousAction);
            builder.addAction(playAction);
            builder.addAction(nextAction);
            builder.addAction(finishAction);

        } else if (notificationStyle == NotificationStyle.ApplicationStyle) {

        }
    }

    /**
     * With showArtwork set and a current song, the notification is posted from the artwork
     * callback after a 100dp artwork load. Otherwise it is built and posted immediately without
     * artwork.
     */
    public void updateNotification(boolean showArtwork) {
        try {
            if (Engine.getInstance() != null && showArtwork && Engine.getInstance().getCurrentSong() != null) {
                Context context = CommonUtils.getAppContext();
                if (context == null) return;
                if (Engine.getInstance() == null) return;

                Engine.getInstance().getCurrentSong().loadArtwork(context, false, 0, Utility.dpToPx(100), new Engine.Song.ArtworkCallback() {
                    @Override
                    public void onArtworkReady(Drawable drawable) {
                        Bitmap bitmap = null;

                        // Exact class comparison: only a plain BitmapDrawable, or a GIF's first
                        // frame, becomes the large icon. Any other drawable type ends the callback
                        // without posting.
                        if (drawable.getClass().equals(BitmapDrawable.class)) {
                            bitmap = ((BitmapDrawable) drawable).getBitmap();

                        } else if (drawable.getClass().equals(GifDrawable.class)) {
                            bitmap = ((GifDrawable) drawable).getFirstFrame();
                        } else {
                            return;
                        }

                        Notification note = buildNotification(bitmap, null);

                        if (note == null)
                            return;

                        try {
                            manager.notify(NOTIFICATION_ID, note);

                        } catch (Exception e) {
                            CommonUtils.logException(e);
                        }
                    }
                });


            } else {
                Notification note = buildNotification(null, null);
                if (note == null) return;
                manager.notify(NOTIFICATION_ID, note);
            }


        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Passing the same id that updateNotification uses means later notify calls replace the
     * foreground notification instead of adding a second one.
     */
    public void startForeground2(AppService service) {
        ((Service) service).startForeground(NOTIFICATION_ID, buildNotification(null, null));
    }
}

/*
 * Turns each incoming push message into one local notification whose tap opens MainActivity with a
 * single extra taken from the message data. The extra is chosen from the keys discount, playstore
 * and website, in that order. A message with none of those keys gets a notification with no tap
 * action. Every notification is posted under the same id, so a newer one replaces the one before.
 */
package com.priribex.musicplayer3d;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Intent intent = null;
        Map<String, String> data = remoteMessage.getData();

        // The channel id is the package name, and the text is the notification body, or null for a
        // data-only message.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName())
                .setSmallIcon(R.drawable.notification_icon)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 5)
                .setContentText(notification != null ? notification.getBody() : null);

        // Only the first key present is used, so a message carrying both discount and website
        // passes just the discount value.
        if (data.containsKey("discount")) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("discount", data.get("discount"));
        }
        else if (data.containsKey("playstore")) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("playstore", data.get("playstore"));
        }
        else if (data.containsKey("website")) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("website", data.get("website"));
        }

        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The intents use a fixed request code and differ only in extras, so they resolve
                // to the same PendingIntent and FLAG_UPDATE_CURRENT swaps in the newest extras.
                // The two flags are distinct bits, so adding them equals combining them with OR.
                mBuilder.setContentIntent(PendingIntent.getActivity(
                        getApplicationContext(), 1000000, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE
                ));
            }
            else {
                mBuilder.setContentIntent(PendingIntent.getActivity(
                        getApplicationContext(), 1000000, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ));
            }
        }

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // Reusing id 3831 replaces any earlier notification from this service instead of stacking
        // a new one.
        notificationManager.notify(3831, mBuilder.build());
    }
}

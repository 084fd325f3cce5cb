/*
 * Wraps a Context to register notification channels and to build notifications whose content is a
 * RemoteViews layout. On Android O and newer, each construction registers a low-importance channel
 * and a high-importance "high" channel, and both show full content on the lock screen. Registering
 * an existing id again does not raise its importance. buildNotification gives a dismissable alert
 * with sound and vibration, while buildOngoingNotification gives a persistent one and returns null
 * if building throws. The NotificationManager is fetched lazily and cached.
 */
package melvilor.relaxandsleep.whitenoise.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.widget.RemoteViews;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class NotificationHelper extends ContextWrapper {

    /**
     * Null until getNotificationManager first runs; it is reused after that.
     */
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        super(context);

        // Channels exist only from API 26; older versions skip them, and the builders use the
        // channel-less constructor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            {
                String channelId = "";
                // Both channels share this visible name and are told apart only by id and
                // importance.
                String channelName = context.getResources().getString(R.string.notification_channel);

                // Low-importance channel of the ongoing playback notification.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(channel);
            }

            {
                String channelId = "high";
                String channelName = context.getResources().getString(R.string.notification_channel);

                // High-importance channel of the alerting notifications, under its own id: an
                // existing channel's importance cannot be raised.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(channel);
            }
        }

    }

    public Notification buildNotification(RemoteViews rv, PendingIntent contentIntent) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder takes the high-importance channel created in the constructor.
            builder = new Notification.Builder(getApplicationContext(), "high");
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        // Tapping or swiping removes this notification. PRIORITY_MAX and the sound and vibrate
        // defaults govern ranking before O; from O on, the channel's importance decides instead.
        return builder
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setContentIntent(contentIntent)
                .setContent(rv)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(false)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .build();
    }

    public Notification buildOngoingNotification(RemoteViews rv, PendingIntent contentIntent) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the low-importance channel that the constructor registered under the same id.
            builder = new Notification.Builder(getApplicationContext(), "");
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }

        // Stays null if build throws, so callers must handle a null result.
        Notification notification = null;
        try {
            // Ongoing and not auto-cancelled, so it stays until the app cancels it; it sets no
            // sound or vibrate defaults.
            notification = builder
                    .setSmallIcon(R.drawable.ic_notification_small_icon)
                    .setContentIntent(contentIntent)
                    .setContent(rv)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .build();
        } catch (Exception e) {
            Logger.log("Exception " + e.toString());
        }
        return notification;
    }

    public NotificationManager getNotificationManager() {
        if (null == notificationManager) {
            // Needs the base context, which super(context) sets before the constructor first calls
            // this method.
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

}

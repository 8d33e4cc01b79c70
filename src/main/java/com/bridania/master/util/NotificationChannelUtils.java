/*
 * Creates and deletes notification channels. Below API 26 each call does nothing.
 */
package com.bridania.master.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Notification channels, which exist from API 26 on.
 */
public class NotificationChannelUtils {

    private NotificationChannelUtils() {
    }

    public static void createNotificationChannel(Context context, String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every channel is created with default importance; callers choose only its id and the
            // name shown to the user.
            getManager(context).createNotificationChannel(
                    new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static void deleteAllNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getManager(context);
            for (NotificationChannel channel : manager.getNotificationChannels()) {
                // Every channel except the one with the platform's default channel id is deleted,
                // so only that one can remain.
                if (!NotificationChannel.DEFAULT_CHANNEL_ID.equals(channel.getId())) {
                    manager.deleteNotificationChannel(channel.getId());
                }
            }
        }
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

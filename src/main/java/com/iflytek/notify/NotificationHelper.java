/*
 * Process-wide singleton around the system NotificationManager, keeping a map from tag to
 * notification id so callers can list tagged notifications and cancel them. Every access goes
 * through synchronized methods of the one instance, and getNotificationIds hands out a copy, so
 * iterating it is not disturbed by concurrent cancels.
 */
package com.iflytek.notify;

import android.app.NotificationManager;
import android.content.Context;

import java.util.TreeMap;

/**
 * The notification id the libraries have posted under each tag, so they can be cancelled together.
 */
public class NotificationHelper {
    private static NotificationHelper instance;
    private final NotificationManager manager;
    private final TreeMap<String, Integer> notificationIds = new TreeMap<>();

    private NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps an Activity from being retained by the
            // singleton.
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void removeNotificationId(String tag, int id) {
        // The two-argument remove drops the entry only while the tag still maps to this id, so a
        // newer id under the same tag is kept.
        notificationIds.remove(tag, id);
    }

    public synchronized TreeMap<String, Integer> getNotificationIds() {
        // A copy, so callers can iterate it and call cancelNotification without a
        // ConcurrentModificationException on the live map.
        return new TreeMap<>(notificationIds);
    }

    public synchronized void cancelNotification(String tag, Integer id) {
        // Removes the tag whatever id it holds, then cancels the system notification with the
        // given tag and id.
        notificationIds.remove(tag);
        manager.cancel(tag, id);
    }
}

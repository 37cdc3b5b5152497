/*
 * Posts and cancels the video-call notification, id 10012. Tapping it sends a broadcast to
 * VideoNotificationOnClickReceiver carrying the video status from VideoCallPresenter. On API 26
 * and later, it first creates the high-importance channel "1002" and uses a channel builder. Older
 * versions use the compat builder. Both notifications auto-cancel when tapped and are kept from
 * being cleared.
 */
package com.obdalor.cn.UI.JCCall;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obdalor.cn.R;

public class VideoNotificationHelper extends ContextWrapper {

    private Context context;


    private NotificationManager notificationManager;
    /**
     * Set in showNotification before either builder runs; both builders read it, so calling them
     * directly first leaves the content intent as whatever was set last, possibly null.
     */
    private PendingIntent contentIntent;


    public VideoNotificationHelper(Context base) {
        super(base);
        context = base;
    }

    /**
     * 创建视频通知通道，重要性为 IMPORTANCE_HIGH
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel2() {
        // This id must equal the one used in buildChannelNotification.
        String channelIdNormal = "1002";//固定即可
        CharSequence channelNameNormal = "channel_video_notify";//显示出来的名字
        int importanceNormal = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channelNormal = new NotificationChannel(channelIdNormal, channelNameNormal, importanceNormal);


        getNotificationManager().createNotificationChannel(channelNormal);
    }

    /**
     * Looks up the system service on the first call and reuses it afterwards.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder buildChannelNotification(String title, String content) {
        return new Notification.Builder(getApplicationContext(), "1002")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_small_logo)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
    }

    public NotificationCompat.Builder buildCompatNotification(String title, String content) {
        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_small_logo)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
    }

    public void showNotification(String title, String content) {
        Intent intent = new Intent(context, VideoNotificationOnClickReceiver.class);
        // The status is loaded when the notification is shown, not when it is tapped.
        intent.putExtra("key_storage_video_status",
                VideoCallPresenter.getInstance().loadVideoStatus());
        // Request code 0 with FLAG_UPDATE_CURRENT: showing the notification again replaces the
        // extras in the existing pending intent.
        contentIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel2();
            notification = buildChannelNotification(title, content)
                    .build();
            // FLAG_NO_CLEAR keeps the notification through "clear all"; setAutoCancel still
            // removes it on tap.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // The same id 10012 is cancelled by cancelNotification and by the click receiver.
            getNotificationManager().notify(10012, notification);
        } else {
            notification = buildCompatNotification(title, content)
                    .build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            getNotificationManager().notify(10012, notification);
        }
    }

    public void cancelNotification() {
        if (getNotificationManager() != null) {
            getNotificationManager().cancel(10012);
        }
    }
}

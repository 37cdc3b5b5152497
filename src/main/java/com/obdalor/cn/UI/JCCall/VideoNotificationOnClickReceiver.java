/*
 * Handles taps on the video notification. It cancels notification 10012 and, unless CallManager
 * reports busy, turns the stored video status into launch extras for ExtVideoActivity and starts
 * it in a new task.
 */
package com.obdalor.cn.UI.JCCall;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obdalor.cn.UI.JCCall.entity.VideoStatusData;
import com.cydetra.juphoonvideolib.JCWrapper.CallManager;

public class VideoNotificationOnClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled first, so it goes away even when no screen is opened.
        nm.cancel(10012);
        if (CallManager.isBusy()) {
            return;
        }
        if (intent != null) {
            // Parcelable written by VideoNotificationHelper.showNotification under the same key.
            VideoStatusData videoStatusData = intent.getParcelableExtra("key_storage_video_status");
            Intent videoIntent = new Intent(context, ExtVideoActivity.class);
            Bundle bundle = new Bundle();
            // These keys match what ExtVideoActivity.handleIntentExtras reads; type_call_direction
            // 1 starts an outgoing call and 2 the answer screen.
            bundle.putInt("type", videoStatusData.getContentType());
            bundle.putString("group_id", videoStatusData.getContentGroupId());
            bundle.putString("token", videoStatusData.getContentToken());
            bundle.putInt("type_call_direction", videoStatusData.getCallDirection());
            bundle.putInt("call_type", videoStatusData.getCallType());
            videoIntent.putExtras(bundle);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity task.
            videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(videoIntent);
        }
    }
}

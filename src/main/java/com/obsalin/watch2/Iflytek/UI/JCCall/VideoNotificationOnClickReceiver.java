/*
 * Handles a broadcast, presumably a notification tap, by cancelling notification 10012 and opening
 * ExtVideoActivity for the call described by the intent's VideoStatusData. It does nothing more
 * while JCManager reports an active call.
 */
package com.obsalin.watch2.Iflytek.UI.JCCall;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cydetra.juphoonvideolib.JCWrapper.JCManager;
import com.obsalin.watch2.Iflytek.UI.JCCall.entity.VideoStatusData;

public class VideoNotificationOnClickReceiver extends BroadcastReceiver {
    public VideoNotificationOnClickReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(10012);
        // The notification is cancelled even when an active call stops the activity launch.
        if(JCManager.isCallActive())return;
        if (intent != null){
        VideoStatusData statusData = intent.getParcelableExtra("key_storage_video_status");
        Intent videoIntent = new Intent(context,ExtVideoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", statusData.getContentType());
        bundle.putString("group_id", statusData.getContentGroupId());
        bundle.putString("token", statusData.getContentToken());
        bundle.putInt("type_call_direction",statusData.getCallDirection());
        bundle.putInt("call_type",statusData.getCallType());
        videoIntent.putExtras(bundle);
        // Needed because a BroadcastReceiver context is not an Activity, and Android requires a
        // new task to start an activity from it.
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(videoIntent);
       }
    }
}

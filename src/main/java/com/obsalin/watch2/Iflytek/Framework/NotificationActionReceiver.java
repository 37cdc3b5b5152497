/*
 * Handles a notification action broadcast. It clears every shown notification, then, for a
 * logged-in user, reads a JSON payload from the "content" extra and opens the screen its cmd field
 * names. Whether a MainActivity is already in ActivityStack decides between opening the target
 * screen directly and starting MainActivity with extras that describe the notification.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.UI.Chat.ChatActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Msg.MsgNotificationActivity;
import com.obdalor.cn.UI.Shared.ActivityStack;

import java.util.List;

public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // All notifications are cleared before any check, so they disappear even when the
        // broadcast is then ignored.
        mNotificationManager.cancelAll();

        // An empty token is treated as logged out, and nothing is opened.
        if (intent == null || TextUtils.isEmpty(AppManager.getInstance().getUserModel().getUserInfo().getToken()))
            return;

        String content = intent.getStringExtra("content");
        JSONObject payload;
        try {
            // Content that fails to parse ends handling silently.
            payload = JSON.parseObject(content);
        } catch (Exception e) {
            return;
        }

        String cmd = payload.getString("cmd");
        if (cmd == null) return;

        List<Activity> homeList = ActivityStack.activities;
        //check if main activity running backgroud
        boolean inMainActivity = (homeList != null && !ActivityStack.activities.isEmpty()) && ActivityStack.activities.stream().anyMatch(o -> o instanceof MainActivity);

        switch (cmd) {
            case "notify":
            case "bind":
                // "notify" and "bind" share one path: with MainActivity present, the notification
                // screen opens on top; otherwise MainActivity starts with the notify type extra.
                if (inMainActivity) {
                    Intent notificationIntent = new Intent(context, MsgNotificationActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an
                    // Activity.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(notificationIntent);
                } else {
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationIntent.putExtra("INTENT_KEY_NOTIFICATION_TYPE", "INTENT_VALUE_NOTIFICATION_NOTIFY");
                    context.startActivity(notificationIntent);
                }
                break;
            case "msg":
                String groupId = payload.getString("groupid");
                // Without a group id there is no chat to open, so MainActivity is brought forward
                // with no extras.
                if (groupId == null) {
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(notificationIntent);
                } else if (inMainActivity) {
                    Intent notificationIntent = new Intent(context, ChatActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra("INTENT_KEY_GROUP_ID", groupId);
                    context.startActivity(notificationIntent);
                } else {
                    // When MainActivity isn't present, it is started carrying both the message
                    // type and the group id.
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationIntent.putExtra("INTENT_KEY_NOTIFICATION_TYPE", "INTENT_VALUE_NOTIFICATION_MSG");
                    notificationIntent.putExtra("INTENT_KEY_GROUP_ID", groupId);
                    context.startActivity(notificationIntent);
                }
                break;
            // Any other cmd is ignored.
            default:
                break;
        }
    }
}

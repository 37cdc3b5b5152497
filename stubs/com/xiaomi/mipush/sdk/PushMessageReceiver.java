// Stand-in for Xiaomi MiPush's message receiver: hands a MiPushMessage ("message") or a
// MiPushCommandMessage ("command") found in the broadcast's extras to the callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra("message");
        if (message instanceof MiPushMessage) {
            if (intent.getBooleanExtra("clicked", false)) {
                onNotificationMessageClicked(context, (MiPushMessage) message);
            } else {
                onReceivePassThroughMessage(context, (MiPushMessage) message);
            }
        }
        Object command = intent.getSerializableExtra("command");
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
            onReceiveRegisterResult(context, (MiPushCommandMessage) command);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    /**
     * This stub's onReceive never calls it, whereas MiPush calls it when a notification message
     * arrives.
     */
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}

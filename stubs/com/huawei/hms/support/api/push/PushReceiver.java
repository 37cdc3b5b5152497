// Stand-in for Huawei HMS push's receiver: a broadcast with "device_token" is a token, one with
// "pushMsg" (bytes) a pass-through message.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String token = extras.getString("device_token");
        byte[] msg = extras.getByteArray("pushMsg");
        if (msg != null) {
            onPushMsg(context, msg, extras);
            onPushMsg(context, msg, token);
        } else if (token != null) {
            onToken(context, token, extras);
        }
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onToken(Context context, String token, Bundle extras) {
        onToken(context, token);
    }

    public void onToken(Context context, String token) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}

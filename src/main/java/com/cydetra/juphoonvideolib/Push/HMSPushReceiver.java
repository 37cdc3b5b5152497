/*
 * Receives HMS push callbacks. When a token arrives it registers three push templates with the JC
 * push manager and stores the token in JCClientHolder. A data message is decoded from UTF-8 JSON
 * into a PushContent held in an instance field, and the token-bearing onPushMsg uses that field
 * when it brings the main activity forward. The remaining overrides only delegate to the
 * superclass.
 */
package com.cydetra.juphoonvideolib.Push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.juphoon.cloud.JCPushTemplate;
import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.cydetra.juphoonvideolib.R;
import com.cydetra.juphoonvideolib.util.ActivityUtils;

import java.io.UnsupportedEncodingException;

/**
 * 华为推送
 */

public class HMSPushReceiver extends PushReceiver {
    private PushContent pushContent;

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);

    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);

        Log.d("HMSPushReceiver", "onToken: " + token);
        // One template object is reinitialized and passed to addPushInfo three times: first the
        // HMS registration with the token, then the call template and the text template for the
        // current user, with string resources as titles.
        JCPushTemplate template = new JCPushTemplate();
        template.initWithHmsPush("YOUR_HMS_APP_ID", token);
        JCClientHolder.getInstance().pushManager.addPushInfo(template);
        // Reads currentUser from JCClientHolder, so a user must be set before the token arrives or
        // this dereference throws.
        template.initWithCall(1, JCClientHolder.getInstance().currentUser.getUserId(), context.getResources().getString(R.string.str_call), "1");
        JCClientHolder.getInstance().pushManager.addPushInfo(template);
        template.initWithText(1, JCClientHolder.getInstance().currentUser.getUserId(),
                "Text",
                context.getResources().getString(R.string.str_message),
                "1");
        JCClientHolder.getInstance().pushManager.addPushInfo(template);

        // The stored token is what HMSPushHelper.clearToken later reads in order to delete it.
        JCClientHolder.getInstance().setPushToken(token);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        // Invalid JSON is logged and leaves pushContent null, so a later launch adds no extra; the
        // superclass result is returned unchanged either way.
        try {
            String content = new String(msg, "UTF-8");
            Log.d("HMSPushReceiver", "onPushMsg: content=" + content);
            pushContent = JsonUtils.fromJson(content, PushContent.class);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.w("HMSPushReceiver", "onPushMsg: content is not valid JSON", e);
            pushContent = null;
        }
        return super.onPushMsg(context, msg, bundle);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {
        Log.d("HMSPushReceiver", "onPushMsg: s=" + token);
        boolean existMainActivity = false;
        boolean existIncallActivity = false;
        // Class.forName resolves each activity by name; if a lookup throws, the exception is
        // printed and any flag not yet set stays false.
        try {
            existMainActivity = ActivityUtils.isActivityRunning(context, Class.forName("com.obdalor.cn.UI.Home.MainActivity"));
            existIncallActivity = ActivityUtils.isActivityRunning(context, Class.forName("com.obdalor.cn.UI.JCCall.ExtVideoActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("HMSPushReceiver", "onReceivePassThroughMessage: existMainActivity= " + existMainActivity + " existIncallActivity= " + existIncallActivity);
        // The main activity is launched only when the app is in the foreground and neither the
        // main nor the in-call activity is running; NEW_TASK is required because a receiver
        // context is not an Activity, CLEAR_TOP drops activities above an existing instance, and
        // the superclass handler runs only on this path.
        if (!ActivityUtils.isAppBackground(context) && !existMainActivity && !existIncallActivity) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.obdalor.cn", "com.obdalor.cn.UI.Home.MainActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (pushContent != null) {
                intent.putExtra("key_push_content", pushContent);
            }
            context.startActivity(intent);
            super.onPushMsg(context, msg, token);
        }
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
    }

    @Override
    public void onToken(Context context, String s) {
        super.onToken(context, s);
    }
}

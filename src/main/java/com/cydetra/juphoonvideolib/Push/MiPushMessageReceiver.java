/*
 * Handles MiPush callbacks. Pass-through and clicked notification messages are parsed from JSON
 * into PushContent and, when the app is in the foreground but its main activity is not running,
 * open that activity with the content attached. Command results update instance fields holding the
 * latest registration id, alias, account, topic and time window, and a successful registration
 * adds the MiPush, call and text push templates to the JC push manager. Arrived notifications are
 * only recorded and logged.
 */
package com.cydetra.juphoonvideolib.Push;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.juphoon.cloud.JCPushTemplate;
import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.cydetra.juphoonvideolib.R;
import com.cydetra.juphoonvideolib.util.ActivityUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "MiPushMessageReceiver";
    /**
     * Each of these fields holds the latest value reported by a message or a successful command,
     * overwritten by every new report to this receiver instance.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    private PushContent pushContent;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // A topic takes precedence: the alias is recorded only when the message has no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        String content = message.getContent();
        Log.d(TAG, "through:" + content);

        // A null or empty content yields null; malformed JSON is logged and also yields null.
        try {
            pushContent = JsonUtils.fromJson(content, PushContent.class);
        } catch (RuntimeException e) {
            Log.w(TAG, "through: content is not valid JSON", e);
            pushContent = null;
        }

        // If the main activity class cannot be loaded, the flag stays false and the launch depends
        // only on foreground state.
        boolean existMainActivity = false;
        try {
            existMainActivity = ActivityUtils.isActivityRunning(context, Class.forName("com.obdalor.cn.UI.Home.MainActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "onReceivePassThroughMessage: existMainActivity= " + existMainActivity);
        // Starts the main activity from the receiver context, so NEW_TASK is required, and
        // CLEAR_TOP drops activities above an existing instance; the parsed content goes under
        // key_push_content only when parsing produced an object.
        if (!ActivityUtils.isAppBackground(context) && !existMainActivity) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.obdalor.cn", "com.obdalor.cn.UI.Home.MainActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (pushContent != null) {
                intent.putExtra("key_push_content", pushContent);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // A tapped notification is handled exactly like a pass-through message: the same
        // topic-over-alias rule, the same parsing and the same launch condition.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        String content = message.getContent();
        Log.d(TAG, "clicked:" + content);

        // A parsing failure leaves pushContent null, so any launch below carries no extra.
        try {
            pushContent = JsonUtils.fromJson(content, PushContent.class);
        } catch (RuntimeException e) {
            Log.w(TAG, "clicked: content is not valid JSON", e);
            pushContent = null;
        }

        boolean existMainActivity = false;
        try {
            existMainActivity = ActivityUtils.isActivityRunning(context, Class.forName("com.obdalor.cn.UI.Home.MainActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "onReceivePassThroughMessage: existMainActivity= " + existMainActivity);
        if (!ActivityUtils.isAppBackground(context) && !existMainActivity) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.obdalor.cn", "com.obdalor.cn.UI.Home.MainActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (pushContent != null) {
                intent.putExtra("key_push_content", pushContent);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Unlike the other message callbacks, an arrived notification is not parsed and opens
        // nothing; its content is only logged.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        String content = message.getContent();
        Log.d(TAG, "arrived:" + content);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments become null rather than throwing: for a one-element list cmdArg1 is
        // that entry and cmdArg2 is null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 means success; a failed register is only logged and mRegId keeps
            // its previous value.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.d(TAG, "reg success");
            } else {

                Log.d(TAG, "reg fail");
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            // Unrecognized commands change no state.
            message.getReason();
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Only a successful register stores the id and adds templates; a failure is only logged,
        // and other commands do nothing.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.d(TAG, "reg1 success " + mRegId);
                // One template object is reinitialized three times: the MiPush registration with
                // the package name and registration id, then the call and text templates for the
                // current user, whose id is read from JCClientHolder and must already be set.
                JCPushTemplate template1 = new JCPushTemplate();
                template1.initWithMiPush(context.getPackageName(), mRegId);
                JCClientHolder.getInstance().pushManager.addPushInfo(template1);
                template1.initWithCall(0, JCClientHolder.getInstance().currentUser.getUserId(), context.getResources().getString(R.string.str_call), "1");
                JCClientHolder.getInstance().pushManager.addPushInfo(template1);
                template1.initWithText(0, JCClientHolder.getInstance().currentUser.getUserId(),
                        "Text",
                        context.getResources().getString(R.string.str_message),
                        "1");
                JCClientHolder.getInstance().pushManager.addPushInfo(template1);
            } else {
                Log.d(TAG, "reg1 fail");
            }
        } else {
            message.getReason();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }

}

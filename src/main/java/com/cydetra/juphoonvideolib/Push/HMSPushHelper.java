/*
 * Drives the HMS push client: connect links the agent to an Activity and, on a zero result,
 * requests a push token, while clearToken deletes the token that HMSPushReceiver.onToken saved in
 * JCClientHolder. Both public entry points return at once below API level 17, and agent results
 * are only logged.
 */
package com.cydetra.juphoonvideolib.Push;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;

public class HMSPushHelper {


    public static void connect(Context context) {
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }
        // A context that is not an Activity is silently ignored, since the agent connect call
        // takes an Activity.
        if (context instanceof Activity) {
            Log.d("HMSPushReceiver", "start: connect");
            HMSAgent.connect((Activity) context, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    Log.d("HMSPushReceiver", "HMS connect end:" + rst);
                    // Only a zero result code leads on to the token request; any other code is
                    // just logged.
                    if (rst == 0) {
                        getToken();
                    }
                }
            });
        }
    }

    private static void getToken() {
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rst) {
                Log.d("HMSPushReceiver", "getToken: rst=" + rst);
            }
        });
    }

    public static void clearToken() {
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }
        deleteToken();
    }

    private static void deleteToken() {
        String token = JCClientHolder.getInstance().getPushToken();
        // With no saved token, null or empty, there is nothing to delete and no agent call is
        // made.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        HMSAgent.Push.deleteToken(token, new DeleteTokenHandler() {
            @Override
            public void onResult(int rst) {
                Log.d("HMSPushReceiver", "deleteToken: rst=" + rst);
            }
        });
    }
}

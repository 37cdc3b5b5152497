// Stand-in for Huawei's HMSAgent (HMS connection and push token): every request succeeds (0).
package com.huawei.android.hms.agent;

import android.app.Activity;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.DeleteTokenHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class HMSAgent {

    public static void connect(Activity activity, ConnectHandler handler) {
        handler.onConnect(0);
    }

    public static class Push {

        public static void getToken(GetTokenHandler handler) {
            // HMS later sends the token to the push receiver, but nothing follows here.
            handler.onResult(0);
        }

        public static void deleteToken(String token, DeleteTokenHandler handler) {
            handler.onResult(0);
        }
    }
}

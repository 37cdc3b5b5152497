// Stand-in for the Juphoon JC SDK client (video-call service login); an in-memory session.
package com.juphoon.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class JCClient {
    public static final int STATE_IDLE = 1;
    public static final int STATE_LOGINING = 2;
    public static final int STATE_LOGINED = 3;

    public static class CreateParam {
    }

    private final JCClientCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = STATE_IDLE;
    private String userId;

    private JCClient(JCClientCallback callback) {
        this.callback = callback;
    }

    public static JCClient create(Context context, String appKey, JCClientCallback callback, CreateParam param) {
        return new JCClient(callback);
    }

    /** Logs in asynchronously; the result arrives through the callback on the main thread. */
    public boolean login(final String userId, String password) {
        if (state != STATE_IDLE || TextUtils.isEmpty(userId)) {
            return false;
        }
        setState(STATE_LOGINING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                JCClient.this.userId = userId;
                setState(STATE_LOGINED);
                // Always reports success and never checks the password, whereas the JC SDK's login
                // can end in onLogin(false, reason).
                callback.onLogin(true, 0);
            }
        });
        return true;
    }

    public boolean logout() {
        if (state == STATE_IDLE) {
            return false;
        }
        setState(STATE_IDLE);
        userId = null;
        callback.onLogout(0);
        return true;
    }

    private void setState(int newState) {
        int old = state;
        state = newState;
        callback.onClientStateChange(newState, old);
    }

    public int getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    public void setForeground(boolean foreground) {
    }
}

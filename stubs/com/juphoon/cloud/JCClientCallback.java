// Stand-in for the Juphoon JC SDK client callback.
package com.juphoon.cloud;

public interface JCClientCallback {
    void onLogin(boolean result, int reason);

    void onLogout(int reason);

    void onClientStateChange(int state, int oldState);
}

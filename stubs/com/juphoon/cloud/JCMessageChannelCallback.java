// Stand-in for the Juphoon JC SDK message channel callback.
package com.juphoon.cloud;

public interface JCMessageChannelCallback {
    void onMessageReceive(JCMessageChannelItem item);
}

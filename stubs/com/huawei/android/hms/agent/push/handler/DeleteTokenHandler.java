// Stand-in for HMSAgent's DeleteTokenHandler.
package com.huawei.android.hms.agent.push.handler;

public interface DeleteTokenHandler {
    void onResult(int rst);
}

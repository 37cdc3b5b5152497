/*
 * Bind outcome: success with the device id, or failure with error code, message, and whether the
 * bind was forced.
 */
package com.iflytek.pushclient.device;

/**
 * 绑定结果回调
 */
public interface ConnectCallback {

    void onBindSuccess(String pkgName, String appId, String did);

    void onBindFailed(int errCode, String errMsg, String pkgName, String appId, boolean forceBind);
}

/*
 * Single callback for a bind that succeeded without a device id, identified by package name and
 * app id.
 */
package com.iflytek.pushclient.device;

/**
 * 解绑结果回调
 */
public interface BindCallback {

    void onBindSuccessNoDid(String pkgName, String appId);
}

/*
 * Declares the callbacks through which push events reach their handler: app bind and unbind
 * results, incoming packets, and connection state changes.
 */
package com.iflytek.pushclient.manager;

import com.iflytek.pushclient.core.packet.proto.PushPacket;

public interface MessageCallback {

    void onAppBind(String pkgName, String appId, String did, int result);

    void onAppUnBind(String pkgName, String appId, int result);

    void onPushPacket(PushPacket packet);

    void onStateChanged(int code, String token, Exception e, String type);
}

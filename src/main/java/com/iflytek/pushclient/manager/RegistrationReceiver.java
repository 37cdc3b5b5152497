/*
 * Dispatches broadcast commands to the PushClient singleton by the method extra; pkgName and appId
 * are read once for every branch, and each branch pulls its own extras. Unknown methods are only
 * logged. The handlers run synchronously inside onReceive.
 */
package com.iflytek.pushclient.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iflytek.pushclient.PushManager;
import com.iflytek.pushclient.util.PushLog;

/**
 * 接收PushManager等发出的METHOD/BIND_SYNC广播，交给PushClient处理
 */
public class RegistrationReceiver extends BroadcastReceiver {
    private final String logTag = "RegistrationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra returns null for a missing extra, and the handlers receive that null as
        // is.
        String method = intent.getStringExtra("method");
        String pkgName = intent.getStringExtra("pkgName");
        String appId = intent.getStringExtra("appId");
        PushLog.logWarn(logTag, "onReceive | action = " + intent.getAction() + ", method = " + method);
        PushClient client = PushClient.getInstance(context);
        if ("method_bind".equals(method)) {
            // forceBind is false when the extra is absent.
            client.handleBind(pkgName, appId, intent.getBooleanExtra("forceBind", false));
        } else if ("method_unbind".equals(method)) {
            client.handleStartCommand(pkgName, true);
        } else if ("method_onresume".equals(method)) {
            client.handleOnResume();
        } else if ("method_pushtime".equals(method)) {
            // msg_cache_num is -1 when the sender leaves it out.
            client.handlePushTime(pkgName, appId, intent.getStringExtra("pushtime_set"),
                    intent.getIntExtra("msg_cache_num", -1));
        } else if ("method_tags".equals(method)) {
            // tags_cmd falls back to 0, the empty entry of PushConstants.TAGS_OPERATIONS; values 1
            // to 3 select set, delete and append.
            client.handleTags(pkgName, appId, intent.getIntExtra("tags_cmd", 0),
                    intent.getStringExtra("tags_content"), intent.getStringExtra("tags_type"));
        } else if ("method_slient_time".equals(method)) {
            client.handleSlientTime(pkgName, appId, intent.getStringExtra("slient_time"));
        } else if ("method_pushtime_alarm".equals(method)) {
            // 推送时段开始：发出缓存的通知
            client.handleRegister(pkgName, appId);
        } else if ("method_check_pushservice".equals(method)) {
            // The started intent has no extras, so PushService.onStartCommand takes its last
            // branch and only calls initLocalServer.
            context.startService(new Intent(context, PushService.class));
        } else if ("relogin".equals(method)) {
            // 服务端要求重新登录：重新取号并绑定
            PushManager.startWork(context);
        } else {
            PushLog.logWarn(logTag, "onReceive | no handle");
        }
    }
}

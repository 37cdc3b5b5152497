/*
 * Numbers incoming push packets and acknowledges each one over the connection, acting as a
 * listener that ConnectManager calls for both packets and connection-state changes. A shared
 * counter supplies the ack ids. State changes that signal a lost connection reset it, so ids start
 * again after a reconnect. A flag set on each packet lets the first such state change after it
 * pass without a reset.
 */
package com.iflytek.pushclient.manager;

import android.content.Context;

import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.core.packet.proto.PushPacket;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Function  : 回执管理器
 */
public class AckManager implements MessageCallback {
    private final String tag = "AckManager";

    /**
     * Count of packets acknowledged since the last reset; the id sent for a packet is this count
     * after incrementing, so ids start at 1.
     */
    private AtomicLong syncId;//用于实现Ack回执

    private Context context;
    private ConnectManager connectManager;

    public AckManager(Context context, ConnectManager connectManager) {
        this.context = context;
        this.connectManager = connectManager;
       syncId = new AtomicLong(0);
    }

    /**
     * 收到push 消息之后ack回执
     * @param protoPacket 推送消息
     */
    @Override
    public void onPushPacket(PushPacket protoPacket) {
        //消息回执
       long syncIddevice = syncId.getAndIncrement();
        // getAndIncrement returns the value before the increment, so adding 1 gives the new value:
        // from 0 the first packet sends 1 and leaves the counter at 1, and the second sends 2.
        long syncId = syncIddevice+1;
        PushLog.logWarn(tag,"onArrived | ancrement syncId = " + syncId);

        //发送syncId给sdk
        sendSyncAck(syncId);
        // With the flag set, the next state change outside 0, 1 and 100022 is skipped
        // instead of resetting the counter.
        PushConstants.sendAck.set(true);
    }

    @Override
    public void onAppBind(String dId, String appId, String packageName, int code) {
    }

    @Override
    public void onAppUnBind(String pkg, String appid, int code) {

    }


    @Override
    public void onStateChanged(int state, String sessionId, Exception e, String msg) {
        //连接断开之后，重置syncId
        if (state != 0
                && state != 1
                && state != 100022) {
            PushLog.logWarn(tag,
                    "onConnectStatusChanged | it' connected, reset syncId");
            //push 消息到来的时候也会告诉客户端一次连接的状态，此处要对消息推送回来的事件进行过滤
            if (PushConstants.sendAck.get()) {//收到推送消息的时候sendAck为true
                PushConstants.sendAck.set(false);
                return;
            }
            // Reached only when the flag was clear; the next packet after this acknowledges with
            // id 1 again.
            syncId.set(0);
        }
    }

    /**
     * With no ConnectManager the ack is dropped, although the counter has already advanced.
     */
    private void sendSyncAck( long syncId) {
        if (connectManager == null) {
            return;
        }
        connectManager.sendAck(syncId);
    }


}

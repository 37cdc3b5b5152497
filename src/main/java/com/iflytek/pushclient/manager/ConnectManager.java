/*
 * Owns the push connection. It resolves the server address, opens the connection on a background
 * thread, keeps it alive through handleHeartbeat, and relays packets and connection events to
 * registered MessageCallback listeners. connect() starts a ConnectTask, which fetches ip and port
 * through PayloadManager and then either creates a PushConnection wired to the packet listener,
 * filter and connection callbacks here, or reconnects the existing one. Listeners receive events
 * as integer states: -1 for a normal close, 0 and 1 for heartbeat and content messages, 100014 for
 * a failed reconnect, or the error code given. setDeviceId must be called with a non-empty id
 * before a connection can be created.
 */
package com.iflytek.pushclient.manager;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.Callback;
import com.iflytek.pushclient.connection.ConnectionListener;
import com.iflytek.pushclient.connection.PayloadManager;
import com.iflytek.pushclient.connection.PushConnection;
import com.iflytek.pushclient.exception.ErrorDetail;
import com.iflytek.pushclient.exception.PushFailureException;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketFilter;
import com.iflytek.pushclient.packet.PacketRecvListener;
import com.iflytek.pushclient.packet.ProtoPacket;
import com.iflytek.pushclient.core.packet.proto.PushPacket;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushSettings;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描述 : 推送连接管理
 */
class ConnectManager {

    private final String tag = "ConnectManager";
    private final int connectTimeout = 3 * 1000;
    /**
     * handleHeartbeat drops a disconnected connection once its reconnect count is strictly greater
     * than this, so at 6 or more.
     */
    private final int maxReconnectCount = 5;
    private PushConnection connection;
    /**
     * Set only through setDeviceId; the constructor hands its id to PayloadManager but leaves this
     * null.
     */
    private String deviceId;
    private PayloadManager payloadManager;
    private Thread connectThread;
    private Context context;
    /**
     * Copy-on-write lets listeners be added while another thread is iterating the list during a
     * notification.
     */
    private CopyOnWriteArrayList<MessageCallback> pushListeners;
    private int heartbeatInterval;

    public ConnectManager(Context context, String deviceId) {
        this.context = context;
        this.payloadManager = new PayloadManager(deviceId);
        pushListeners = new CopyOnWriteArrayList<MessageCallback>();
    }

    /**
     * Also forwarded to an existing connection through setHost.
     */
    public void setDeviceId(String did) {
        this.deviceId = did;
        if (connection != null)
            connection.setHost(deviceId);
    }


    /**
     * A new thread starts unless the previous one is still alive, so attempts never overlap.
     * Always returns 0.
     */
    public synchronized int connect() {
        if (connectThread != null && connectThread.isAlive()) {
            PushLog.logWarn(tag, "connect | connectThread is running");
            return 0;
        }
        connectThread = new Thread(new ConnectTask(context));
        connectThread.setName("ConnectManager_ConnectThread");
        connectThread.start();
        return 0;
    }

    /**
     * Clearing the field makes the next handleHeartbeat or ConnectTask build a new connection
     * instead of reconnecting this one.
     */
    public void disconnect(final Callback cb, long timeout) {
        if (connection != null) {
            PushLog.logWarn(tag, "disconnect done");
            connection.disconnect(cb, timeout);
            connection = null;
        }
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    private void setConnection(PushConnection connection) {
        this.connection = connection;
    }

    private class ConnectTask implements Runnable {
        private Context context = null;

        public ConnectTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            PushLog.logNotice(tag, "ConnectTask.run()...");
            String ip;
            int port;
            ip = payloadManager.getIp();
            PushLog.logWarn(tag, "ConnectTask.run |  payloadManager.requestAddress");
            // Address lookup tries fetchAndParse first, and only a result of exactly -1 triggers
            // fetchWithFallback; any negative result after that ends the attempt without
            // connecting.
            int errorCode = payloadManager.fetchAndParse(context);
            if (errorCode == -1) {
                errorCode = payloadManager.fetchWithFallback(context);
            }
            if (errorCode < 0) {
                PushLog.logDebug(tag, "未获取到ip或port");
                return;
            }
            ip = payloadManager.getIp();
            System.out.println("ip="+ip);
            if (TextUtils.isEmpty(ip)) {
                PushLog.logDebug(tag, "ip");
                return;
            }
            port = payloadManager.getPort();
            // A port of -1 means none was resolved.
            if (port == -1) {
                PushLog.logDebug(tag, "" + port);
                return;
            }

            if (!isConnected()) {
                try {
                    if (connection == null) {
                        if (TextUtils.isEmpty(deviceId)) {
                            PushLog.logWarn(tag, "ConnectTask.run | did is empty, return");
                            return;
                        }
                        // connect must succeed before the object is wired and stored. If it
                        // throws, setConnection is never reached, connection stays null, and the
                        // next attempt creates a new object.
                        PushConnection conn = new PushConnection(ip, port, deviceId, ConnectManager.this.context);
                        conn.connect(PushSettings.peekInstance().getString2(
                                "appId", ""));

                        // Registers packetListener behind packetFilter, so only ProtoPacket
                        // instances reach it.
                        conn.sendRequest(packetListener, packetFilter);
                        conn.addListener(connectionCallback);
                        // Uses whatever interval setHeartbeatInterval stored before this thread
                        // ran, or 0 if it was never set.
                        conn.setHeartbeatInterval(heartbeatInterval);
                        setConnection(conn);
                        PushLog.logNotice(tag,
                                "ConnectTask.run | push connected successfully");
                    } else {
                        // An existing but disconnected connection is reused and reconnected with
                        // the stored appId.
                        String appId = PushSettings.peekInstance().getString2(
                                "appId", "");
                        connection.connect(appId);
                    }

                } catch (PushFailureException e) {
                    PushLog.logErrorWithThrowable(tag, "ConnectTask.run | push connection failed", e);
                    LogCollector.logError(ConnectManager.this.context, 1001, e.getMessage(), ip + ":" + port, System.currentTimeMillis());
                    if(e.getPacket()!=null){
                        ErrorDetail errorDetail = e.getPacket();
                        // A CANCEL error refreshes the address. Here the fallback is tried first
                        // and fetchAndParse only if it fails, the reverse of the order at the
                        // start of run.
                        if (errorDetail.getType() == ErrorDetail.Type.CANCEL) {
                            PushLog.logWarn(tag, "ConnectTask.run | error type is cancel, re get socket address");
                            if (payloadManager.fetchWithFallback(ConnectManager.this.context) < 0) {
                                payloadManager.fetchAndParse(ConnectManager.this.context);
                            }
                        }
                    }
                }
            } else {
                PushLog.logNotice(tag, "ConnectTask.run | push connected already");
            }
        }
    }


    public void handleHeartbeat() {
        if (connection == null) {//为避免heartbeat的时候connetion为空，则创建connection
            PushLog.logWarn(tag, "handleHeartbeat | connection = null, create connection");
            // With no connection and the client not stopped, a connect thread is started;
            // connect() itself ignores the call while an earlier thread is still running.
            if (!(PushClient.getInstance(context).isStopped())) {
                PushLog.logWarn(tag, "handleHeartbeat | stopped = false");
                connect();
            }
        } else if (connection != null) {
            // A disconnected connection past maxReconnectCount is discarded and the address
            // refreshed, so the following heartbeat finds connection null and connects anew. A
            // connection that is connected, or still under the limit, is sent a heartbeat.
            if (!connection.isConnected() && isReconnectLimitReached()) {
                PushLog.logWarn(tag, "handleHeartbeat | it's reached max rconn count");
                disconnect(null, 0);
                if (payloadManager.fetchWithFallback(context) < 0) {
                    payloadManager.fetchAndParse(context);
                }
            } else {
                PushLog.logWarn(tag, "handleHeartbeat | it's connected, send heartbeat message");
                connection.sendHeartbeat();
            }
        }
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is notified once per
     * event.
     */
    public void addPushListener(MessageCallback listener) {
        if (listener == null) {
            return;
        }
        if (!pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    /**
     * 接收到推送消息
     */
    private PacketRecvListener packetListener = new PacketRecvListener() {

        private final String tag = "NotificationPacketListener";

        @Override
        public void onPacketReceived(Packet packet) {
            PushLog.logWarn(tag, "processPacket");
            ProtoPacket p = (ProtoPacket) packet;
            PushPacket proto = p.getProto();
            notifyMsgArrived(proto);
        }
    };
    private ConnectionListener connectionCallback = new ConnectionListener() {
        @Override
        public void onClosed() {
            notifyNormalClose();
        }

        @Override
        public void onError(Exception e, int errcode, String msg) {
            notifyError(e, errcode, msg);
        }

        @Override
        public void onMessage(String msg) {
            notifyConnected(null, msg);
        }

        @Override
        public void onException(Exception e) {
            notifyReconnectFailed(e);
        }
    };

    /**
     * Accepts only ProtoPacket instances, which lets packetListener cast without checking.
     */
    private PacketFilter packetFilter = new PacketFilter() {

        @Override
        public boolean accept(Packet packet) {

            return packet != null && packet instanceof ProtoPacket;
        }
    };

    /**
     * 通知sdk收到消息
     *
     * @param msg 推送消息
     */
    private void notifyMsgArrived(PushPacket msg) {
        if (msg == null) {
            return;
        }
        if (pushListeners == null || pushListeners.isEmpty()) {
            PushLog.logWarn(tag, "notifyMsgArrived | "
                    + (pushListeners == null ? "pushListeners is null" : "pushListeners is empty"));
            return;
        }

        for (MessageCallback listener : pushListeners) {
            listener.onPushPacket(msg);
        }
    }

    /**
     * Reported as state -1, which AckManager treats as a lost connection.
     */
    private void notifyNormalClose() {
        if (pushListeners != null && !pushListeners.isEmpty()) {
            for (MessageCallback messageCallback : pushListeners) {
                messageCallback.onStateChanged(-1, connection.getServerAddress(), null, "正常关闭");
            }
        }
    }

    private void notifyError(Exception e, int errcode, String msg) {
        if (pushListeners != null && !pushListeners.isEmpty()) {
            for (MessageCallback messageCallback : pushListeners) {
                messageCallback.onStateChanged(errcode, connection.getServerAddress(), e, msg);
            }
        }
    }

    /**
     * Any server message counts as a live link: the connection's reconnect count and PushClient's
     * retry count are reset, but only when listeners exist. Content messages map to state 1 and
     * heartbeat replies to 0; any other text notifies no one.
     */
    private void notifyConnected(Exception e, String msg) {
        if (pushListeners != null && !pushListeners.isEmpty()) {
            connection.reconnectCount = 0;
            PushClient.getInstance(context).setRetryCount(0);
            for (MessageCallback messageCallback : pushListeners) {
                if (msg.equalsIgnoreCase("服务端内容消息")) {
                    messageCallback.onStateChanged(1, connection.getServerAddress(), null, "连接成功:" + msg);
                } else if (msg.equalsIgnoreCase("服务端心跳消息")) {
                    messageCallback.onStateChanged(0, connection.getServerAddress(), null, "连接成功:" + msg);
                }

            }
        }
    }

    /**
     * Reported as state 100014, with the exception message appended to the text.
     */
    private void notifyReconnectFailed(Exception e) {
        if (pushListeners != null && !pushListeners.isEmpty()) {
            for (MessageCallback messageCallback : pushListeners) {
                messageCallback.onStateChanged(100014, connection.getServerAddress(), e, "重连失败:" + e.getMessage());
            }
        }
    }


    public void setHeartbeatInterval(int interval) {
        this.heartbeatInterval = interval;
    }

    private boolean isReconnectLimitReached() {
        return connection != null && connection.getReconnectCount() > maxReconnectCount;
    }

    /**
     * With no connection the ack is dropped with a log entry, and the id is not kept for later.
     */
    public void sendAck(long pushId) {
        if (connection == null) {
            PushLog.logNotice(tag, "setAckMsg | conection is null");
            return;
        }
        connection.sendAck(pushId);
    }
}

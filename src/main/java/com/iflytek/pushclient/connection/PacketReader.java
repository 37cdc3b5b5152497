/*
 * Reads HTTP responses from the push connection's socket on a daemon reader thread and turns them
 * into packets for registered receivers. Each response refreshes lastReceiveTime. Acknowledgement
 * responses count as heartbeats and are only reported to the ConnectionListener. Other responses
 * are decoded by PacketCodec and handed to a single-thread notify executor, which runs every
 * ReaderListenerEntry so listener callbacks never block the read loop. A read failure while not
 * closed shuts the connection down and reports code 100012, whereas close() reports onClosed once
 * and stops the executor. init must run before start; the constructor does this.
 */
package com.iflytek.pushclient.connection;

import com.iflytek.pushclient.http.HttpResponseData;
import com.iflytek.pushclient.http.HttpResponseParser;
import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketCodec;
import com.iflytek.pushclient.packet.PacketFilter;
import com.iflytek.pushclient.packet.PacketRecvListener;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.util.PushLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class PacketReader {
    private final String tag = "PacketReader";
    private Thread readerThread;
    private ExecutorService notifyExecutor;
    private final int bufferSize = 4096;
    private PushConnection connection;
    /**
     * Keyed by the receive listener, so adding the same listener again replaces its filter rather
     * than registering it twice.
     */
    protected final Map<PacketRecvListener, ReaderListenerEntry> listeners;
    /**
     * Set by onError or close; once true, the loop stops after its current read and later errors
     * are not reported.
     */
    private boolean closed;
    private ConnectionListener listener;

    // 最后接收时间
    protected long lastReceiveTime;

    public PacketReader(PushConnection connection) {
        this.listeners = new ConcurrentHashMap<PacketRecvListener, ReaderListenerEntry>();
        this.connection = connection;
        this.init();
    }

    /**
     * Creates a fresh reader thread and executor on each call; a Thread that has finished cannot
     * be started again, so a restart needs init before start.
     */
    public void init() {
        this.closed = false;
        this.readerThread = new Thread() {
            public void run() {
                readLoop();
            }
        };
        this.readerThread.setName("PushConnection_Reader_Thread");
        this.readerThread.setDaemon(true);
        this.notifyExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "PushConnection_Notify_Thread");
                thread.setDaemon(true);
                return thread;
            }
        });
        this.lastReceiveTime = System.currentTimeMillis();
    }

    public void start() {
        // Skips a thread that is already running, since calling start twice on the same Thread
        // throws IllegalThreadStateException.
        if (!this.readerThread.isAlive()) {
            this.readerThread.start();
        }
    }

    public void addListener(PacketRecvListener recvListener, PacketFilter packetFilter) {
        ReaderListenerEntry readerListenerEntry = new ReaderListenerEntry(recvListener, packetFilter);
        listeners.put(recvListener, readerListenerEntry);
    }

    // 设置监听器
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    // 包读取循环
    private void readLoop() {
        Packet packet = null;
        HttpResponseData httpResponseData;

        try {
            while (!connection.isSocketClosed() && !connection.isInputShutdown() && !this.closed) {
                // Blocks until a full response is parsed; an IOException here, such as the socket
                // closing, leaves the loop through the catch below.
                httpResponseData = HttpResponseParser.parseResponse(connection.socket.getInputStream());
                this.lastReceiveTime = System.currentTimeMillis();
                // Heartbeat acknowledgements carry no packet, so decoding and dispatch are
                // skipped.
                if (httpResponseData != null && httpResponseData.getAck()) {
                    PushLog.logWarn("PacketReader", "parserPacket | it is heartbeat message");
                    this.updateHeartbeat();
                    // 回调监听器
                    notifyMessage("服务端心跳消息");
                    continue;
                }

                // 解析收到的数据
                packet = PacketCodec.parseHttpResponse(httpResponseData);
                this.processPacket(packet);
                notifyMessage("服务端内容消息");
                // Raised after each content message, including one that decoded to null.
                PushConstants.sendAck.set(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An error raised after close() has run comes from the torn-down socket and is not
            // reported.
            if (!this.closed) {
                this.onError(e, 100012, "从服务器读数据异常：" + e.getMessage());
            }
        }
    }

    // 出现错误时关闭连接，并回调监听器
    protected void onError(Exception e, int code, String des) {
        // 标记连接已经关闭
        this.closed = true;
        // 关闭连接
        this.connection.shutdownImmediately();
        PushLog.logErrorWithThrowable(tag, "", e);

        // Copied to a local so the listener cannot change between the null check and the call.
        ConnectionListener listener = this.listener;
        if (listener != null) {
            try {
                listener.onError(e, code, des);
                PushLog.logError(tag, e.getMessage());
            } catch (Exception ex) {
                PushLog.logErrorWithThrowable(tag, "", ex);
            }
        }

    }

    // 通知消息给监听器
    protected void notifyMessage(String message) {
        if (this.listener != null) {
            try {
                this.listener.onMessage(message);
            } catch (Exception e) {
                PushLog.logErrorWithThrowable(tag, "", e);
            }
        }
    }

    private void notifyClosed() {
        if (this.listener != null) {
            try {
                this.listener.onClosed();
            } catch (Exception e) {
                PushLog.logErrorWithThrowable(tag, "", e);
            }
        }
    }

    public void close() {
        // onClosed fires only for the first close, and not after onError has already marked the
        // reader closed.
        if (!this.closed) {
            this.notifyClosed();
        }
        this.closed = true;
        this.notifyExecutor.shutdown();
    }

    public void shutdownExecutor() {
        notifyExecutor.shutdown();
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    private void updateHeartbeat() {
        this.lastReceiveTime = System.currentTimeMillis();
        PushLog.logWarn(tag, "processHeartbeatPacket：" + this.lastReceiveTime);
    }

    // 处理包，交给通知线程分发
    private void processPacket(Packet packet) {
        if (packet == null) {
            PushLog.logWarn(tag, "processPacket | packet is null");
            return;
        }

        PushLog.logWarn(tag, "processPacket | nofify packet");
        // Queued in arrival order; the single notify thread delivers packets one at a time in that
        // order.
        notifyExecutor.submit(new NotifyTask(packet));
        this.lastReceiveTime = System.currentTimeMillis();
        PushLog.logWarn(tag, "processPacket | nofify packet done，& lastRecvTime = " + this.lastReceiveTime);
    }

    // 把包分发给所有监听器
    private class NotifyTask implements Runnable {
        private Packet packet;

        public NotifyTask(Packet packet) {
            this.packet = packet;
        }

        public void run() {
            // Iterates the concurrent map's live view, so listeners added or removed during
            // delivery don't throw ConcurrentModificationException.
            Iterator iterator = listeners.values().iterator();

            while (iterator.hasNext()) {
                ReaderListenerEntry listenerEntry = (ReaderListenerEntry) iterator.next();
                listenerEntry.dispatch(this.packet);
            }
        }

    }

    private static class ReaderListenerEntry {
        private PacketRecvListener connection;
        private PacketFilter filter;

        public ReaderListenerEntry(PacketRecvListener connection, PacketFilter filter) {
            this.connection = connection;
            this.filter = filter;
        }

        public void dispatch(Packet packet) {
            // A null filter accepts every packet.
            if (this.filter == null || this.filter.accept(packet)) {
                this.connection.onPacketReceived(packet);
            }
        }

    }

}

/*
 * Sends packets to the server over the connection's output stream from one daemon writer thread.
 * Callers enqueue with send(), which first runs matching AckHandlers on the caller's thread and
 * then wakes the writer through the queue's monitor. The writer takes packets in order, serializes
 * them with PacketCodec, writes and flushes, records lastWriteTime, and then runs matching
 * WriterListenerEntry callbacks. close() sets the closed flag and wakes the writer so it exits,
 * while a write IOException closes the writer and reports code 100011 to the connection. reset
 * captures the connection's output stream, so it needs that stream to exist.
 */
package com.iflytek.pushclient.connection;

import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketCodec;
import com.iflytek.pushclient.packet.PacketFilter;
import com.iflytek.pushclient.packet.PacketRecvListener;
import com.iflytek.pushclient.packet.PacketSendListener;
import com.iflytek.pushclient.util.PushLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

class PacketWriter {
    private final String tag = "PacketWriter";
    private OutputStream output;
    private PushConnection connection;

    private final Map<PacketSendListener, AckHandler> ackHandlers;
    // 发包队列
    private final BlockingQueue<Packet> queue;

    // 写线程
    private Thread writerThread;
    private boolean closed;

    private final Map<PacketRecvListener, WriterListenerEntry> listeners;
    // 最后发送的时间
    private long lastWriteTime = System.currentTimeMillis();

    public PacketWriter(PushConnection connection) {
        this.ackHandlers = new ConcurrentHashMap<PacketSendListener, AckHandler>();
        this.listeners = new ConcurrentHashMap<PacketRecvListener, WriterListenerEntry>();
        // Holds at most 50 packets and is fair to blocked producers, so send blocks once 50
        // packets are waiting to be written.
        this.queue = new ArrayBlockingQueue<Packet>(50, true);
        this.connection = connection;
        this.reset();

    }

    // 初始化输出流和写线程
    public void reset() {
        this.output = connection.outputStream;
        this.closed = false;
        this.writerThread = new Thread() {
            public void run() {
                writeLoop();
            }
        };

        // 设置线程属性
        this.writerThread.setName("PushConnection_Writer_Thread");
        this.writerThread.setDaemon(true);
        // Zero until the first successful write, overwriting the value set by the field
        // initializer.
        this.lastWriteTime = 0L;
    }

    // 写循环
    private void writeLoop() {
        while (!this.closed) {
            try {
                Packet packet = this.takePacket();
                if (packet != null) {
                    // Locks the stream object so other code synchronizing on the same stream
                    // cannot interleave bytes between this write and flush.
                    synchronized (this.output) {
                        PushLog.logWarn(tag, "writePackets | packet = " + PacketCodec.serialize(packet).toString());
                        this.output.write(PacketCodec.serialize(packet));
                        this.output.flush();
                        this.lastWriteTime = System.currentTimeMillis();
                    }
                    // Runs only after a successful flush, so receivers see only packets that
                    // reached the stream.
                    notifyListeners(packet);
                }
            } catch (IOException e) {
                PushLog.logError(tag, "writePackets | write exception");
                if (!this.closed) {
                    this.onError(e, 100011, "向服务端写数据异常");
                }
            }
        }
    }

    public void send(Packet packet) {
        // A packet sent after close is dropped without error.
        if (!closed) {
            this.notifyAckHandlers(packet);
            try {
                // If interrupted while waiting for room, the packet is not queued and the writer
                // is not woken.
                this.queue.put(packet);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            // takePacket waits on the queue object's own monitor, which put does not signal, so
            // this notifyAll is what wakes it.
            synchronized (this.queue) {
                // 通知写线程队列有新的包来了
                this.queue.notifyAll();
            }

        }
    }

    private void notifyListeners(Packet packet) {
        for (WriterListenerEntry writerListenerEntry : listeners.values()) {
            writerListenerEntry.dispatch(packet);
        }
    }

    // 入队前通知发送监听器
    private void notifyAckHandlers(Packet packet) {
        if (packet != null) {
            for (AckHandler ackHandler : ackHandlers.values()) {
                ackHandler.dispatch(packet);
            }
        }
    }

    // 写线程需要从这个队列中拿出最早的packet出来，拿不到进入等待状态，queue收到send的包就会notifyAll。
    // 若连接close了，则不再等待，直接返回null。
    private Packet takePacket() {
        Packet packet = null;
        // Returns null only when closed; otherwise loops until poll yields a packet.
        while (!this.closed && (packet = this.queue.poll()) == null) {
            try {
                synchronized (this.queue) {
                    // Rechecked under the lock so a close or send between the failed poll and the
                    // wait is not missed.
                    if (!this.closed && this.queue.isEmpty()) {
                        this.queue.wait();
                    }
                }
            } catch (InterruptedException e) {
                // 忽略中断，继续等待
            }
        }
        return packet;
    }

    // 开始写
    public void start() {
        if (!this.writerThread.isAlive()) {
            this.writerThread.start();
        }
    }

    // 当出现异常的时候关闭连接
    private void onError(Exception e, int code, String des) {
        // Set before reporting so writeLoop ends instead of writing again to the failing stream.
        this.closed = true;
        this.connection.notifyConnectionClosedOnError(e, code, des);
    }

    public void close() {
        // The notifyAll lets a writer blocked in takePacket see closed and return null.
        this.closed = true;
        synchronized (this.queue) {
            this.queue.notifyAll();
        }
    }

    public void clearHandlers() {
        this.ackHandlers.clear();
        this.listeners.clear();
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    private static class WriterListenerEntry {
        private PacketRecvListener connection;
        private PacketFilter filter;

        public void dispatch(Packet packet) {
            if (this.filter == null || this.filter.accept(packet)) {
                this.connection.onPacketReceived(packet);
            }
        }

    }

    private static class AckHandler {
        private PacketSendListener key;
        private PacketFilter filter;

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            } else {
                // Equal to another AckHandler with an equal key, or to the PacketSendListener
                // itself.
                return other instanceof AckHandler ? ((AckHandler) other).key.equals(this.key) : (other instanceof PacketSendListener ? other.equals(this.key) : false);
            }
        }

        public void dispatch(Packet packet) {
            if (this.filter == null || this.filter.accept(packet)) {
                this.key.onPacketSent(packet);
            }
        }

    }
}

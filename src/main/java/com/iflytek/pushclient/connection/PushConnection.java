/*
 * Manages one TCP socket to a push server. createSocket opens it, initConnect opens the streams
 * and starts, or restarts, a PacketWriter and PacketReader pair, and connect then sends a login
 * packet. The reader reports events through the private listener field, which passes them on to
 * every registered ConnectionListener; the first of these is the ReconnectionManager built in the
 * constructor. The volatile connected and authenticated flags are set by the connect path and
 * cleared by shutdown, shutdownImmediately and a failed initialization. sendPacket, sendRequest
 * and getLastActiveTime require connected. On each heartbeat tick, sendHeartbeat compares the
 * writer's last write time with the reader's last receive time to choose between skipping,
 * reporting a reply timeout and sending a padding packet.
 */
package com.iflytek.pushclient.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.iflytek.pushclient.Callback;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.exception.ErrorDetail;
import com.iflytek.pushclient.exception.PushFailureException;
import com.iflytek.pushclient.http.NetworkType;
import com.iflytek.pushclient.packet.PaddingPacket;
import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketFilter;
import com.iflytek.pushclient.packet.PacketRecvListener;
import com.iflytek.pushclient.packet.ProtoPacket;
import com.iflytek.pushclient.util.DateUtils;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
* 推送连接的底层管理类，负责处理socket连接的相关操作
*/
public final class PushConnection
{
    private final String logTag = "PushConnection";

    private final int timeout = 60 * 1000;

    private Context context;

    private int pendingCount = 0;

    /**
     * Only the branch of sendHeartbeat taken when PushConstants.DEFAUL_THEARTBEAT is false
     * increments this, and nothing in this class resets it.
     */
    public int overtimeCount = 0;   //心跳超时后，该量增1

    /**
     * getReconnectCount does not read this field; it returns the ReconnectionManager's own counter
     * instead.
     */
    public int reconnectCount = 0;  //连接成功后由ConnectManager清零

    protected Socket socket;

    protected InputStream inputStream;

    protected OutputStream outputStream;

    protected PacketReader receiver;

    private PacketWriter sender;

    /**
     * Host and port are fixed at construction. The label holds the id that connect passes to
     * login, and login and setHost overwrite it.
     */
    private ConnectionConfig serverAddress;

    /**
     * Compared against differences of System.currentTimeMillis values, so it is in milliseconds.
     * It stays 0 until setHeartbeatInterval is called. With 0, the too-frequent test in
     * sendHeartbeat can never match, because it needs an interval both above 0 and at most 0.
     */
    private int heartbeatInterval;

    /**
     * The reconnection manager is registered as a listener before anything else, so it sees
     * onMessage and resets its attempt counters.
     */
    public PushConnection (String host, int port, String aid, Context context)
    {
        this.serverAddress = new ConnectionConfig(host, port);
        // The aid becomes the label, which connect later sends as the login did.
        this.serverAddress.setLabel(aid);
        this.reconnectionManager = new ReconnectionManager(this, context);
        this.addListener(this.reconnectionManager);
        this.context = context;
    }

    /**
     * Login runs only when initConnect has set connected. After createSocket swallows an
     * IllegalThreadStateException, connected is not set, so no login packet is sent.
     */
    public void connect(final String appId) throws PushFailureException
    {
        this.createSocket();
        if (this.connected)
        {
            this.login(serverAddress.getLabel(), appId);
        }

    }

    /**
     * Opens a blocking Socket to the configured host and port, then starts the reader and writer.
     * On an unknown host or any other IOException, it broadcasts a method_state_changed intent
     * with state 504 or 502 and the error code name, then throws a PushFailureException that wraps
     * the cause.
     */
    private void createSocket() throws PushFailureException
    {
        String host = this.serverAddress.getHost();
        int port = this.serverAddress.getPort();

        try
        {
            this.socket = new Socket(host, port);
            this.initConnect();
        }
        catch (UnknownHostException e)
        {
            String errorMessage = "Could not connect to " + host + ":" + port + ".";

            PushLog.logError(logTag, "createSocket | throw UnknownHostException: " + errorMessage);
            Intent intent = new Intent("com.iflytek.pushclient.action.RECEIVE");
            intent.putExtra("method", "method_state_changed");
            intent.putExtra("method_state", 504);
            intent.putExtra("massage_return_type", ErrorDetail.ErrorCode.UNKNOWN_HOST.toString());
            // From API 26, Android no longer delivers most implicit broadcasts to
            // manifest-declared receivers, so the intent is addressed explicitly to PushReceiver
            // in this app's package.
            if (Build.VERSION.SDK_INT >= 26) {
                intent.setComponent(new ComponentName(this.context.getPackageName(), "com.iflytek.pushclient.PushReceiver"));
            }
            this.context.sendBroadcast(intent);
            throw new PushFailureException(errorMessage, new ErrorDetail(ErrorDetail.ErrorCode.UNKNOWN_HOST, errorMessage), e);
        }
        catch (IOException e)
        {
            String errorMessage = "PushError connecting to " + host + ":" + port + ".";
            PushLog.logWarn(logTag, "createSocket | throw IOException: " + errorMessage);
            Intent intent = new Intent("com.iflytek.pushclient.action.RECEIVE");
            intent.putExtra("method", "method_state_changed");
            intent.putExtra("method_state", 502);
            intent.putExtra("massage_return_type", ErrorDetail.ErrorCode.IO_ERROR.toString());
            if (Build.VERSION.SDK_INT >= 26) {
                intent.setComponent(new ComponentName(this.context.getPackageName(), "com.iflytek.pushclient.PushReceiver"));
            }
            this.context.sendBroadcast(intent);
            throw new PushFailureException(errorMessage, new ErrorDetail(ErrorDetail.ErrorCode.IO_ERROR, errorMessage), e);
        }
        catch (PushFailureException e) {
            throw e;
        }
        catch (IllegalThreadStateException e) {
            PushLog.logError(logTag, "IllegalThreadStateException:create socket failed");
            return;
        }
    }

    private void initConnect() throws PushFailureException
    {
        boolean isFirstInitialization = true;
        // Both objects survive shutdown, which closes but does not null them. They are reused with
        // reset and init. disconnect and the failure path below null them, which forces fresh
        // instances on the next connect.
        if ((this.receiver != null) && (this.sender != null))
        {
            isFirstInitialization = false;
        }

        try
        {
            openStreams();
            if (isFirstInitialization)
            {
                this.sender = new PacketWriter(this);
                this.receiver = new PacketReader(this);
                // The reader reports closes, errors and messages to this relay, which fans them
                // out to all registered listeners.
                this.receiver.setListener(listener);
            }
            else
            {
                this.sender.reset();
                this.receiver.init();
            }
            // connected becomes true only after both threads start. Until then, sendPacket rejects
            // writes.
            this.sender.start();
            this.receiver.start();
            this.connected = true;

            // Runs after connected is set, so any listener reacting to this notification sees a
            // live connection.
            this.receiver.notifyMessage(null);
            PushLog.logWarn(logTag, "initConnect | connected success!");

            return;
        }
        catch (PushFailureException e)
        {
            PushLog.logWarn(logTag, "initConnect | connected failed!!!!!!!");
            // Teardown runs in order: threads first, then streams, then the socket. Close errors
            // are only printed, so the caller receives the original PushFailureException. Nulling
            // the sender and receiver makes the next initConnect build new ones.
            closeSender();
            closeReceiver();
            try
            {
                closeInputStream();
                closeOutputStream();
                closeSocket();
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }
            this.connected = false;
            this.authenticated = false;

            throw e;
        }

    }

    /**
     * The field is nulled whether or not close succeeds. A close failure is rethrown after
     * nulling.
     */
    private void closeSocket() throws Exception
    {
        if (this.socket == null)
        {
            return;
        }
        try
        {
            this.socket.close();
        } catch (Exception localException)
        {
            this.socket = null;
            throw localException;
        }
        this.socket = null;
    }

    private void closeReceiver()
    {
        if (this.receiver == null)
        {
            return;
        }
        try
        {
            this.receiver.close();
        } catch (Throwable localThrowable)
        {
        }
        this.receiver = null;
    }

    private void closeSender()
    {
        if (this.sender == null)
        {
            return;
        }
        try
        {
            this.sender.close();
        } catch (Throwable localThrowable)
        {
        }
        this.sender = null;
    }

    /**
     * Unlike closeSocket, this nulls the field only when close throws. After a normal close, the
     * closed stream stays referenced until openStreams replaces it.
     */
    private void closeOutputStream() throws Exception
    {
        if (this.outputStream == null)
        {
            return;
        }
        try
        {
            this.outputStream.close();
        } catch (Exception localException)
        {
            this.outputStream = null;
            throw localException;
        }
    }

    /**
     * Same pattern as closeOutputStream: the field is cleared only on failure.
     */
    private void closeInputStream() throws Exception
    {
        if (this.inputStream == null)
        {
            return;
        }
        try
        {
            this.inputStream.close();
        } catch (Exception localException)
        {
            this.inputStream = null;
            throw localException;
        }
    }

    /**
     * Converts an IOException into a PushFailureException with IO_ERROR, so that initConnect's
     * cleanup path handles it.
     */
    private void openStreams() throws PushFailureException
    {
        try
        {
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            return;
        }
        catch (IOException e)
        {
            throw new PushFailureException("XPushError establishing connection with server.", new ErrorDetail(ErrorDetail.ErrorCode.IO_ERROR, "XPushError establishing connection with server."), e);
        }
    }

    public boolean isSocketClosed()
    {
        // A null socket counts as closed, so this is true before the first connect and after
        // closeSocket.
        return (this.socket == null) || (this.socket.isClosed());
    }

    public boolean isInputShutdown()
    {
        return (this.socket == null) || (this.socket.isInputShutdown());
    }

    /**
     * Clears both flags first, so sendPacket rejects new writes during teardown. It closes the
     * reader, then the writer, and pauses 150 ms before closing the streams and socket those
     * threads use. The receiver and sender fields stay non-null, so a later initConnect reuses
     * them. The callback gets onSuccess(0, now minus paramLong), for example 320 when paramLong
     * was taken 320 ms earlier, or onError(-1, message). An exception from any step skips all
     * steps after it.
     */
    protected void shutdown(Callback paramCallback, long paramLong)
    {
        PushLog.logWarn(logTag, "shutdown");
        this.connected = false;
        this.authenticated = false;
        try
        {
            if (this.receiver != null)
            {
                this.receiver.close();
            }

            if (this.sender != null)
            {
                this.sender.close();
            }

            Thread.sleep(150L);
            closeInputStream();
            closeOutputStream();
            closeSocket();

            if (paramCallback != null)
            {
                paramCallback.onSuccess(0, System.currentTimeMillis() - paramLong);
            }
            else
            {
                System.out.println("ssssssssssssss");
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
            if (paramCallback != null)
            {
                paramCallback.onError(-1, localException.getMessage());
            }

        }
    }

    /**
     * Stops only the reader's executor rather than closing the reader. Streams and socket are
     * closed in a separate try, so they are closed even if the first block throws.
     */
    protected void shutdownImmediately()
    {
        PushLog.logWarn(logTag, "shutdown");
        this.connected = false;
        this.authenticated = false;
        try
        {
            if (this.receiver != null)
            {
                this.receiver.shutdownExecutor();
            }

            if (this.sender != null)
            {
                this.sender.close();
            }

            Thread.sleep(150L);
        } catch (Exception localException)
        {
            localException.printStackTrace();
        }

        try
        {
            closeInputStream();
            closeOutputStream();
            closeSocket();
        } catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    public void disconnect(Callback callback, long time)
    {
        PushLog.logWarn(logTag, "disconnect now");
        // Does nothing unless both the reader and writer exist, so a second disconnect in a row is
        // a no-op.
        if ((this.receiver == null) || (this.sender == null))
        {
            return;
        }

        shutdown(callback, time);
        // After shutdown, handlers and listeners are cleared and both objects are dropped. The
        // next connect therefore builds new ones, and packet listeners registered through
        // sendRequest are lost. A null receiver also makes ReconnectionManager refuse to
        // reconnect.
        if (this.sender != null)
        {
            this.sender.clearHandlers();
            this.sender = null;
        }

        if (this.receiver != null)
        {
            this.receiver.clearListeners();
            this.receiver = null;
        }
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public void sendPacket(Packet packet)
    {
        PushLog.logWarn(logTag, "sendPacket :" + packet.toString());
        if (!isConnected())
        {
            // This unchecked exception propagates to callers. sendHeartbeat catches it, but
            // sendAck and login do not.
            throw new IllegalStateException("Not connected to server.");
        }

        if (packet == null)
        {
            throw new NullPointerException("Packet is null");
        }
        this.sender.send(packet);
    }

    public void sendRequest(PacketRecvListener paramPacketRecvListener, PacketFilter paramPacketFilter)
    {
        if (!isConnected())
        {
            throw new IllegalStateException("Not connected to server.");
        }

        // The listener and filter are registered on the current reader only. Clearing the reader's
        // listeners in disconnect discards them.
        this.receiver.addListener(paramPacketRecvListener, paramPacketFilter);
    }

    private void reconnect()
    {
        if(null != reconnectionManager)
        {
            reconnectionManager.reconnect();
        }
    }

    public void sendHeartbeat()
    {
        // When disconnected, this only schedules a reconnect and carries on. getLastActiveTime
        // then throws IllegalStateException, which the catch at the end swallows, so no packet
        // goes out on this tick.
        if (!isConnected())
        {
            PushLog.logWarn(logTag, "sendHeartbeatMessage | connection is closed, re connected");
            reconnect();
        }
        try
        {
            long currentTime = System.currentTimeMillis();
            long lastActiveTime = getLastActiveTime();
            long intervalLastActive = currentTime - lastActiveTime;
            long lastRecvTime = this.receiver.lastReceiveTime;
            if (PushConstants.DEFAUL_THEARTBEAT)
            {
                // Skips when the last write happened recently. Example: with heartbeatInterval
                // 240000 and rate 4, the bound is 60000, so a write 50000 ms ago means nothing is
                // sent. Integer division truncates the bound.
                if ((intervalLastActive > 0L) && (intervalLastActive <= heartbeatInterval / PushConstants.rate))
                {
                    PushLog.logNotice(logTag, "sendHeartbeatMessage | " + "it is too frequent");
                }
                else if (isHeartbeatUnreachable(currentTime, lastActiveTime, lastRecvTime))
                {
                    Intent intent = new Intent(
                            "com.iflytek.pushclient.action.RECEIVE");
                    intent.putExtra("method", "method_state_changed");
                    intent.putExtra("method_state",
                            100023);
                    intent.putExtra("massage_return_type", "服务端心跳回复超时");
                    if (Build.VERSION.SDK_INT >= 26){
                        intent.setComponent(new ComponentName(
                                (this.context.getPackageName()),
                                "com.iflytek.pushclient.PushReceiver"));
                    }
                    this.context.sendBroadcast(intent);
                    PushLog.logWarn(logTag, "sendHeartbeatMessage | "
                            + "currentTime - lastRecvTime > 2 * heartbeatInterval,"
                            + "overtime");
                }
                else if (NetworkType.getNetworkType(this.context) == 2)
                {
                    sendPacket(new PaddingPacket(
                            PushConstants.SEND_HEARTBEAT_CHARACATER_SUM));
                    PushLog.logWarn(logTag, "sendHeartbeatMessage | " + "send heart beat packet:"
                            + PushConstants.SEND_HEARTBEAT_CHARACATER_SUM);
                }
                else
                {
                    sendPacket(new PaddingPacket(1));
                    PushLog.logWarn(logTag, "sendHeartbeatMessage | "
                            + "send heart beat packet:1");
                }
            }
            else
            {
                // This branch differs from the one above in two ways: a too-frequent tick also
                // broadcasts state 100022, without an explicit component, and returns; and a
                // timeout increments overtimeCount.
                PushLog.logWarn(logTag, "interval=" + intervalLastActive + "; " +
                        "heartbeatInterval=" + heartbeatInterval);
                if ((intervalLastActive > 0L) && (intervalLastActive <= heartbeatInterval / PushConstants.rate))
                {
                    PushLog.logNotice(logTag, "sendHeartbeatMessage | " + "it is too frequent");
                    Intent intent = new Intent(
                            "com.iflytek.pushclient.action.RECEIVE");
                    intent.putExtra("method", "method_state_changed");
                    intent.putExtra("method_state",
                            100022);
                    intent.putExtra("massage_return_type", "心跳过快，停止本次心跳");
                    this.context.sendBroadcast(intent);
                    return;
                }
                if (isHeartbeatUnreachable(currentTime, lastActiveTime, lastRecvTime))
                {
                    overtimeCount++;
                    Intent intent = new Intent(
                            "com.iflytek.pushclient.action.RECEIVE");
                    intent.putExtra("method", "method_state_changed");
                    intent.putExtra("method_state",
                            100023);
                    intent.putExtra("massage_return_type", "服务端心跳回复超时");
                    if (Build.VERSION.SDK_INT >= 26){
                        intent.setComponent(new ComponentName(
                                (this.context.getPackageName()),
                                "com.iflytek.pushclient.PushReceiver"));
                    }
                    this.context.sendBroadcast(intent);
                    PushLog.logWarn(logTag, "sendHeartbeatMessage | "
                            + "currentTime - lastRecvTime > 2 * heartbeatInterval,"
                            + "overtime");
                }
                else if (NetworkType.getNetworkType(this.context) == 2)
                {
                    sendPacket(new PaddingPacket(
                            PushConstants.SEND_HEARTBEAT_CHARACATER_SUM));
                    PushLog.logWarn(logTag, "sendHeartbeatMessage | " + "send heart beat packet:"
                            + PushConstants.SEND_HEARTBEAT_CHARACATER_SUM);
                }
                else
                {
                    sendPacket(new PaddingPacket(1));
                    PushLog.logWarn(logTag, "sendHeartbeatMessage | "
                            + "send heart beat packet:1");
                }
            }
        }
        catch (Exception localException)
        {
            PushLog.logWarn(logTag, "sendHeartbeatMessage | error");
            return;
        }

    }

    /**
     * True only when the last write is newer than the last receive and more than heartbeatInterval
     * plus EXTRA_TIME minutes have passed since the last receive. Example: with interval 240000
     * and EXTRA_TIME 1, more than 300000 ms must have passed. Any packet received after the last
     * write makes this false.
     */
    private boolean isHeartbeatUnreachable(long paramLong1, long paramLong2, long paramLong3)
    {
        PushLog.logWarn(logTag, "isHeartUnReach | " + "currentTime:" + DateUtils.formatMillis(paramLong1)
                + ", lastActiveTime: " + DateUtils.formatMillis(paramLong2) + ", "
                + "lastRecvTime: " + DateUtils.formatMillis(paramLong3));
        return (paramLong2 > paramLong3) && (paramLong1 - paramLong3 > heartbeatInterval + PushConstants.EXTRA_TIME * 60 * 1000);
    }

    public long getLastActiveTime()
    {
        if (!isConnected())
        {
            throw new IllegalStateException("Not connected to server.");
        }

        // Returns the writer's last write time, which sendHeartbeat uses as the connection's last
        // activity.
        return this.sender.getLastWriteTime();
    }

    /**
     * Returns silently on an empty did or when already authenticated. authenticated becomes true
     * as soon as the login packet is handed to sendPacket, not when the server replies. If
     * sendPacket throws because the connection is down, the flag stays false.
     */
    public synchronized void login(String did, String key) throws PushFailureException {
        PushLog.logWarn(logTag, "login | did = " + did);
        if (TextUtils.isEmpty(did))
        {
            PushLog.logDebug(logTag, "login | did is empty");
            return;
        }
        if (isAuthenticated())
        {
            PushLog.logWarn(logTag, "login | it has authenticated!");
            return;
        }

        this.serverAddress.setLabel(did);
        sendPacket(new ProtoPacket.LoginPacket(did, key));
        this.authenticated = true;
    }

    public boolean isAuthenticated()
    {
        return this.authenticated;
    }

    public int getReconnectCount()
    {
        return this.reconnectionManager == null ? 0 : this.reconnectionManager.getReconnectCount();
    }

    public void addListener(ConnectionListener paramConnectionListener)
    {
        // Duplicates are ignored. The copy-on-write list lets the notify loops iterate while
        // listeners are being added.
        if (this.listeners.contains(paramConnectionListener))
        {
            return;
        }
        this.listeners.add(paramConnectionListener);
    }

    /**
     * Each listener is called in registration order, and each one's exception is logged rather
     * than rethrown, so one failing listener does not stop the rest.
     */
    protected void notifyConnectionClosedOnError(Exception paramException, int paramInt, String paramString)
    {
        PushLog.logErrorWithThrowable(logTag, "", paramException);
        Iterator<ConnectionListener> iterator = this.listeners.iterator();
        while (iterator.hasNext())
        {
            ConnectionListener localConnectionListener = iterator.next();
            try
            {
                localConnectionListener.onError(paramException, paramInt, paramString);
                PushLog.logError(logTag, "reconnection connectionClosedOnError start ");
            }
            catch (Exception localException)
            {
                PushLog.logErrorWithThrowable(logTag, "", localException);
            }
        }
    }

    /**
     * Registration order puts ReconnectionManager first, so its attempt counters are reset before
     * other listeners run.
     */
    protected void notifyConnectionSuccessful(String paramString)
    {
        Iterator<ConnectionListener> iterator = this.listeners.iterator();
        while (iterator.hasNext())
        {
            ConnectionListener localConnectionListener = iterator.next();
            try
            {
                localConnectionListener.onMessage(paramString);
            } catch (Exception localException)
            {
                PushLog.logErrorWithThrowable(logTag, "", localException);
            }
        }
    }

    protected void notifyConnectionClosed()
    {
        Iterator<ConnectionListener> iterator = this.listeners.iterator();
        while (iterator.hasNext())
        {
            ConnectionListener localConnectionListener = iterator.next();
            try
            {
                localConnectionListener.onClosed();
            }
            catch (Exception localException)
            {
                PushLog.logErrorWithThrowable(logTag, "", localException);
            }
        }
    }

    protected void notifyReconnectionFailed(Exception paramException)
    {
        Iterator<ConnectionListener> iterator = this.listeners.iterator();
        while (iterator.hasNext())
        {
            ConnectionListener localConnectionListener = iterator.next();
            try
            {
                localConnectionListener.onException(paramException);
            } catch (Exception localException)
            {
                PushLog.logErrorWithThrowable(logTag, "", localException);
            }
        }
    }

    public void setHeartbeatInterval(int paramInt)
    {
        this.heartbeatInterval = paramInt;
    }

    /**
     * Changes only the label, which is the id sent at login; the socket host and port stay as
     * constructed.
     */
    public void setHost(String host)
    {
        if (StringUtils.isEqual(this.serverAddress.getLabel(), host))
        {
            return;
        }

        this.serverAddress.setLabel(host);
    }

    public String getServerAddress() {
        return this.serverAddress.getHost() + ":" + this.serverAddress.getPort();
    }

    /**
     * Bridges PacketReader events to the listeners collection, mapping each callback to the
     * matching notify method.
     */
    private ConnectionListener listener = new ConnectionListener()
    {
        @Override
        public void onClosed()
        {
            notifyConnectionClosed();
        }

        @Override
        public void onError(Exception paramAnonymousException, int paramAnonymousInt, String paramAnonymousString)
        {
            notifyConnectionClosedOnError(paramAnonymousException, paramAnonymousInt, paramAnonymousString);
        }

        @Override
        public void onMessage(String paramAnonymousString)
        {
            notifyConnectionSuccessful(paramAnonymousString);
        }

        @Override
        public void onException(Exception paramAnonymousException)
        {
            notifyReconnectionFailed(paramAnonymousException);
        }
    };

    /**
     * Written by connect and shutdown, and read from heartbeat and reconnect threads; volatile
     * makes each write visible to them.
     */
    private volatile boolean connected;

    private volatile boolean authenticated;

    private ReconnectionManager reconnectionManager;

    protected final Collection<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * If disconnected, this schedules a reconnect, but sendPacket then throws
     * IllegalStateException to the caller, because the reconnect runs later on another thread.
     */
    public void sendAck(long paramLong)
    {
        PushLog.logWarn(logTag, "setAckMsg | syncId = " + paramLong);
        if (!isConnected())
        {
            PushLog.logWarn(logTag, "setAckMsg | connection is closed, re connected");
            reconnect();
        }

        sendPacket(new ProtoPacket.AckPacket(paramLong));
    }
}

/*
 * Decides when PushConnection is reopened after it drops. reconnect schedules reconnectRunnable on
 * a scheduled executor shared by all instances, after the delay from nextDelay. reconnectRunnable
 * calls doReconnect, which counts the attempt, connects with the stored appId and restarts the
 * heartbeat alarm. Once attemptCount reaches maxAttempts, scheduled runs do nothing. onMessage,
 * received as a ConnectionListener, resets both counters to zero.
 */
package com.iflytek.pushclient.connection;

import android.content.Context;

import com.iflytek.pushclient.exception.PushFailureException;
import com.iflytek.pushclient.exception.StreamError;
import com.iflytek.pushclient.manager.PushClient;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushSettings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 底层连接的重连策略管理
 */
public class ReconnectionManager implements ConnectionListener
{
    private final String logTag = "ReconnectionManager";

    /**
     * When above 0, this overrides the built-in 1 s, 60 s and 300 s delays with multiples of
     * itself. The value -1 selects the built-in ladder.
     */
    public static int defaultIntervalSeconds = -1;

    private final PushConnection connection;

    private final int maxAttempts = 6;

    private final int initialDelay = 1  * 1000;

    private final int secondDelay = 60  * 1000;

    private final int maxDelay = 300 * 1000;

    private int attemptCount = 0;

    private int baseDelay = 1 * 1000;

    /**
     * Incremented only after connect returns without an exception, so it counts successful
     * reconnects since the last onMessage.
     */
    private AtomicInteger reconnectCount = new AtomicInteger(0);

    private Thread reconnectThread;

    /**
     * Static, so every instance shares the same two-thread scheduler.
     */
    private static final ScheduledExecutorService reconnectExecutor = Executors.newScheduledThreadPool(2);

    private Context context;

    public ReconnectionManager(PushConnection connection, Context context)
    {
        this.connection = connection;
        this.context = context;
    }

    private boolean isReconnectionAllowed(){
        // A null receiver, as left by disconnect, blocks all reconnection. Only a connection that
        // dropped without disconnect can be reopened.
        return (!connection.isConnected()) && (connection.receiver != null);
    }

    protected void reconnect()
    {
        if (!isReconnectionAllowed())
        {
            PushLog.logWarn(logTag, "reconnect | isReconnectionAllowed() == false");
            return;
        }

        if ((this.reconnectThread != null) && (this.reconnectThread.isAlive()) && (this.connection == null) && (this.connection.isConnected()))
        {
            PushLog.logWarn(logTag, "reconnect | reconnectionThread is running");
            return;
        }
        try
        {
            // The executor calls the Thread's run method on a pool thread; the Thread object
            // itself is never started.
            reconnectExecutor.schedule(new java.lang.Thread(reconnectRunnable), nextDelay(), TimeUnit.MILLISECONDS);
        } catch (IllegalThreadStateException e)
        {
            PushLog.logDebug(logTag, "thread already started");
        }

    }

    /**
     * Example with defaultIntervalSeconds 10: attempt 0 gives 10000 ms, attempt 2 gives 25000 ms,
     * and attempt 5 or more gives 55000 ms. Without an override, the delays are 1000 ms, then
     * 60000 ms, then 300000 ms.
     */
    private int nextDelay()
    {

        int i = defaultIntervalSeconds;
        if (i > 0)
        {
            if ((this.attemptCount > 0) && (this.attemptCount < 5))
            {
                return (int)(i * (this.attemptCount + 0.5D) * 1000);
            }
            if (this.attemptCount >= 5)
            {
                return (int)(defaultIntervalSeconds * 5.5D * 1000);
            }
            return defaultIntervalSeconds * 1000;
        }

        if (this.attemptCount == 0) {
            return initialDelay;
        }
        if (this.attemptCount == 1) {
            return secondDelay;
        }
        return maxDelay;
    }

    private void doReconnect()
    {
        PushLog.logWarn(logTag, " connecting!!!!!");
        // Rechecked at run time because the connection or client state may have changed during the
        // scheduled delay.
        if(!isReconnectionAllowed()
                || PushClient.getInstance(context).isStopped()){return;}
        try
        {
            PushLog.logWarn(logTag, "attemptRunnable.run | connecting!!!!!");
            // Counted before connecting, so failed attempts count too. Once maxAttempts (6) is
            // reached, reconnectRunnable does nothing until onMessage resets the count.
            this.attemptCount += 1;
            String appId = PushSettings.peekInstance().getString2("appId", "");
            this.connection.connect(appId);
            // The heartbeat alarm is restarted only after connect returns normally.
            PushClient.getInstance(context).handleHeartbeatAlarm();
            PushLog.logWarn(logTag, "attemptRunnable.run | connecting!!!!!"
                    + " hasReconnCount = " + reconnectCount.getAndIncrement());
        } catch (PushFailureException e)
        {
            // Failures reach the connection's listeners only while reconnection is still allowed.
            // No further attempt is scheduled from here; the next reconnect call schedules one.
            notifyReconnectionFailed(e);
        }
    }

    protected void notifyReconnectionFailed(Exception e)
    {
        PushLog.logWarn(logTag, "notifyReconnectionFailed");
        if (isReconnectionAllowed())
        {
            this.connection.notifyReconnectionFailed(e);
        }
    }

    private Runnable attemptRunnable = new Runnable() {
        public void run() {
            PushLog.logWarn(logTag, "attemptRunnable.run | " + "attemptCount = " + attemptCount);
            while ((ReconnectionManager.this.isReconnectionAllowed()) && (attemptCount < maxAttempts))
            {
                int remainingSeconds = nextDelay();
                PushLog.logWarn(logTag, "attemptRunnable.run | " + "attemptCount = " + attemptCount +
                        ", remainingSeconds = " + remainingSeconds + "ms");
                long sleepTime = remainingSeconds;
                try
                {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e)
                {
                    PushLog.logErrorWithThrowable(logTag, "", e);
                    notifyReconnectionFailed(e);
                }
                if (ReconnectionManager.this.isReconnectionAllowed())
                {
                    try
                    {
                        PushLog.logWarn(logTag, "attemptRunnable.run | connecting!!!!!");
                        attemptCount += 1;
                        String appId = PushSettings.peekInstance().getString2("appId", "");
                        ReconnectionManager.this.connection.connect(appId);
                        PushClient.getInstance(context).handleHeartbeatAlarm();
                        PushLog.logWarn(logTag, "attemptRunnable.run | connecting!!!!!"
                                + " hasReconnCount = " + reconnectCount.getAndIncrement());
                    }
                    catch (PushFailureException e)
                    {
                        notifyReconnectionFailed(e);
                    }
                }
            }
        }
    };

    private Runnable reconnectRunnable = new Runnable()
    {
        public void run() {
            if ((ReconnectionManager.this.isReconnectionAllowed()) && (attemptCount < maxAttempts))
            {
                doReconnect();
            }
        }
    };

    @Override
    public void onClosed()
    {
        PushLog.logWarn(logTag, "connectionClosed");
    }

    @Override
    public void onError(Exception e, int errorCode, String errorMsg)
    {
        PushLog.logWarn(logTag, "ReconnectionManager:connectionClosedOnError");
        if (e instanceof PushFailureException)
        {
            PushFailureException pushFailureException = (PushFailureException)e;
            StreamError streamError = pushFailureException.getStreamError();
            if (streamError != null)
            {
                String s = streamError.getError();
                if ("conflict".equals(s))
                {
                    return;
                }
            }
        }
    }

    @Override
    public void onException(Exception e)
    {
        PushLog.logWarn(logTag, "reconnectionFailed");
    }

    @Override
    public void onMessage(String key)
    {
        PushLog.logWarn(logTag, "connectionSuccessful");
        // Both counters restart, so the next outage begins again at the shortest delay.
        this.attemptCount = 0;
        reconnectCount.getAndSet(0);
    }

    public int getReconnectCount()
    {
        return this.reconnectCount.get();
    }
}

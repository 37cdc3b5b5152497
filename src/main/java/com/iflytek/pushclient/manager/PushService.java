/*
 * Started, unbound Android service that forwards each start to the PushClient singleton: a null
 * intent means the system restarted it, an alarm extra means a heartbeat, a method_cmd value
 * carries a server command, and anything else just reclaims the local server. Returning
 * START_STICKY asks Android to restart the service after its process is killed, which then arrives
 * as the null-intent case.
 */
package com.iflytek.pushclient.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.iflytek.pushclient.util.PushLog;

/**
 * 推送服务：持有推送连接的进程，处理心跳闹钟和服务端下发的命令
 */
public class PushService extends Service {
    private final String logTag = "PushService";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; clients reach the service only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushClient client = PushClient.getInstance(this);
        if (intent == null) {
            // 被系统重启：重新占用主服务并连接
            if (client.initLocalServer()) {
                // connect runs only when initLocalServer reports true.
                client.connect();
            }
            return START_STICKY;
        }
        PushLog.logWarn(logTag, "onStartCommand | method = " + intent.getStringExtra("method"));
        // The alarm extra is checked before method, so an intent carrying both is treated as a
        // heartbeat.
        if (intent.hasExtra("com.iflytek.pushclient.ALARM_ALERT")) {
            client.handleHeartbeatAlarm();
        } else if ("method_cmd".equals(intent.getStringExtra("method"))) {
            client.handleCmd(intent.getStringExtra("method_cmd_name"));
        } else {
            client.initLocalServer();
        }
        return START_STICKY;
    }
}

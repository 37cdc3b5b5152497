/*
 * Records push-client statistics through FlowerCollector: message receipt, click and
 * acknowledgement, app-not-found and general errors, and named events. init must run first: it
 * fills the static context, deviceId and appId, sets collector parameters and registers
 * connectivityReceiver, which keeps wifiConnected up to date. Each log method builds a JSON object
 * tagged by logType, converts times from milliseconds to seconds and passes the object under the
 * xpush tag, adding a send=true map while on Wi-Fi. Four of them take a session id from
 * buildSessionId, derived from appId, deviceId and the clock, and drop the entry when it is null
 * or empty; logClickMsg uses the id without that check.
 */
package com.iflytek.pushclient.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.iflytek.pushclient.util.PushLog;
import com.iflytek.sunflower.FlowerCollector;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 日志采集
 * 
 */
public class LogCollector {
    /**
     * Set by init; the receiver reads this field rather than its own context argument to get
     * ConnectivityManager.
     */
    private static Context context;
    /**
     * Empty until init; while it is empty, buildSessionId returns null. logAckMsg also sends it as
     * did.
     */
    private static String deviceId = "";
    private static String appId = "";
    /**
     * Cached by the receiver from its last broadcast; only the receiver reads them.
     */
    private static ConnectivityManager connectivityManager;
    private static NetworkInfo networkInfo;
    /**
     * Starts false and changes only in connectivityReceiver, so before any connectivity broadcast
     * the log methods treat the network as not Wi-Fi.
     */
    private static boolean wifiConnected = false;

    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) LogCollector.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();

                // No active network, or one that is not available, counts as not Wi-Fi; only an
                // available TYPE_WIFI network sets the flag.
                if (networkInfo == null || !networkInfo.isAvailable()) {
                    PushLog.logWarn("LogCollecter", "onReceive | net_type!=wifi ");
                    wifiConnected = false;
                } else {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiConnected = true;
                        PushLog.logWarn("LogCollecter", "onReceive | net_type=wifi ");
                    } else {
                        PushLog.logWarn("LogCollecter", "onReceive | net_type!=wifi ");
                        wifiConnected = false;
                    }
                }
            }
        }
    };

    /**
     * 初始化日志
     * 
     * @param con
     * @param didStr
     * @param ver
     * @param appid
     * @param mac
     */
    public static void init(Context con, String didStr, String ver, String appid, String mac) {
        // ver and mac are not stored; they only go to the log line and to the collector
        // parameters.
        context = con;
        deviceId = didStr;
        appId = appid;
        // Debug mode and innerlog are switched on at every init, before the identity parameters
        // are set.
        FlowerCollector.setDebugMode(true);
        FlowerCollector.setParameter("innerlog", "true");
        PushLog.logWarn("LogCollecter", "logInit | did:" + didStr + " sdkver:" + ver + " appId:" + appid + " mac:" + mac);
        FlowerCollector.setParameter("pushver", ver);
        FlowerCollector.setParameter("deviceid", didStr);
        FlowerCollector.setParameter("caller.appid", appid);
        FlowerCollector.setParameter("net.mac", mac);

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on the caller's context; its callback relies on the static
        // context stored above.
        con.registerReceiver(connectivityReceiver, mFilter);
    }

    /**
     * 上传日志
     * 
     * @param context
     */
    public static void uploadLog(Context context) {
        // Sends a null JSON body with send=true, whatever the value of wifiConnected.
        Map<String, String> map = new HashMap<String, String>();
        map.put("send", "true");
        FlowerCollector.onLog(context, null, "xpush", map);
    }

    /**
     * 收到消息打点
     * 
     * @param context
     * @param msgId
     * @param sid
     * @param msgType
     * @param rcvTime
     * @param appid
     */
    public static void logRecvMsg(Context context, String msgId, String sid, String msgType, long rcvTime, String appid) {
        try {
            PushLog.logWarn("LogCollecter", "logRecvMsg | mid:" + msgId + " sid:" + sid + " msgType:" + msgType + " rcvTime:"
                    + rcvTime + "appid:" + appid);
            // Unlike the other log methods, sid comes from the caller, so no session id is built
            // and the entry is not dropped before init. rcvTime is divided by 1000 with
            // truncation, e.g. 1500000001999 becomes 1500000001.
            JSONObject json = new JSONObject();
            json.putOpt("logType", "pushlog");
            json.putOpt("mid", msgId);
            json.putOpt("msgType", msgType);
            json.putOpt("rcvTime", rcvTime / 1000);
            json.putOpt("appid", appid);
            json.putOpt("sid", sid);

            // send=true is passed only on Wi-Fi; otherwise no map goes to onLog. The same choice
            // recurs in the methods below, except logEvent.
            if (wifiConnected) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("send", "true");
                FlowerCollector.onLog(context, json, "xpush", map);
            } else {
                FlowerCollector.onLog(context, json, "xpush", null);
            }
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("LogCollecter", "logRecvMsg error", e);
        }
    }

    /**
     * 消息点击打点
     * 
     * @param context
     * @param msgId
     * @param actType
     * @param rcvTime
     * @param actTime
     * @param appid
     */
    public static void logClickMsg(Context context, String msgId, String actType, long rcvTime, long actTime, String appid) {
        try {
            PushLog.logWarn("LogCollecter", "logClickMsg | mid:" + msgId + " actType:" + actType + " rcvTime:" + rcvTime
                    + " actTime:" + actTime + "appid:" + appid);
            JSONObject json = new JSONObject();
            json.putOpt("logType", "actlog");
            json.putOpt("mid", msgId);
            // This id is not checked for null or empty; before init it is null, and putOpt then
            // leaves the sid key out of the JSON.
            String sid = buildSessionId();
            json.putOpt("sid", sid);
            json.putOpt("actType", actType);
            json.putOpt("actTime", actTime / 1000);
            json.putOpt("rcvTime", rcvTime / 1000);
            json.putOpt("appid", appid);
            if (wifiConnected) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("send", "true");
                FlowerCollector.onLog(context, json, "xpush", map);
            } else {
                FlowerCollector.onLog(context, json, "xpush", null);
            }
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("LogCollecter", "logRecvMsg error", e);
        }
    }

    /**
     * 消息找不到APP打点
     * 
     * @param context
     * @param err_dtl
     * @param msgId
     * @param appid
     * @param did
     * @param errTime
     */
    public static void logAppNotFound(Context context, String err_dtl, String msgId, String appid, String did, long errTime) {
        try {
            PushLog.logWarn("LogCollecter", "logAppNotFound | errno:2001 errDtl:" + err_dtl + " mid:" + msgId + " appId:"
                    + appid + " did:" + did + " time:" + errTime);
            String sid = buildSessionId();
            // The PushLog warning above is still written even when this check drops the collector
            // entry.
            if (!TextUtils.isEmpty(sid)) {
                JSONObject json = new JSONObject();
                json.putOpt("logType", "errlog");
                // errno is fixed at 2001 and stored as a string, unlike logError, which stores its
                // int parameter.
                json.putOpt("errno", "2001");
                json.putOpt("err_dtl", err_dtl);
                json.putOpt("mid", msgId);
                json.putOpt("appid", appid);
                json.putOpt("did", did);
                json.putOpt("sid", sid);
                json.putOpt("errTime", errTime / 1000);
                if (wifiConnected) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("send", "true");
                    FlowerCollector.onLog(context, json, "xpush", map);
                } else {
                    FlowerCollector.onLog(context, json, "xpush", null);
                }
            }
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("LogCollecter", "logAppNotFound error", e);
        }

    }

    /**
     * 一般错误日志打点
     * 
     * @param context
     * @param errno
     * @param err_dtl
     * @param sip
     * @param errTime
     */
    public static void logError(Context context, int errno, String err_dtl, String sip, long errTime) {
        try {
            PushLog.logWarn("LogCollecter", "logError | errno:" + errno + " errDtl:" + err_dtl + " sip:" + sip + " time:"
                    + errTime);
            String sid = buildSessionId();
            if (!TextUtils.isEmpty(sid)) {
                JSONObject json = new JSONObject();
                json.putOpt("logType", "errlog");
                // errno goes in as a number; sip is passed through unchanged.
                json.putOpt("errno", errno);
                json.putOpt("err_dtl", err_dtl);
                json.putOpt("sip", sip);
                json.putOpt("sid", sid);
                json.putOpt("errTime", errTime / 1000);
                if (wifiConnected) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("send", "true");
                    FlowerCollector.onLog(context, json, "xpush", map);
                } else {
                    FlowerCollector.onLog(context, json, "xpush", null);
                }
            }
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("LogCollecter", "logError error", e);
        }
    }

    /**
     * 特定节目打点(比如网络连接，解绑等)
     * 
     * @param context
     * @param event
     * @param evTime
     * @param send
     * @param appId
     * @param appVer
     */
    public static void logEvent(Context context, String event, long evTime, boolean send, String appId, String appVer) {
        try {
            PushLog.logWarn("LogCollecter", "logEvent | event:" + event + " event:" + event + " send:" + send + "appid:" + appId);
            String sid = buildSessionId();
            if (!TextUtils.isEmpty(sid)) {
                JSONObject json = new JSONObject();
                json.putOpt("logType", "evlog");
                json.putOpt("event", event);
                json.putOpt("evTime", evTime / 1000);
                // appId here is the parameter, which shadows the static field set by init.
                json.putOpt("appid", appId);
                json.putOpt("appver", appVer);
                json.putOpt("sid", sid);
                Map<String, String> map = new HashMap<String, String>();

                // A map is passed in both branches: Wi-Fi forces send=true, otherwise the caller's
                // send flag is written as true or false.
                if (wifiConnected) {
                    map.put("send", "true");
                } else {
                    map.put("send", String.valueOf(send));
                }
                FlowerCollector.onLog(context, json, "xpush", map);
            }
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("LogCollecter", "logEvent", e);
        }
    }

    /**
     * 消息应答打点
     * 
     * @param context
     * @param msgId
     * @param msgType
     * @param rcvTime
     * @param appid
     */
    public static void logAckMsg(Context context, String msgId, String msgType, long rcvTime, String appid) {
        try {
            PushLog.logWarn("LogCollecter", "logAckMsg | mid:" + msgId + " msgType:" + msgType + " rcvTime:" + rcvTime
                    + "appid:" + appid);
            String sid = buildSessionId();
            if (!TextUtils.isEmpty(sid)) {
                JSONObject json = new JSONObject();
                json.putOpt("logType", "acklog");
                json.putOpt("mid", msgId);
                json.putOpt("msgType", msgType);
                // The receive-time parameter is sent under the key acktime, in seconds.
                json.putOpt("acktime", rcvTime / 1000);
                json.putOpt("appid", appid);
                json.putOpt("sid", sid);
                // deviceId is the value stored by init, not a parameter, unlike logAppNotFound,
                // which takes did from the caller.
                json.putOpt("did", deviceId);
                if (wifiConnected) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("send", "true");
                    FlowerCollector.onLog(context, json, "xpush", map);
                } else {
                    FlowerCollector.onLog(context, json, "xpush", null);
                }
            }
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("LogCollecter", "logAckMsg", e);
        }

    }

    /**
     * 构造sid
     * 
     * @return sid，未初始化时为null，出错时为空串
     */
    private static String buildSessionId() {
        String sessionId = "";
        try {
            // now is in seconds; subtracting the fixed offset gives the elapsed seconds as hex,
            // e.g. 255 seconds past the offset gives ff, which the loop below pads to 000000ff.
            long now = System.currentTimeMillis() / 1000;
            String timeHex = Long.toHexString(now - 1285862400); // 2010-10-01
                                                                 // 00:00:00 (UTC+8)

            // 补齐8位16进制数
            while (timeHex.length() < 8) {
                timeHex = "0" + timeHex;
            }

            // 生成sid
            String app_id = appId;
            String device_id = deviceId;
            if (TextUtils.isEmpty(device_id)) {
                PushLog.logDebug("LogCollecter", "did is null,init first");
                return null;
            }
            // Drops the first character, parses the rest as a decimal long, then rewrites it as
            // hex; e.g. d12345678 becomes 12345678, then bc614e. A non-numeric remainder throws,
            // and the method returns the empty string.
            device_id = device_id.substring(1); // 去掉首字母
            device_id = Long.toHexString(Long.parseLong(device_id));

            // 取device_id十六进制串的前2位、2-6位、6-8位
            String deviceId_2_hex = "00";
            String deviceId_2_6_hex = "0000";
            String deviceId_6_8_hex = "00";
            // Each slice is taken only when the hex string is long enough; otherwise the zero
            // default stays. For example, bc614e gives 614e for digits 2 to 6 and keeps 00 for
            // digits 6 to 8.
            if (device_id.length() >= 2) {
                deviceId_2_hex = device_id.substring(0, 2);
                if (device_id.length() >= 6) {
                    deviceId_2_6_hex = device_id.substring(2, 6);
                    if (device_id.length() >= 8) {
                        deviceId_6_8_hex = device_id.substring(6, 8);
                    }
                }
            }

            // Layout: xpc, appId, @hf, device hex digits 2 to 6, the 8-digit time, 460d, then
            // device hex digits 6 to 8; with appId abc and the examples above, the result is
            // xpcabc@hf614e000000ff460d00.
            sessionId = new StringBuffer().append("xpc").append(app_id).append("@").append("hf")
                    .append(deviceId_2_6_hex).append(timeHex).append("460d").append(deviceId_6_8_hex).toString();

        } catch (Exception e) {
            // On failure sessionId keeps its empty initial value, which the checking callers treat
            // like null.
            PushLog.logErrorWithThrowable("LogCollecter", "logEvent", e);
        }
        return sessionId;
    }

}

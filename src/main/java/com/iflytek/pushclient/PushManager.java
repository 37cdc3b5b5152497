/*
 * Static client API for a push service. Its configuration setters write directly into static
 * fields of PushConstants and ReconnectionManager. Its commands (bind, unbind, tags, push time,
 * silent time, ack) become broadcast intents whose "method" extra names the operation. On API 26
 * and above most are addressed explicitly to RegistrationReceiver in the caller's package, because
 * implicit broadcasts no longer reach manifest receivers there. startWork stores the app id in
 * APPID, and the tag, time and ack methods return early while it is empty, so startWork must run
 * first in each process.
 */
package com.iflytek.pushclient;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.connection.ReconnectionManager;
import com.iflytek.pushclient.manager.DeviceInfo;
import com.iflytek.pushclient.manager.PushClient;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushSettings;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.Utility;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.manager.PushService;
import com.iflytek.pushclient.notification.NotificationBuilder;
import com.iflytek.pushclient.notification.PushNotificationBuilder;
import com.iflytek.sunflower.FlowerCollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushManager {
    /**
     * Held only in this static field; the copy persisted by saveAppId is not read back here, so
     * after a process restart it stays empty until startWork runs again.
     */
    public static String APPID = "";
    
    /**
     * 设置平台的debug开关
     */
    public static void setDebugEnable(boolean enable) {
    	PushLog.setDebugEnabled(enable);
    }
    
    private static void setHeartRateValue(int arg) {
    	ReconnectionManager.defaultIntervalSeconds = arg;
    }

    /**
     * Writes PushConstants.rate, a value separate from the intervals set through setHeartRate.
     */
    public static void setHeartBeatRate(int rate) {
        PushConstants.rate = rate;
    }

    /**
     * heartBeatSeconds is always stored as ReconnectionManager's default interval. arg reaches the
     * PushClient heartbeat only when positive, so 0 or a negative value leaves that interval as it
     * was.
     */
    public static void setHeartRate(int arg, int heartBeatSeconds, Context context) {
        setHeartRateValue(heartBeatSeconds);
        if (arg > 0) {
        	PushClient.getInstance(context).setHeartbeatInterval(arg);
        }
    }

    /* 发送心跳包消息字符数 */
    public static void setSendHeartBeatMessageSum(int arg) {
        PushConstants.SEND_HEARTBEAT_CHARACATER_SUM = arg;
    }

    /* 心跳包重试时间间隔 */
    public static void setHeartbeatRetryTime(int arg) {
        PushConstants.HEARTBEAT_RETRY_TIME = arg;
    }

    /* 是否允许发送心跳包 */
    public static void setHeartBeatAble(boolean arg) {
        PushConstants.HEARTBEATABLE = arg;
    }

    /* 心跳包网络超时时间 */
    public static void setHeatBeatOverTime(int arg) {
        PushConstants.HEARTBEAT_OVERTIME = arg;
    }

    public static void setDefaultHeartBeat(boolean arg) {
        PushConstants.DEFAUL_THEARTBEAT = arg;
    }

    public static void setAlarmMethod(int arg) {
        PushConstants.ALARM_METHOD = arg;
    }

    public static void setIconId(int arg) {
        PushConstants.Icon_ID = arg;
    }

    public static void setHeartBeatExtraTime(int arg) {
        PushConstants.EXTRA_TIME = arg;
    }
    
    /* 启动推送接口, 调用后该端推送在线 */
    @SuppressLint("InlinedApi")
	public static final void startWork(final Context context, final String appId) {
        // A null context or empty appId only logs and returns, leaving APPID and the client's
        // stopped flag untouched.
        if (context != null && !TextUtils.isEmpty(appId)) {
            APPID = appId;

            // Clears the stopped flag and resets the retry count to 0 before anything is sent, so
            // a client stopped earlier is allowed to bind again.
            PushClient.getInstance(context).setStopped(false);
            PushLog.logError("PushManager", "stopped="+PushClient.getInstance(context).isStopped());
            PushClient.getInstance(context).setRetryCount(0);

            // forceBind is true while the first-bind-after-install setting is still empty. An
            // already created PushSettings is used when one exists, otherwise one is created from
            // context.
            boolean firstBind = TextUtils.isEmpty(PushSettings.peekInstance()!=null
                    ?PushSettings.peekInstance().getString2("com.iflytek.pushclient.1st_bind_after_install", "")
                    :PushSettings.getInstance(context).getString2("com.iflytek.pushclient.1st_bind_after_install",""));

            try {
                // The service is started before the bind broadcast. A failure to start it is
                // logged inside startPushService and does not prevent the broadcast.
                startPushService(context);
                Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
                intent.putExtra("method", "method_bind");
                intent.putExtra("appId", appId);
                intent.putExtra("forceBind", firstBind);
                intent.putExtra("pkgName", context.getPackageName());
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages
                // that are in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                PushLog.logWarn("PushManager", context.getPackageName());
                if (Build.VERSION.SDK_INT>=26){
                    intent.setComponent(new ComponentName(context.getPackageName(), "com.iflytek.pushclient.manager.RegistrationReceiver"));
                }
                // The app id is persisted before the bind broadcast goes out.
                saveAppId(context, appId);
                context.sendBroadcast(intent);
                PushLog.logNotice("PushManager", "startWork && sendBroadCast done");
            } catch (Exception e) {
            	PushLog.logErrorWithThrowable("PushManager", "startWork", e);
            }
        } else {
        	PushLog.logError("PushManager", "appId | context is null");
        }
    }

    /* 省略appid的启动推送接口 */
    public static final void startWork(final Context context) {
        if (context == null) {
        	PushLog.logError("PushManager", "startWork | context is null");
            return;
        }

        // APPID is overwritten with the key from Utility.getAppKey before delegating; if that key
        // is empty, the delegated call only logs.
        APPID = Utility.getAppKey(context);
        startWork(context, APPID);
    }

    /**
     * Starts PushService explicitly by class. Any exception is logged and not rethrown, so
     * startWork carries on to the bind broadcast.
     */
    private static void startPushService(final Context context) {
        try {
        	PushLog.logWarn("PushManager", "startPushService");
            Intent intent = new Intent();
            intent.setClass(context, PushService.class);
            context.startService(intent);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "startPushService error", e);
        }
    }

    /**
     * Writes the "appId" setting only when the stored value differs, so repeated startWork calls
     * with the same id cause no extra write.
     */
    private static void saveAppId(final Context context, final String appId) {
        PushSettings settings = PushSettings.peekInstance();
        if(settings==null)
            settings = PushSettings.getInstance(context);
        if(!StringUtils.isEqual(settings.getString2("appId",""),appId))
            settings.setString("appId", appId);
    }

    /**
     * Sends method_unbind for this package. APPID and the PushClient stopped flag are left as they
     * are, so the tag and ack methods still pass their APPID check afterwards.
     */
    public static final void stopWork(final Context context) {
        if (context == null) {
        	PushLog.logError("PushManager", "startWork | context is null");
            return;
        }

        PushLog.logWarn("PushManager", "stopWork");
        try {
            Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
            intent.putExtra("method", "method_unbind");
            intent.putExtra("pkgName", context.getPackageName());
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            if (Build.VERSION.SDK_INT>=26){
                intent.setComponent(new ComponentName(context.getPackageName(), "com.iflytek.pushclient.manager.RegistrationReceiver"));
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "stopWork", e);
        }
    }

    /**
     * 判断push服务是否已开启
     */
    public static boolean isPushEnabled(Context context) {
    	return Utility.isPushServiceRunning(context);
    }

    /**
     * Reuses an existing ConfigManager when there is one. Returns an empty string instead of
     * reading a version when the config or its client params are missing.
     */
    public static String getVersion(Context c) {
        ConfigManager configManager = ConfigManager.peekInstance();
        if(configManager == null)
            configManager = ConfigManager.getInstance(c);
        if (configManager.getConfig() != null && configManager.getConfig().getClientParams() != null)
        {
        	return configManager.getConfig().getClientParams().getVersion();
        }
        return "";
    }

    /**
     * 设置默认样式的通知栏
     * */
    public static void setDefaultNotificationBuilder(Context context, PushNotificationBuilder builder){
        // Builder id 0 is the default slot.
        setNotificationBuilder(context, 0, builder);
    }

    /**
     * 设置消息通知栏
     * */
    public static void setNotificationBuilder(final Context context, final int builderId, PushNotificationBuilder builder) {
        // A null context or builder is ignored without logging.
        if (context == null || builder == null) {
            return;
        }

        try {
            // Uses the BIND_SYNC action rather than METHOD. setPackage limits delivery to
            // receivers in the caller's own package, and the builder itself travels as an intent
            // extra.
            Intent intent = new Intent("com.iflytek.pushclient.action.BIND_SYNC");
            intent.putExtra("method", "setNotificationBuilder");
            intent.putExtra("pushNotificationBuilder", builder);
            intent.putExtra("pkgName", context.getPackageName());
            intent.putExtra("notificationBuilderId", builderId);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "stopWork", e);
        }
    }

    public static void setNotificationBuilder(Context context, NotificationBuilder notificationBuilder) {

    }

    /**
     * 应用回到前台时调用
     * */
    public static void onResume(final Context context) {
    	PushLog.logWarn("PushManager", "handleOnResume");
        // FlowerCollector is notified before the broadcast. The method_onresume intent carries no
        // extra besides method.
        FlowerCollector.onResume(context);
        try {
            Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
            intent.putExtra("method", "method_onresume");
            if (Build.VERSION.SDK_INT>=26){
                intent.setComponent(new ComponentName(context.getPackageName(), "com.iflytek.pushclient.manager.RegistrationReceiver"));
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "startWork", e);
        }
     
        
    }

    /**
     * 应用退到后台时调用
     * */
    public static void onPause(final Context context) {
        // Only notifies FlowerCollector; no broadcast is sent for pauses.
        FlowerCollector.onPause(context);
    }

    /**
     * 设置标签，可标识业务及用户属性
     *
     * @param tags 用户属性标签
     * */
    public static void setTags(final Context context, final String tags) {
        // Checks run in the order context, empty tags, TAG_PATTERN, APPID, and the first failure
        // logs with the caller and returns before anything is sent. setTags sends command code 1,
        // delTags code 2 and appendTags code 3.
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }

        if (TextUtils.isEmpty(tags)) {
        	PushLog.logErrorWithCaller("PushManager", "tag must not be empty");
            return;
        }
        if (!tags.matches(DeviceInfo.TAG_PATTERN)) {
        	PushLog.logErrorWithCaller("PushManager", "tag format illegal");
            return;
        }

        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is null");
            return;
        }

        try {
            sendTagCommand(context, APPID, 1, tags, DeviceInfo.PresetType.USER_DEFINED);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "setTags", e);
        }
    }

    /**
     * 删除所有标签
     * */
    public static void delAllTags(final Context context) {
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }
        PushLog.logWarnWithCaller("PushManager", "");
        
        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is null");
            return;
        }

        try {
            // Reuses setTags's command code 1 with an empty content string. The empty-tag and
            // TAG_PATTERN checks of setTags do not apply on this path.
            String tags = "";
            sendTagCommand(context, APPID, 1, tags, DeviceInfo.PresetType.USER_DEFINED);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "setTags", e);
        }
    }

    /**
     * Shared sender for all tag commands. tags_type travels as the enum constant's name, for
     * example "USER_DEFINED" or "PRESET". Exceptions propagate to the caller, whose try block logs
     * them.
     */
    private static void sendTagCommand(Context context, String appId, int tags_cmd, String tags_content, DeviceInfo.PresetType tags_type){
        Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
        intent.putExtra("method", "method_tags");
        intent.putExtra("tags_cmd", tags_cmd);
        intent.putExtra("tags_content", tags_content);
        intent.putExtra("tags_type", tags_type.name());
        intent.putExtra("appId", appId);
        intent.putExtra("pkgName", context.getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Build.VERSION.SDK_INT>=26){
            intent.setComponent(new ComponentName(context.getPackageName(), "com.iflytek.pushclient.manager.RegistrationReceiver"));
        }
        context.sendBroadcast(intent);
    }

    /* 向已有的标签之后添加标签 */
    public static void appendTags(final Context context, final String tags){
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }

        if (TextUtils.isEmpty(tags)) {
        	PushLog.logErrorWithCaller("PushManager", "tag must not be empty");
            return;
        }
        if (!tags.matches(DeviceInfo.TAG_PATTERN)) {
        	PushLog.logErrorWithCaller("PushManager", "tag format illegal");
            return;
        }
        PushLog.logWarnWithCaller("PushManager", "");
        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is null");
            return;
        }

        try {
            sendTagCommand(context, APPID, 3, tags, DeviceInfo.PresetType.USER_DEFINED);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "appendTags", e);
        }
    }

    /**
     * 删除指定标签
     *
     * @param tags 用户属性标签
     * */
    public static void delTags(final Context context, final String tags) {
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }

        if (TextUtils.isEmpty(tags)) {
        	PushLog.logErrorWithCaller("PushManager", "tag must not be empty");
            return;
        }
        if (!tags.matches(DeviceInfo.TAG_PATTERN)) {
        	PushLog.logErrorWithCaller("PushManager", "tag format illegal");
            return;
        }
        PushLog.logWarnWithCaller("PushManager", "");
        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is null");
            return;
        }

        try {
            sendTagCommand(context, APPID, 2, tags, DeviceInfo.PresetType.USER_DEFINED);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "delTags", e);
        }
    }

    private static void sendPresetTag(final Context context, String tag, String value) {
        // Normally sends the full device JSON from DeviceInfo plus the given tag, all with PRESET
        // type. When that JSON equals the copy saved under basic_preset_tags, only the single pair
        // is sent, e.g. {"installChannel":"store_a"}. The saved copy is compared here but not
        // updated.
        JSONObject tags = DeviceInfo.buildDeviceJson(context);
        String deviceJson = PushSettings.getInstance(context).getString2("com.iflytek.pushclient.basic_preset_tags", "");
        if (deviceJson.equals(tags.toString())) {
            tags = new JSONObject(); // 新旧保存的本地设备信息没变，不用重复上传
        }

        // Both public callers have already rejected an empty APPID before reaching this check.
        if (TextUtils.isEmpty(APPID)) {
            return;
        }
        try{
            // putOpt still adds the key when the value is an empty string, so a cleared channel or
            // server is sent as "".
            tags.putOpt(tag, value);
            sendTagCommand(context, APPID, 1, tags.toString(), DeviceInfo.PresetType.PRESET);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 设置渠道
     */
    public static void setInstallChannel(final Context context, final String installChannel) {
        String preset_tag_key = "installChannel";
        String preset_tag_val = installChannel;
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }
        if(TextUtils.isEmpty(preset_tag_val)) {
        	preset_tag_val = "";
        } else if(!preset_tag_val.matches("[a-zA-Z0-9_\u4e00-\u9fa5]{1,40}")) {
        	PushLog.logErrorWithCaller("PushManager", "tag format illegal");
            return;
        }
        PushLog.logWarnWithCaller("PushManager", "");
        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is null");
            return;
        }
        sendPresetTag(context, preset_tag_key, preset_tag_val);
    }

    /**
     * 设置服务器组
     */
    public static void setGameServer(final Context context, final String gameServer) {
        String preset_tag_key = "gameServer";
        String preset_tag_val = gameServer;
        if (context == null) {

        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }
        // Same validation as setInstallChannel, sent under the gameServer key.
        if(TextUtils.isEmpty(preset_tag_val)) {
        	preset_tag_val = "";
        } else if(!preset_tag_val.matches("[a-zA-Z0-9_\u4e00-\u9fa5]{1,40}")) {
        	PushLog.logErrorWithCaller("PushManager", "tag format illegal");
            return;
        }
        PushLog.logWarnWithCaller("PushManager", "");
        
        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is null");
            return;
        }

        sendPresetTag(context, preset_tag_key, preset_tag_val);
    }

    private static void sendPushTime(Context context, String appId, String setTag, int cacheMessageNum) {
        Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
        intent.putExtra("method", "method_pushtime");
        intent.putExtra("pushtime_set", setTag);
        intent.putExtra("msg_cache_num", cacheMessageNum);
        intent.putExtra("appId", appId);
        intent.putExtra("pkgName", context.getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Build.VERSION.SDK_INT>=26){
            intent.setComponent(new ComponentName(context.getPackageName(), "com.iflytek.pushclient.manager.RegistrationReceiver"));
        }
        context.sendBroadcast(intent);
    }

    private static void sendSlientTime(Context context, String appId, String setTag) {
        Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
        intent.putExtra("method", "method_slient_time");
        intent.putExtra("slient_time", setTag);
        intent.putExtra("appId", appId);
        intent.putExtra("pkgName", context.getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Build.VERSION.SDK_INT>=26){
            intent.setComponent(new ComponentName(context.getPackageName(), "com.iflytek.pushclient.manager.RegistrationReceiver"));
        }
        context.sendBroadcast(intent);
    }
    /**
     * 设置限定的推送时间段及缓存消息条数
     * @param list   每周中的限定时间段
     * @param cacheMsgNum   缓存消息条数，不能小于-1
     */
    public static void setPushTime(final Context context, List<PushTimeSet> list, int cacheMsgNum) {
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }
        // -1 is the lowest accepted cache count; this check runs before the APPID check.
        if (cacheMsgNum < -1) {
        	PushLog.logErrorWithCaller("PushManager", "cachedMsgNum is invalid");
            return;
        }
        
        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is null");
            return;
        }
        PushLog.logWarnWithCaller("PushManager", "");
        
        JSONArray array =  new JSONArray();
        // A null or empty list sends "[]". Entries are handled in order: any invalid entry aborts
        // the whole call with nothing sent, even when it repeats a day. Otherwise only the first
        // entry per day is kept and later ones are dropped without logging. For days 1, 1, 3 the
        // array holds the first day-1 entry and the day-3 entry.
        if(list != null && list.size() != 0) {
            ArrayList<Integer> contained = new ArrayList<Integer>();
            for(PushTimeSet tset : list) {
                if(tset.isValid()) {
                    if(!contained.contains(tset.getDay())) { // 不允许设置多个时间段
                        array.put(tset.toJson());
                        contained.add(tset.getDay());
                    }
                } else {
                	PushLog.logErrorWithCaller("PushManager", "invalid push time " + tset.toJson().toString());
                    return;
                }
            }
        }

        String setTag = array.toString();
        // The array is sent as a JSON string in pushtime_set, with the cache count in
        // msg_cache_num.
        sendPushTime(context, APPID, setTag, cacheMsgNum);
    }
    /**
     * 设置静默时间段
     * @param set   限定时间段，为null时发送空设置
     */

    public static void setSlientTime(final Context context, SlientTimeSet set) {
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }
                
        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is null");
            return;
        }
        if(set != null && !set.isValid()) {
        	PushLog.logErrorWithCaller("PushManager", "invalid slient time " + set.toJson().toString());
            return;
        }
        PushLog.logWarnWithCaller("PushManager", "");
     
        // A null set is sent as "{}".
        JSONObject obj = new JSONObject();
        if(set != null) {
            obj = set.toJson();
        }

        String setTag = obj.toString();
        sendSlientTime(context, APPID, setTag);
    }

    /**
     * 获取设备唯一编号
     */
    public static String getDid(final Context context) {
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return null;
        }

        // Reads only from an already created PushSettings and returns null when none exists yet,
        // instead of creating one. A non-empty PushConstants.deviceId, set through setDeviceId,
        // switches the lookup from the did key to the vdid key.
        if (PushSettings.peekInstance() != null) {
            if (!TextUtils.isEmpty(PushConstants.deviceId)) {
                return PushSettings.peekInstance().getClientString("com.iflytek.pushclient.vdid");
            } else {
                return PushSettings.peekInstance().getClientString("com.iflytek.pushclient.did");
            }
        }

        return null;
    }

    /**
     * 发送ack，设备在收到消息后调用
     *
     * @param msgId
     *            由推送下发的消息id
     * @param msgType
     *            消息类型
     * */
    public static void sendAcknowledgement(Context context, String msgId, String msgType) {
        // Checks run in the order context, msgId, APPID, msgType, and the first failure logs and
        // returns.
        if (context == null) {
        	PushLog.logErrorWithCaller("PushManager", "context is null");
            return;
        }

        if (TextUtils.isEmpty(msgId)) {
        	PushLog.logErrorWithCaller("PushManager", "msgId is empty");
            return;
        }

        if (TextUtils.isEmpty(APPID)) {
        	PushLog.logErrorWithCaller("PushManager", "appId is empty");
            return;
        }
        
        if (TextUtils.isEmpty(msgType)) {
        	PushLog.logErrorWithCaller("PushManager", "msgType is empty");
            return;
        }
        
        PushLog.logWarnWithCaller("PushManager", "");
        try {
            Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
            intent.putExtra("method", "method_msgack");
            intent.putExtra("appId", APPID);
            intent.putExtra("msgId", msgId);
            intent.putExtra("msgType", msgType);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "stopWork", e);
        }
    }


    /**
     * 设置设备id
     * */
    public static void setDeviceId(String deviceId) {
        // Stored globally; once it is non-empty, getDid reads the vdid key.
        PushConstants.deviceId = deviceId;
    }
    
    public static void setNoDisturbMode(Context context, int startHour, int startMin, int endHour, int endMin) {
    }

    public static void breakDown(final Context context, Boolean flag, Callback callback) {
        if (context == null) {
        	PushLog.logError("PushManager", "breakDown | context is null");
            return;
        }

        PushLog.logWarn("PushManager", "breakDown");
        try {
        	// The timestamp is taken before the check and handed to shutdown with the callback.
        	// When handleStartCommand returns false, shutdown is not called and the callback is
        	// not invoked here.
        	long time = System.currentTimeMillis();
            if(PushClient.getInstance(context).handleStartCommand(context.getPackageName(), flag)){
            	PushClient.getInstance(context).shutdown(callback,time);
            }
        } catch (Exception e) {
        	PushLog.logErrorWithThrowable("PushManager", "stopWork", e);
        }
    }

    /**
     * 清除缓存
     * */
    public static void cleanCaches(Context context) {
        try {
            // Overwrites the did, sid, appId and clients entries with empty strings. The static
            // APPID and the plain "appId" setting from saveAppId are left as they are.
            PushSettings settings = PushSettings.peekInstance();
            if (settings == null) {
                settings = PushSettings.getInstance(context);
            }
            settings.saveAsync("com.iflytek.pushclient.did", "");
            settings.saveAsync("com.iflytek.pushclient.sid", "");
            settings.saveAsync("com.iflytek.pushclient.appId", "");
            settings.saveAsync("com.iflytek.pushclient.clients", "");
            PushLog.logWarn("PushManager", "cleanCaches successed");
        } catch (Exception e) {
            PushLog.logError("PushManager", "cleanCaches failed");
        }
    }

    public static void setReConnectByNetChange(boolean arg) {
        PushConstants.FLAG_RECONECT_BY_NETCHANGE = arg;
    }

}

/*
 * Routes push-server events to client apps as broadcasts aimed at a single package. Each incoming
 * packet's items become PushMessage objects and are checked against a small stored list of recent
 * message ids. Each message then goes to the package registered for its appId, either as a
 * notification or as a raw transfer message, while commands go to PushService instead.
 * Notification items that arrive outside a client's allowed push time are stored in the
 * t_cachedmsg table and released later through dispatchCachedMessages, and the push-time alarms
 * are reconfigured whenever that cache is touched. Notification click and delete reports are
 * logged, and clicks are also forwarded to the owning app.
 */
package com.iflytek.pushclient.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.iflytek.pushclient.PushTimeSet;
import com.iflytek.pushclient.SlientTimeSet;
import com.iflytek.pushclient.client.ClientItem;
import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.database.PushDatabase;
import com.iflytek.pushclient.database.entity.MessageRecord;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.core.packet.proto.PushCommand;
import com.iflytek.pushclient.core.packet.proto.PushItem;
import com.iflytek.pushclient.core.packet.proto.PushPacket;
import com.iflytek.pushclient.data.PushMessage;
import com.iflytek.pushclient.manager.PushService;
import com.iflytek.pushclient.util.DateUtils;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushSettings;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MessageManager implements MessageCallback {
    private final String logTag = "MsgManager";
    private Context context;
    /**
     * Maps appIds to registered clients and their package names; every dispatch, click and cache
     * step looks its target up here.
     */
    private ClientManager clientRegistry;
    /**
     * Used in this class only for its did, which is attached to the "App not found" log entry.
     */
    private TokenManager pushSession;
    private PushDatabase messageDatabase;

    /**
     * PushDatabase.init must run before PushDatabase.getInstance, which is why the database field
     * is assigned last.
     */
    public MessageManager(Context context, ClientManager registry) {
        this.context = context;
        this.clientRegistry = registry;
        PushDatabase.init(context);
        String serverUrl = ConfigManager.getInstance(context).getConfig().getServer().getTokenServer();
        this.pushSession = new TokenManager(context, serverUrl);
        this.messageDatabase = PushDatabase.getInstance();
    }

    @Override
    public void onAppBind(String pkgName, String appId, String did, int code) {
        try {
            Intent intent = new Intent("com.iflytek.pushclient.action.RECEIVE");
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that is stopped, and
            // setPackage limits delivery to the one app that asked to bind.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(pkgName);
            intent.putExtra("method", "method_bind");
            intent.putExtra("appId", appId);
            intent.putExtra("did", did);
            intent.putExtra("errorCode", code);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            PushLog.logErrorWithThrowable(logTag, "onAppBind | error", e);
        }
    }

    @Override
    public void onAppUnBind(String pkgName, String appId, int code) {
        PushLog.logWarn(logTag, "onAppUnBind | pkgName = " + pkgName + ", appId = " + appId + ", errorcode = " + code);
        try {
            Intent intent = new Intent("com.iflytek.pushclient.action.RECEIVE");
            // The unbind broadcast carries no did, unlike the bind broadcast.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(pkgName);
            intent.putExtra("method", "method_unbind");
            intent.putExtra("appId", appId);
            intent.putExtra("errorCode", code);
            context.sendBroadcast(intent);
            PushLog.logWarn(logTag, "onAppUnBind | send unbind message  to " + pkgName);
        } catch (Exception e) {
            PushLog.logErrorWithThrowable(logTag, "onAppUnBind | error", e);
        }
    }

    @Override
    public void onPushPacket(PushPacket msg) {
        if (msg == null) {
            return;
        }
        dispatchItems(msg.getItemsList());
        dispatchCommands(msg.getCommandsList());
    }

    private void dispatchItems(List<PushItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (PushItem item : items) {
            dispatchItem(item);
        }
    }

    /**
     * Steps run in this order: convert, drop duplicates, log receipt, check that the appId is
     * registered and its package installed, then route by type. Because the duplicate check comes
     * first, a message for an unknown appId still takes one of the remembered-id slots.
     */
    private void dispatchItem(PushItem item) {
        if (item == null) {
            return;
        }
        PushMessage message = toPushMessage(item);
        if (message == null) {
            return;
        }
        if (isDuplicateMessage(message)) {
            return;
        }
        LogCollector.logRecvMsg(context, message.getMsgId(), message.getSid(), message.getMsgType(),
                message.getRecvTime(), item.getAppId());

        String appId = item.getAppId();

        if (PushSettings.peekInstance() == null) {
            // Make sure the settings instance exists before dispatching
            PushSettings.getInstance(context);
        }
        // An appId missing from the clients map is dropped with only a local error log, unlike the
        // "App not found" report below.
        if (!clientRegistry.getClients().containsKey(appId)) {
            PushLog.logError(logTag, "未在clients里查到appid");
            return;
        }

        String pkgName = clientRegistry.getClientName(appId);
        PushLog.logWarn(logTag, "dispatchPushMsg,pkg is:" + pkgName);
        // The package must be known and also installed on the device; otherwise the loss is
        // reported to LogCollector together with the did.
        if (StringUtils.isEmpty(pkgName) || Utility.getPackageInfo(context, pkgName) == null) {
            PushLog.logNotice(logTag, "dispatchPushMsg | it cannot find package by appId(" + appId + ")");
            LogCollector.logAppNotFound(context, "App not found", message.getMsgId(), appId,
                    pushSession.getDid(), System.currentTimeMillis());
            return;
        }

        // Only NOTIFICATION items go through the push-time check; every other type is sent at once
        // as a transfer message.
        if (item.getType() == PushItem.PushItemType.NOTIFICATION) {
            handleNotifyMessage(context, message, appId, pkgName);
        } else {
            dispatchTransferMessage(context, item, appId, pkgName);
        }
    }

    /**
     * The silent flag is false unless the client exists, has a SlientTimeSet, and that set reports
     * silent time right now. The app also receives this package's name and the PushService class
     * name alongside the message JSON.
     */
    private void dispatchNotification(Context context, PushMessage message,
            String appId, String packageName) {
        ClientItem client = clientRegistry.getClient(appId);
        boolean isSlient = false;
        if (client != null) {
            SlientTimeSet slientTimeSet = client.getSlientTimeSet();
            if (slientTimeSet != null) {
                isSlient = slientTimeSet.isSlientTime();
            }
        }
        Intent realIntent = new Intent("com.iflytek.pushclient.action.notification.SHOW");
        realIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        realIntent.setPackage(packageName);
        realIntent.putExtra("message", message.toJson());
        realIntent.putExtra("pkgName", context.getPackageName());
        realIntent.putExtra("className", PushService.class.getName());
        realIntent.putExtra("isSlientMsg", isSlient);
        sendBroadcastSafely(context, realIntent);
        PushLog.logWarn(logTag, "dispatchNotifyMessage | send msg " + message.getMsgId() + " to " + packageName);
    }

    private void dispatchTransferMessage(Context context, PushItem item,
            String appId, String packageName) {
        Intent intent = new Intent("com.iflytek.pushclient.action.MESSAGE");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(packageName);
        String msgId = item.getMsgId();
        intent.putExtra("msgId", msgId);
        // The extra content is passed as raw bytes here, while toPushMessage decodes the same
        // field as UTF-8 text.
        ByteString extContent = item.getExtraContent();
        if (extContent != null) {
            intent.putExtra("msgContent", extContent.toByteArray());
        }
        sendBroadcastSafely(context, intent);
        PushLog.logWarn(logTag, "dispatchTranserMessage | send msg " + msgId + " to " + packageName);
    }

    /**
     * Swallowing the exception keeps one failing broadcast from aborting the loop over the
     * remaining items of a packet.
     */
    private void sendBroadcastSafely(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            PushLog.logErrorWithThrowable(logTag, "dispatchPushMsg | error", e);
        }
    }

    private void dispatchCommands(List<PushCommand> cmds) {
        if (cmds == null || cmds.isEmpty()) {
            return;
        }
        for (PushCommand cmd : cmds) {
            dispatchCommand(cmd);
        }
    }

    /**
     * Each command is handed to PushService by name only, and its receipt is logged under this
     * package's own appId, which is empty if the package is not registered.
     */
    private void dispatchCommand(PushCommand cmd) {
        if (cmd == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, PushService.class);
        intent.putExtra("method", "method_cmd");
        intent.putExtra("method_cmd_name", cmd.getCmdName().toString());
        context.startService(intent);

        LogCollector.logRecvMsg(context, cmd.getMsgId(), cmd.getSid(), cmd.getCmdName().toString(),
                System.currentTimeMillis(), getSelfAppId());
    }

    @Override
    public void onStateChanged(int stateCode, String token, Exception exception, String type) {
        String desc = (exception == null) ? null : exception.getLocalizedMessage();
        Intent intent = new Intent("com.iflytek.pushclient.action.RECEIVE");
        intent.putExtra("method", "method_state_changed");
        intent.putExtra("method_state", stateCode);
        intent.putExtra("massage_return_type", type);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        LogCollector.logError(context, stateCode, desc, token, System.currentTimeMillis());
    }

    /**
     * Returns null only for a null item. Enum fields are copied via toString and ByteString fields
     * are decoded as UTF-8. recvTime is set to the current time, and isDuplicateMessage later uses
     * it to decide which remembered id is oldest.
     */
    private PushMessage toPushMessage(PushItem item) {
        if (item == null) {
            return null;
        }
        PushMessage message = new PushMessage();
        message.setAppId(item.getAppId());
        message.setMsgId(item.getMsgId());
        if (item.getType() != null) {
            message.setMsgType(item.getType().toString());
        }
        if (item.getTitle() != null) {
            message.setTitle(item.getTitle().toStringUtf8());
        }
        if (item.getContent() != null) {
            message.setContent(item.getContent().toStringUtf8());
        }
        if (item.getAction() != null) {
            message.setAction(item.getAction().toString());
        }
        message.setExpireTime(item.getExpireTime());
        message.setNofityShowTime(item.getNotifyShowTime());
        if (item.getIcon() != null) {
            message.setIcon(item.getIcon().toStringUtf8());
        }
        message.setRecvTime(System.currentTimeMillis());
        message.setSid(item.getSid());
        message.setNotificationBuilderId(item.getNotificationBuilderId());
        if (item.getExtraContent() != null) {
            message.setExtraContent(item.getExtraContent().toStringUtf8());
        }
        if (item.getCustomAction() != null) {
            message.setCustomAction(item.getCustomAction().toStringUtf8());
        }
        return message;
    }

    /**
     * The pkgName argument is treated as an appId, both in the intent extra and in the registry
     * lookup. The click is logged before the lookup, so it is recorded even when no package is
     * found. StartApp is matched case-insensitively, OpenWeb and CUSTOM exactly; any other action
     * is only broadcast.
     */
    public void handleNotificationClick(String msg, String pkgName, String id) {
        Intent actIntent = new Intent("com.iflytek.pushclient.action.notification.CLICK");
        actIntent.putExtra("message", msg);
        actIntent.putExtra("appId", pkgName);
        actIntent.putExtra("msgId", id);
        PushMessage pushMessage = PushMessage.parser(msg);
        PushLog.logWarn(logTag, "handelNotificationClick | msg = " + msg);
        if (pushMessage == null) {
            return;
        }
        LogCollector.logClickMsg(context, pushMessage.getMsgId(), pushMessage.getAction(),
                pushMessage.getRecvTime(), System.currentTimeMillis(), pushMessage.getAppId());
        String packageName = clientRegistry.getClientName(pkgName);
        if (TextUtils.isEmpty(packageName)) {
            PushLog.logNotice(logTag, "handelNotificationClick | it cannot find package by appId(" + pkgName + ")");
            return;
        }
        actIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        actIntent.setPackage(packageName);
        sendBroadcastSafely(context, actIntent);
        if (StringUtils.equalsIgnoreCase(PushItem.PushAction.StartApp.toString(), pushMessage.getAction())) {
            Utility.launchApp(context, packageName);
        } else if (StringUtils.isEqual(PushItem.PushAction.OpenWeb.toString(), pushMessage.getAction())) {
            Utility.launchUri(context, pushMessage.getCustomAction());
        } else if (StringUtils.isEqual(PushItem.PushAction.CUSTOM.toString(), pushMessage.getAction())) {
            Utility.launchCustom(context, pushMessage.getCustomAction());
        }
    }

    /**
     * A delete is never broadcast; it is only logged as a click with action "Clear", and only when
     * both id and msg are non-empty and msg parses.
     */
    public void handleNotificationDelete(String msg, String pkgName, String id) {
        PushLog.logWarn(logTag, "handelNotificationDelete | strMsg = " + msg);
        if (!TextUtils.isEmpty(id)) {
            if (!TextUtils.isEmpty(msg)) {
                PushMessage pushMessage = PushMessage.parser(msg);
                if (pushMessage == null) {
                    return;
                }
                long recvTime = pushMessage.getRecvTime();
                long nowTime = System.currentTimeMillis();
                PushLog.logWarn(logTag, "handelNotificationDelete | recvTime = " + recvTime
                        + ", actTime = " + nowTime);
                LogCollector.logClickMsg(context, pushMessage.getMsgId(), "Clear",
                        recvTime, nowTime, pushMessage.getAppId());
            }
        }
    }

    /**
     * Returns an empty string when this package is not registered as a client.
     */
    private String getSelfAppId() {
        ClientItem client = clientRegistry.findClient(context.getPackageName());
        if (client == null) {
            return "";
        }
        return client.getAppId();
    }

    // 判断是否消息重复
    private boolean isDuplicateMessage(PushMessage message) {
        // Locking on the class object serializes this read-modify-write of the stored id list
        // across all instances.
        synchronized (MessageManager.class) {
            PushSettings settings = PushSettings.getInstance(context);
            String ids = settings.getClientString("com.iflytek.pushclient.recent_msgs");
            // With nothing stored yet, the first message starts the list and is always reported as
            // new.
            if (TextUtils.isEmpty(ids)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put(message.getMsgId(), message.getRecvTime());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                settings.saveAsync("com.iflytek.pushclient.recent_msgs", obj.toString());
                return false;
            }
            try {
                JSONObject obj = new JSONObject(ids);
                if (obj.has(message.getMsgId())) {
                    return true;
                }
                // At most five ids are remembered, each mapped to its receive time.
                if (obj.length() < 5) {
                    obj.put(message.getMsgId(), message.getRecvTime());
                } else {
                    // Replace the oldest of the remembered messages
                    Iterator<String> it = obj.keys();
                    // Example: stored times 100, 200, 300, 400 and 500 with a new message at 600;
                    // the entry at 100 is removed and the new id is added, so five remain. Because
                    // the comparison is strict, a tie keeps the first key seen.
                    long earliestRecvTime = Long.MAX_VALUE;
                    String earliestMsgId = "";
                    while (it.hasNext()) {
                        String key = it.next();
                        long recvTime = obj.optLong(key);
                        if (recvTime < earliestRecvTime) {
                            earliestMsgId = key;
                            earliestRecvTime = recvTime;
                        }
                    }
                    obj.remove(earliestMsgId);
                    obj.put(message.getMsgId(), message.getRecvTime());
                }
                settings.saveAsync("com.iflytek.pushclient.recent_msgs", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private void handleNotifyMessage(Context context, PushMessage message, String appId,
            String pkgName) {
        PushLog.logWarn(logTag, "handleNotifyMessage | msg = " + message.toJson());
        ClientItem client = clientRegistry.getClient(appId);
        if (client == null) {
            return;
        }

        // The push-time check uses the local time of day in milliseconds and the weekday of the
        // current calendar.
        Calendar calendar = Calendar.getInstance();
        long milliSeconds = DateUtils.millisOfDay(calendar);
        int weekDay = DateUtils.dayOfWeek(calendar);

        // Outside the allowed push time the message is cached instead of shown
        boolean isCacheMsg = false;
        HashMap<String, PushTimeSet> pushTimeMap = client.getPushTimeSets();
        if (pushTimeMap != null) {
            // Push times are keyed by the weekday number as a string. With no map or no entry for
            // today, the message is shown immediately.
            PushTimeSet pushTimeSet = pushTimeMap.get(weekDay + "");
            isCacheMsg = pushTimeSet != null && !pushTimeSet.isPushTime(milliSeconds);
        }
        if (isCacheMsg) {
            // A limit of -1 means unlimited. Example: with a limit of 3 and three rows already
            // cached for this appId, the new message is discarded.
            int msgMaxCount = client.getMsgCacheNum();
            List<MessageRecord> cachedMessages = (List<MessageRecord>) messageDatabase
                    .queryList("t_cachedmsg", null, "appId = ?", new String[] { appId }, null,
                            null, "", MessageRecord.class);
            if (msgMaxCount == -1 || cachedMessages == null || cachedMessages.size() < msgMaxCount) {
                List<MessageRecord> recordList = new ArrayList<>();
                MessageRecord record = new MessageRecord(message);
                recordList.add(record);
                long nId = messageDatabase.insertList("t_cachedmsg", recordList);
                if (0 < nId) {
                    PushLog.logWarn(logTag, "handleNotifyMessage | message saved to database.");
                }
            } else {
                PushLog.logWarn(logTag, "handleNotifyMessage | message discarded.");
            }
            // The alarms are reconfigured whether the message was stored or discarded.
            PushTimeAlarmManager alarmManager = PushTimeAlarmManager.getInstance(context.getApplicationContext());
            alarmManager.configAllPushTimeAlarms();
        } else {
            dispatchNotification(context, message, appId, pkgName);
        }
    }

    /**
     * Cached messages are sent as notifications without checking push time again;
     * dispatchNotification still applies the silent flag. A null query result returns early, so no
     * rows are deleted and no alarms are reconfigured.
     */
    public void dispatchCachedMessages(String pkgName, String appId) {
        PushLog.logWarn(logTag, "distpatchCachedMessage | pkgName = " + pkgName + ", appId = "
                + appId);
        List<MessageRecord> messageList = (List<MessageRecord>) messageDatabase
                .queryList("t_cachedmsg", null, "appId = ?", new String[] { appId }, null,
                        null, "", MessageRecord.class);
        if (messageList == null) {
            return;
        }

        ClientItem client = clientRegistry.getClient(appId);
        if (client != null) {
            // Rows are sent only when the client is still registered, but the delete below runs
            // either way, so cached rows for an unregistered appId are dropped.
            for (MessageRecord record : messageList) {
                dispatchNotification(context, record, appId, pkgName);
            }
        }
        messageDatabase.deleteRows("t_cachedmsg", "appid = ?", new String[] { appId });
        PushTimeAlarmManager alarmManager = PushTimeAlarmManager.getInstance(context.getApplicationContext());
        alarmManager.configAllPushTimeAlarms();
    }
}

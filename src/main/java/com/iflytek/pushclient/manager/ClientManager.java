/*
 * Keeps the list of bound client apps in persistent settings and registers them with a push server
 * over HTTP. Every lookup reloads the list from a JSON array stored under one settings key into a
 * map keyed by app id, and every change writes the whole list back, so no copy is kept between
 * calls. A bind request is skipped when the app is already known, unless it is forced. Otherwise a
 * signed JSON body is posted, and the returned code decides between saving the client with a
 * success callback and reporting failure to the listener and by broadcast. Signing and the post
 * both read serverUrl, which is set only through setServerUrl.
 */
package com.iflytek.pushclient.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.iflytek.pushclient.client.ClientItem;
import com.iflytek.pushclient.device.BindCallback;
import com.iflytek.pushclient.device.ConnectCallback;
import com.iflytek.pushclient.http.HttpUtil2;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushSettings;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.ThreadPoolManager;
import com.iflytek.pushclient.util.Utility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述 : 客户端管理类
 */
public final class ClientManager {

    private final String tag = "ClientManager";
    private final String bindCmd = "bind";
    private final String unbindCmd = "unbind";

    private PushSettings storage;
    private Context context;
    private String serverUrl;
    private static ClientManager instance;
    private final String signKey = "<SIGN_KEY>";

    public ClientManager(Context context) {
        this.context = context;
        initStorage();
    }

    /**
     * Double-checked lazy creation; the Context from the first caller is kept, and later arguments
     * are ignored.
     */
    public static ClientManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager(context);
                }
            }
        }
        return instance;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Reuses a settings instance if one already exists; otherwise it creates one from this
     * context.
     */
    private void initStorage() {
        storage = PushSettings.peekInstance();
        if (storage == null) {
            storage = PushSettings.getInstance(context);
        }
    }

    /**
     * Builds a fresh map on each call. If two stored items share an app id, the later one in the
     * list wins. When parseList yields null or an empty list, the result is an empty map, never
     * null.
     */
    private Map<String, ClientItem> loadClients() {
        Map<String, ClientItem> clients = new HashMap<String, ClientItem>();
        String value = storage.getClientString("com.iflytek.pushclient.clients");
        if (StringUtils.isEmpty(value))
            PushLog.logWarn(tag, "readClients is:" + value);
        List<ClientItem> list = ClientItem.parseList(value);
        if (list == null || list.isEmpty())
            return clients;

        for (ClientItem item : list) {
            clients.put(item.getAppId(), item);
        }
        // Writes each app id and its item to standard output; this does not affect the returned
        // map.
        Iterator it = clients.keySet().iterator();
        while (it.hasNext()) {
            String appId = (String) it.next();
            System.out.println("appid= " + appId + " and    packagename= " + clients.get(appId));
        }
        return clients;
    }

    public Map<String, ClientItem> getClients() {
        return loadClients();
    }

    /**
     * Runs the bind on the shared thread pool so the HTTP call stays off the caller's thread; the
     * command is always bind, and ignore is passed on as forceBind.
     */
    public void bindAsync(final String pkgName, final String appId, final String deviceId, final ConnectCallback listener, final boolean ignore, final boolean isPackageReplaced) {
        ThreadPoolManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                requestBind(bindCmd, pkgName, appId, deviceId, listener, ignore, isPackageReplaced);
            }
        });
    }

    /**
     * Unbinding is local only: the client is found by package name, removed from storage under its
     * own app id, and the listener is told of success, with no server request. The appId argument
     * is used only for the logged event.
     */
    public void unbindClient(final String pkgName, final String appId, final String deviceId, final BindCallback listener) {
        ClientItem client = findClient(pkgName);
        if (client == null)
            return;
        notifyUnbindResult(0, client, listener);
        LogCollector.logEvent(context, "Remove", System.currentTimeMillis(), false, appId, "");
    }

    public ClientItem getClient(String appId) {

        if (TextUtils.isEmpty(appId))
            return null;
        Map<String, ClientItem> mapClients = loadClients();
        ClientItem item = mapClients.get(appId);
        if (item == null)
            return null;
        return item;
    }

    /**
     * Returns "" for an empty app id but null for one that is not bound, so callers must handle
     * both.
     */
    public String getClientName(String appId) {

        if (TextUtils.isEmpty(appId))
            return "";
        Map<String, ClientItem> mapClients = loadClients();
        ClientItem item = mapClients.get(appId);
        if (item == null)
            return null;
        return item.getPkgName();
    }

    /**
     * 检测是否绑定过客户端
     */
    public boolean hasBind(String pkgName, String appId) {
        // A non-empty app id decides the answer on its own, and the package name is then ignored;
        // without an app id, the stored items are searched by package name.
        Map<String, ClientItem> clients = loadClients();
        if (!TextUtils.isEmpty(appId)) {
            return clients.containsKey(appId);
        }
        // With no app id, an empty package name and nothing stored, the result is false without
        // searching.
        if (TextUtils.isEmpty(pkgName) && clients.isEmpty())
            return false;

        boolean hasBind = false;
        for (ClientItem client : clients.values()) {
            if (StringUtils.isEqual(client.getPkgName(), pkgName)) {
                hasBind = true;
                break;
            }
        }
        return hasBind;
    }

    /**
     * 绑定/解绑
     *
     * @param cmd      bind/unbind
     * @param forceBind 如果已经绑定，是否强制绑定
     */
    public synchronized int requestBind(String cmd, String pkgName, String appId, String did, ConnectCallback listener, boolean forceBind, boolean isPackageReplaced) {

        // Stays -1 if the post throws before a response is parsed, and that value is what the
        // exception branch reports.
        int errCode = -1;

        // An already-bound client counts as success with no request sent. saveBoundClient finds
        // the app id stored and leaves it unchanged, but still calls onBindSuccess with the device
        // id given here.
        if (!forceBind && hasBind(pkgName, appId)) {
            PushLog.logWarn(tag, "requestBind  | " + pkgName + " has bind");
            saveBoundClient(0, cmd, pkgName,appId, did, listener);
            return 0;
        }

        String reqContent = "";
        try {
            // putOpt skips null values, so a null did or appid leaves that key out of both the
            // body and the signed content. If building or signing fails, reqContent is empty and
            // an empty body is still posted.
            JSONObject obj = new JSONObject();
            obj.putOpt("did", did);
            obj.putOpt("appid", appId);
            obj.putOpt("cmd", cmd);
            obj.putOpt("pkgName", pkgName);//这边pkgName  用应用包名
            reqContent = signRequest(obj);
        } catch (Exception e) {
           PushLog.logError(tag, "requestBind | to json exception");
        }
        try {
            PushLog.logWarn(tag, "requestBind | content = " + reqContent);
            //发送请求
            String result = HttpUtil2.post(serverUrl, reqContent);
            // Only a parsed code of 0 counts as success; any other value takes the failure branch.
            errCode = parseResponse(result);
            if (errCode == 0) {
                saveBoundClient(errCode, cmd, pkgName,appId, did, listener);
                Utility.getPackageInfo(context, pkgName);
                PushLog.logError(tag,
                        "requestBind | reponse=" + result);
            } else {
                notifyBindError(errCode, cmd, pkgName,appId, listener, forceBind);
                PushLog.logNotice(tag, "requestBind | error  reponse = " + errCode);

                // Failure is also announced by a broadcast carrying state 100015, with the server
                // code in its text. From API level 26 the intent is made explicit with a component
                // in this app's package, because implicit broadcasts no longer reach receivers
                // declared in the manifest.
                Intent broadcast = new Intent("com.iflytek.pushclient.action.RECEIVE");
                broadcast.putExtra("method", "method_state_changed");
                broadcast.putExtra("method_state", 100015);
                broadcast.putExtra("massage_return_type", "绑定失败，服务端返回错误码:" + errCode);
                if (Build.VERSION.SDK_INT >= 26) {
                    broadcast.setComponent(new ComponentName(context.getPackageName(),"com.iflytek.pushclient.PushReceiver"));
                }
                context.sendBroadcast(broadcast);
            }

        } catch (Exception e) {
            // Also reached when saving or notifying throws after a 0 response. In that case
            // errCode is 0, notifyBindError does nothing, the 100016 broadcast is still sent and 0
            // is returned. A failed post leaves errCode at -1, and the listener receives -1.
            PushLog.logErrorWithThrowable(tag, "requestBind | http exception!", e);
            notifyBindError(errCode, cmd, pkgName, appId, listener, forceBind);
            Intent broadcast = new Intent("com.iflytek.pushclient.action.RECEIVE");
            broadcast.putExtra("method", "method_state_changed");
            broadcast.putExtra("method_state", 100016);
            broadcast.putExtra("massage_return_type", "绑定时网络异常，Exception:" + e.getMessage());
            // This broadcast is limited by package name rather than by component, at every API
            // level.
            broadcast.setPackage(context.getPackageName());
            context.sendBroadcast(broadcast);
        }
        return errCode;
    }

    /**
     * 解析绑定请求响应
     */
    private int parseResponse(String response) {
        // The result is -1 for an empty or null response and -3 when the response is not a JSON
        // object; otherwise it is the ret field. optInt gives 0 when ret is missing or not
        // numeric, so a JSON body without ret counts as success.
        PushLog.logWarn(tag, "parserReponse | response = " + response);

        if (TextUtils.isEmpty(response))
            return -1;

        int errCode;
        try {
            JSONObject obj = new JSONObject(response);
            errCode = obj.optInt("ret");
        } catch (Exception e) {
            PushLog.logErrorWithThrowable(tag, "", e);
            errCode = -3;
        }
        return errCode;
    }

    /**
     * Only a non-zero code reaches the listener, and cmd is not passed on.
     */
    private void notifyBindError(int errCode, String cmd, String pkgName, String appId, ConnectCallback listener, boolean forceBind) {
        if (errCode != 0 && listener != null) {
            listener.onBindFailed(errCode, "", pkgName, appId, forceBind);
        }
    }

    /**
     * Adds the client, which does nothing if its app id is already stored, and reports success
     * whether or not anything was written.
     */
    private void saveBoundClient(int errCode, String cmd, String pkgName, String appId, String did, ConnectCallback listener) {
        ClientItem client = new ClientItem(pkgName, appId, did);
        addClient(appId, client);
        if (listener != null) {
            listener.onBindSuccess(pkgName, appId, did);
        }

    }

    /**
     * errCode is not read; a found client is always removed and reported to the listener as
     * success.
     */
    private void notifyUnbindResult(int errCode, ClientItem client, BindCallback listener) {
        if (client == null)
            return;
        deleteClient(client.getAppId());
        if (listener != null)
            listener.onBindSuccessNoDid(client.getPkgName(), client.getAppId());
    }

    /**
     * The first binding for an app id is kept: a later one with a different package or device id
     * is not saved.
     */
    private void addClient(String appId, ClientItem client) {
        Map<String, ClientItem> clients = loadClients();
        if (clients.containsKey(appId)) {
            PushLog.logWarn(tag, "addClientItem | appId = " + appId + " has saved");
            return;
        }
        clients.put(appId, client);
        saveClients(clients.values());
    }

    /**
     * A null or empty collection stores an empty string, which loadClients reads back as no
     * clients; reset depends on this.
     */
    private void saveClients(Collection<ClientItem> clients) {
        if (clients == null || clients.isEmpty()) {
            storage.saveAsync("com.iflytek.pushclient.clients", "");
            PushLog.logWarn(tag, "saveClients | clear clients");
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (ClientItem client : clients) {
                array.put(client.toJson());
            }
            String value = array.toString();
            storage.saveAsync("com.iflytek.pushclient.clients", value);
        } catch (Exception e) {
            PushLog.logErrorWithThrowable(tag, "saveClients | error", e);
        }
    }

    /**
     * An empty store or an unknown app id leaves storage untouched; only a present app id causes a
     * rewrite.
     */
    public void deleteClient(String appId) {
        Map<String, ClientItem> clients = loadClients();
        if (clients == null || clients.isEmpty()) {
            PushLog.logWarn(tag, "deleteClient | save clients is null");
            return;
        }
        if (!clients.containsKey(appId)) {
            PushLog.logWarn(tag, "deleteClient | clients doesnot contains " + appId);
            return;
        }
        clients.remove(appId);
        saveClients(clients.values());
    }

    /**
     * Returns the first item whose package name matches. HashMap order is unspecified, so when two
     * apps share a package, which one is returned is not fixed.
     */
    public ClientItem findClient(String pkgName) {
        Map<String, ClientItem> mclients = loadClients();
        if (TextUtils.isEmpty(pkgName) && mclients.isEmpty())
            return null;

        for (ClientItem client : mclients.values()) {
            if (StringUtils.isEqual(client.getPkgName(), pkgName))
                return client;
        }
        return null;
    }

    public void reset() {
        PushLog.logWarn(tag, "reset");
        saveClients((Collection) null);
    }

    /**
     * The hashed string is POST, the URL host and path, the sorted parameter string and signKey,
     * joined without separators; the scheme, port and query are not part of it. A malformed
     * serverUrl throws URISyntaxException, which signRequest catches.
     */
    private String getSign(String param) throws URISyntaxException {
        PushLog.logWarn(tag, "getSign | data = " + param.replace("&", ""));
        serverUrl.replace("http://", "");
        URI uri = new URI(serverUrl);
        //拼接参数
        String result = "POST" + uri.getHost() + uri.getPath() + param + signKey;
        PushLog.logWarn(tag, "getSign | signContent = " + "POST" + uri.getHost() + uri.getPath() + param);
        return StringUtils.md5(result);
    }

    /**
     * The sign is computed before the sign key is added, so it covers only the request fields. On
     * any failure an empty string is returned instead of a partial body.
     */
    private String signRequest(JSONObject obj) {
        String result = "";

        try {
            obj.toString();
            obj.putOpt("sign", getSign(buildSignContent(obj)));
            result = obj.toString();
        } catch (Exception exp) {
            PushLog.logWarnWithThrowable(tag, "encrypt error", exp);
        }
        return result;
    }

    /**
     * Keys are sorted in case-sensitive String order and joined as name=value pairs with no
     * separator between them. For example, appid a1, cmd bind, did d1 and pkgName p give
     * appid=a1cmd=binddid=d1pkgName=p.
     */
    private String buildSignContent(JSONObject paramsObj) {
        if (paramsObj == null) {
            return "";
        }
        StringBuffer nameValue = new StringBuffer();
        Iterator<String> itor = paramsObj.keys();
        List<String> keys = new ArrayList<String>();
        while (itor.hasNext()) {
            String name = itor.next();
            keys.add(name);
        }

        Collections.sort(keys);
        for (String name : keys) {
            String value = paramsObj.optString(name);
            nameValue.append(name).append("=").append(value);
        }
        return nameValue.toString();
    }

    public void setPushTime(String pkgName, String appId, String pushTime, int msgCacheTime) {
        Map<String, ClientItem> clients = getClients();
        if (clients != null) {
            ClientItem client = clients.get(appId);
            if (client != null) {
                // The alarm is cancelled before saving and configured again after saving only when
                // updatePushTimeSets returns false. msgCacheTime is stored as the cache count in
                // both cases.
                boolean change = client.updatePushTimeSets(pushTime);//是否更改了推送时间
                client.setMsgCacheNum(msgCacheTime);
                if (!change)//先取消之前的定时器
                    PushTimeAlarmManager.getInstance(context).cancelPushTimeAlarm(appId);
                saveClients(clients.values());
                if (!change)//开启定时器
                    PushTimeAlarmManager.getInstance(context).configPushTimeAlarm(appId);
            } else {
                PushLog.logError(tag, "setPushTime | no ClientItem whose appId = " + appId);
            }
        }
    }

    /**
     * Replaces the silent-time JSON of a stored client and rewrites the whole list; an unknown app
     * id is only logged.
     */
    public void setSilentTime(String pkgName, String appId, String silentTime) {
        Map<String, ClientItem> clients = getClients();
        if (clients != null) {
            ClientItem client = clients.get(appId);
            if (client != null) {
                client.setSlientTimeJson(silentTime);
                saveClients(clients.values());
            }else{
                PushLog.logError(tag, "setSlientTime | no ClientItem whose appId = " + appId);
            }
        }
    }
}

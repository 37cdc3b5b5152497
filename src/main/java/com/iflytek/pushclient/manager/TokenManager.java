/*
 * Obtains a device id (did) and a session id (sid) from a push server and keeps them. requestToken
 * builds a login request from the app id and device details in packParams, signs it with an MD5
 * over the sorted parameters plus a key (joinSortedParams, computeSign, signAndSerialize), posts
 * it with HttpUtil2 and passes the reply to handleResponse. On success the did is held in the
 * static field did and, with the sid, saved in the background through PushSettings. getDid reads
 * the static value first and then the stored one, and callers also learn the outcome through
 * TokenCallback.
 */
package com.iflytek.pushclient.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.iflytek.pushclient.core.device.DeviceInfo;
import com.iflytek.pushclient.http.HttpUtil2;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushSettings;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.data.PushConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class TokenManager {

    /**
     * Receives the outcome of handleResponse: onTokenReceived when the server returns ret 0,
     * onTokenError for any other ret; neither method is called when the reply is empty or cannot
     * be parsed.
     */
    public static interface TokenCallback {

        public void onTokenReceived(String did, String sid);

        public void onTokenError();
    }

    private final String logTag = "TokenManager";

    private String serverUrl;

    private DeviceInfo deviceInfo;

    /**
     * Shared by every TokenManager instance; it is set at once on a successful reply, so getDid
     * sees it before the background save finishes, and it is set to null when the server answers
     * with a non-zero ret.
     */
    public static String did;

    private Context context;

    private TokenCallback callback;

    private PushSettings settings;

    private volatile boolean requesting;

    /**
     * Current app id, loaded from client settings in the constructor and replaced by saveAppId
     * when requestToken gets a different non-empty id.
     */
    private String appId;

    /**
     * 签名时附加的密钥
     */
    private final String signKey = "YOUR_SIGN_KEY";

    /**
     * Reuses the PushSettings singleton if one exists and otherwise creates it from ctx, so
     * settings is non-null before the stored app id is read.
     */
    public TokenManager(Context ctx, String serverUrl) {
        this.serverUrl = serverUrl;
        deviceInfo = DeviceInfo.getInstance(ctx);
        this.context = ctx;
        this.settings = PushSettings.peekInstance();
        this.requesting = false;
        if (null == settings) {
            settings = PushSettings.getInstance(ctx);
        }
        appId = settings.getClientString("com.iflytek.pushclient.appId");
    }

    /**
     * Builds the login body with appid, cmd=login, a device identifier under imei and device
     * details. The identifier falls back in order: device id, getMacAddress2, getWlanMacAddress,
     * then Build.MODEL followed by the current time in milliseconds, so the last fallback differs
     * on every call. Any exception is logged and the partly filled object is returned.
     */
    private JSONObject packParams(String appId) {
        JSONObject param = null;
        try {
            param = new JSONObject();
            param.putOpt("appid", appId);
            param.putOpt("cmd", "login");
            String imei = null;
            try {
                imei = deviceInfo.getDeviceId();
            } catch (Exception ex) {
                PushLog.logError(logTag, "cannot get imei");
            }
            PushLog.logWarn(logTag, "deviceId_IMEI:" + imei);
            if (TextUtils.isEmpty(imei)) {
                try {
                    imei = deviceInfo.getMacAddress2();
                } catch (Exception ex) {
                    PushLog.logError(logTag, "cannot get MacAddress");
                }
                // 若取不到macaddress 就去取wlanmac
                if (TextUtils.isEmpty(imei)
                        || imei.equalsIgnoreCase("020000000000")) {
                    imei = deviceInfo.getWlanMacAddress();
                }
                PushLog.logWarn(logTag, "deviceId_mac:" + imei);
                // 取不到的话就去取build.module+systemtime
                if (TextUtils.isEmpty(imei)
                        || imei.equalsIgnoreCase("020000000000")) {
                    imei = Build.MODEL
                            + String.valueOf(System.currentTimeMillis());
                    PushLog.logWarn(logTag, "deviceid_Build.MODEL:" + imei);
                }
            }
            // When PushConstants.deviceId is set it is sent as auth_id besides imei, and
            // handleResponse and getDid then use the vdid key instead of did.
            if (!TextUtils.isEmpty(PushConstants.deviceId)) {
                param.putOpt("auth_id", PushConstants.deviceId);
                PushLog.logWarn(logTag, "set by self:" + imei);
            }

            PushLog.logWarn(logTag, "final_device_id:" + imei);
            param.putOpt("imei", imei);
            param.putOpt("imsi", deviceInfo.getSubscriberId());
            param.putOpt("os.system", "android");
            param.putOpt("os.release", deviceInfo.getOsVersion());
            param.putOpt("os.manufact", deviceInfo.getManufacturer());
            param.putOpt("os.modle", deviceInfo.getModel());
            param.putOpt("os.resolution", deviceInfo.getScreenResolution());
            param.putOpt("net.type", deviceInfo.getNetworkType());
        } catch (Exception e) {
            PushLog.logError(logTag, "packParam error:" + e);
        }
        return param;
    }

    /**
     * Produces the string that gets signed: keys in natural String order, each written as
     * key=value with no separator between pairs. Example: {cmd: login, appid: a1} gives
     * appid=a1cmd=login; a null object gives an empty string.
     */
    private String joinSortedParams(JSONObject params) {
        if (params == null) {
            return "";
        }

        StringBuffer signBuffer = new StringBuffer();
        Iterator<String> keys = params.keys();
        List<String> keyList = new ArrayList<String>();
        while (keys.hasNext()) {
            keyList.add(keys.next());
        }
        Collections.sort(keyList);
        for (String key : keyList) {
            String val = params.optString(key);
            signBuffer.append(key).append("=").append(val);
        }

        return signBuffer.toString();
    }

    /**
     * True when getDid finds a non-empty value in memory or in stored settings.
     */
    public boolean hasDid() {
        return !TextUtils.isEmpty(getDid());
    }

    /**
     * 网络请求did,需要联网
     */
    public synchronized int requestToken(String appId, TokenCallback callback) {
        // The callback is replaced before the busy check, so even a rejected call changes which
        // callback a later reply reaches. Returns -1 when busy, on an empty reply or on an
        // exception; -2 when no app id is known or ret is non-zero; -3 when the reply cannot be
        // parsed; 0 on success.
        this.callback = callback;
        if (requesting) {
            PushLog.logWarn(logTag,
                    "requestToken | it is in do requesting ---> work");
            return -1;
        }

        // Runs before the emptiness check, so an empty argument falls back to the app id already
        // stored.
        saveAppId(appId);
        if (StringUtils.isEmpty(this.appId)) {
            PushLog.logError(logTag, "requestToken | appId is empty");
            return -2;
        }

        int result = -1;// 未知错误 默认值是-1
        try {
            JSONObject params = packParams(this.appId);
            String content = signAndSerialize(params);
            PushLog.logWarn(logTag, "requestToken | content sign = " + content);
            String response = HttpUtil2.post(serverUrl, content);
            PushLog.logWarn(logTag, "response is:" + response);
            result = this.handleResponse(response);
        } catch (Exception ex) {
            PushLog.logErrorWithThrowable(logTag, "", ex);
        }
        return result;
    }

    /**
     * Concatenates POST, the server host and path, the sorted parameter string and signKey without
     * separators and returns the lowercase hex MD5. Example: host h, path /p and query
     * appid=a1cmd=login give POSTh/pappid=a1cmd=login followed by the key. Throws
     * URISyntaxException when serverUrl is not a valid URI.
     */
    private String computeSign(String queryString) throws URISyntaxException {
        URI addr = new URI(this.serverUrl);
        String signStr = "POST" + addr.getHost() + addr.getPath() + queryString
                + this.signKey;
        return StringUtils.md5(signStr);
    }

    /**
     * The sorted string is built before sign is added, so the signature never covers itself; on
     * any failure the result is the empty string.
     */
    private String signAndSerialize(JSONObject params) {
        String result = "";
        String queryString;
        try {
            queryString = this.joinSortedParams(params);
            params.putOpt("sign", computeSign(queryString));
            result = params.toString();
        } catch (Exception e) {
            PushLog.logWarnWithThrowable(logTag, "encrypt error", e);
        }
        return result;
    }

    /**
     * Ignores an empty id or one equal to the current id; otherwise updates the field at once and
     * persists the new id in the background.
     */
    private void saveAppId(String appId) {
        if (StringUtils.isEmpty(appId) || StringUtils.isEqual(this.appId, appId)) {
            return;
        }

        settings.saveAsync("com.iflytek.pushclient.appId", appId);
        this.appId = appId;
    }

    /**
     * Parses the server reply, treating ret 0 as success; a missing ret also reads as 0 through
     * optInt. An empty reply clears the stored did and sid and returns -1, while a non-zero ret
     * clears the static did, calls onTokenError and returns -2.
     */
    private int handleResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            resetDidAndSid();
            return -1;
        }
        try {
            JSONObject json = new JSONObject(response);
            int result = json.optInt("ret");
            if (result != 0) {
                did = null;
                if (null != callback) {
                    callback.onTokenError();
                }
                return -2;
            }
            // This local did shadows the static field, which is written explicitly below.
            String did = json.optString("did");
            String sid = json.optString("sid");
            // Nothing is stored when did is empty, but onTokenReceived is still called with the
            // values as received.
            if (!TextUtils.isEmpty(did)) {
                TokenManager.did = did;
                if (null == settings) {
                    settings = PushSettings.getInstance(context);
                }
                // The key has to match the one getDid reads: vdid when the app set a device id,
                // did otherwise.
                if (!TextUtils.isEmpty(PushConstants.deviceId)) {
                    settings.saveAsync("com.iflytek.pushclient.vdid", did);
                } else {
                    settings.saveAsync("com.iflytek.pushclient.did", did);
                }
                settings.saveAsync("com.iflytek.pushclient.sid", sid);
            }
            if (null != callback) {
                callback.onTokenReceived(did, sid);
            }
            return 0;
        } catch (Exception e) {
            PushLog.logErrorWithThrowable(logTag, "", e);
            return -3;
        }
    }

    /**
     * Checks the static did first, then the stored value under the key chosen by the same
     * PushConstants.deviceId test used when saving; returns null when neither holds a value.
     */
    public String getDid() {
        if (StringUtils.isNotEmpty(did)) {
            return did;
        }
        if (!TextUtils.isEmpty(PushConstants.deviceId)) {
            return settings.getClientString("com.iflytek.pushclient.vdid");
        }
        return settings.getClientString("com.iflytek.pushclient.did");
    }

    /**
     * 清空保存的did和sid
     */
    public void resetDidAndSid() {
        // Only the persisted did and sid keys are emptied, in the background; the static did and
        // the vdid key keep their values.
        PushLog.logWarn(logTag, "reset did & sid");
        try {
            settings.saveAsync("com.iflytek.pushclient.did", "");
            settings.saveAsync("com.iflytek.pushclient.sid", "");
        } catch (Exception e) {
            PushLog.logErrorWithCaller(e.getMessage(),
                    "can not clear DID & SID");
        }
    }

}

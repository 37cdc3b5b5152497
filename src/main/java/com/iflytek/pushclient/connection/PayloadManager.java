/*
 * Finds the push server's ip and port for an app key and keeps them in PushSettings, so later
 * instances start from the last known values. The constructor loads the stored ip and port.
 * fetchAndParse takes the first ip from the HTTP DNS reply, while fetchWithFallback moves to the
 * ip listed after the current one. Both then request the address reply, whose port replaces the
 * stored one on success and whose ip is used only when none is known. Results are status codes: 0
 * on success, -1 for an empty reply, -2 or -3 for missing or malformed fields, -4 for parse
 * failures, and -5 when no later ip exists.
 */
package com.iflytek.pushclient.connection;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.http.HttpUtil2;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayloadManager {
    private final String tag = "PayloadManager";

    private String appKey;
    private PushSettings configStore;
    private String ip;
    private int port;
    private long lastParseTime;

    // 地址字段名
    private final String addrKey = "addr";

    public PayloadManager(String appKey) {
        this.appKey = appKey;
        this.configStore = PushSettings.peekInstance();
        this.loadFromConfig();
    }

    private void loadFromConfig() {
        this.ip = this.configStore.getString2("com.iflytek.pushclient.ip", "");
        // An empty ip and port -1 are the defaults when nothing is stored; getIp and getPort
        // return these until a fetch succeeds.
        this.port = this.configStore.getInt("com.iflytek.pushclient.port", -1);
    }

    public int fetchAndParse(Context context) {
        try {
           PushLog.logError(tag, appKey);

            // 解析ip
            parseFirstDnsResponse(HttpUtil2.resolveHost(appKey, context));
            // 解析地址和端口
            String HttpResponse = HttpUtil2.get(appKey, null);
            return this.parseAddressResponse(HttpResponse);
        } catch (Exception e) {
            PushLog.logErrorWithThrowable(tag, "", e);
            return -1;
        }
    }

    // 切换到列表中的下一个ip，并重新获取端口
    public int fetchWithFallback(Context context) {
        int result;
        try {
            //访问dns服务器
            result = parseHttpDnsResponse(HttpUtil2.resolveHost(appKey, context));
            String response = HttpUtil2.get(appKey, null);
            int addResult = this.parseAddressResponse(response);

            // Keeps the lower code, so any failure wins over a success; for example, DNS -5 with
            // address 0 returns -5.
            if (result > addResult) {
                result = addResult;
            }
        } catch (Exception e) {
            PushLog.logErrorWithThrowable(tag, "", e);
            return -1;
        }
        return result;
    }


    // response: {"dns" : [{"sip" : [{"ips" : [{"ip" : "203.0.113.10"},{"ip" : "203.0.113.11"}]}]}]}
    private int parseFirstDnsResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return -1;
        } else {
            try {

               PushLog.logError(tag, "ParserReponseFirst--> response=" + response);
                JSONObject jobject = new JSONObject(response);
                // A missing key or an empty array throws JSONException, which is caught below and
                // returns -4.
                JSONArray jarray = jobject.getJSONArray("dns");
                if (jarray == null) {
                    return -2;
                }
                jarray = jarray.getJSONObject(0).getJSONArray("sip");
                if (jarray == null) {
                    return -2;
                }
                jarray = jarray.getJSONObject(0).getJSONArray("ips");
                if (jarray == null) {
                    return -2;
                }
                // Only the first ip of the first sip group is used, and an unchanged ip is not
                // written back.
                String ip = jarray.getJSONObject(0).optString("ip");
                if (ip != null && !ip.equals(this.ip)) {
                    PushSettings.peekInstance().setString("com.iflytek.pushclient.ip", ip);
                    this.ip = ip;
                }
                // lastParseTime marks the last successful parse and is set only on paths that
                // return 0.
                this.lastParseTime = System.currentTimeMillis();
                return 0;
            } catch (Exception e) {
                PushLog.logErrorWithThrowable(tag, "", e);
                return -4;
            }
        }
    }

    // response: {"dns" : [{"sip" : [{"ips" : [{"ip" : "203.0.113.10"},{"ip" : "203.0.113.11"}]}]}]}
    private int parseHttpDnsResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return -1;
        } else {
            try {

               PushLog.logError(tag, "ParserReponseForHttpDns--> response=" + response);
                JSONObject jobject = new JSONObject(response);
                JSONArray jarray = jobject.getJSONArray("dns");
                if (jarray == null) {
                    return -2;
                }
                jarray = jarray.getJSONObject(0).getJSONArray("sip");
                if (jarray == null) {
                    return -2;
                }
                jarray = jarray.getJSONObject(0).getJSONArray("ips");
                if (jarray == null) {
                    return -2;
                }

                // 找当前ip的下一位，没有下一位时返回-5
                for (int i = 0; i < jarray.length(); i++) {
                    if (jarray.getJSONObject(i).optString("ip").equals(ip)) {
                        if (++i < jarray.length()) {
                            String ip = jarray.getJSONObject(i).optString("ip");
                            if (ip != null) {
                                PushSettings.peekInstance().setString("com.iflytek.pushclient.ip", ip);
                                this.ip = ip;
                                break;
                            }
                        }
                        return -5;
                    }
                }
                this.lastParseTime = System.currentTimeMillis();
                return 0;
            } catch (Exception e) {
                PushLog.logErrorWithThrowable(tag, "", e);
                return -4;
            }
        }
    }

    // response: {"addr": "203.0.113.10:8787"}
    private int parseAddressResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return -1;
        } else {

            try {
                PushLog.logError(tag, "parserReponse--> response=" + response);
                JSONObject json = new JSONObject(response);
                String addr = json.optString(this.addrKey);
                if (TextUtils.isEmpty(addr)) {
                    return -2;
                }
                String[] split = addr.split(":");
                if (split == null || split.length != 2) {
                    return -3;
                }
                // The address reply's ip is used only when DNS left none, so an ip chosen by DNS
                // is kept.
                if (TextUtils.isEmpty(this.ip)) {
                   PushLog.logError(tag, "ip设置有误，重新设置ip=" + split[0]);
                    this.ip = split[0];
                }
                // A non-numeric port throws NumberFormatException, which ends as -4 with the old
                // port kept.
                this.port = Integer.valueOf(split[1]);
               PushLog.logError(tag, "ip=" + this.ip + ";  port=" + this.port);
                PushSettings.peekInstance().setInt("com.iflytek.pushclient.port", this.port);
                this.lastParseTime = System.currentTimeMillis();
                return 0;

            } catch (Exception e) {
                PushLog.logErrorWithThrowable(tag, "", e);
                return -4;
            }
        }
    }

    public String getIp() {
        return this.ip;
    }

    public int getPort() {
        return this.port;
    }

}

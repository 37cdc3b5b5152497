/*
 * Holds one registered client: package, app id and did, plus push time sets and silent time. The
 * time sets and silent time are kept as raw JSON text and parsed only when a getter asks for them.
 * fromJson and parseList build items from stored JSON, and toJson writes them back under the same
 * keys. Equality and hashing use only pkgName, appId and did.
 */
package com.iflytek.pushclient.client;

import android.text.TextUtils;

import com.iflytek.pushclient.PushTimeSet;
import com.iflytek.pushclient.SlientTimeSet;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册客户端条目，json字段为：pkgName、appid、did、pushTimeSets、msgCacheNum、slientTime
 */

public class ClientItem {
	
	private String pkgName;
	
	private String appId;
	
	private String did;
	
	private String pushTimeSetsJson = "[]";
	//转为pushTimeSets=[
	//     "1":{pushTimeSet},
	//     "5":{pushTimeSet},
	//     "29":{pushTimeSet},
	//     "31":{pushTimeSet}
	//]
	private int msgCacheNum = 0;
	
	private String slientTimeJson = "{}";

	/**
	 * 不带参数的构造方法
	 */
	public ClientItem() {
		super();
	}

	public ClientItem(String pkgName, String appId, String did,
			String pushTimeSetsJson, int msgCacheNum, String slientTimeJson) {
		super();
		this.pkgName = pkgName;
		this.appId = appId;
		this.did = did;
		this.pushTimeSetsJson = pushTimeSetsJson;
		this.msgCacheNum = msgCacheNum;
		this.slientTimeJson = slientTimeJson;
	}

	/**
	 * Leaves time sets as "[]", the cache count at 0 and silent time as "{}".
	 */
	public ClientItem(String pkgName, String appId, String did) {
		super();
		this.pkgName = pkgName;
		this.appId = appId;
		this.did = did;
	}
	
	/**
	 * optString and optInt give empty text and 0 for missing keys, never null; the JSON key is
	 * appid, while the field is appId.
	 */
	public static ClientItem fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		String pkgName = json.optString("pkgName");
		String appId = json.optString("appid");
		String did = json.optString("did");
		String pushTimeSetsJson = json.optString("pushTimeSets");
		int msgCacheNum = json.optInt("msgCacheNum");
		String slientTimeJson = json.optString("slientTime");	
		
		// Empty values are replaced so that later parsing always sees an array or an object.
		if(TextUtils.isEmpty(pushTimeSetsJson)) {
			pushTimeSetsJson = "[]";			
		}
		
		if(TextUtils.isEmpty(slientTimeJson)) {
			slientTimeJson = "{}";			
		}
		ClientItem item = new ClientItem(pkgName, appId, did, pushTimeSetsJson, msgCacheNum, slientTimeJson);
		return item;
	}
	
	/**
	 * Returns null for empty text, for an empty array, or for text that is not an array (the error
	 * is logged); elements that are not objects are skipped.
	 */
	public static List<ClientItem> parseList(String jsonString) {
		if (StringUtils.isEmpty(jsonString)) {
			return null;
		}
		JSONArray jsonArray;
		List<ClientItem> itemList = null;
		try {
			jsonArray = new JSONArray(jsonString);
			if (jsonArray.length() <= 0) {
				return null;
			}
			itemList = new ArrayList<ClientItem>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				ClientItem item = ClientItem.fromJson(obj);
				if (item != null) {
					itemList.add(item);
				}
			}
			
		} catch (Exception e) {
			PushLog.logWarnWithThrowable("ClientItem", "parser", e);
		}
		return itemList;
	}
	
	public String getPkgName() {
		return pkgName;
	}

	public String getAppId() {
		return appId;
	}
	
	/**
	 * Re-parses the stored text on each call and keys each entry by its day as a string. An entry
	 * with day 5 goes under "5", and a later entry with the same day replaces it. Returns null if
	 * the text is not an array.
	 */
	public HashMap<String, PushTimeSet> getPushTimeSets() {
		JSONArray pushTimeSetsArray;
		HashMap<String, PushTimeSet> result = null;
		try {
			pushTimeSetsArray = new JSONArray(pushTimeSetsJson);
			result = new HashMap<String, PushTimeSet>();
			for (int i = 0; i < pushTimeSetsArray.length(); i++) {
				JSONObject pushTimeSet = pushTimeSetsArray.getJSONObject(i);
				result.put(pushTimeSet.getInt("day")+"", PushTimeSet.fromJson(pushTimeSet));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}	
	
	/**
	 * Stores the new text and returns true when it is identical to the old text. The check is on
	 * raw text, so reformatted but equal JSON counts as different.
	 */
	public boolean updatePushTimeSets(String pushTimeSetsJson) {
		boolean equals = this.pushTimeSetsJson.equals(pushTimeSetsJson);
		this.pushTimeSetsJson = pushTimeSetsJson;
		return equals;
	}

	public int getMsgCacheNum() {
		return msgCacheNum;
	}

	public void setMsgCacheNum(int msgCacheNum) {
		this.msgCacheNum = msgCacheNum;
	}

	public SlientTimeSet getSlientTimeSet() {
		JSONObject json = null;
		try {
			json = new JSONObject(slientTimeJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return SlientTimeSet.fromJson(json);
	}
	
	public void setSlientTimeJson(String slientTimeJson) {
		this.slientTimeJson = slientTimeJson;
	}

	/**
	 * Nested settings are parsed so they are written as JSON rather than quoted strings. If
	 * parsing fails, the error is logged and the object holds only the keys put before the
	 * failure.
	 */
	public JSONObject toJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.putOpt("pkgName", pkgName);
			json.putOpt("appid", appId);
			json.putOpt("did", did);
			json.putOpt("pushTimeSets", new JSONArray(pushTimeSetsJson));
			json.putOpt("msgCacheNum", msgCacheNum);
			json.putOpt("slientTime", new JSONObject(slientTimeJson));
		} catch (Exception e) {
			PushLog.logErrorWithThrowable("ClientItem", "toJson | error", e);
		}
		return json;
	}
	
	/**
	 * Ignores msgCacheNum and both JSON settings; each field comparison is null-safe.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
        if(!(o instanceof ClientItem)) return false;

        final ClientItem clientItem = (ClientItem) o;

        if(appId != null ? !appId.equals(clientItem.appId) : clientItem.appId != null)
            return false;
        if(did != null ? !did.equals(clientItem.did) : clientItem.did != null)
            return false;
        if(pkgName != null ? !pkgName.equals(clientItem.pkgName) : clientItem.pkgName != null)
            return false;

        return true;
	}
	
	/**
	 * Uses the same fields as equals. With all three null the hash is 0, and with only did set it
	 * is did's own hash.
	 */
	@Override
	public int hashCode() {
		int result = pkgName != null ? pkgName.hashCode() : 0;
        result = 31 * result + (appId != null ? appId.hashCode() : 0);
        result = 31 * result + (did != null ? did.hashCode() : 0);
        return result;
	}

}

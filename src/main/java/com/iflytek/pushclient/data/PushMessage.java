/*
 * Holds one push message as a serializable bean and converts it to and from JSON text. parser
 * builds an instance from a JSON string through the full constructor, and toJson writes one back
 * under the same keys, so a message can be stored or passed as a string and rebuilt later. Callers
 * can also start from the no-argument constructor and fill fields through the setters.
 */
package com.iflytek.pushclient.data;

import android.text.TextUtils;

import com.iflytek.pushclient.util.PushLog;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Every field is a String or a primitive, so instances can also be passed by Java serialization.
 */
public class PushMessage implements Serializable {
	/**
	 * msgId is the only field parser requires; JSON without a non-empty msgId is rejected.
	 */
	protected String msgId;
	/**
	 * Both parser and toJson store this field under the lower-case key "appid".
	 */
	protected String appId;
	protected String msgType;
	protected String title;
	protected String content;
	protected String icon;
	protected String action;
	protected long expireTime;
	protected int nofityShowTime;
	protected String sid;
	protected int notificationBuilderId;
	protected String customAction;
	protected String extraContent;
	protected long recvTime;

	/**
	 * Leaves every String field null and every number 0 until setters fill them; toJson then
	 * leaves the null fields out.
	 */
	public PushMessage() {

	}

	public PushMessage(String msgId, String appId, String msgType, String title,
			String content, String icon, String action, long expireTime,
			int nofityShowTime, String sid, int notificationBuilderId, String customAction, String extraContent, long recvTime) {
		super();
		this.msgId = msgId;
		this.appId = appId;
		this.msgType = msgType;
		this.title = title;
		this.content = content;
		this.icon = icon;
		this.action = action;
		this.expireTime = expireTime;
		this.nofityShowTime = nofityShowTime;
		this.sid = sid;
		this.notificationBuilderId = notificationBuilderId;
		this.customAction = customAction;
		this.extraContent = extraContent;
		this.recvTime = recvTime;
	}

	/**
	 * Returns null for null or empty input, for text that is not a JSON object, and for an object
	 * without a non-empty msgId. Absent keys do not fail: optString gives "" and optLong or optInt
	 * give 0. For example, {"msgId":"m1"} yields msgId "m1", every other String empty, and
	 * expireTime, recvTime, nofityShowTime and notificationBuilderId all 0.
	 */
	public static PushMessage parser(String json){
		if (TextUtils.isEmpty(json))
			return null;
		PushMessage pushMessage = null;
		try {
		    JSONObject jsonObject = new JSONObject(json);
			String msgId = jsonObject.optString("msgId");
			String appid = jsonObject.optString("appid");
			String msgType = jsonObject.optString("msgType");
			String title = jsonObject.optString("title");
			String content = jsonObject.optString("content");
			String action = jsonObject.optString("action");
		    String icon = jsonObject.optString("icon");
		    long expireTime = jsonObject.optLong("expireTime");
			int nofityShowTime = jsonObject.optInt("nofityShowTime");
			int notificationBuilderId = jsonObject.optInt("notificationBuilderId");
			String customAction = jsonObject.optString("customAction");
			String extraContent = jsonObject.optString("extraContent");
			long recvTime = jsonObject.optLong("recvTime");
			if (TextUtils.isEmpty(msgId))
				return null;

			String sid = jsonObject.optString("sid");

			pushMessage = new PushMessage(msgId, appid, msgType, title, content,icon,action,
					expireTime, nofityShowTime, sid, notificationBuilderId, customAction, extraContent, recvTime);

		} catch (Exception e) {
			// Only the JSONObject constructor can throw here, so pushMessage is still null and the
			// caller receives null after the warning is logged.
			PushLog.logWarnWithThrowable("PushMessage", "", e);
		}
		return pushMessage;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getNofityShowTime() {
		return nofityShowTime;
	}

	public void setNofityShowTime(int nofityShowTime) {
		this.nofityShowTime = nofityShowTime;
	}

	/**
	 * 将PushMessage对象转化为JSON字符串
	 * @return JSON字符串，出错时为空字符串
	 */
	public String toJson() {
		// putOpt skips null values, so null String fields are omitted, while numeric fields are
		// always written, 0 included. Passing the text back to parser turns an omitted field into
		// "", so a null title returns as "".
		String msg = "";
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.putOpt("msgId", msgId);
			jsonObject.putOpt("appid", appId);
			jsonObject.putOpt("msgType", msgType);
			jsonObject.putOpt("title", title);
			jsonObject.putOpt("content", content);
			jsonObject.putOpt("action", action);
			jsonObject.putOpt("icon", icon);
			jsonObject.putOpt("expireTime", expireTime);
			jsonObject.putOpt("nofityShowTime", nofityShowTime);
			jsonObject.putOpt("sid", sid);
			jsonObject.putOpt("notificationBuilderId", notificationBuilderId);
			jsonObject.putOpt("customAction", customAction);
			jsonObject.putOpt("extraContent", extraContent);
			jsonObject.putOpt("recvTime", recvTime);
			msg = jsonObject.toString();
		}catch (Exception e) {
		    PushLog.logWarnWithThrowable("PushMessage", "", e);
		}
		return msg;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getNotificationBuilderId() {
		return notificationBuilderId;
	}

	public void setNotificationBuilderId(int notificationBuilderId) {
		this.notificationBuilderId = notificationBuilderId;
	}

	public String getCustomAction() {
		return customAction;
	}

	public void setCustomAction(String customAction) {
		this.customAction = customAction;
	}

	public String getExtraContent() {
		return extraContent;
	}

	public void setExtraContent(String extraContent) {
		this.extraContent = extraContent;
	}

	public long getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(long recvTime) {
		this.recvTime = recvTime;
	}
}

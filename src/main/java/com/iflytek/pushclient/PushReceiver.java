/*
 * Routes push broadcasts by action to private handlers, which unpack the Intent extras and call
 * the abstract callbacks that a subclass implements. A subclass therefore receives bind, unbind,
 * message, notification-click, state and tag events without reading extras itself. onReceive is
 * final, so every subclass keeps the same routing. Two handlers also write to PushSettings: one
 * stores basic preset tags and the other marks the first successful bind.
 */
package com.iflytek.pushclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.pushclient.manager.DeviceInfo;
import com.iflytek.pushclient.util.PushSettings;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.data.PushMessage;

public abstract class PushReceiver extends BroadcastReceiver{
	@Override
	public final void onReceive(Context context, Intent intent) {
		if(null == intent){
			PushLog.logWarn("PushReceiver", "onReceive | intent is null");
			return;
		}
				
		String action = intent.getAction();
		PushLog.logError("PushReceiver", "action:" + action);
		if("com.iflytek.pushclient.action.MESSAGE".equals(action)){
			PushLog.logError("PushReceiver", "message enter");
			handleMessage(context, intent);
		} else if("com.iflytek.pushclient.action.RECEIVE".equals(action)){
			handleBind(context, intent);
		} else if("com.iflytek.pushclient.action.notification.CLICK".equals(action)){
			handleNotificationClick(context, intent);
		} else if("com.iflytek.pushclient.action.TAGS".equals(action)){
			handleTags(context, intent);
		}
	}
	
	/**
	 * A null or empty msgId stops delivery entirely. The byte payload is passed on as read, so it
	 * is null when the extra is absent.
	 */
	private void handleMessage(Context context, Intent intent) {
		String msgId = intent.getStringExtra("msgId");
		byte[] msgContent = intent.getByteArrayExtra("msgContent");
		PushLog.logWarn("PushReceiver", "handleMessage | msgId = " +msgId);
		
		if(TextUtils.isEmpty(msgId)){
			PushLog.logWarn("PushReceiver", "handleMessage | msgId is null");
			return ;
		}
		onMessage(context, msgId, msgContent);
	}
	
	private void handleTags(Context context, Intent intent) {
		DeviceInfo.PresetType presetType = DeviceInfo.PresetType.valueOf(intent.getStringExtra("tags_type"));
		String tags = intent.getStringExtra("tags_content");
		int operation = intent.getIntExtra("tags_cmd", 0);
		int errorCode = intent.getIntExtra("errorCode", 0);
		// Only a successful result (errorCode 0, also the default when the extra is missing) for
		// BASIC_PRESET is stored in settings, and it never reaches onTags. Every other result goes
		// to onTags, including failed basic preset ones.
		if(errorCode == 0 && DeviceInfo.PresetType.BASIC_PRESET == presetType){
			PushSettings settings = PushSettings.getInstance(context);
			settings.setString("com.iflytek.pushclient.basic_preset_tags", tags);
		}else{
			// The operation code becomes a name by indexing PushConstants.TAGS_OPERATIONS, so a
			// missing tags_cmd reads as 0 and selects the first entry.
			String method = PushConstants.TAGS_OPERATIONS[operation];
			onTags(context, method, tags, errorCode);
		}
	}
	
	/**
	 * The RECEIVE action carries three event kinds, told apart by the method extra. A state change
	 * returns before the bind fields are read, while bind and unbind share the did, appId and
	 * errorCode extras.
	 */
	private void handleBind(Context context, Intent intent) {
		String method = intent.getStringExtra("method");
		PushLog.logWarn("PushReceiver", method);
		if("method_state_changed".equals(method)){
			int state = intent.getIntExtra("method_state", 1001);
			String resContent = intent.getStringExtra("massage_return_type");
			onStateChanged(context, state, resContent);
			return;
		}
		
		String did = intent.getStringExtra("did");
		String appId = intent.getStringExtra("appId");
		// Defaults to -1 so that a result without an errorCode extra never counts as success.
		int errorCode = intent.getIntExtra("errorCode", -1);
		
		PushLog.logWarn("PushReceiver", "handleBind | did = " +did
				+", appId = " + appId
				+", errorCode = " + errorCode
				+", method = " + method);
		
		if("method_bind".equals(method)){
			PushLog.logWarn("PushReceiver", "handleBind | did = " +did
					+", appId = " + appId
					+", errorCode = " + errorCode
					+", method = BIND");
			onBind(context, did, appId, errorCode);
			
			// The first-bind marker is written only after onBind returns and only for errorCode 0,
			// so a failed bind leaves any earlier value unchanged.
			if(0 == errorCode){
				PushSettings settings = PushSettings.getInstance(context);
				settings.setString("com.iflytek.pushclient.1st_bind_after_install", "success");
			}
		}else if("method_unbind".equals(method)){
			onUnBind(context, did, appId, errorCode);
		}else{
			PushLog.logWarn("PushReceiver", "handleBind | no handle");
		}
	}
	
	private void handleNotificationClick(Context context, Intent intent){
		String msg = intent.getStringExtra("message");
		String appId = intent.getStringExtra("appId");
		String msgId = intent.getStringExtra("msgId");
		
		// Nothing is delivered if parsing yields null.
		PushMessage pm = PushMessage.parser(msg);
		
		if(pm == null){
			PushLog.logWarn("PushReceiver", "handelNotificationClick | msg is null!");
			return;
		}
		PushLog.logWarn("PushReceiver", "handelNotificationClick | msg = " +msg
				+", appId = " + appId
				+", msgId = " + msgId 
				+ ",content = " + pm.getContent() 
				+ ", extraContent = " + pm.getExtraContent());
		
		// The id passed here comes from the parsed message; the separate msgId extra is only
		// logged.
		onClickNotification(context, pm.getMsgId(), pm.getTitle(), pm.getContent(), pm.getExtraContent());
		
	}
	
	/**
	 * @param appKey 绑定的appKey
	 * @param did 绑定的did
	 * @param errorCode 绑定的结果code 0 成功
	 */
	protected abstract void onBind(Context context, String did, String appKey, int errorCode);
	
	
	/**
	 * @param appKey 解绑的appKey
	 * @param did 解绑的did
	 * @param errorCode 解绑的结果code 0 成功
	 */
	protected abstract void onUnBind(Context context, String did, String appKey, int errorCode);
	
	/**
	 * @param msgID 推送的消息ID
	 */
	protected abstract void onMessage(Context context, String msgID, byte[] msgContent);
	
	
	/**
	 * 当点击消息通知后触发
	 * @param msgID 消息ID
	 * @param title 消息的title
	 * @param content 消息的内容
	 * @param extraContent 扩展字段
	 */
	protected abstract void onClickNotification(Context context, String msgID, String title, String content, String extraContent);
	
	
	/**
	 * @param state sdk状态
	 */
	protected abstract void onStateChanged(Context context,int state,String extraContent);
	
	
	/**
	 * 标签操作后触发的回调
	 * @param cmd 操作命令
	 * @param tags tags
	 * @param errorCode 0表示结果成功
	 */
	protected abstract void onTags(Context context,String cmd,String tags,int errorCode);
}

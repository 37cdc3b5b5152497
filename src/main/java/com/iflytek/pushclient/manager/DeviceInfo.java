package com.iflytek.pushclient.manager;

import android.content.Context;
import android.content.Intent;

import com.iflytek.pushclient.config.ConfigData;
import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.http.HttpUtil2;
import com.iflytek.pushclient.util.DeviceEnv;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.ThreadPoolManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息处理类
 */
public class DeviceInfo {
	
	private final String version = "xpush201504081138";

	private Context context;
	private String tagServer;
	
	private static final String TAG = "h";

	/**
	 * 设备信息回调
	 * */
	public interface DeviceCallback {

	}

	public DeviceInfo(Context ctx, String tagServer) {
		this.context = ctx;
		this.tagServer = tagServer;
	}

	/**
	 * Sends a tag command (1 set, 2 delete, 3 append) of the device to the tag server and
	 * broadcasts action.TAGS with the server's "ret" (-1 for no reply) to the app's PushReceiver.
	 */
	public void sendTagsAsync(final String pkgName, final String appId, final String did, final int cmd,
			final String tags, final String type) {
		ThreadPoolManager.executor.execute(new Runnable() {
			@Override
			public void run() {
				int errorCode = -1;
				try {
					JSONObject obj = new JSONObject();
					obj.putOpt("did", did);
					obj.putOpt("appid", appId);
					obj.putOpt("cmd", cmd);
					obj.putOpt("tags", tags);
					obj.putOpt("type", type);
					// A failed post, a reply that is not JSON, or a reply without "ret" all leave
					// errorCode at -1.
					errorCode = new JSONObject(HttpUtil2.post(tagServer, obj.toString())).optInt("ret", -1);
				} catch (Exception e) {
					PushLog.logErrorWithThrowable("DeviceInfo", "sendTagsAsync | error", e);
				}
				// The result broadcast is sent whether or not the request succeeded. It echoes the
				// command, tags and type so the receiver can match it to its request.
				Intent intent = new Intent("com.iflytek.pushclient.action.TAGS");
				intent.setPackage(pkgName);
				intent.putExtra("tags_cmd", cmd);
				intent.putExtra("tags_content", tags);
				intent.putExtra("tags_type", type);
				intent.putExtra("errorCode", errorCode);
				context.sendBroadcast(intent);
			}
		});
	}

	/**
	 * tag的类型
	 * */
	public enum PresetType {
		BASIC_PRESET,
		PRESET,
		USER_DEFINED
	}

	/**
	 * 构建客户端设备信息
	 */
	public static JSONObject buildDeviceJson(Context context) {

		// The SDK version comes from the client params of ConfigManager's configuration, not from
		// the app's own package info.
		ConfigData.ClientParams clientParams = ConfigManager.getInstance(context).getConfig().getClientParams();
		
		String appVersion = DeviceEnv.getVersionName(context) ;
		String sdkVerison = clientParams.getVersion();
		String osVerison = "Android " + android.os.Build.VERSION.RELEASE;
		String netType = DeviceEnv.getOperatorName(context);
		// deviceType holds Build.PRODUCT, the product name, not Build.MODEL.
		String deviceMode = android.os.Build.PRODUCT;
		String devicTmanufacturer = android.os.Build.MANUFACTURER;
		
		
		JSONObject devices = new JSONObject();
		
		try {
			// putOpt skips null values, so a field whose source returned null is left out of the
			// object rather than stored as null.
			devices.putOpt("appVersion", appVersion);
			devices.putOpt("sdkVersion", sdkVerison);
			devices.putOpt("sysVersion", osVerison);
			devices.putOpt("operators", netType);
			devices.putOpt(
					"deviceType", deviceMode);
			devices.putOpt("manufacturer", devicTmanufacturer);
			return devices;
			
		} catch (JSONException e) {
			// Callers get null only when building the JSON throws.
			e.printStackTrace();
			return null;
		}
		

	}



	/**
	 * 最大100个tag，每个标签不超过40个字符
	 */
	public static final String TAG_PATTERN = String.format("(( )*%s( )*,){0,99}( )*%s( )*",	
			"[a-zA-Z0-9_\u4e00-\u9fa5]{1,40}","[a-zA-Z0-9_\u4e00-\u9fa5]{1,40}");

}

package com.iflytek.pushclient.manager;

import android.content.Context;

import com.iflytek.pushclient.config.ConfigData;
import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.util.DeviceEnv;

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

		ConfigData.ClientParams clientParams = ConfigManager.getInstance(context).getConfig().getClientParams();
		
		String appVersion = DeviceEnv.getVersionName(context) ;
		String sdkVerison = clientParams.getVersion();
		String osVerison = "Android " + android.os.Build.VERSION.RELEASE;
		String netType = DeviceEnv.getOperatorName(context);
		String deviceMode = android.os.Build.PRODUCT;
		String devicTmanufacturer = android.os.Build.MANUFACTURER;
		
		
		JSONObject devices = new JSONObject();
		
		try {
			// putOpt leaves out null values, so a missing field is absent rather than null.
			// Returns null on a JSONException.
			devices.putOpt("appVersion", appVersion);
			devices.putOpt("sdkVersion", sdkVerison);
			devices.putOpt("sysVersion", osVerison);
			devices.putOpt("operators", netType);
			devices.putOpt(
					"deviceType", deviceMode);
			devices.putOpt("manufacturer", devicTmanufacturer);
			return devices;
			
		} catch (JSONException e) {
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

/*
 * Lazily builds one process-wide instance that keeps the Context from the first getInstance call.
 * Its constructor assembles a pipe-separated description of maker, model, product, OS release,
 * screen size and, on newer SDKs, hardware. It also caches a TelephonyManager for the subscriber
 * lookup. The other getters query the system on every call: Build fields by reflection, telephony
 * and secure settings for ids, and Wi-Fi or network interfaces for hardware addresses.
 */
package com.iflytek.pushclient.core.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.iflytek.pushclient.util.PushLog;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 设备环境信息
 * 
 */
public class DeviceInfo {
	private final String tag = "Environment";
	
	private Context context;
	private String deviceInfo;
	private TelephonyManager telephonyManager;
	
	private static DeviceInfo instance = null;

	private DeviceInfo(Context context) {
		this.context = context;
		collectDeviceInfo();
	}
	
	/**
	 * Creation is checked again under the class lock. Later calls ignore their context argument
	 * and return the first instance.
	 */
	public static DeviceInfo getInstance(Context context) {
		if(instance == null){
			synchronized (DeviceInfo.class) {
				if(instance == null){
					instance = new DeviceInfo(context);
				}
			}
		}
		
		return instance;
	}

	private void collectDeviceInfo() {
		String osVersion = android.os.Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// The result takes the form maker|model|product|ANDROID plus release|width*height, with
		// |hardware appended when SDK_INT exceeds 7. A field that cannot be read appears as an
		// empty segment.
		sb.append(readBuildField("MANUFACTURER"));// 制造商信息
		sb.append('|');
		sb.append(readBuildField("MODEL")); // 移动终端的设备名信息
		sb.append('|');
		sb.append(readBuildField("PRODUCT")); // 移动终端的产品信息
		sb.append('|');
		sb.append("ANDROID" + osVersion);
		sb.append('|');
		sb.append(getScreenResolution());

		if (Build.VERSION.SDK_INT > 7) {
			sb.append("|" + readBuildField("HARDWARE"));
		}

		deviceInfo = sb.toString();
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Reads a public static Build field by name and returns its string form. Any failure,
	 * including an unknown name or a null value, yields an empty string rather than an exception.
	 */
	private String readBuildField(String field) {
		try {
			Field f = Build.class.getField(field);
			Build b = new Build();
			if (f != null) {
				return f.get(b).toString();
			}

		} catch (Exception e) {

		}

		return "";
	}

	public String getScreenResolution() {
		
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();  
		display.getMetrics(dm);	
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		int orientation = display.getOrientation();
		// 0 is the display's natural rotation
		if (orientation == 0) {
			width = display.getWidth();
			height = display.getHeight();
		} else {
			width = display.getHeight();
			height = display.getWidth();
		}
		
		return width + "*" + height;
	}

	/**
	 * 获取国际移动用户识别码（IMSI）
	 */
	public String getSubscriberId() {
		String subscriberId = "";
		try {
			subscriberId = telephonyManager.getSubscriberId();
		} catch (Exception e) {
			PushLog.logWarnWithThrowable(tag, "", e);
		}
		return subscriberId;
	}

	/**
	 * 获取设备Id
	 */
	public String getDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// When the telephony device id is null, the secure-settings ANDROID_ID is returned
		// instead.
		if(telephonyManager.getDeviceId() != null){
			return telephonyManager.getDeviceId();
		}else{
			String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
			return androidId;
		}
	}

	/**
	 * 获取设备的具体的型号
	 * 
	 * @return String
	 */
	public String getModel() {
		return readBuildField("MODEL");
	}

	/**
	 * 获取设备的具体的操作系统版本
	 * 
	 * @return String
	 */
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 获取设备的生产厂商
	 */
	public String getManufacturer() {
		return readBuildField("MANUFACTURER");
	}

	
	public String getMacAddress2(){
		WifiManager wifiManager;
		String macAddress = "";
		try {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		} catch (Exception e) {
			PushLog.logError(tag, "getMacAddress error");
		}
		return macAddress;
	}
	
	public String getWlanMacAddress() throws SocketException{
		String interfaceName = "wlan0";
		String wlanMacAddress = null;
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		PushLog.logWarn(tag, " interfaceName = "+interfaces);
        while (interfaces.hasMoreElements()) {
            NetworkInterface iF = interfaces.nextElement();
            byte[] addr = iF.getHardwareAddress();
            // Interfaces without a hardware address are skipped. Each other address is formatted
            // as uppercase two-digit hex bytes joined by colons, so six bytes give 17 characters.
            // Only the wlan0 address is returned, or null if there is none.
            if (addr == null || addr.length == 0) {
                continue;
            }
            StringBuilder buf = new StringBuilder();
            for (byte b : addr) {
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            String mac = buf.toString();
            PushLog.logWarn("Environment", "interfaceName="+iF.getName()+", mac="+mac);
            if (iF.getName().equals(interfaceName)) {
            	PushLog.logWarn(tag, " interfaceName ="+iF.getName()+", mac="+mac);
            	wlanMacAddress = mac;
            }
        }	
        return wlanMacAddress;
	}
	
	public String getNetworkType() {
		// Always returns the fixed string "wifi" without querying connectivity.
		return "wifi";
	}

}

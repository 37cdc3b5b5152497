/*
 * Helpers for the push client. They read and write strings in system settings or in text files
 * under an xpush folder on external storage, check whether PushService is running, look up
 * packages, start activities from a package name, a URI or an intent URI, and find the app key.
 * Most methods catch their own exceptions, log them through PushLog, and answer with null, "",
 * false or no action.
 */
package com.iflytek.pushclient.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.iflytek.pushclient.PushManager;
import com.iflytek.pushclient.manager.PushService;

import java.io.File;
import java.util.List;

/**
 * @Description:  工具类
 */
public class Utility {

	/**
	 * 使用{@link Settings.System#getString}读取SettingProvider中key为{@code key}的值
	 * @param context Context
	 * @param key String
	 * @return value(String)
	 */
	public static String getSettingString(Context context, String key) {
		// Three outcomes: "" for a null context, null when the lookup throws, and otherwise
		// whatever Settings.System.getString returns, which is null for an unset key.
		if (context == null) {
			PushLog.logDebug("Utility", "getSPString | context == null");
			return "";
		}
		try {
			return Settings.System.getString(context.getContentResolver(), key);
		} catch (Exception e) {
			PushLog.logError("Utility", "getSPString | " + key + "not found");
		}
		return null;
	}

	public static String getSdCardString(Context context, String key) {
        try {
            // Reads the same path putSdCardString writes: key "k" maps to xpush/k.txt under
            // external storage. Any Throwable gives null.
            String dir = Environment.getExternalStorageDirectory()+ "/xpush";
            String content = FileManager.readFile(new File(dir, key+".txt"));
            PushLog.logWarn("Utility", "getSDCardString str is:" + content);
            return content;
        }catch (Throwable e) {
            PushLog.logError("Utility", "getSDCardString error");
            return null;
        }
    }

    public static void putSdCardString(Context context, String key, String value) {
        try {
            if (context == null) {
                PushLog.logError("Utility", "context is null");
                return;
            }

            String dir = Environment.getExternalStorageDirectory()+ "/xpush";

            // The value is written only when FileManager.createFileInDir reports true; otherwise
            // the method returns silently.
            if((FileManager.createFileInDir(dir, key+".txt"))){
                FileManager.writeFile(new File(dir+File.separator+key+".txt"), value);
            }
        }catch (Exception e) {
            PushLog.logError("Utility", "putSDCardString error:"+e);
        }
    }
	
	/**
	 * 使用{@link Settings.System#putString}写入SettingProvider，key为{@code key}，值为{@code value}
	 * @param context Context
	 * @param key String
	 * @param value String
	 */
	public static void putSettingString(Context context, String key, String value) {
		try {
			if (context == null) {
				PushLog.logDebug("Utility", "putSPString | context is null");
				return;
			}
	        // When this throws, the error is only logged and the caller is not told.
	        Settings.System.putString(context.getContentResolver(), key, value);
		}catch (Exception e) {
			PushLog.logError("Utility", "putSettingString error:"+e);
		}
	}
	
	/**
	 * 获取service全类名
	 */
	private static final String pushServiceName = PushService.class.getName();
	
	/**
	 * 检查PushService服务是否存在
	 * @param context
	 * @return
	 */
	public static boolean isPushServiceRunning(Context context) {
		if (context == null)
			return false;
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service, so no count limit hides
			// PushService. The match uses the class name only.
			List<ActivityManager.RunningServiceInfo> runningService = manager.getRunningServices(Integer.MAX_VALUE);
			for (int i = 0; i < runningService.size(); i++) {
				if (pushServiceName.equals(runningService.get(i).service.getClassName().toString())) {
					return true;
				}
			}
		} catch (Exception e) {
			PushLog.logErrorWithThrowable("Utility", "isPushServiceRunning error", e);
		}
		return false;
	}
	
	/**
	 * 获取应用包信息
	 * @param context
	 * @param packageName 应用包名
	 * @return
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		if(StringUtils.isEmpty(packageName)) {
			return null;
		}
		
		PackageInfo packageInfo = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			// Flags 0 requests only the basic package fields. A package that is not installed
			// makes this throw, and the result is null.
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (Exception e) {
			PushLog.logErrorWithThrowable("Utility", "getPackageInfo | error", e);
		}
		return packageInfo;
	}
	
	/**
	 * 启动应用
	 * @param context
	 * @param packageName 应用包名
	 */
	public static void launchApp(Context context, String packageName) {
		if (context == null || TextUtils.isEmpty(packageName))
			return;
		
		try {
			PackageManager pm = context.getPackageManager();
			// A package with no launch activity gives null here; the exception from the next line
			// is caught, so nothing starts.
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			PushLog.logErrorWithThrowable("Utility", "launchApp error", e);
		}
	}
	
	/**
	 * 启动URI
	 * @param context
	 * @param uri
	 */
	public static void launchUri(Context context, String uri) {
		if (context == null || TextUtils.isEmpty(uri))
			return;
		
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri actionUri = Uri.parse(uri);
			intent.setData(actionUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			PushLog.logErrorWithThrowable("Utility", "launchApp error", e);
		}
	}
	
	/**
	 * 启动自定义Intent URI
	 * @param context
	 * @param action
	 */
	public static void launchCustom(Context context, String action) {
		if (context == null || TextUtils.isEmpty(action))
			return;
		
		try {
			Intent intent = Intent.parseUri(action, 0);
			// Clearing the selector and the grant-read and grant-write URI flags makes the intent
			// resolve on its own fields and carry no URI permission grant.
			intent.setSelector(null);
			intent.setFlags(intent.getFlags()
					& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			ActivityInfo info = intent.resolveActivityInfo(context.getPackageManager(), 0);
			// Only an exported activity is started, and pinning its exact component keeps
			// startActivity from resolving to another activity.
			if (info == null || !info.exported) {
				PushLog.logError("Utility", "launchCustom | no exported activity for action");
				return;
			}
			intent.setComponent(new ComponentName(info.packageName, info.name));
			context.startActivity(intent);
		} catch (Exception e) {
			PushLog.logErrorWithThrowable("Utility", "launchCustom error", e);
		}
	}
	
	public static String getAppKey(Context context){

		String appId = "";

		// A non-empty PushManager.APPID takes precedence; the manifest meta-data is read only when
		// it is empty.
		if (!StringUtils.isEmpty(PushManager.APPID)) {
			appId = PushManager.APPID;
		} else {
			try {
			    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null && applicationInfo.metaData != null) {
					// toString() also accepts a value the Bundle holds as a number. A missing key
					// makes get return null, and the resulting exception leaves "". A value
					// written as 'abc' becomes abc after trim and quote removal.
					String value = applicationInfo.metaData.get("IFLYTEK_APPKEY").toString();
					if (!TextUtils.isEmpty(value)) {
						appId = value.trim();
						if (appId.contains("'")) {
							appId = appId.replace("'", "");
						}
					}
				}
				if (TextUtils.isEmpty(appId)){
					PushLog.logError("Utility", "Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.");
				}
			} catch (Exception e) {
				PushLog.logErrorWithThrowable("Utility", "Can not find IFLYTEK_APPKEY meta-data from AndroidManifest.xml.", e);
			}
		}
		return appId;

	}
}

/*
 * Wraps android.util.Log, prefixing every tag with "PushClient_". Output is gated on debugEnabled,
 * which setDebugEnabled sets, except logErrorWithCaller and logErrorWithThrowable, which always
 * log. The gated methods return 0 when they skip logging.
 */
package com.iflytek.pushclient.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志类
 */
public class PushLog {
	
	protected static boolean debugEnabled = false;

	private static String getCallerMethodName(){ 
            // Index 4 skips the stack-reading frames, this helper and the ...WithCaller method, so
            // it names whoever called that method. Routing the call through one more layer would
            // shift the reported name by a frame.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[4]; 
            String methodName = caller.getMethodName(); 
            return methodName;
    }
	
	public static void setDebugEnabled(boolean debugEnabled) {
		PushLog.debugEnabled = debugEnabled;
	}

	public static int logWarn(String tag, String message) {
		if (debugEnabled) {
			return Log.w("PushClient_" + tag, message);
		}
		return 0;
	}
	
	public static int logWarnWithCaller(String tag, String message) {
		if (debugEnabled) {
			if (TextUtils.isEmpty(message)) 
				return Log.w("PushClient_" + tag, getCallerMethodName());
			
			return Log.w("PushClient_" + tag, getCallerMethodName()+" | "+message);
		}
		return 0;
	}
	
	public static int logWarnWithThrowable(String tag, String message, Throwable throwable) {
		if (debugEnabled) 
			return Log.w("PushClient_" + tag, message, throwable);
		
		return 0;
	}
	
	/**
	 * logNotice and logDebug write at warning level, the same as logWarn.
	 */
	public static int logNotice(String tag, String message) {
		if (debugEnabled) {
			return Log.w("PushClient_" + tag, message);
		}
		
		return 0;
	}
	
	public static int logDebug(String tag, String message) {
		if (debugEnabled) {
			return Log.w("PushClient_" + tag, message);
		}
		
		return 0;
	}

	public static int logError(String tag, String message) {
		if (debugEnabled) {
			return Log.e("PushClient_" + tag, message);
		}
		return 0;
	}

	public static int logErrorWithCaller(String tag, String message) {
		return Log.e("PushClient_" + tag, getCallerMethodName() + " | " + message);
	}

	public static int logErrorWithThrowable(String tag, String message, Throwable throwable) {
		return Log.e("PushClient_" + tag, message, throwable);
	}
}

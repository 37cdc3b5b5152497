/*
 * Static logging facade over android.util.Log. enabled is one flag that both isEnabled and
 * isDebugging report; the write methods do not read it, so callers that want logging off must
 * check it themselves.
 */
package com.iflytek.util.log;

import android.util.Log;

/**
 * The libraries' log: every line goes to android.util.Log.
 */
public class Logger {
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebugging() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

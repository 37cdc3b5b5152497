/*
 * Answers three questions about the app's runtime state from system services: whether a given
 * activity is the base of one of the recent running tasks, whether the phone has a call ringing or
 * active, and whether no process of the app is in the foreground. The methods are independent
 * static checks that share no state.
 */
package com.cydetra.juphoonvideolib.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.List;

public class ActivityUtils {
    public static boolean isActivityRunning(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // resolveActivity yields the concrete component the intent would launch; if none resolves,
        // the method returns false without querying tasks.
        ComponentName cechcomp = intent.resolveActivity(context.getPackageManager());
        if (cechcomp != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the 10 most recent tasks are scanned, and a match counts only when the activity
            // is the task's base (root) activity, not when it merely sits somewhere in the task's
            // stack.
            List<ActivityManager.RunningTaskInfo> infos = activityManager.getRunningTasks(10);
            for (ActivityManager.RunningTaskInfo info : infos) {
                if (info.baseActivity.equals(cechcomp)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int callState = tm.getCallState();
        // A ringing incoming call counts as in-call just like an off-hook one; only
        // CALL_STATE_IDLE gives false.
        boolean isInCall = (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING);
        return isInCall;
    }
    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isAppBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The exact package-name match means only the process named after the package
                // counts; a null process list is read as background.
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return false;
                }
            }
        }
        return true;
    }
}

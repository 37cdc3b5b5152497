/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it shows a
 * toast, gathers the app version and device build fields, writes them with the stack trace to a
 * timestamped log file, then finishes all activities and exits. init must be called with a Context
 * before any crash, since the toast and the package lookup use it. Device info accumulates in one
 * map that every report reuses.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.ActivityStack;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {


    private static CrashHandler instance = new CrashHandler();

    private Context context;

    private Map<String, String> deviceInfo = new HashMap<>();

    private CrashHandler() {
        // do nothing
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Replaces the default handler outright; the previous handler is not kept or called.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        handleException(e);

        try {
            // The pause gives the toast thread time to show its message before the activities are
            // finished and the process exits.
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // close all activity
        ActivityStack.finishAll();

        // close app
        System.exit(0);
    }

    private boolean handleException(Throwable e) {
        // The toast is posted from a new thread with its own Looper, because the crashing thread,
        // often the main one, can no longer run its message loop.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, R.string.text_abort_msg1, Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        collectDeviceInfo();
        saveCrashInfo(e);
        return true;
    }

    public void collectDeviceInfo() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
                String versionCode = packageInfo.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "collect package info fail : ", e);
        }
        // Every declared field of Build is read statically with get(null). A field whose value is
        // null throws on toString and is logged and skipped, so the map holds only readable
        // values.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "collect crash info fail : ", e);
            }
        }
    }

    private String saveCrashInfo(Throwable ex) {
        StringBuilder stringBuilder = new StringBuilder();
        // Because deviceInfo is a HashMap, the key=value lines come out in no fixed order.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            stringBuilder.append(key).append("=").append(value).append("\r\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);

        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        stringBuilder.append(result);
        Log.e("CrashHandler", "错误信息：" + stringBuilder.toString());
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
                    Locale.getDefault()).format(new Date());
            // Names are crash_ followed by year-month-day-hour-minute-second joined with hyphens,
            // so the files sort by time.
            String fileName = "crash_" + time + ".log";
            // The file is written only when external storage is mounted; otherwise the name is
            // still returned, though nothing was written. The method returns null when the
            // directory can't be created or writing throws.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String path = StoragePaths.LOG_DIR + "/";
                File dir = new File(path);
                if (!dir.exists()) {
                    boolean mkdir = dir.mkdirs();
                    if (!mkdir) {
                        return null;
                    }
                }
                FileOutputStream fos = new FileOutputStream(path + fileName);
                fos.write(stringBuilder.toString().getBytes());
                fos.close();
            }
            return fileName;
        } catch (Exception e) {
            Log.e("CrashHandler", "writing file fail : ", e);
            return null;
        }
    }
}

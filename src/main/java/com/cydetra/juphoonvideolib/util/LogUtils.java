/*
 * Sends debug messages to Logcat with a level filter and, when enabled, appends them to a text log
 * file on external storage through a background executor. Everything is gated by the DEBUG
 * constant: while it is false, log returns without output and writeToFile is never reached,
 * because WRITE_TO_FILE copies DEBUG.
 */
package com.cydetra.juphoonvideolib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {
    private final static Boolean DEBUG = false;
    private final static Boolean WRITE_TO_FILE = DEBUG;
    /**
     * Level threshold for log; 'v' lets every level through to its matching Log call.
     */
    private static char logLevel = 'v';
    static String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.obdalor.cn/files/Log/";
    private final static String logDir = LOG_DIR;
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static void debug(String tag, String msg) {
        log(tag, msg, 'd');
    }

    private static void log(String tag, String msg, char level) {
        if (DEBUG) {
            tag = "MyLog : " + tag;

            // A level whose filter fails falls to Log.v instead of being dropped: for example,
            // level 'e' with logLevel 'w' misses every branch and prints at verbose. Level 'i'
            // passes when logLevel is 'd' or 'v'.
            if ('e' == level && ('e' == logLevel || 'v' == logLevel)) {
                Log.e(tag, msg);
            } else if ('w' == level && ('w' == logLevel || 'v' == logLevel)) {
                Log.w(tag, msg);
            } else if ('d' == level && ('d' == logLevel || 'v' == logLevel)) {
                Log.d(tag, msg);
            } else if ('i' == level && ('d' == logLevel || 'v' == logLevel)) {
                Log.i(tag, msg);
            } else {
                Log.v(tag, msg);
            }

            // The file copy receives the prefixed tag, because tag was reassigned above.
            if (WRITE_TO_FILE) writeToFile(String.valueOf(level), tag, msg);
        }
    }

    private static void writeToFile(final String level, final String tag, final String message) {
        SingleExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Date currentTime = new Date();
                // Each entry is one CRLF-terminated line: timestamp, level, tag and message
                // separated by four spaces.
                String info = DATE_FORMAT.format(currentTime) + "    " + level + "    " + tag + "    " + message + "\r\n";
                File myLogFile = new File(logDir + "JC_call_Log.txt");
                BufferedWriter writer = null;
                try {
                    if (!myLogFile.exists()) {
                        myLogFile.getParentFile().mkdirs();
                        myLogFile.createNewFile();
                    }
                    // The stream opens in append mode, so entries accumulate in the one file; a
                    // failed write is only printed, and that entry is lost.
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(myLogFile.getAbsolutePath(), true)));
                    writer.write(info);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });
    }

}

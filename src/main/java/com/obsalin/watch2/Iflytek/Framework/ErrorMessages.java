package com.obsalin.watch2.Iflytek.Framework;

import android.content.Context;
import android.os.Environment;

import com.obdalor.cn.R;

/**
 * Texts for the result codes of the request layer (ResponseParser: 12 network failure, 13
 * unreadable reply, 14 timeout, 15 reply without result) and the server, the service phone
 * number, and the app's storage paths.
 */
public class ErrorMessages {

    public static String servicePhone = "4000000000";

    public static String getErrorMessage(Context context, int errorCode) {
        switch (errorCode) {
            case 12:
                return context.getString(R.string.error_network);
            case 14:
                return context.getString(R.string.error_timeout);
            case 13:
            case 15:
                return context.getString(R.string.error_bad_reply);
            case 10002:
                return context.getString(R.string.error_logged_out);
            default:
                return context.getString(R.string.error_request_failed);
        }
    }

    /**
     * Maps an error code of the map services (geocoder) to the request layer's codes: 18xx are
     * connection errors (1802 a timeout), anything else counts as an unreadable answer.
     */
    public static int getErrorCategory(int rCode) {
        if (rCode == 1802) {
            return 14;
        }
        if (rCode >= 1800 && rCode < 1900) {
            return 12;
        }
        return 13;
    }

    /** Where the app keeps its files on external storage */
    public static class StoragePaths {
        public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        public static final String appDataDir = externalRoot + "/watch2";
        public static final String tempDir = appDataDir + "/temp";
        public static final String tempDirWithSlash = tempDir + "/";
        public static final String imageCacheDir = appDataDir + "/image";
        public static final String LOG_DIR = appDataDir + "/log";
    }
}

/*
 * Static helpers shared by the download flow. They build the download directory path, set file
 * permissions, launch the package installer, format byte counts, and map numeric result codes to
 * string resources. They also check storage and network readiness and toast the outcome.
 * checkSdAndNet produces the codes 801801, 900 or 0, which showAddedToast, checkAndShowToast,
 * showSdAndNetToast and isSdAndNetReady interpret.
 */
package com.iflytek.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.base.R;
import com.iflytek.util.system.NetworkUtil;
import com.iflytek.storage.StorageUtil;
import com.iflytek.util.ui.ToastUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * DownloadUtils define some utility functions common to download process
 */
public final class DownloadUtils {

    private DownloadUtils() {
    }

    /**
     * Appends a trailing-slash "download" folder to the external storage path, so callers can
     * concatenate a file name directly.
     */
    public static String getDownloadPath() {
        String dataPath;

        dataPath = StorageUtil.getExternalStoragePath();
        dataPath += "/download/";

        return dataPath;
    }

    public static void changeFileModel(String path) {
        try {
            // Runs chmod as a separate process and does not wait for it; any exception is caught
            // and ignored, so failure is invisible to callers.
            String command = "chmod 755 " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (Exception e) {
        }
    }

    public static void installApp(Context context, String filePath) {
        // Opens the file with the APK MIME type so the system installer handles it; the new-task
        // flag lets this start from a non-Activity context.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Examples: 0 gives "0" with no unit, 512 gives "512Bytes", 1536 gives "1.5K", and 3145728
     * gives "3M". Negative sizes fall into the bytes branch.
     */
    public static String getSize(long size) {
        if (size == 0) {
            return "0";
        }

        // The default-locale number format is used, so the decimal separator and grouping follow
        // the device locale; fractions are capped at two digits.
        NumberFormat nfbNumberFormat = NumberFormat.getInstance();
        DecimalFormat df = (DecimalFormat) nfbNumberFormat;
        df.setMaximumFractionDigits(2);
        if (size < 1024) {
            return size + "Bytes";
        }

        // 1024 * 1024 = 1048576 is computed in int arithmetic and fits without overflow.
        long size_temp = 1024 * 1024;
        if (size < size_temp) {
            double i = (double) size / 1024;
            return df.format(i) + "K";
        } else {
            double i = (double) size / size_temp;
            return df.format(i) + "M";
        }
    }

    public static String getDownloadErrorDescription(Context context, int errorCode) {
        // Any code from 1 to 699 yields the same general HTTP message; zero and larger codes fall
        // through to the exact-match switch.
        if (errorCode > 0 && errorCode < 700) {
            // part of http error
            return context.getString(R.string.http_error_general);
        }

        int resId;
        // Codes with no case here, including negative values, map to the unknown-error string.
        switch (errorCode) {
            case 0:
                resId = R.string.http_error_ok;
                break;
            case 801701:
                resId = R.string.http_error_bad_request;
                break;
            case 801702:
                resId = R.string.http_error_network_exception_retry;
                break;
            case 801703:
                resId = R.string.http_error_data;
                break;
            case 900:
                resId = R.string.http_error_network_exception;
                break;
            case 901:
                resId = R.string.http_error_exist_running_task;
                break;
            case 907:
                resId = R.string.download_finished;
                break;
            case 801801:
                resId = R.string.error_sdcard_invalid;
                break;
            case 801802:
                resId = R.string.http_error_space_not_enough;
                break;
            case 801803:
                resId = R.string.error_sdcard_read_only;
                break;
            case 801811:
                resId = R.string.http_error_file_name_invalid;
                break;
            case 801812:
                resId = R.string.http_error_file_not_found;
                break;
            case 801813:
                resId = R.string.http_error_file_is_empty;
                break;
            case 801814:
                resId = R.string.http_error_file_read_exception;
                break;
            case 801815:
                resId = R.string.http_error_file_write_exception;
                break;
            case 801816:
                resId = R.string.http_error_file_create_failed;
                break;
            default:
                resId = R.string.http_error_unknown;
        }
        return context.getString(resId);
    }

    public static String getDefaultDownloadTitle(Context context, int downloadType) {
        String title;
        switch (downloadType) {
            // Only type 3 has a specific title; every other type gets the unknown-type string.
            case 3:
                title = context.getString(R.string.downloadType_mmp_application);
                break;
            default:
                title = context.getString(R.string.downloadType_unknown);
        }
        return title;
    }

    public static int checkSdAndNet(Context context) {
        // Storage is checked before network, so when both are missing the result is 801801, not
        // 900.
        if (!StorageUtil.isExternalStorageMounted()) {
            return 801801;
        } else if (!NetworkUtil.isNetworkAvailable(context)) {
            return 900;
        }
        return 0;
    }

    /**
     * Returns false only for 900 and 801801. Code 907 passes a null text to the toast helper, and
     * every other code, including 0, shows the pending message.
     */
    public static boolean showAddedToast(Context context, int notifyType) {
        String toastText;
        boolean serviceAdded = true;
        switch (notifyType) {
            case 900:
                toastText = context.getString(R.string.http_error_network_exception);
                serviceAdded = false;
                break;
            case 801801:
                toastText = context.getString(R.string.error_sdcard_invalid);
                serviceAdded = false;
                break;
            case 907:
                toastText = null;
                break;
            default:
                toastText = context.getString(R.string.download_pending);
        }
        ToastUtil.showToast(context, toastText, false);
        return serviceAdded;
    }

    /**
     * When storage and network are ready, code 0 reaches the default branch, so this always shows
     * a toast, usually the pending one.
     */
    public static boolean checkAndShowToast(Context context) {
        int notifyType = checkSdAndNet(context);
        return showAddedToast(context, notifyType);
    }

    /**
     * Unlike checkAndShowToast, this shows nothing when ready and only toasts the failure codes.
     */
    public static boolean showSdAndNetToast(Context context) {
        int notifyType = checkSdAndNet(context);
        if (notifyType == 0)
            // storage and network are ready, nothing to show
            return true;
        else
            return showAddedToast(context, notifyType);
    }

    /**
     * Gives the same verdict that showAddedToast returns for a code, without showing anything.
     */
    public static boolean isSdAndNetReady(int notifyType) {
        if (notifyType == 900
                || notifyType == 801801)
            return false;
        else
            return true;
    }
}

package com.obsalin.watch2.Iflytek.Framework.constants;

import android.content.Context;

import com.obdalor.cn.R;

/**
 * Texts for the result codes of server requests, and the service hotline the error dialogs
 * offer. A code's text is the string resource "error_<code>"; codes without one get a general
 * "request failed" text.
 */
public class ErrorMessages {
    /** The customer-service number shown and dialled where the app says "call service". */
    public static final String servicePhone = "4000000000";

    /** Result codes of the request layer (see ResponseParser): I/O failure, bad reply, timeout. */
    private static final int NETWORK_ERROR = 12;
    private static final int BAD_REPLY = 13;
    private static final int TIMEOUT = 14;

    public static String getErrorMessage(Context context, int errorCode) {
        int resId = context.getResources().getIdentifier("error_" + errorCode, "string", context.getPackageName());
        return context.getString(resId != 0 ? resId : R.string.error_unknown);
    }

    /** Sorts a map search's result code (1000 is success; 18xx are network failures, 1802 a
     *  timeout) into the request layer's codes, so getErrorMessage can word it. */
    public static int getErrorCategory(int mapResultCode) {
        if (mapResultCode == 1802) {
            return TIMEOUT;
        }
        if (mapResultCode >= 1800 && mapResultCode < 1900) {
            return NETWORK_ERROR;
        }
        return BAD_REPLY;
    }
}

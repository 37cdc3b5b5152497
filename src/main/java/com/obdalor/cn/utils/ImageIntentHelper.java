package com.obdalor.cn.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Puts an image's uri and type on an intent for another app (crop, camera), granting it access. */
public class ImageIntentHelper {
    public static void setIntentDataAndType(Activity activity, Intent intent, String type, Uri uri, boolean writable) {
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (writable) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}

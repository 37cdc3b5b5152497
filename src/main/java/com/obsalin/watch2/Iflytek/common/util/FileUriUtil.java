/*
 * One static lookup: file Uris return their own path, and other Uris are queried through the
 * activity's content resolver.
 */
package com.obsalin.watch2.Iflytek.common.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked or recorded media Uri into a file path: a file Uri gives its path, a content Uri
 * the media store's data column; null when the path cannot be found.
 */
public class FileUriUtil {
    public static String getPath(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is requested; a null cursor or an empty result leaves path null.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            // Closed after the single read, whether or not a row was found.
            cursor.close();
        }
        return path;
    }
}

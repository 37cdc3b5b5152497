/*
 * Shows a system toast right away, using the long duration when the flag is true and the short one
 * otherwise.
 */
package com.iflytek.util.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(Context context, String text, boolean longDuration) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows short toasts; the resource and error variants build the text and hand it to the plain text
 * variant, which does the activity check and the display.
 */
package com.obsalin.watch2.Iflytek.common.toast;

import android.app.Activity;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.constants.ErrorMessages;

/** Short toasts: a text, or a failed request's title with the text of its result code. */
public class ToastUtils {
    public static void show(Activity activity, String text) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Activity activity, int resId) {
        if (activity != null) {
            show(activity, activity.getString(resId));
        }
    }

    public static void showError(Activity activity, int titleResId, int resultCode) {
        if (activity != null) {
            // Joins title, message and code: a title of Save with code 5 gives Save, a colon, the
            // message for 5, then [5].
            show(activity, activity.getString(titleResId) + ": "
                    + ErrorMessages.getErrorMessage(activity, resultCode) + " [" + resultCode + "]");
        }
    }
}

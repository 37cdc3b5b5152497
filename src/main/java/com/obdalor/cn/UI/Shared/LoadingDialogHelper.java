/*
 * Creates or reuses a LoadingDialog and shows it only while the activity is still alive; dismiss
 * hides it only when it is showing.
 */
package com.obdalor.cn.UI.Shared;

import android.app.Activity;

public class LoadingDialogHelper {
    public static LoadingDialog show(Activity activity, LoadingDialog dialog) {
        return show(activity, dialog, null, null);
    }

    /**
     * A null dialog is replaced by a new, non-cancelable one. The dialog is returned even when it
     * is not shown, so callers can keep it for dismiss.
     */
    public static LoadingDialog show(Activity activity, LoadingDialog dialog, int[] frames, String text) {
        if (dialog == null) {
            dialog = new LoadingDialog(activity, frames, text);
            dialog.setCancelable(false);
        }
        if (activity != null && !activity.isFinishing()) dialog.show();
        return dialog;
    }

    public static void dismiss(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

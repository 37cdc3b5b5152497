/*
 * Builds AlertDialogs through one general method that the two shortcuts fill in; a null button
 * label leaves that button out, and any listener may be null.
 */
package com.iflytek.util.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The download dialogs: a message with one or two buttons.
 */
public class DialogUtils {

    public static Dialog createDialog(Context context, String title, String message,
            DialogInterface.OnClickListener okListener, String ok,
            DialogInterface.OnClickListener cancelListener, String cancel,
            DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setOnCancelListener(onCancel);
        // A null label skips the button entirely, even when a listener is given.
        if (ok != null) {
            builder.setPositiveButton(ok, okListener);
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel, cancelListener);
        }
        // create builds the dialog without showing it; the caller still has to show it.
        return builder.create();
    }

    public static Dialog createButtonDialog(Context context, String title, String message,
            DialogInterface.OnClickListener listener, String button, DialogInterface.OnCancelListener onCancel) {
        // Only the positive button is set; onCancel still fires when the dialog is cancelled, for
        // example by the back key.
        return createDialog(context, title, message, listener, button, null, null, onCancel);
    }

    public static Dialog createSingleButtonDialog(Context context, String title, String message, String button) {
        // With a null listener, the button only dismisses the dialog, as AlertDialog buttons do
        // after a click.
        return createDialog(context, title, message, null, button, null, null, null);
    }
}

/*
 * Single hook a display uses to have a prepared Dialog shown.
 */
package com.iflytek.download.display;

import android.app.Dialog;

/**
 * Shows the dialogs of a download display.
 */
public interface DialogHandler {
    void showDialog(Dialog dialog);
}

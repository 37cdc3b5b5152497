package com.obdalor.cn.UI.Shared.pickerview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

/** A built picker: its wheels in a dialog with a cancel and a confirm button. */
public class PickerDialog {
    private final View content;
    private final Runnable onConfirm;
    private final String cancelText;
    private final String confirmText;
    private final int cancelColor;
    private final int confirmColor;
    private final int titleSize;

    PickerDialog(View content, Runnable onConfirm, String cancelText, String confirmText,
                 int cancelColor, int confirmColor, int titleSize) {
        this.content = content;
        this.onConfirm = onConfirm;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.cancelColor = cancelColor;
        this.confirmColor = confirmColor;
        this.titleSize = titleSize;
    }

    public void show(Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.run();
                    }
                })
                .show();
        style(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), cancelColor);
        style(dialog.getButton(AlertDialog.BUTTON_POSITIVE), confirmColor);
    }

    private void style(Button button, int color) {
        if (button == null) {
            return;
        }
        button.setTextColor(color);
        if (titleSize > 0) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        }
    }
}

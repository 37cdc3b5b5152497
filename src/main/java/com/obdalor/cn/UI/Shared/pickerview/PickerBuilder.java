package com.obdalor.cn.UI.Shared.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/** What the date and option picker builders share: button texts, colours and sizes. */
public abstract class PickerBuilder<T extends PickerBuilder<T>> {
    protected final Context context;
    protected String cancelText = "Cancel";
    protected String confirmText = "OK";
    protected int cancelColor = Color.GRAY;
    protected int confirmColor = Color.BLACK;
    protected int titleSize;
    protected int contentSize;

    protected PickerBuilder(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setCancelText(String text) {
        cancelText = text;
        return self();
    }

    public T setConfirmText(String text) {
        confirmText = text;
        return self();
    }

    public T setTitleSize(int size) {
        titleSize = size;
        return self();
    }

    public T setContentSize(int size) {
        contentSize = size;
        return self();
    }

    public T setCancelColor(int color) {
        cancelColor = color;
        return self();
    }

    public T setConfirmColor(int color) {
        confirmColor = color;
        return self();
    }

    protected NumberPicker addWheel(LinearLayout row, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    protected PickerDialog dialog(LinearLayout row, Runnable onConfirm) {
        return new PickerDialog(row, onConfirm, cancelText, confirmText, cancelColor, confirmColor, titleSize);
    }
}

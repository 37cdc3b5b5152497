package com.obdalor.cn.UI.Shared.pickerview.builder.option;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.obdalor.cn.UI.Shared.pickerview.PickerBuilder;
import com.obdalor.cn.UI.Shared.pickerview.PickerDialog;

/**
 * Builds the body-temperature picker: whole degrees 35..42 on the left wheel, tenths on the
 * right. The listener gets both wheels and the value as text ("37.3").
 */
public class OptionPickerBuilder extends PickerBuilder<OptionPickerBuilder> {
    public interface OnOptionSelectedListener {
        void onOptionSelected(int left, int right, String value);
    }

    private static final int MIN_DEGREES = 35;
    private static final int MAX_DEGREES = 42;

    private final OnOptionSelectedListener listener;
    private float defaultValue = 37.3f;

    public OptionPickerBuilder(Context context, OnOptionSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    public OptionPickerBuilder setDefaultValue(Float value) {
        if (value != null) {
            defaultValue = value;
        }
        return this;
    }

    public PickerDialog build() {
        LinearLayout row = new LinearLayout(context);
        int tenths = Math.round(defaultValue * 10);
        final NumberPicker left = addWheel(row, MIN_DEGREES, MAX_DEGREES, tenths / 10);
        final NumberPicker right = addWheel(row, 0, 9, tenths % 10);
        return dialog(row, new Runnable() {
            @Override
            public void run() {
                listener.onOptionSelected(left.getValue(), right.getValue(), left.getValue() + "." + right.getValue());
            }
        });
    }
}

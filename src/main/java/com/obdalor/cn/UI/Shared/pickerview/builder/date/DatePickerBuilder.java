package com.obdalor.cn.UI.Shared.pickerview.builder.date;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.obdalor.cn.UI.Shared.pickerview.PickerBuilder;
import com.obdalor.cn.UI.Shared.pickerview.PickerDialog;

import java.util.Calendar;
import java.util.Locale;

/**
 * Builds a year / month / day picker. The listener gets the chosen day (month 1-based) and the
 * same day as "yyyy-MM-dd"; setSelectedDate takes that format too.
 */
public class DatePickerBuilder extends PickerBuilder<DatePickerBuilder> {
    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day, String date);
    }

    private final OnDateSelectedListener listener;
    private int startYear = 1900;
    private int endYear = 2100;
    private final Calendar selected = Calendar.getInstance();

    public DatePickerBuilder(Context context, OnDateSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    public DatePickerBuilder setStartYear(int year) {
        startYear = year;
        return this;
    }

    public DatePickerBuilder setEndYear(int year) {
        endYear = year;
        return this;
    }

    /** The day shown first, as "yyyy-MM-dd"; text of another form leaves today. */
    public DatePickerBuilder setSelectedDate(String date) {
        String[] parts = date == null ? new String[0] : date.trim().split("-");
        if (parts.length == 3) {
            try {
                selected.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            } catch (NumberFormatException e) {
                // not a date: keep today
            }
        }
        return this;
    }

    public PickerDialog build() {
        LinearLayout row = new LinearLayout(context);
        final NumberPicker year = addWheel(row, startYear, endYear, selected.get(Calendar.YEAR));
        final NumberPicker month = addWheel(row, 1, 12, selected.get(Calendar.MONTH) + 1);
        final NumberPicker day = addWheel(row, 1, 31, selected.get(Calendar.DAY_OF_MONTH));
        NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar c = Calendar.getInstance();
                c.set(year.getValue(), month.getValue() - 1, 1);
                day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        };
        year.setOnValueChangedListener(fitDays);
        month.setOnValueChangedListener(fitDays);
        fitDays.onValueChange(year, 0, year.getValue());
        return dialog(row, new Runnable() {
            @Override
            public void run() {
                String date = String.format(Locale.US, "%04d-%02d-%02d", year.getValue(), month.getValue(), day.getValue());
                listener.onDateSelected(year.getValue(), month.getValue(), day.getValue(), date);
            }
        });
    }
}

/*
 * Maps wheel indexes to the integer range by offsetting from minValue. Out-of-range indexes give
 * null text.
 */
package com.obdalor.cn.UI.CustomView.WheelView.adapters;

import android.content.Context;

/** The numbers minValue..maxValue (both included) as wheel items; item 0 is minValue. */
public class NumericWheelAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        // Both ends count, so 0..59 gives 60 items.
        return maxValue - minValue + 1;
    }

    /** Two digits at least, as times and dates show them (08, 2024). */
    public String getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // Indexes map to minValue + index, zero-padded to two characters. 5 gives "05", while 123
        // stays "123".
        return String.format("%02d", minValue + index);
    }
}

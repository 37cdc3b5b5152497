/*
 * Maps a person's sex to the integer codes 0, 1 and 2 and to localized display strings.
 */
package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.Context;

import com.obdalor.cn.R;

/**
 * 性别
 */
public enum Sex {
    Unknown(0), Man(1), Woman(2);
    private int value;

    Sex(int value) {
        this.value = value;
    }

    /**
     * Any value other than Man or Woman shows the unknown string.
     */
    public String toString(Context context) {
        switch (this) {
            case Man:
                return context.getString(R.string.sex_man);
            case Woman:
                return context.getString(R.string.sex_woman);
            default:
                return context.getString(R.string.sex_unknown);
        }
    }

    public String toIntString() {
        return String.valueOf(value);
    }

    public int toIntValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String). Any code other than 1 or 2, such as 7 or -1, maps to
     * Unknown.
     */
    public static Sex valueOf(int value) {
        switch (value) {
            case 1:
                return Man;
            case 2:
                return Woman;
            default:
                return Unknown;
        }
    }
}

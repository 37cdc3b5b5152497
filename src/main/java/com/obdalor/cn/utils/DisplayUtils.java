package com.obdalor.cn.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to screen pixels, rounded to the nearest pixel.
 */
public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dipToPx(Context context, int dip) {
        return dpToPx(context, (float) dip);
    }
}

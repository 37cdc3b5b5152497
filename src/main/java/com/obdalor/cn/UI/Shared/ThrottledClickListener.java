/*
 * Passes a click on to onThrottledClick only when more than 1000 ms have passed since the last
 * accepted click.
 */
package com.obdalor.cn.UI.Shared;

import android.view.View;

import java.util.Calendar;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    @Override
    public void onClick(View v) {
        long currentClickTime = Calendar.getInstance().getTimeInMillis();
        // The gap must be strictly greater: after a click accepted at 5,000 ms, one at 6,000 is
        // dropped and one at 6,001 passes. Dropped clicks do not reset the timer.
        if ((currentClickTime - lastClickTime) > 1000) {
            lastClickTime = currentClickTime;
            onThrottledClick(v);
        }
    }
    abstract public void onThrottledClick(View v);
}

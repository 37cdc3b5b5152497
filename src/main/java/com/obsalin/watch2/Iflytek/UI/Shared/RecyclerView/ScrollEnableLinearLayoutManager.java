/*
 * LinearLayoutManager variant whose canScrollVertically always returns false, so a RecyclerView
 * using it never scrolls vertically.
 */
package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.support.v7.widget.LinearLayoutManager;

public class ScrollEnableLinearLayoutManager extends LinearLayoutManager {
    @Override
    public boolean canScrollVertically() {
        return false;
    }

    protected ScrollEnableLinearLayoutManager() {
        super(null);
    }
}

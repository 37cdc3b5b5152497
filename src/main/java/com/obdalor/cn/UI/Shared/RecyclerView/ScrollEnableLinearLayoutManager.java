/*
 * Linear layout manager whose canScrollVertically always returns false, so a RecyclerView using it
 * does not scroll its rows vertically.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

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

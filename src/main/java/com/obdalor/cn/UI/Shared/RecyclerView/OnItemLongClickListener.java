/*
 * Shared by list adapters to report item long-presses to their screen.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.view.View;

/** Called when a list item is long-pressed; returns true when the press was consumed. */
public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position);
}

/*
 * Shared by list adapters to report item taps to their screen.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.view.View;

/** Called when a list item is tapped; position is the item's adapter position. */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}

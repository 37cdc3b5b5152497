/*
 * The view passed is the tapped child, not the whole item.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.view.View;

/** Called when a view inside a list item is tapped; position is the item's adapter position. */
public interface OnItemChildClickListener {
    void onItemChildClick(View view, int position);
}

/*
 * The position passed is the position of the item whose button was tapped.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.view.View;

/** Called when a button of a list item (agree, refuse) is tapped. */
public interface OnButtonClickListener {
    void onButtonClick(View view, int position);
}

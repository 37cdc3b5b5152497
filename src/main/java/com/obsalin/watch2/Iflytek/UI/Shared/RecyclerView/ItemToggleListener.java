/*
 * Both methods are empty defaults, so an implementation overrides only what it handles; with no
 * abstract method, a lambda cannot implement it.
 */
package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

import android.view.View;

/** Told when an item's switch is toggled, or an item's action button is tapped. A listener
 *  overrides the one it serves. */
public interface ItemToggleListener {
    default void onItemToggle(View view, int position) {
    }

    default void onItemAction(View view, int position) {
    }
}

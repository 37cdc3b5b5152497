/*
 * Uses the default item animations but turns off change animations, so change updates rebind rows
 * in place.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.support.v7.widget.DefaultItemAnimator;

/** The item animator of the app's lists: the default one, with change animations off so a
 *  toggled row does not flash. */
public class RecyclerItemAnimator extends DefaultItemAnimator {
    public RecyclerItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}

/*
 * Holds an activity and a view tree inflated from a layout resource so that subclasses can look up
 * child views; inflate must run before findView, which throws while no root view exists.
 */
package com.ec.module.countrycodemodule;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.view.View;

public class BaseLayoutHolder {
    private Activity activity;
    private View rootView;

    public BaseLayoutHolder(Activity activity) {
        this.activity = activity;
    }

    public void inflate(@LayoutRes int layoutId) {
        rootView = View.inflate(activity, layoutId, null);
    }

    public View findView(int viewId) {
        if (rootView == null)
            throw new RuntimeException("rootView is not attach");
        return rootView.findViewById(viewId);
    }

    public View getRootView() {
        return rootView;
    }

    public Activity getActivity() {
        return activity;
    }
}

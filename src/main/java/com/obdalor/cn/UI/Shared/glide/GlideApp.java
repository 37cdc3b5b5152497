/*
 * A static holder that cannot be created, forwarding an Activity straight to Glide.with for that
 * activity's lifecycle.
 */
package com.obdalor.cn.UI.Shared.glide;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/** The app's Glide entry point, as Glide's generated API names it. */
public final class GlideApp {
    private GlideApp() {
    }

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }
}

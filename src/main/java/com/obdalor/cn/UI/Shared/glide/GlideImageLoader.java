/*
 * Forwards a Context to Glide.with and returns its RequestManager, which ties requests to that
 * context.
 */
package com.obdalor.cn.UI.Shared.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/** Entry point of the app's image loading: Glide's request manager for a context. */
public class GlideImageLoader {
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}

/*
 * Glide runs this transformation on loaded bitmaps. equals, hashCode and updateDiskCacheKey let
 * Glide tell its cached output apart from other transformations. All instances are treated as the
 * same transformation.
 */
package com.obdalor.cn.UI.Shared.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Crops a loaded image to a circle (for round icons). */
public class GlideCircleTarget extends BitmapTransformation {
    /**
     * These fixed bytes feed the disk cache key. They must change if the transformation's output
     * ever changes, or old cached bitmaps will be reused.
     */
    private static final byte[] ID_BYTES =
            "com.obdalor.cn.UI.Shared.glide.GlideCircleTarget".getBytes(Charset.forName("UTF-8"));

    public GlideCircleTarget(Context context) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The bitmap is circle-cropped to the requested output size, and Glide's bitmap pool is
        // used for the new bitmap.
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance is equal, and hashCode is a constant, so any two requests with this
        // transformation share memory cache keys.
        return o instanceof GlideCircleTarget;
    }

    @Override
    public int hashCode() {
        return GlideCircleTarget.class.getName().hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Only the fixed ID is written, because the output depends on nothing else.
        messageDigest.update(ID_BYTES);
    }
}

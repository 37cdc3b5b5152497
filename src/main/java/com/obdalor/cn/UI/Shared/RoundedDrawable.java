/*
 * Wraps another drawable and draws it clipped to a rounded rectangle. Nearly every Drawable call
 * is forwarded to the wrapped drawable, with neutral defaults when nothing is wrapped. Invalidate
 * and schedule requests from the wrapped drawable are passed on to this drawable's own callback,
 * with this as the source. setDrawable moves the callback from the old drawable to the new one,
 * and setRadius sets the corner radius used when draw builds the clip path.
 */
package com.obdalor.cn.UI.Shared;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.StateSet;

public class RoundedDrawable extends Drawable implements Drawable.Callback {

    private Drawable wrapped;
    /**
     * Cached clip shape; clipRect records the size the path was built for.
     */
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();
    /**
     * Corner radius in canvas units, the same on both axes.
     */
    private int radius;

    public RoundedDrawable(Drawable drawable) {
        setDrawable(drawable);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        int w = bounds.width();
        int h = bounds.height();

        // The path is rebuilt only when the size changes, not on every frame. Because clipRect
        // starts at 0 by 0, the first draw of a non-empty size always builds it. For bounds of 200
        // by 100 and a radius of 16, the path is a 200 by 100 rectangle with 16-unit corners.
        if (w != clipRect.width() || h != clipRect.height()) {
            clipRect.set(0, 0, w, h);
            clipPath.reset();
            clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
        }

        if (wrapped != null) {
            // Nothing is drawn for an empty area. save and restore stop the clip from affecting
            // later drawing on the same canvas.
            if (w > 0 && h > 0) {
                canvas.save();
                canvas.clipPath(clipPath);
                wrapped.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (wrapped != null) {
            // The wrapped drawable always takes the same bounds as this one; bounds reach it only
            // here, not in setDrawable.
            wrapped.setBounds(bounds);
        }
    }

    @Override
    public void setChangingConfigurations(int configs) {
        if (wrapped != null) {
            wrapped.setChangingConfigurations(configs);
        }
    }

    @Override
    public int getChangingConfigurations() {
        // Returns 0 when nothing is wrapped, meaning no configuration changes are declared.
        return wrapped != null ? wrapped.getChangingConfigurations() : 0;
    }

    @Override
    public void setDither(boolean dither) {
        if (wrapped != null) {
            wrapped.setDither(dither);
        }
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        if (wrapped != null) {
            wrapped.setFilterBitmap(filter);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (wrapped != null) {
            wrapped.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (wrapped != null) {
            wrapped.setColorFilter(colorFilter);
        }
    }

    @Override
    public boolean isStateful() {
        return wrapped != null && wrapped.isStateful();
    }

    @Override
    public boolean setState(@NonNull int[] stateSet) {
        return wrapped != null && wrapped.setState(stateSet);
    }

    @NonNull
    @Override
    public int[] getState() {
        // StateSet.WILD_CARD is the empty state array, used when nothing is wrapped.
        return wrapped != null ? wrapped.getState() : StateSet.WILD_CARD;
    }

    @Override
    public void jumpToCurrentState() {
        if (wrapped != null) {
            DrawableCompat.jumpToCurrentState(wrapped);
        }
    }

    @NonNull
    @Override
    public Drawable getCurrent() {
        // Returns this when nothing is wrapped, so callers always get a non-null drawable.
        return wrapped != null ? wrapped.getCurrent() : this;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Uses a bitwise | after a short-circuit &&. super runs first in every case, and the
        // result is true if either this drawable or the wrapped one changed.
        return ((wrapped != null && wrapped.setVisible(visible, restart)) | changed);
    }

    @Override
    public int getOpacity() {
        // With nothing wrapped, nothing is drawn, so the drawable reports itself as transparent.
        return wrapped != null ? wrapped.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public Region getTransparentRegion() {
        return wrapped != null ? wrapped.getTransparentRegion() : null;
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is the Drawable convention for having no intrinsic size.
        return wrapped != null ? wrapped.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped != null ? wrapped.getIntrinsicHeight() : -1;
    }

    @Override
    public int getMinimumWidth() {
        return wrapped != null ? wrapped.getMinimumWidth() : 0;
    }

    @Override
    public int getMinimumHeight() {
        return wrapped != null ? wrapped.getMinimumHeight() : 0;
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        return wrapped != null && wrapped.getPadding(padding);
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        // Passes this drawable, not the wrapped one, because the host view accepts invalidations
        // only for drawables it knows; without this, animated wrapped drawables would not redraw.
        final Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        // Scheduling takes the same route, so the frame callbacks of animated drawables reach the
        // host.
        final Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The level passes through, and the result tells the framework whether a redraw is needed.
        return wrapped != null && wrapped.setLevel(level);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        if (wrapped != null) {
            DrawableCompat.setAutoMirrored(wrapped, mirrored);
        }
    }

    @Override
    public boolean isAutoMirrored() {
        return wrapped != null && DrawableCompat.isAutoMirrored(wrapped);
    }

    @Override
    public void setTint(@ColorInt int tintColor) {
        if (wrapped != null) {
            DrawableCompat.setTint(wrapped, tintColor);
        }
    }

    @Override
    public void setTintList(ColorStateList tint) {
        if (wrapped != null) {
            DrawableCompat.setTintList(wrapped, tint);
        }
    }

    @Override
    public void setTintMode(@NonNull PorterDuff.Mode tintMode) {
        if (wrapped != null) {
            DrawableCompat.setTintMode(wrapped, tintMode);
        }
    }

    @Override
    public void setHotspot(float x, float y) {
        if (wrapped != null) {
            DrawableCompat.setHotspot(wrapped, x, y);
        }
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        if (wrapped != null) {
            DrawableCompat.setHotspotBounds(wrapped, left, top, right, bottom);
        }
    }

    /**
     * Removes this drawable as the old drawable's callback so the old one can no longer trigger
     * redraws here, attaches it to the new drawable, and then requests a redraw.
     */
    public void setDrawable(Drawable drawable) {
        if (wrapped != null) {
            wrapped.setCallback(null);
        }

        wrapped = drawable;

        if (drawable != null) {
            drawable.setCallback(this);
        }

        invalidateSelf();
    }

    /**
     * Stores the new radius and requests a redraw.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidateSelf();
    }
}

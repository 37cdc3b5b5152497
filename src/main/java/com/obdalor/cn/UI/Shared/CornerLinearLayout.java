/*
 * Linear layout with rounded corners: onDraw clips the canvas to a rounded rectangle matching the
 * current size, and every background is wrapped in a RoundedDrawable with the same radius.
 * setRadius stores the radius and passes it to a wrapped background, but the clip path is only
 * rebuilt in onSizeChanged.
 */
package com.obdalor.cn.UI.Shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CornerLinearLayout extends LinearLayout {
    private int radius;
    private Path clipPath;
    private RectF clipBounds;

    public CornerLinearLayout(Context context) {
        super(context);
    }

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRadius(int radius) {
        this.radius = radius;

        Drawable backgroundDrawable = getBackground();
        if (backgroundDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) backgroundDrawable).setRadius(radius);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With radius 0, no clip path is built and drawing is unclipped; a radius set after the
        // last size change does not reach the clip until the size changes again.
        if (radius > 0) {
            if (clipBounds == null) {
                clipBounds = new RectF(0, 0, w, h);
            } else {
                clipBounds.set(0, 0, w, h);
            }

            clipPath = new Path();
            clipPath.addRoundRect(clipBounds, radius, radius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipPath != null) {
            // The clip stays on the canvas for everything drawn on it afterwards, including the
            // superclass drawing below.
            canvas.clipPath(clipPath);
        }

        super.onDraw(canvas);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // The wrapper takes the radius that is current now; a later setRadius updates it through
        // the instanceof check there.
        RoundedDrawable drawable = new RoundedDrawable(background);
        drawable.setRadius(radius);
        super.setBackgroundDrawable(drawable);
    }
}

/*
 * Draws the image through a clip path that is rebuilt on every draw from the current size, the
 * type and the radius. The radius is kept in pixels. The setters change it or the type, then
 * invalidate so the next draw uses the new shape.
 */
package com.obdalor.cn.UI.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view with rounded corners (borderRadius dp, 10 dp unless set), or, after
 * setTypeRound(TYPE_CIRCLE), inside a circle.
 */
public class RoundImageView extends AppCompatImageView {
    /**
     * The path and rectangle are reused so that onDraw allocates nothing.
     */
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUND = 1;

    private float radius;
    private int type = TYPE_ROUND;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ten dp is turned into pixels with the display density. At density 3 that gives a 30 px
        // corner.
        radius = 10 * context.getResources().getDisplayMetrics().density;
    }

    public void setBorderRadius(int radiusDp) {
        radius = radiusDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setTypeRound(int type) {
        this.type = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        // Any type other than TYPE_CIRCLE, including an unknown value, draws rounded corners.
        if (type == TYPE_CIRCLE) {
            clip.addCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, Path.Direction.CW);
        } else {
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        }
        // Restoring to the saved count removes the clip once the image has been drawn.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

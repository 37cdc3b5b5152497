/*
 * Each draw computes a centred square frame from the current view size. It paints four translucent
 * rectangles around the frame and then strokes the frame's outline. Nothing is cached between
 * draws, so a size change takes effect on the next invalidate.
 */
package com.obdalor.cn.UI.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The QR scanner's overlay: the camera preview is dimmed outside a centred square frame, and
 * the frame is outlined. drawViewfinder redraws it.
 */
public class ViewfinderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The frame is 5/8 of the shorter side, using integer arithmetic. On a 1080×1920 view,
        // side = 675, which gives left 202, top 622, right 877 and bottom 1297.
        int side = Math.min(width, height) * 5 / 8;
        frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // The four bands are top, left, right and bottom. They cover everything except the frame
        // without overlapping, so the tint is even.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The outline is 2 dp wide, converted to pixels at draw time.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF00CC66);
        canvas.drawRect(frame, paint);
    }
}

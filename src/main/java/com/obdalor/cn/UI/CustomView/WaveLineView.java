/*
 * A self-rescheduling Runnable advances the phase and invalidates while running is true. onDraw
 * turns the phase into a sine path across the width. stopAnim and detaching both clear the flag
 * and the pending callback.
 */
package com.obdalor.cn.UI.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A moving sine line shown while a call's audio is live; startAnim/stopAnim run and halt it. */
public class WaveLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float phase;
    private boolean running;

    /**
     * Each tick adds 0.3 rad to the phase and reposts itself after 40 ms, roughly 7.5 rad per
     * second.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                phase += 0.3f;
                invalidate();
                postDelayed(this, 40);
            }
        }
    };

    public WaveLineView(Context context) {
        this(context, null);
    }

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
    }

    public void startAnim() {
        // The guard keeps a second call from posting another loop, which would double the
        // animation speed.
        if (!running) {
            running = true;
            post(tick);
        }
    }

    public void stopAnim() {
        running = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is stopped on detach so the posted callback does not keep running for a
        // view that is off screen.
        stopAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        float mid = getHeight() / 2f;
        // When stopped, the amplitude is zero and the line is drawn flat through the middle.
        float amplitude = running ? getHeight() / 3f : 0;
        path.reset();
        path.moveTo(0, mid);
        for (int x = 0; x <= w; x += 4) {
            // The line is sampled every 4 px with a wavelength of half the width, so two full
            // waves span the view. Math.max keeps the divisor at least 1 for widths below 2.
            path.lineTo(x, mid + amplitude * (float) Math.sin(x * 2 * Math.PI / Math.max(w / 2, 1) + phase));
        }
        canvas.drawPath(path, paint);
    }
}

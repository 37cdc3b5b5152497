/*
 * Draws a ring gauge: a fixed 260-degree background arc and a progress arc over it whose sweep is
 * proportional to currentProgress / totalValue. Values come from XML attributes in the constructor
 * or from the setters. Every accepted change goes through startAnimation, which animates
 * progressSweep from its present value to the new target and redraws on each frame. onSizeChanged
 * sets the radius, builds the paint and starts the first animation, and onDraw only reads
 * progressSweep, radius and the colors.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obdalor.cn.R;

public class CircleProgressBarView extends View {

    /**
     * Denominator for the sweep; while it is 0 or negative, startAnimation does nothing and the
     * progress arc never appears.
     */
    private int totalValue; // 总值

    private int currentProgress; // 当前进度

    private int baseColor; // 进度条颜色

    /**
     * Used by onDraw as the color of the background arc, not of any text.
     */
    private int textColor; // 底环颜色

    private int radius; // 半径

    private int strokeWidth = 4; // 线宽

    private int viewWidth, viewHeight; // view宽高

    private Paint paint; // 画笔

    private AnimatorSet animatorSet;

    private float progressSweep = 0; // 进度条畅动角度

    /**
     * Integer target angle from 0 to 260, computed by startAnimation.
     */
    private int targetSweep;

    private int pendingValue = 0;

    public CircleProgressBarView(Context context) {
        this(context, null);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray mArray = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.CircleProgressBarView, defStyleAttr, 0);

        // getIndexCount only counts attributes actually set in XML or the style, so fields whose
        // attribute is absent keep their Java defaults (0 for the values and colors, 4 for
        // strokeWidth).
        int num = mArray.getIndexCount(); // 获取自定义属性的数量
        for (int i = 0; i < num; i++) {
            int attr = mArray.getIndex(i);
            // 属性在 styleable 数组中的下标
            switch (attr) {
                // Each case value is a position in R.styleable.CircleProgressBarView, so this
                // mapping depends on the order in which the attributes are declared there.
                case 2:
                    currentProgress = mArray.getInt(attr, 0);
                    break;
                case 4:
                    totalValue = mArray.getInt(attr, 0);
                    break;
                case 0:
                    baseColor = mArray.getColor(attr, 0xFFFFFF00);
                    break;
                case 3:
                    textColor = mArray.getColor(attr, 0xFF888888);
                    break;
                case 1:
                    strokeWidth = (int) mArray.getDimension(attr, 4);
                    break;
                default:
                    break;
            }
        }
    }

    public int getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(int totalValue) {

        // Only positive values that differ from the current total are taken; currentProgress is
        // left as it is.
        if (totalValue > 0 && totalValue != this.totalValue) {
            this.totalValue = totalValue;
            startAnimation(1000);
        }

    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {

        // Negative and unchanged values are ignored, and values above the total are clamped; for
        // example, with total 10, setting 15 stores 10 and animates to the full 260 degrees.
        if (currentProgress != this.currentProgress && currentProgress >= 0) {
            if (currentProgress > totalValue) {
                this.currentProgress = totalValue;
            } else {
                this.currentProgress = currentProgress;
            }

            startAnimation(1000);
        }

    }

    public int getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setProgressAndTotal(int progress, int total) {

        if (total > 0 && progress >= 0) {
            // When progress is at or above total, progress is stored as total, so the arc is full;
            // for example, (12, 10) stores 10 of 10.
            if (total > progress) {
                this.totalValue = total;
                this.currentProgress = progress;

            } else {

                this.totalValue = total;
                this.currentProgress = total;
            }

            startAnimation(1000);
        }

    }

    /**
     * 测量
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        if (w < h) {
            // The radius is half the shorter side less a 10 px margin, and the division is an int
            // division; for example, w=200 and h=301 give 100-10=90.
            radius = Float.valueOf(w / 2).intValue() - 10;
        } else {
            radius = Float.valueOf(h / 2).intValue() - 10;
        }
        // The paint and the animator set are rebuilt on every size change, before the first
        // animation is started.
        initPaint();

        startAnimation(2000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save(); // 保存画布
        // 将位置移动画布坐标系中心，（0,0）点既为该圆环的圆心
        canvas.translate(viewWidth / 2, viewHeight / 2);

        paint.setColor(textColor);

        RectF oval1 = new RectF(-radius, -radius, radius, radius);
        // Angles run clockwise from 3 o'clock, so 140 plus 260 ends at 40 and leaves a 100-degree
        // gap centred at the bottom.
        canvas.drawArc(oval1, 140, 260, false, paint);

        paint.setColor(baseColor);

        // At zero sweep no progress arc is drawn, only the background ring.
        if (progressSweep > 0) {
            canvas.drawArc(oval1, 140, progressSweep, false, paint);
        }

    }

    private void initPaint() {
        animatorSet = new AnimatorSet();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 锯齿不均匀的问题
        paint.setStyle(Paint.Style.STROKE); // 设置画笔的模式，这里设置空心
        paint.setStrokeWidth(strokeWidth); // 画笔宽度
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true); // 抗锯齿
    }

    private void startAnimation(long durationTime) {

        if (totalValue > 0) {

            // The target is an integer degree count; for example, progress 3 of total 7 gives
            // 3*260/7 = 780/7 = 111.
            targetSweep = currentProgress * 260 / totalValue;

            // A zero target jumps the arc to 0 at once instead of animating it back down.
            if (targetSweep == 0) {
                progressSweep = 0;
            }

            // The animation starts from the current on-screen sweep, so a change made
            // mid-animation continues smoothly from where the arc is.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat((float) progressSweep, (float) targetSweep);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progressSweep = (Float) animation.getAnimatedValue();
                    // postInvalidate schedules onDraw, which reads the progressSweep just stored.
                    postInvalidate();
                }
            });

            // Any running set is cancelled and a fresh AnimatorSet plays only the new animator.
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            animatorSet = new AnimatorSet();
            animatorSet.setDuration(durationTime);
            animatorSet.play(valueAnimator);

            animatorSet.start();
        }
    }

}

/*
 * Draws an animated pie chart of TargetCompleteDetailInfo points: each slice takes its color from
 * the item's color string and its angle from the item's share of the total. A white inner circle
 * shows the total as text. onMeasure fixes radius and arcBounds, and onSizeChanged creates the
 * paints and starts the animation. setTargetCompleteDetailInfoList replaces the list, recomputes
 * totalPoints and restarts the animation. A ValueAnimator moves sweepProgress from 0 to 360 over
 * 500 ms and invalidates on each step, so onDraw reveals the slices clockwise in list order.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Model.Habit.TargetCompleteDetailInfo;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {

    private Paint fillPaint;
    private Paint textPaint;
    /**
     * Starts empty rather than null; the setter stores the caller's list itself.
     */
    private List<TargetCompleteDetailInfo> infoList = new ArrayList<>();
    /**
     * The preferred radius, used to size a non-exact measure.
     */
    private static final int PREFERRED_RADIUS = 200;
    private int radius = PREFERRED_RADIUS;
    private float sweepProgress;
    private RectF arcBounds;
    /**
     * Field initializers run in textual order, so infoList is already the empty list here and this
     * yields 0.
     */
    private int totalPoints = getSum();

    public List<TargetCompleteDetailInfo> getTargetCompleteDetailInfoList() {
        return infoList;
    }

    /**
     * 外部调用刷新数据 内部会自动刷新饼形图
     */
    public void setTargetCompleteDetailInfoList(List<TargetCompleteDetailInfo> pieChartDatas) {
        // An equal list (same elements in order) causes no recomputation and no new animation.
        if (!pieChartDatas.equals(getTargetCompleteDetailInfoList())) {
            this.infoList = pieChartDatas;
            totalPoints = getSum();
            refreshChart();
        }
    }

    /**
     * 获取当前数据总积分
     */
    private int getSum() {
        // Adds up every item's points; for example 30, 50 and 20 give 100.
        int totalPoints = 0;
        if (!infoList.isEmpty()) {
            for (TargetCompleteDetailInfo detailInfo : infoList) {
                totalPoints += detailInfo.getPoints();
            }
        }
        return totalPoints;
    }

    /**
     * 必须的构造方法
     */
    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 为了自定义View可以在XMl中控制尺寸,因此必须方法onMeasure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        int height;

        //wrap_content
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else {
            // For wrap_content the size is the diameter plus padding. With the preferred radius 200
            // that is 400 px plus padding.
            width = getPaddingLeft() + getPaddingRight() + PREFERRED_RADIUS * 2;
            if (widthSpecMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSpecSize);
            }
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else {
            height = PREFERRED_RADIUS * 2 + getPaddingTop() + getPaddingBottom();
            if (heightSpecMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSpecSize);
            }
        }

        setMeasuredDimension(width, height);

        // Half the smaller content dimension; for example 500x400 with 10 px padding on every side
        // leaves 480x380, so the radius is 190.
        radius = (int)(Math.min(width - getPaddingLeft() - getPaddingRight()
                ,height - getPaddingTop() - getPaddingBottom()) * 1f / 2);

        // The bounds are centered on the origin because onDraw moves the canvas origin to the
        // content center.
        arcBounds = new RectF(-radius, -radius, radius, radius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Paints are first created here, so drawing relies on a size change having happened.
        initPaints();
        startAnimation();
    }

    /**
     * 重写onDraw()
     *
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //平移画布(画布的中心点移到PieChartView的中心点)
        canvas.translate(
                (getWidth() + getPaddingLeft() - getPaddingRight()) / 2
                , (getHeight() + getPaddingTop() - getPaddingBottom()) / 2);
        drawPie(canvas);
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.text_color_label_2));
        textPaint.setTextSize(getResources().getDimension(R.dimen.text_size_label_1));
        textPaint.setAntiAlias(true);
    }

    /**
     * 绘制饼状图
     *
     * @param canvas 画布
     */
    private void drawPie(Canvas canvas) {
        if (infoList == null) {
            return;
        }
        if (infoList.size() > 0) {
            float startAngle = 0;
            for (TargetCompleteDetailInfo detailInfo : infoList) {
                int points = detailInfo.getPoints();
                int color = Color.parseColor(detailInfo.getColor());
                // For example, 30 of 100 points gives 108 degrees.
                float sweepAngle = points / (float) totalPoints * 360;
                // Clips each slice to the animation's progress. With progress 150, a slice
                // starting at 108 that spans 180 draws only 42 degrees. A slice starting beyond
                // the progress gets a negative value and is skipped.
                float minAngle = Math.min(sweepAngle, sweepProgress - startAngle);
                if (minAngle >= 0) {
                    fillPaint.setColor(color);
                    canvas.drawArc(arcBounds, startAngle, minAngle, true, fillPaint);
                    fillPaint.setColor(Color.WHITE);
                }
                // The start angle always advances by the full slice angle, so slice positions stay
                // fixed while the animation reveals them.
                startAngle += sweepAngle;
            }

            fillPaint.setColor(Color.WHITE);
            fillPaint.setAlpha(255);

            // Drawn after the slices, this white disk of half the radius covers the center and
            // turns the pie into a ring.
            canvas.drawCircle(0, 0, radius / 2, fillPaint);

            // The text is measured so it can be centered on the origin.
            Rect rect = new Rect();
            String ot = totalPoints+"";
            textPaint.getTextBounds(ot, 0, ot.length(), rect);
            //绘制去的是绘制文字左下角坐标
            canvas.drawText(ot
                    , -((rect.right - rect.left) / 2)
                    , (rect.bottom - rect.top) / 2
                    , textPaint);
        }
    }

    /**
     * 刷新容器数据
     */
    public void refreshChart() {
        // A non-empty list is revealed again from 0 degrees.
        if (infoList != null && infoList.size() > 0) {
            startAnimation();
        } else {
            // Nothing to animate; the redraw clears a pie shown before.
            invalidate();
        }
    }

    private void startAnimation() {
        // Each call creates a fresh animator from 0 to 360 degrees, matching the full circle the
        // slices cover.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }
}

/*
 * Draws an animated pie chart of point totals, with one slice per detail item coloured from its
 * hex string and a white centre disc showing the sum. setTargetCompleteDetailInfoList stores a new
 * list, recomputes totalPoints and restarts the animation. The animation raises animatedAngle from
 * 0 to 360 degrees over 500 ms and redraws each frame, so slices appear one after another around
 * the circle. onMeasure sets radius and pieBounds, onSizeChanged creates the paints and starts an
 * animation, and onDraw centres the canvas on the padded area before drawing. Paints are created
 * only in onSizeChanged, so drawing relies on a size change having happened first.
 */
package com.obdalor.cn.UI.Habit;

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

import com.obsalin.watch2.Iflytek.Model.Habit.TargetCompleteDetailInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * customized Pie-Chart View:
 */
public class PieChartView extends View {
    /**
     * The preferred radius, used to size a non-exact measure.
     */
    private static final int PREFERRED_RADIUS = 200;
    /**
     * onMeasure sets it to half the smaller padded side.
     */
    private int radius;
    /**
     * Square bounds centred on the origin, because onDraw moves the origin to the pie's centre.
     */
    private RectF pieBounds;
    private List<TargetCompleteDetailInfo> details;
    private Paint fillPaint;
    private Paint textPaint;
    /**
     * Current sweep limit in degrees, from 0 to 360, written by the animator on each frame.
     */
    private float animatedAngle;
    /**
     * Sum of all points, cached so each slice's angle can be its share of 360. It is recomputed
     * whenever the list is replaced.
     */
    private int totalPoints;

    public PieChartView(Context context) {
        this(context, (AttributeSet)null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.details = new ArrayList();
        this.radius = PREFERRED_RADIUS;
        // The list is still empty here, so the sum starts at 0.
        this.totalPoints = this.getSum();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = widthSpecSize;
        int height = heightSpecSize;
        int desired;
        // Any width mode other than 1073741824 takes the preferred diameter of 400 plus horizontal
        // padding. Under mode -2147483648 that is capped at the spec size, e.g. a 300 px cap with
        // no padding gives 300.
        if(widthSpecMode != 1073741824) {
            desired = PREFERRED_RADIUS * 2 + this.getPaddingLeft() + this.getPaddingRight();
            if(widthSpecMode == -2147483648) {
                width = Math.min(desired, widthSpecSize);
            } else {
                width = desired;
            }
        }

        if(heightSpecMode != 1073741824) {
            desired = PREFERRED_RADIUS * 2 + this.getPaddingTop() + this.getPaddingBottom();
            if(heightSpecMode == -2147483648) {
                height = Math.min(desired, heightSpecSize);
            } else {
                height = desired;
            }
        }

        this.setMeasuredDimension(width, height);
        // Half the smaller padded side. For example, 400 by 300 with 10 px padding on each side
        // gives min(380, 280) / 2 = 140.
        this.radius = (int)((float)Math.min(width - this.getPaddingLeft() - this.getPaddingRight(), height - this.getPaddingTop() - this.getPaddingBottom()) * 1.0F / 2.0F);
        this.pieBounds = new RectF(-this.radius, -this.radius, this.radius, this.radius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.initPaints();
        this.startAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the centre of the area inside the padding. For example, width 400
        // with left padding 20 and right padding 0 puts x at 210.
        canvas.translate((this.getWidth() + this.getPaddingLeft() - this.getPaddingRight()) / 2, (this.getHeight() + this.getPaddingTop() - this.getPaddingBottom()) / 2);
        this.drawPie(canvas);
    }

    private void initPaints() {
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.textPaint = new TextPaint();
        this.textPaint.setColor(this.getResources().getColor(2131099841));
        this.textPaint.setTextSize(this.getResources().getDimension(2131165916));
        this.textPaint.setAntiAlias(true);
    }

    private int getSum() {
        int sum = 0;
        if(!this.details.isEmpty()) {
            for(TargetCompleteDetailInfo info : this.details) {
                sum += info.getPoints();
            }
        }

        return sum;
    }

    private void drawPie(Canvas canvas) {
        if(this.details != null && this.details.size() > 0) {
            float currentStartAngle = 0.0F;

            //Fill part of each arc
            for(TargetCompleteDetailInfo details : this.details) {
                int points = details.getPoints();
                int color = Color.parseColor(details.getColor());
                // A slice's angle is its share of the total: 25 of 100 points gives 90 degrees.
                float sweepAngle = (float)points * 1.0F / (float)this.totalPoints * 360.0F;
                // Only the part of a slice below animatedAngle is drawn, and a slice that starts
                // past the current sweep gives a negative value and is skipped. At 120 degrees,
                // with slices of 90 and 180, the first is drawn whole and the second covers 30
                // degrees.
                if(Math.min(sweepAngle, this.animatedAngle - currentStartAngle) >= 0.0F) {
                    this.fillPaint.setColor(color);
                    canvas.drawArc(this.pieBounds, currentStartAngle, Math.min(sweepAngle, this.animatedAngle - currentStartAngle), true, this.fillPaint);
                    //reset fillPaint color
                    this.fillPaint.setColor(Color.WHITE);
                }
                // Advances by the full slice even when only part of it was drawn, so later slices
                // keep fixed start angles.
                currentStartAngle += sweepAngle;
            }

            //set fillPaint
            this.fillPaint.setColor(Color.WHITE);
            this.fillPaint.setAlpha(255);
            // A white disc of half the radius covers the centre, and the total is written on it.
            canvas.drawCircle(0.0F, 0.0F, this.radius / 2, this.fillPaint);
            Rect r = new Rect();
            String pointString = "" + this.totalPoints;
            this.textPaint.getTextBounds(pointString, 0, pointString.length(), r);
            // Offsets by half the text bounds so the number sits near the origin.
            canvas.drawText(pointString, -(r.right - r.left) / 2, (r.bottom - r.top) / 2, this.textPaint);
        }
    }

    public void refresh() {
        if(this.details != null && this.details.size() > 0) {
            this.startAnimation();
        } else {
            // Nothing to animate; the redraw clears a pie shown before.
            this.invalidate();
        }

    }

    private void startAnimation() {
        // Eases from 0 to 360 over 500 ms. Each update stores the angle and requests a redraw.
        ValueAnimator va = ValueAnimator.ofFloat(new float[]{0.0F, 360.0F});
        va.setDuration(500L);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PieChartView.this.animatedAngle = ((Float)animation.getAnimatedValue()).floatValue();
                PieChartView.this.invalidate();
            }
        });
        va.start();
    }

    public List<TargetCompleteDetailInfo> getTargetCompleteDetailInfoList() {
        return this.details;
    }

    public void setTargetCompleteDetailInfoList(List<TargetCompleteDetailInfo> infoList) {
        // infoList must not be null, since equals is called on it. A list equal by List.equals is
        // ignored, so no animation runs.
        if(!infoList.equals(this.getTargetCompleteDetailInfoList())) {
            this.details = infoList;
            this.totalPoints = this.getSum();
            this.refresh();
        }

    }
}

/*
 * Draws a circular temperature gauge: 81 tick marks on a 270-degree arc, the current reading as
 * centered text, and a status icon below it. onMeasure sizes the view, onSizeChanged derives the
 * tick radius from the shorter side, and onDraw paints ticks, then text, then icon. setData stores
 * the reading and threshold and invalidates, and each draw recolors ticks, text and icon by
 * comparing currentTemp with warnThreshold.
 */
package com.obdalor.cn.UI.Temperature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.obdalor.cn.R;

public class TempDashboardView extends View {
    private Paint tickPaint; // 刻度画笔
    private Paint textPaint; // 文字画笔
    /**
     * Field initializers run after the View super constructor returns, so getResources() is
     * already available for the dp conversion here.
     */
    private int shortTickLength = dpToPx(8); // 刻度长度
    private int longTickLength = dpToPx(14); // 刻度长度
    private int dialSize; // 刻度盘直径
    private int tickRadius; // 刻度绘制半径
    private int minSide; // 控件的正方形边长
    private int defaultSize; // 默认尺寸
    private float currentTemp = 36.5f; // 当前温度
    private float warnThreshold = 37.3f; // 警告温度
    /**
     * With 0.08 degrees per tick over 80 steps, the drawn arc spans minTemp to minTemp + 6.4, that
     * is 34.5 to 40.9.
     */
    private float minTemp = 34.5f; // 最小温度
    private float maxTemp = 41f; // 最大温度
    private String textColor = "#F7F8F8"; // 文字颜色
    private String tickColor = "#80F7F8F8"; // 刻度颜色
    private String normalColor = "#F7F8F8"; // 刻度颜色
    private String warnColor = "#FF0000"; // 警告颜色
    private Paint bitmapPaint;
    private Bitmap icon;

    public TempDashboardView(Context context) {
        super(context);
        initPaints();
    }

    public TempDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TempDashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        // Pixel edge length that onMeasure falls back to when the parent gives no exact size.
        defaultSize = dpToPx(250);

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(Color.parseColor(tickColor));
        tickPaint.setStrokeWidth(dpToPx(2));
        tickPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(spToPx(35));
        textPaint.setColor(Color.parseColor(textColor));
        textPaint.setTextAlign(Paint.Align.CENTER);

        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setAntiAlias(true); // 设置抗锯齿
        // Only the initial icon; drawIcon decodes again on every draw, choosing the normal or warn
        // image.
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.hbx_temp_dashboard_normal);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(computeSize(widthMeasureSpec, defaultSize), computeSize(heightMeasureSpec, defaultSize));
    }

    /**
     * MeasureSpec 有三种模式：UNSPECIFIED-不指定 ,EXACTLY–准确值模式，AT_MOST–最大值模式
     * AT_MOST 时取规格大小与默认尺寸的较小值，EXACTLY 时返回规格大小，其余情况返回默认尺寸
     */
    public int computeSize(int spec, int defaultSize) {
        int result = defaultSize;
        int specSize = MeasureSpec.getSize(spec);// 获得测量规格中的大小
        int mode = MeasureSpec.getMode(spec);// 获得测试规格中的mode
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.AT_MOST:
                // For example, with defaultSize 750 px (250 dp at density 3), AT_MOST 600 gives
                // 600, AT_MOST 1000 gives 750, and EXACTLY 1000 gives 1000.
                result = Math.min(specSize, defaultSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // The shorter side is used so the dial fits in both directions; ticks start 20 dp inside
        // the edge and extend outward by up to longTickLength.
        minSide = Math.min(height,width);
        dialSize = minSide; // 刻度盘直径
        // For a 750 px square at density 3, tickRadius = 375 - 60 = 315 px, and long ticks reach
        // 315 + 42 = 357 px, inside the 375 px half-side.
        tickRadius = dialSize / 2 - dpToPx(20); // 刻度绘制半径
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ticks go first so text and icon sit on top; all three read currentTemp and
        // warnThreshold, so setData followed by invalidate refreshes every part.
        super.onDraw(canvas);
        //画刻度线
        drawTicks(canvas);
        //画当前温度
        drawTemperatureText(canvas);

        //在中间画icon
        drawIcon(canvas);

    }

    private void drawIcon(Canvas canvas) {
        // The bitmap is decoded on each draw so the icon follows the current comparison; a reading
        // equal to the threshold selects the warn image.
        if(currentTemp < warnThreshold){
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.hbx_temp_dashboard_normal);
        }else{
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.hbx_temp_dashboard_warn);
        }

        int width = icon.getWidth();
        int height = icon.getHeight();
        Rect rect = new Rect(0, 0, width, height);

        // Centered horizontally; the top edge is placed 10 px below half the view width, so the
        // icon sits just under the center when the view is square.
        int absoluteLeft = getWidth()/2 - width/2;
        int absoluteTop = getWidth()/2 + 10;
        RectF rectf = new RectF(absoluteLeft, absoluteTop, width + absoluteLeft, height + absoluteTop);
        canvas.drawBitmap(icon, rect, rectf, bitmapPaint);

    }

    /**
     * 显示当前温度数字文字
     * @param canvas
     */
    private void drawTemperatureText(Canvas canvas) {
        if(currentTemp < warnThreshold){
            //正常温度
            textPaint.setColor(Color.parseColor(textColor));
        }else {
            //警告温度
            textPaint.setColor(Color.parseColor(warnColor));
        }
        // The number uses Java's default float-to-string form plus ℃, so 36.5f prints as "36.5℃";
        // the baseline is 50 px above the width-based center.
        canvas.drawText(currentTemp+"℃", getWidth()/2, getWidth()/2 - 50, textPaint);
    }


    /**
     * 画刻度线
     *
     * @param canvas
     */
    private void drawTicks(Canvas canvas) {
        canvas.save();
        // After translating to the center, negative y points up, so each line is drawn straight up
        // and only the canvas rotation sets its angle.
        canvas.translate(getWidth() / 2, getHeight() / 2); // 将起始位置移到中央
        // Starting at -135 degrees and adding 3.375 degrees 80 times ends at +135, giving a
        // 270-degree arc open at the bottom.
        canvas.rotate(-135); // 逆时针旋转到起始位置
        for (int i = 0; i <= 80; i++) {
            //未超过警戒温度时，当前温度以内的刻度为正常颜色；超过后，当前温度以外的刻度为红色
            if (currentTemp <= warnThreshold) {
                //正常温度
                tickPaint.setColor(Color.parseColor(normalColor));
                // The reached range runs up to index (currentTemp - minTemp) / 0.08, truncated to
                // int. For 38.5 the index is about 50, so in the warn branch ticks 0 to 50 keep
                // tickColor and ticks 51 to 80 turn red. More than 0.08 below minTemp the index is
                // negative and no tick counts as reached; above 40.9 it exceeds 80 and every tick
                // does.
                if(i > (int)((currentTemp-minTemp)/0.08f)){
                    tickPaint.setColor(Color.parseColor(tickColor));
                }
            }else {
                //警告温度
                tickPaint.setColor(Color.parseColor(tickColor));
                if(i > (int)((currentTemp-minTemp)/0.08f)){
                    tickPaint.setColor(Color.parseColor(warnColor));
                }
            }

            int startRadius = tickRadius; // 增大会向外
            // 每5个刻度画一个长刻度
            if (i % 5 == 0) {
                canvas.drawLine(0, -startRadius, 0, -startRadius - longTickLength, tickPaint);
            } else {
                canvas.drawLine(0, -startRadius, 0, -startRadius - shortTickLength, tickPaint);
            }
            canvas.rotate(3.375f); // 顺时针转3.375度
        }
        // Restoring removes the translate and all 81 rotations, so text and icon are drawn in
        // plain view coordinates.
        canvas.restore();
    }

    /**
     * 设置当前温度和报警温度
     * 需保证该值为摄氏度
     *
     * @param curTemp       当前温度
     * @param warnThreshold 警戒温度
     */
    public void setData(float curTemp, Float warnThreshold) {
        Log.d("TempDashboardView", "setData() called with: curTemp = [" + curTemp + "], warnThreshold = [" + warnThreshold + "]");
        this.currentTemp = curTemp;
        // warnThreshold is a boxed Float; assigning it to the float field unboxes it, so a null
        // argument throws NullPointerException.
        this.warnThreshold = warnThreshold;
        invalidate();
    }


    /**
     * 根据手机的分辨率把 dp 转成为 px
     */
    public int dpToPx(float dp) {
        // The result is truncated, not rounded; for example 2 dp at density 2.625 is 5.25 and
        // becomes 5 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * 根据手机分辨率 sp 转为为 px
     */
    private int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, getResources().getDisplayMetrics());
    }

}

/*
 * Shows an image clipped to a chat-bubble outline with an arrow on one side. Whenever the image is
 * set or the view is resized, updateImage picks one of two routes. If a nine-patch background was
 * given in the layout attributes, the nine-patch is drawn into a mask bitmap the size of the view
 * and the image is composited into it with SRC_IN. Otherwise a BitmapShader is set on the shared
 * paint, and onDraw fills a left- or right-arrow path with it. In both routes applyMatrix scales
 * and centres the image so it covers the view, and it must run after the mask canvas or shader it
 * modifies has been created.
 */
package com.obdalor.cn.UI.Shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdalor.cn.R;

public class ChatImageView extends ImageView {

    private Paint paint;

    /**
     * Holds the nine-patch drawn at view size with the scaled image composited into it;
     * drawNinePatchMask builds it and onDraw copies it as is.
     */
    private Bitmap maskBitmap;
    private Canvas maskCanvas;

    /**
     * Shared by the mask and by drawables rasterized in toBitmap; the format keeps an alpha
     * channel, which the SRC_IN compositing reads from the mask.
     */
    private final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
    private BitmapShader bitmapShader;
    /**
     * Last image received through any setImage override; while it is null, updateImage does
     * nothing.
     */
    private Bitmap sourceBitmap;

    private NinePatchDrawable bubbleBackground;

    private float arrowWidth; // 箭头的长度
    private float arrowBottomOffset; // 箭头底部的偏移
    private float arrowTopOffset; // 箭头顶部的偏移
    private float arrowTipOffset; // 箭头尖端的偏移
    private float cornerRadius; // 圆角的半径
    /**
     * 0 selects the left-arrow path in onDraw, and any other value selects the right-arrow path.
     */
    private int arrowDirection;

    /**
     * Edge length in pixels of the square bitmap that a ColorDrawable is rendered into, since such
     * a drawable reports no intrinsic size.
     */
    private final int defaultSize = dpToPx(250);
    private final int defaultOffset = 0;

    public ChatImageView(Context context) {
        this(context, null);
    }

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices into R.styleable.ChatImageView
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChatImageView);
        // The cast requires this attribute, when present, to be a nine-patch; when it is absent
        // the value is null and the shader route is used.
        bubbleBackground = (NinePatchDrawable) ta.getDrawable(4);
        arrowBottomOffset = ta.getDimension(0, dpToPx(9));
        arrowWidth = ta.getDimension(2, dpToPx(9));
        // Read after arrowBottomOffset because its default is half that value, which puts the tip
        // midway down the arrow: a 9dp bottom offset gives a 4.5dp tip offset.
        arrowTipOffset = ta.getDimension(5, arrowBottomOffset / 2);
        arrowTopOffset = ta.getDimension(1, dpToPx(9));
        cornerRadius = ta.getDimension(6, dpToPx(6));
        arrowDirection = ta.getInteger(3, 0);
        ta.recycle();

        // One paint serves both routes: it carries the SRC_IN xfermode while the mask is
        // composited and the BitmapShader when the bubble path is filled.
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bubbleBackground != null && maskBitmap != null) {
            // The mask already holds the clipped image, so it is copied without a paint; the
            // xfermode is cleared afterwards so SRC_IN does not affect a later path fill.
            canvas.drawBitmap(maskBitmap, 0, 0, null);
            paint.setXfermode(null);
        } else {
            // use default background
            if (arrowDirection == 0) {
                // Fills the bubble outline with the shader paint, so the image appears only inside
                // the path; the path is rebuilt from the current size on every draw.
                canvas.drawPath(buildLeftBubblePath(), paint);
            } else {
                canvas.drawPath(buildRightBubblePath(), paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both the mask size and the image scale depend on the view size, so the output is rebuilt
        // whenever the size changes.
        updateImage();
    }

    private void updateImage() {
        // Skips while either size is zero. onSizeChanged calls back here once a size exists.
        if (getWidth() == 0 || getHeight() == 0) return;

        if (sourceBitmap == null) return;

        if (bubbleBackground != null) {
            // Use nine-patch background
            drawNinePatchMask();
        } else {
            setupBitmapShader();
        }
    }

    private void setupBitmapShader() {
        // CLAMP only repeats edge pixels beyond the bitmap, and applyMatrix scales the image to
        // cover the whole view, so no clamped area shows inside the view.
        bitmapShader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);
        // Must come after the shader is created, because applyMatrix sets its local matrix.
        applyMatrix();
    }

    private void drawNinePatchMask() {
        // The mask has the view's size, matching the nine-patch stretched over it. Whatever falls
        // outside the mask is dropped.
        maskBitmap = Bitmap.createBitmap(getRight() - getLeft(), getBottom() - getTop(), bitmapConfig);
        maskCanvas = new Canvas(maskBitmap);
        bubbleBackground.setBounds(0, 0, getRight() - getLeft(), getBottom() - getTop());
        bubbleBackground.draw(maskCanvas);
        // Transforms maskCanvas so the source bitmap drawn at 0,0 below ends up centred and
        // cropped, the same way as in the shader route.
        applyMatrix();
        // SRC_IN keeps source pixels only where the nine-patch already has alpha and scales them
        // by that alpha, so the image takes the bubble's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskCanvas.drawBitmap(sourceBitmap, 0, 0, paint);
    }

    private Path buildRightBubblePath() {
        Path path = new Path();

        // Content area inside the padding; the body uses all but the rightmost arrowWidth, and the
        // arrow sits in that strip.
        RectF rect = new RectF(getPaddingLeft(), getPaddingTop(),
                getRight() - getLeft() - getPaddingRight(), getBottom() - getTop() - getPaddingBottom());

        // 右顶点
        path.moveTo(rect.left + cornerRadius, rect.top);
        path.lineTo(rect.right - cornerRadius - arrowWidth, rect.top);
        RectF rtTopRight = new RectF(rect.right - arrowWidth - cornerRadius * 2, rect.top,
                rect.right - arrowWidth, rect.top + cornerRadius * 2);
        // Each arcTo uses a square of side 2 * cornerRadius; start angle 270 with sweep 90 traces
        // the top-right quarter clockwise, and arcTo joins it to the current point with a line.
        path.arcTo(rtTopRight, 270, 90);

        // 右侧
        path.lineTo(rect.right - arrowWidth, rect.top + arrowTopOffset);
        // The arrow points right: with the defaults it leaves the body 9dp below the top, reaches
        // its tip at rect.right 13.5dp down, and rejoins the body at 18dp.
        path.lineTo(rect.right, rect.top + arrowTopOffset + arrowTipOffset);
        path.lineTo(rect.right - arrowWidth, rect.top + arrowTopOffset + arrowBottomOffset);

        path.lineTo(rect.right - arrowWidth, rect.bottom - cornerRadius);

        // 右底
        RectF rtBottomRight = new RectF(rect.right - arrowWidth - cornerRadius * 2, rect.bottom - 2 * cornerRadius,
                rect.right - arrowWidth, rect.bottom);
        path.arcTo(rtBottomRight, 0, 90);
        path.lineTo(rect.left + cornerRadius, rect.bottom);

        // 左底
        RectF rtBottomLeft = new RectF(rect.left, rect.bottom - 2 * cornerRadius, rect.left + 2 * cornerRadius,
                rect.bottom);
        path.arcTo(rtBottomLeft, 90, 90);
        path.lineTo(rect.left, rect.top + cornerRadius);

        // 左顶
        RectF rtTopLeft = new RectF(rect.left, rect.top, rect.left + 2 * cornerRadius,
                rect.top + 2 * cornerRadius);
        path.arcTo(rtTopLeft, 180, 90);
        // close draws the final segment from the end of the top-left arc back to the start point.
        path.close();

        return path;
    }

    private Path buildLeftBubblePath() {
        Path path = new Path();

        // Mirror of buildRightBubblePath: the leftmost arrowWidth holds the arrow, and the body
        // starts at rect.left + arrowWidth.
        RectF rect = new RectF(getPaddingLeft(), getPaddingTop(),
                getRight() - getLeft() - getPaddingRight(), getBottom() - getTop() - getPaddingBottom());

        // 顶
        path.moveTo(rect.left + cornerRadius + arrowWidth, rect.top);
        path.lineTo(rect.right - cornerRadius, rect.top);
        RectF rtTopRight = new RectF(rect.right - 2 * cornerRadius, rect.top,
                rect.right, rect.top + 2 * cornerRadius);
        path.arcTo(rtTopRight, 270, 90);

        // 右底
        path.lineTo(rect.right, rect.bottom - cornerRadius);
        RectF rtBottomRight = new RectF(rect.right - 2 * cornerRadius, rect.bottom - 2 * cornerRadius,
                rect.right, rect.bottom);
        path.arcTo(rtBottomRight, 0, 90);

        // 左底
        path.lineTo(rect.left + arrowWidth + cornerRadius, rect.bottom);
        RectF rtBottomLeft = new RectF(rect.left + arrowWidth, rect.bottom - 2 * cornerRadius,
                rect.left + arrowWidth + 2 * cornerRadius, rect.bottom);
        path.arcTo(rtBottomLeft, 90, 90);

        // 左
        path.lineTo(rect.left + arrowWidth, rect.top + arrowTopOffset + arrowBottomOffset);
        path.lineTo(rect.left, rect.top + arrowTopOffset + arrowTipOffset);
        path.lineTo(rect.left + arrowWidth, rect.top + arrowTopOffset);
        path.lineTo(rect.left + arrowWidth, rect.top);

        RectF rtTopLeft = new RectF(rect.left + arrowWidth, rect.top,
                rect.left + arrowWidth + 2 * cornerRadius, rect.top + 2 * cornerRadius);
        path.arcTo(rtTopLeft, 180, 90);

        path.close();
        return path;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each setter records its image before calling updateImage, so the bubble output follows
        // what ImageView holds.
        sourceBitmap = bm;
        updateImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Drawables that are not bitmaps are rasterized by toBitmap, while ImageView keeps the
        // drawable itself.
        sourceBitmap = toBitmap(drawable);
        updateImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        sourceBitmap = toBitmap(getDrawable());
        updateImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // A null uri clears the source, so updateImage returns before rebuilding anything.
        sourceBitmap = uri != null ? toBitmap(getDrawable()) : null;
        updateImage();
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bmp;
        // Other drawables are drawn into a new bitmap at their intrinsic size; a ColorDrawable
        // uses the default square instead.
        if (drawable instanceof ColorDrawable)
            bmp = Bitmap.createBitmap(defaultSize, defaultSize, bitmapConfig);
        else
            bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    private void applyMatrix() {
        float scaleX = 0;
        float translationX = 0;
        float translationY = 0;
        float scaleY = 0;
        // Compares aspect ratios to choose the scale that covers the whole view, with the overflow
        // cropped equally on both sides: a 400x200 image in a 200x200 view scales by 1 and shifts
        // 100 pixels left.
        float picScale = ((float) sourceBitmap.getWidth()) / sourceBitmap.getHeight();
        float viewScale = ((float) getWidth()) / getHeight();
        if (picScale > viewScale) {
            //  If the image's aspect ratio is wider than the view's.
            scaleY = ((float) getHeight()) / sourceBitmap.getHeight();
            scaleX = scaleY;
            translationY = 0;
            translationX = (getWidth() - (sourceBitmap.getWidth() * scaleX)) * 0.5f;
        } else {
            scaleX = ((float) getWidth()) / sourceBitmap.getWidth();
            scaleY = scaleX;
            translationX = 0;
            translationY = (getHeight() - (sourceBitmap.getHeight() * scaleY)) * 0.5f;
        }
        // With a nine-patch, the transform is applied to maskCanvas before the image is drawn;
        // otherwise it becomes the shader's local matrix, scaling first and then translating.
        if (bubbleBackground != null) {
            maskCanvas.translate(translationX, translationY);
            maskCanvas.scale(scaleX, scaleY);
        } else {
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(translationX, translationY);
            bitmapShader.setLocalMatrix(matrix);
        }
    }

    private int dpToPx(float size) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel: 9dp at density 1.5 gives
        // 13.5 + 0.5, which becomes 14.
        return (int) (size * getResources().getDisplayMetrics().density + 0.5f);
    }
}

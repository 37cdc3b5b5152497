/*
 * The current item index is the only position state. Dragging turns finger travel into whole-row
 * steps through setCurrentItem, which also handles wrapping, range checks and listener calls.
 * onDraw then renders the rows around that index. Row height comes from the text size, so the
 * measured height and the drag steps stay in step with the text.
 */
package com.obdalor.cn.UI.CustomView.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdalor.cn.UI.CustomView.WheelView.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: shows visibleItems rows of its adapter around the current item
 * (highlighted in the middle) and moves by one row per row height dragged. A cyclic wheel wraps
 * from the last item to the first and back. Listeners hear each change of the current item.
 */
public class WheelView extends View {
    private NumericWheelAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These fields carry the finger's last y and the drag not yet turned into whole rows between
     * move events.
     */
    private float lastY;
    private float dragged;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // A new, shorter adapter clamps the current item to its last index, or to 0 when it is
        // empty. Listeners are not told of this change.
        if (currentItem >= itemsCount()) {
            currentItem = Math.max(itemsCount() - 1, 0);
        }
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Makes index the current item (wrapped on a cyclic wheel, else ignored when out of range). */
    public void setCurrentItem(int index, boolean animated) {
        // An empty or missing adapter makes every call a no-op.
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // On a cyclic wheel the index wraps in both directions. With 60 items, -1 becomes 59
            // and 61 becomes 1.
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // The loop runs over a copy, so a listener can add listeners during the callback
            // without breaking the iteration.
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    public void scrollToItem(int index, boolean animated) {
        setCurrentItem(index, animated);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * A row is twice the text size. With 18 sp at scaledDensity 3 the text is 54 px and a row is
     * 108 px.
     */
    private float itemHeight() {
        return textPaint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wheel asks for visibleItems rows, for example 5 × 108 = 540 px, and resolveSize lets
        // the parent's spec cap this.
        int height = resolveSize((int) (itemHeight() * visibleItems), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The drag grows as the finger moves up, which steps to higher indexes.
                dragged += lastY - event.getY();
                lastY = event.getY();
                // The cast truncates toward zero. With 108 px rows, 250 px gives 2 rows and -120
                // px gives -1 row.
                int rows = (int) (dragged / itemHeight());
                if (rows != 0) {
                    // Only the whole rows are taken off the drag, so 250 px leaves 34 px for the
                    // next move. This happens even when a non-cyclic wheel refuses the step at its
                    // end.
                    dragged -= rows * itemHeight();
                    setCurrentItem(currentItem + rows);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Reporting a click on release lets click listeners and accessibility services see
                // the tap.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        float rowHeight = itemHeight();
        float centerY = getHeight() / 2f;
        // Rows are drawn from -half to +half around the centre. An even visibleItems such as 4
        // still draws 5 rows.
        int half = visibleItems / 2;
        for (int offset = -half; offset <= half; offset++) {
            int index = currentItem + offset;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            textPaint.setColor(offset == 0 ? 0xFF333333 : 0xFFAAAAAA);
            // Taking away half of descent plus ascent centres the glyphs vertically on the row's
            // middle line.
            float baseline = centerY + offset * rowHeight - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(adapter.getItemText(index), getWidth() / 2f, baseline, textPaint);
        }
    }
}

/*
 * getItemOffsets reserves a bottom inset of the given height. onDraw fills exactly that strip
 * under each child. Both use hasLine, so space and drawing agree.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin grey line of height pixels under each list item. With showLast false the last item
 * gets no line.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final boolean showLast;
    private final Paint paint = new Paint();

    public ListDividerDecoration(Context context, int height) {
        // The short constructor hides the line under the last item.
        this(context, height, false);
    }

    public ListDividerDecoration(Context context, int height, boolean showLast) {
        this.height = height;
        this.showLast = showLast;
        paint.setColor(0xFFE5E5E5);
    }

    /**
     * The adapter position is compared with the full item count. The item at count - 1 has no line
     * unless showLast is set.
     */
    private boolean hasLine(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        return showLast || position < count - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For example, with a height of 2 every item except the last gets 2 px of space below it.
        outRect.set(0, 0, 0, hasLine(view, parent) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasLine(child, parent)) {
                // The strip starts at the child's bottom. A child ending at y = 100 with a height
                // of 2 fills 100 to 102.
                c.drawRect(left, child.getBottom(), right, child.getBottom() + height, paint);
            }
        }
    }
}

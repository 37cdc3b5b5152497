/*
 * Hands the default cases to the support decoration. These are horizontal lists, and vertical
 * lists with no offset that keep the last line. Only the vertical cases that need an offset or a
 * skipped last line are drawn here, with the theme's listDivider drawable. getItemOffsets and
 * onDraw use the same isLast test, so a skipped line also gets no space.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The support library's divider, with two more choices for vertical lists: setOffset moves the
 * start of every line by offset pixels, and showLast false leaves the last item without a line.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    /**
     * This is its own copy of the theme's listDivider, used only by the custom drawing path.
     */
    private final Drawable divider;
    private final int orientation;
    private final boolean showLast;
    private int offset;

    public DividerItemDecoration(Context context, int orientation) {
        this(context, orientation, true);
    }

    public DividerItemDecoration(Context context, int orientation, boolean showLast) {
        super(context, orientation);
        this.orientation = orientation;
        this.showLast = showLast;
        // A theme without listDivider leaves this null, and onDraw then falls back to the support
        // class.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public void setOffset(RecyclerView parent, int offset) {
        this.offset = offset;
        parent.invalidateItemDecorations();
    }

    /**
     * The adapter position is compared with the adapter's count, not with the child count, so only
     * the true last item matches and not just the last visible row.
     */
    private boolean isLast(View view, RecyclerView parent) {
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        return parent.getChildAdapterPosition(view) == count - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With the last line hidden, the last item also gets no reserved space below it.
        if (orientation == VERTICAL && !showLast && isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The support class already handles these cases, so custom drawing is used only when an
        // offset or a hidden last line needs it.
        if (orientation != VERTICAL || divider == null || (offset == 0 && showLast)) {
            super.onDraw(c, parent, state);
            return;
        }
        // The offset is added after the left padding. With 16 px padding and an offset of 72,
        // lines start at x = 88.
        int left = parent.getPaddingLeft() + offset;
        int right = parent.getWidth() - parent.getPaddingRight();
        Rect bounds = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!showLast && isLast(child, parent)) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Adding the translation keeps the line attached to its item while the item animator
            // moves it.
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            divider.setBounds(left, bottom - divider.getIntrinsicHeight(), right, bottom);
            divider.draw(c);
        }
    }
}

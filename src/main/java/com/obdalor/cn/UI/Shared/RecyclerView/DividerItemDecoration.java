package com.obdalor.cn.UI.Shared.RecyclerView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The support library's divider, which can also indent its lines: setOffset moves the start of
 * every divider of a vertical list by offset pixels.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    private final Drawable divider;
    private int offset;

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public void setOffset(RecyclerView parent, int offset) {
        this.offset = offset;
        parent.invalidateItemDecorations();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (offset == 0 || divider == null) {
            super.onDraw(c, parent, state);
            return;
        }
        int left = parent.getPaddingLeft() + offset;
        int right = parent.getWidth() - parent.getPaddingRight();
        Rect bounds = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            divider.setBounds(left, bottom - divider.getIntrinsicHeight(), right, bottom);
            divider.draw(c);
        }
    }
}

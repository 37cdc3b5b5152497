/*
 * Adds gaps between RecyclerView cells laid out by a grid or staggered grid layout manager. For
 * each adapter position it reads the span count and decides whether the cell sits in the last row
 * or the last column. It then gives the cell right and bottom offsets to match, and left and top
 * offsets are always zero. Drawing is left to the superclass, so the gaps show whatever lies
 * behind the list.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * grid布局分隔线
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private Context context;
    private int verticalSpacing;
    private int horizontalSpacing;

    public GridSpacingItemDecoration(Context context, int horizontalSpacing, int verticalSpacing) {
        this.context = context;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    /**
     * @param parent RecyclerView
     * @return 列数
     */
    private int getSpanCount2(RecyclerView parent) {
        // Stays -1 for other layout managers. The edge checks then return false without using it,
        // so every cell gets both gaps.
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    /**
     * 是否是最右边，spanCount也就是上面说的列数，childCount也就是size
     *
     * @param spanCount 列数
     */
    private boolean isRightEdge(RecyclerView parent, int pos, int spanCount,
                                int childCount) {
        RecyclerView recyclerView = parent;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            // Counts one cell per item: with 3 spans, positions 2, 5 and 8 end their rows.
            if ((pos + 1) % spanCount == 0) {// 如果是最后一列，则不需要绘制右边
                return true;
            }
        } else if(layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL)
            {
                if ((pos + 1) % spanCount == 0)// 如果是最后一列，则不需要绘制右边
                {
                    return true;
                }
            }
            else
            {
                // Rounds the total down to a whole number of spans. With 10 items and 3 spans that
                // gives 9, so only position 9 counts as the last column.
                childCount = childCount - childCount % spanCount;
                // 如果是最后一列，则不需要绘制右边
                if (pos >= childCount)
                    return true;
            }
        }

        return false;
    }

    /**
     * 是否是最下边
     *
     * @param spanCount 列数
     */
    private boolean isBottomEdge(RecyclerView parent, int pos, int spanCount,
                                 int childCount) {
        RecyclerView recyclerView = parent;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Uses the same rounding for the last row: 8 items in 3 spans give 6, so positions 6
            // and 7 get no bottom gap.
            childCount = childCount - childCount % spanCount;
            if (pos >= childCount)// 如果是最后一行，则不需要绘制底部
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                childCount = childCount - childCount % spanCount;
                // 如果是最后一行，则不需要绘制底部
                if (pos >= childCount)
                    return true;
            } else {
                // 如果是最后一行，则不需要绘制底部
                return (pos + 1) % spanCount == 0;
            }
        }
        return false;
    }

    /**
     * Uses the overload that receives the adapter position directly. A cell in the last row keeps
     * only its right gap and skips the column check, so a last-row cell in the last column still
     * gets the right gap. A last-column cell in any other row keeps only its bottom gap.
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        int leftSpacing = 0;// 左边偏移量
        int spanCount = getSpanCount2(parent);
        // The count comes from the adapter, not from the attached child views, so the last row is
        // judged over the whole data set.
        int childCount = parent.getAdapter().getItemCount();
        if (isBottomEdge(  parent, itemPosition, spanCount, childCount)) {// 底部不需要偏移量

            outRect.set(leftSpacing, 0, horizontalSpacing, 0);
            return;
        }

        if (isRightEdge(  parent, itemPosition, spanCount, childCount)) {
            outRect.set(0, 0, 0, verticalSpacing);
            return;
        }

        outRect.set(leftSpacing, 0, horizontalSpacing, verticalSpacing);
    }

}

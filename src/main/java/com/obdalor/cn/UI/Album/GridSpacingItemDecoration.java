/*
 * Sets the spacing around cells of an album grid whose adapter marks date headers with view type
 * 1000 and photos with 1001. A photo's column comes from its distance to the nearest header above
 * it. The left and right insets are split so that each cell gives up the same totalSpacing
 * horizontally.
 */
package com.obdalor.cn.UI.Album;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private int totalSpacing;

    public GridSpacingItemDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        // This is the horizontal inset each cell shares; with spanCount 4 and spacing 10 it is 50
        // / 4 = 12 in integer math.
        this.totalSpacing = (spanCount + 1) * spacing / spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int columnIndex = getColumnIndex(parent, view);

        if (columnIndex >= 0) {
            // 列索引有效时才需要计算。
            int left = spacing - columnIndex * spacing / spanCount;//根据公式进行摆放
            // Right is whatever remains of totalSpacing. For spanCount 4 and spacing 10, column 0
            // gets 10 and 2, and column 3 gets 10 - 7 = 3 and 9; the bottom inset is always
            // spacing.
            outRect.set(left, 0, totalSpacing - left, spacing);
        }
    }

    private int getColumnIndex(RecyclerView parent, View view) {
        int position = parent.getChildAdapterPosition(view);
        int itemType = parent.getAdapter().getItemViewType(position);
        int spanIndex = -1;

        if (itemType == 1000) {
            spanIndex = 0;
        } else if (itemType == 1001) {
            // Walks back to the nearest header, so photoCount is this photo's 1-based place in its
            // section. With spanCount 3, places 1 and 4 map to column 0 and place 3 maps to column
            // 2; with no header above, the index stays -1 and no offsets are set.
            for (int i = position - 1; i >= 0; i--) {
                int itemViewType = parent.getAdapter().getItemViewType(i);
                if (itemViewType == 1000) {
                    int photoCount = position - i;
                    int leftCount = photoCount % spanCount;
                    if (leftCount != 0) {
                        spanIndex = photoCount % spanCount - 1;
                    } else if (leftCount == 0){
                        spanIndex = spanCount - 1;
                    }
                    break;
                }
            }
        }

        return spanIndex;
    }
}

/*
 * A single scroll listener watches for the bottom edge, and two flags gate it. autoLoadMore must
 * be on and loadingMore off before onLoadMore fires. The caller must answer each load with
 * finishLoadMore, which clears loadingMore and sets autoLoadMore from hasMore.
 */
package com.obdalor.cn.UI.CustomView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A list that asks for more rows when its end is shown: with auto load on and no load running,
 * reaching the bottom (by a scroll, or by a layout whose rows all fit) calls the listener's
 * onLoadMore once; finishLoadMore ends that load and says whether more may follow.
 */
public class LoadMoreRecyclerView extends RecyclerView {
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener loadMoreListener;
    private boolean autoLoadMore;
    private boolean loadingMore;
    private boolean showLoadMoreHint;

    public LoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A dy below zero is an upward scroll and never triggers a load.
                // canScrollVertically(1) being false means the list cannot move any further down.
                if (dy >= 0 && autoLoadMore && !loadingMore && loadMoreListener != null
                        && !recyclerView.canScrollVertically(1)) {
                    // Setting the flag before calling the listener keeps scroll events that arrive
                    // during the load from firing it again.
                    loadingMore = true;
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setAutoLoadMoreEnable(boolean enable) {
        autoLoadMore = enable;
    }

    /** Whether the "loading more" hint may show under the last row. */
    public void setIsShowLoadMoreHint(boolean show) {
        showLoadMoreHint = show;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * finishLoadMore(false) turns auto load off, so no load fires again until
     * setAutoLoadMoreEnable(true).
     */
    public void finishLoadMore(boolean hasMore) {
        loadingMore = false;
        setAutoLoadMoreEnable(hasMore);
        refreshData();
    }

    public void refreshData() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }
}

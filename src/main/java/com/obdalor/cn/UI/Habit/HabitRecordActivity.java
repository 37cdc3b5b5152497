/*
 * Lists habit records in a swipe-to-refresh, load-more list, newest first. The first load fetches
 * the latest records. A pull-down fetches records newer than the head item, and reaching the end
 * fetches records older than the tail item; each batch is merged into the same records list that
 * the adapter shows. Every merge goes through refreshList, which drops duplicates and any record
 * at or below the cleared id that the habit model stores for the current watch. Clearing saves the
 * head record's id as that cleared id, so the history is hidden locally without sending any
 * request.
 */
package com.obdalor.cn.UI.Habit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.LoadMoreRecyclerView;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitRecordInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HabitRecordActivity extends BaseActivity {
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recordList;
    /**
     * Newer batches are inserted at index 0 and older batches appended, so index 0 is the anchor
     * for newer fetches and the last item the anchor for older fetches.
     */
    private List<HabitRecordInfo> records = new ArrayList<>();
    private HabitRecordAdapter recordAdapter;
    private TextView emptyText, loadingText;
    private ImageView bottomImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_habit_record);
        initViews();

        // Passing true shows the loading text and lets this first load switch on auto load-more.
        loadRecords(true);
    }

    private void initViews() {
        setTitleResId(R.string.history_record);

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.activity_habit_record_srl_container);
        recordList = (LoadMoreRecyclerView)findViewById(R.id.activity_habit_record_lm_rv_record);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_main));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no records there is no id to anchor on, so a plain latest load runs,
                // without the loading text and without enabling auto load-more.
                if (records.isEmpty()) {
                    loadRecords(false);
                } else {
                    loadNewerRecords(records.get(0).getId());
                }
            }
        });

        if (recordList != null) {
            recordList.setLayoutManager(new LinearLayoutManager(this));
            recordList.setHasFixedSize(true);
            recordList.setIsShowLoadMoreHint(false);
            recordAdapter = new HabitRecordAdapter(this, records);
            recordList.setAdapter(recordAdapter);
            recordList.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Waits one second before fetching, then loads records older than the last
                    // one; an empty list ends the load-more state at once with false.
                    recordList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (records.isEmpty()) {
                                recordList.finishLoadMore(false);
                                return;
                            }
                            loadMoreRecords(records.get(records.size() - 1).getId());
                        }
                    }, 1000);
                }
            });
        }

        emptyText = (TextView)findViewById(R.id.activity_habit_record_tv_no);
        loadingText = (TextView)findViewById(R.id.activity_habit_record_tv_text);
        bottomImage = (ImageView)findViewById(R.id.layout_content_loading_and_empty_iv_empty);
    }

    // region Button Click Event
    public void onClickIvDelete(View view) {
        new CustomDialog.Builder(this).setTitle(R.string.dialog_title_clear).setMessage(R.string.dialog_content_clear).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Runs only after the positive button of the confirmation dialog.
                deleteFirstRecord();
            }
        }).show();
    }
    // endregion

    private void refreshList() {
        // Deduplicates first, so the filtering loop and the empty check below see each record
        // once.
        removeDuplicates();
        long clearedId = AppManager.getInstance().getHabitModel().getLastRecordId(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        if (records.size() > 0) {
            for (int i = 0; i < records.size(); i++) {
                // Stepping i back after a removal re-checks the element that shifted into slot i.
                // For example, ids [7, 5, 3] with cleared id 5 keep 7, remove 5, then check 3 at
                // the same index and remove it too.
                if (records.get(i).getId() <= clearedId) {
                    records.remove(i);
                    i--;
                }
            }
        }

        if (records.size() > 0) {
            emptyText.setVisibility(View.GONE);
            bottomImage.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            bottomImage.setVisibility(View.GONE);
        }
        recordAdapter.setRecords(records);
        // A pending load-more has to be ended through finishLoadMore; otherwise the list is
        // redrawn with refreshData.
        if (recordList.isLoadingMore()) {
            recordList.finishLoadMore(false);
        } else {
            recordList.refreshData();
        }
    }
    private void removeDuplicates() {
        // LinkedHashSet keeps the first occurrence of each record in its original order; which
        // records count as equal depends on the equals and hashCode of HabitRecordInfo.
        Set set = new LinkedHashSet();
        set.addAll(records);
        records.clear();
        records.addAll(set);
    }

    private void deleteFirstRecord() {
        if (records.size() > 0) {
            // Stores the head record's id as the cleared id for the current watch. Because the
            // list is newest first, refreshList then removes every record shown; for example, head
            // id 42 removes all ids up to 42. Later loads are filtered against this id as well.
            AppManager.getInstance().getHabitModel().saveLastRecordId(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), records.get(0).getId());
            refreshList();
        }
    }

    /**
     * autoLoadMore is true for the first load from onCreate and false for a pull-down on an empty
     * list.
     */
    private void loadRecords(final boolean autoLoadMore) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting && autoLoadMore) {
                    loadingText.setVisibility(View.VISIBLE);
                }

                if (request.isFinished()) {
                    refreshLayout.setRefreshing(false);
                    loadingText.setVisibility(View.GONE);
                    if (request.statusCode == 10000) {
                        ArrayList<HabitRecordInfo> l = (ArrayList<HabitRecordInfo>) request.extras.get("list");
                        if (l != null) {
                            // The latest batch goes in front of anything already listed, and
                            // refreshList removes any overlap.
                            records.addAll(0, l);
                            refreshList();
                            // Auto load-more is enabled only on the first load, only when exactly
                            // 20 records arrived, and only when at least 20 remain after
                            // filtering. For example, 20 fetched with 5 already cleared leaves 15,
                            // so it stays off.
                            if (autoLoadMore && l.size() == 20 && records.size() >= 20) {
                                recordList.setAutoLoadMoreEnable(true);
                            }else {
                                recordList.setAutoLoadMoreEnable(false);
                            }
                        }
                    } else if (autoLoadMore || request.statusCode != 10002) {
                        ErrorDialogs.showErrorCode(HabitRecordActivity.this, R.string.load_records_fail, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().loadLatestRecords(request);
    }

    private void loadMoreRecords(long recordId) {
        // Skips the request when the anchor id is positive and below the cleared id, because
        // refreshList would drop those records anyway; for example, a cleared id of 100 and an
        // anchor of 90 return at once.
        if ((recordId > 0 && recordId < AppManager.getInstance().getHabitModel().getLastRecordId(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())))
            return;

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.isFinished()) {
                    refreshLayout.setRefreshing(false);
                    if (request.statusCode == 10000) {
                        ArrayList<HabitRecordInfo> l = (ArrayList<HabitRecordInfo>) request.extras.get("list");
                        if (l != null) {
                            int oldSize = records.size();
                            records.addAll(l);
                            refreshList();
                            // Keeps auto load-more on only if exactly 20 records arrived and every
                            // one of them survived filtering; 20 fetched with 3 duplicates grows
                            // the list by 17 and turns it off.
                            if (l.size() == 20 && records.size() - oldSize >= l.size()) {
                                recordList.setAutoLoadMoreEnable(true);
                            }else {
                                recordList.setAutoLoadMoreEnable(false);
                            }
                        }
                    } else {
                        // Any failure ends the load-more state, and no dialog is shown for status
                        // 10002.
                        recordList.finishLoadMore(false);
                        if (request.statusCode != 10002) {
                            ErrorDialogs.showErrorCode(HabitRecordActivity.this, R.string.load_records_fail, request.statusCode);
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().loadRecordsBefore(request, recordId);
    }

    private void loadNewerRecords(long recordId) {
        // Same cleared-id guard as loadMoreRecords, applied to the head id.
        if ((recordId > 0 && recordId < AppManager.getInstance().getHabitModel().getLastRecordId(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())))
            return;

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.isFinished()) {
                    refreshLayout.setRefreshing(false);
                    if (request.statusCode == 10000) {
                        ArrayList<HabitRecordInfo> l = (ArrayList<HabitRecordInfo>) request.extras.get("list");
                        if (l != null) {
                            records.addAll(0, l);
                            refreshList();
                            // A batch of 20 or more triggers another fetch from the new head id,
                            // repeating until a smaller batch arrives.
                            if (l.size() >= 20) {
                                loadNewerRecords(records.get(0).getId());
                            }
                        }
                    } else if (request.statusCode != 10002) {
                        ErrorDialogs.showErrorCode(HabitRecordActivity.this, R.string.load_records_fail, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().loadRecordsAfter(request, recordId);
    }
}

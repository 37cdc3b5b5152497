/*
 * Shows a paged history of habit records for the current watch, with the newest record first. The
 * first page is loaded with a visible hint. Pull-to-refresh then prepends newer records and
 * scrolling to the end appends older ones, using the first and last ids in the list as anchors.
 * Every change goes through refreshList, which removes duplicates, hides records at or below a
 * per-watch deleted-id mark kept in the habit model, toggles the empty hint and delete icon, and
 * updates the list view. Deleting all records only moves that mark; no request is sent here.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitRecordInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HabitRecordActivity extends BaseActivity
{
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recordList;
    private TextView emptyHint;
    private TextView loadingHint;
    
    private HabitRecordAdapter recordAdapter;
    /**
     * Kept newest first. Index 0 supplies the anchor for newer records and the last element the
     * anchor for older ones, and the deleted-id mark hides every id at or below it, so larger ids
     * are newer.
     */
    private List<HabitRecordInfo> records = new ArrayList<>();
    
    private ImageView deleteIcon;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_record_acivity);
        
        refreshUserInfo();
        // The initial load passes true, so the loading hint is shown while it runs.
        setTranslucentStatusBar(true);
    }
    
    private void refreshUserInfo()
    {
        setToolbarTitle(R.string.history);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.srl_habit_record);
        recordList = (LoadMoreRecyclerView)findViewById(R.id.lmrv_habit_record);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_line_1));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // An empty list has no anchor id, so the latest page is requested instead, without
                // the loading hint.
                if(records.isEmpty())
                {
                    setTranslucentStatusBar(false);
                }
                else
                {
                    loadNewerRecords(records.get(0).getId());
                }
            }
        });
        if(null != recordList)
        {
            recordList.setLayoutManager(new LinearLayoutManager(this));
            recordList.setHasFixedSize(true);
            recordList.setIsShowLoadMoreHint(false);
            recordAdapter = new HabitRecordAdapter(this, records);
            recordList.setAdapter(recordAdapter);

            recordList.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener()
            {
                @Override
                public void onLoadMore()
                {
                    // Waits one second before requesting older records. The last id is read when
                    // the runnable runs, so any records prepended in the meantime do not change
                    // the anchor.
                    recordList.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(!records.isEmpty())
                            {
                                loadOlderRecords(records.get(records.size() - 1).getId());
                            }
                        }
                    }, 1000);
                }
            });
        }
        
        emptyHint = (TextView)findViewById(R.id.tv_empty_hint);
        loadingHint = (TextView)findViewById(R.id.tv_loading_hint);
        
        deleteIcon = (ImageView)findViewById(R.id.iv_toolbar_delete);
    }
    
    public void onClickIvDelete(View view)
    {
        new AlertDialogBuilder(this)
                .setTitle(R.string.hint)
                .setMessage(R.string.confirm_delete_all_habit_record)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                        // Records are hidden only after the positive button is pressed.
                        deleteAllRecords();
                    }
                })
                .show();
    }
    
    /**
     * Duplicates are removed first, and then ids at or below the watch's deleted-id mark are
     * removed. Example: ids [9, 7, 5] with mark 7 leave [9].
     */
    private void refreshList()
    {
        removeDuplicates();
        long deleteId = AppManager.getInstance().getHabitModel().getDeletedRecordId(AppManager.getInstance().getWatchModel().getCurrentWatchId());
        if(records.size() > 0)
        {
            for(int i = 0; i < records.size(); ++i)
            {
                if(records.get(i).getId() <= deleteId)
                {
                    records.remove(i);
                    // Steps back after a removal so the element that shifted into slot i is
                    // checked too; without it, consecutive hidden records would be skipped.
                    --i;
                }
            }
        }
        
        if(records.size() > 0)
        {
            emptyHint.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyHint.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.GONE);
        }
        recordAdapter.setData(records);
        // While a load-more is pending, clearing that state updates the view. Otherwise the list
        // is notified directly.
        if(recordList.isLoadingMore())
        {
            recordList.setLoadingMore(false);
        }
        else
        {
            recordList.notifyDataChanged();
        }
    }
    
    private void removeDuplicates()
    {
        // LinkedHashSet keeps the first occurrence of each record in its original order. What
        // counts as a duplicate comes from HabitRecordInfo's equals and hashCode.
        Set<HabitRecordInfo> set = new LinkedHashSet<>();
        set.addAll(records);
        records.clear();
        records.addAll(set);
    }
    
    /**
     * Saves the newest id as the deleted mark for the current watch, so refreshList hides every
     * record now shown, and later loads skip anything at or below that id.
     */
    private void deleteAllRecords()
    {
        if(records.size() > 0)
        {
            AppManager.getInstance().getHabitModel().setDeletedRecordId(AppManager.getInstance().getWatchModel().getCurrentWatchId(), records.get(0).getId());
            refreshList();
        }
    }
    
    /**
     * Requests the latest page of records. showLoading is true for the first load and false for a
     * pull-to-refresh on an empty list; it controls both the hint and the error handling.
     */
    private void setTranslucentStatusBar(final boolean showLoading)
    {
        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onChanged()
            {
                if(task.state == OurRequest.ResRequestState.Getting  &&  showLoading)
                {
                    loadingHint.setVisibility(View.VISIBLE);
                }
                // Not an else-branch, so a task that is already complete is handled even if the
                // hint line above ran in the same call.
                if(task.isCompleted())
                {
                    refreshLayout.setRefreshing(false);
                    loadingHint.setVisibility(View.GONE);
                    if(task.resultCode == 10000)
                    {
                        ArrayList<HabitRecordInfo> infoList = (ArrayList<HabitRecordInfo>)task.resultMap.get("list");
                        if(null != infoList)
                        {
                            // The newest page is prepended so that index 0 stays the newest
                            // record.
                            records.addAll(0, infoList);
                            refreshList();
                            // Auto load-more is enabled only after a visible load that returned a
                            // full page of 20 records and left at least 20 records. A 12-record
                            // page, or any silent refresh, disables it.
                            if(showLoading  &&  infoList.size() == 20
                                    &&  records.size() >= 20)
                            {
                                recordList.setAutoLoadMoreEnable(true);
                            }
                            else
                            {
                                recordList.setAutoLoadMoreEnable(false);
                            }
                        }
                    }
                    else if(!showLoading  &&  task.resultCode == 10002)
                    {
                        // code 10002 is not reported on a silent refresh
                    }
                    else
                    {
                        ToastUtils.showError(HabitRecordActivity.this,
                                R.string.get_current_state_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().requestLatestRecords(task);
    }
    
    private void loadOlderRecords(long id)
    {
        // An anchor below the deleted mark means every older record is hidden, so no request is
        // sent.
        if(id > 0  &&  id < AppManager.getInstance().getHabitModel().getDeletedRecordId(AppManager.getInstance().getWatchModel().getCurrentWatchId()))
        {
            return;
        }

        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onChanged()
            {
                if(task.state == OurRequest.ResRequestState.Getting)
                {
                }
                if(task.isCompleted())
                {
                    refreshLayout.setRefreshing(false);
                    if(task.resultCode == 10000)
                    {
                        ArrayList<HabitRecordInfo> infoList = (ArrayList<HabitRecordInfo>)task.resultMap.get("list");
                        if(null != infoList)
                        {
                            int oldSize = records.size();
                            records.addAll(infoList);
                            refreshList();
                            // Paging continues only if a full 20-record page arrived and none of
                            // it was filtered out. Example: 20 records before, a page of 20 with 3
                            // duplicates, gives 37 - 20 = 17, so auto load-more stops.
                            if(infoList.size() == 20
                                    &&  records.size() - oldSize >= infoList.size())
                            {
                                recordList.setAutoLoadMoreEnable(true);
                            }
                            else
                            {
                                recordList.setAutoLoadMoreEnable(false);
                            }
                        }
                        else
                        {
                            // A success with no list, or a failure, still ends the load-more state
                            // so the list stops waiting.
                            recordList.setLoadingMore(false);
                        }
                    }
                    else
                    {
                        recordList.setLoadingMore(false);
                        if(task.resultCode != 10002)
                        {
                            ToastUtils.showError(HabitRecordActivity.this,
                                    R.string.get_current_state_fail, task.resultCode);
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().requestOlderRecords(task, id);
    }
    
    private void loadNewerRecords(long id)
    {
        if(id > 0  &&  id < AppManager.getInstance().getHabitModel().getDeletedRecordId(AppManager.getInstance().getWatchModel().getCurrentWatchId()))
        {
            return;
        }

        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onChanged()
            {
                if(task.state == OurRequest.ResRequestState.Getting)
                {
                }
                if(task.isCompleted())
                {
                    refreshLayout.setRefreshing(false);
                    if(task.resultCode == 10000)
                    {
                        ArrayList<HabitRecordInfo> infoList = (ArrayList<HabitRecordInfo>)task.resultMap.get("list");
                        if(null != infoList)
                        {
                            records.addAll(0, infoList);
                            refreshList();
                            // A full page may mean more newer records exist, so the next request
                            // starts from the new newest id. This repeats until a short page
                            // arrives.
                            if(infoList.size() >= 20)
                            {
                                loadNewerRecords(records.get(0).getId());
                            }
                        }
                    }
                    else if(task.resultCode != 10002)
                    {
                        ToastUtils.showError(HabitRecordActivity.this,
                                R.string.get_current_state_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().requestNewerRecords(task, id);
    }
}

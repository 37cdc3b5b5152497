/*
 * Lists daily study progress for one book, newest day first, and pages backwards through time. The
 * first load covers seven day stamps ending now and shows a loading dialog. Each load-more runs
 * one second after the list asks for it and covers three more days before the previous window.
 * Results are merged into progressList with exactly one entry per day, and placeholder entries
 * fill days without a record. startTime and endTime are shared between loads: each successful load
 * moves endTime to the day before its own startTime.
 */
package com.obsalin.watch2.Iflytek.UI.Study;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Study.StudyProgressInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.subscription.DateCodec;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StudyProgressActivity extends BaseActivity {

    /**
     * The pattern must produce the same text as getStudyTime, because days are matched by string
     * equality.
     */
    private static final SimpleDateFormat   dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    private LoadMoreRecyclerView            recyclerView;
    private int                             bookId;
    private List<StudyProgressInfo>         progressList;
    private LoadingDialog                   loadingDialog;
    private StudyProgressAdapter            adapter;
    /**
     * Window bounds in seconds, stepped by 86400 per day.
     */
    private long                            startTime;
    private long                            endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_progress_activity);
        bookId = getIntent().getIntExtra("INTENT_KEY_STUDY_BOOK", 0);
        setToolbarTitle(String.format(getString(R.string.book_number), bookId));

        endTime = DateCodec.currentTimeSeconds();
        // Runs before recyclerView and adapter are created, and updateProgressList uses both. So
        // the result callback must run after the rest of onCreate.
        loadProgress(true);

        recyclerView = findViewById(R.id.lmrv_study_progress);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this,
                    1, false));
            // progressList may still be null here; the filled list reaches the adapter later
            // through setData.
            adapter = new StudyProgressAdapter(this, progressList);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Placeholder days made in loadProgress set no answer statistics, so tapping
                    // them opens nothing.
                    if (progressList.get(position).getAnswerStatisticsInfo() != null) {
                        Intent intent = new Intent(StudyProgressActivity.this, StudyProgressDetailActivity.class);
                        intent.putExtra("INTENT_KEY_STUDY_PROGRESS_INFO", (Serializable) progressList.get(position));
                        startActivity(intent);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The one-second delay runs before each follow-up request.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadProgress(false);
                        }
                    }, 1000);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClickBtnWordStudyStatistics(View view) {
        Intent intent = new Intent(this, WordGraspingStateActivity.class);
        intent.putExtra("INTENT_KEY_STUDY_BOOK", bookId);
        startActivity(intent);
    }

    private void ensureProgressList() {
        if (progressList == null) {
            progressList = new ArrayList<>();
        }
    }

    /**
     * Called only after a successful response. It hands the whole accumulated list to the adapter
     * again.
     */
    private void updateProgressList(boolean hasMore) {
        ensureProgressList();
        adapter.setData(progressList);
        // An empty list turns load-more off even when the server reports more data.
        boolean canLoadMore = (progressList.size() == 0) ? false : hasMore;
        recyclerView.setLoadMoreEnabled(canLoadMore);
    }

    private void loadProgress(final boolean showLoading) {
        if (showLoading) {
            // The window includes both ends: 6 days back gives 7 stamps (endTime, endTime-1d …
            // endTime-6d), and 2 days back gives 3 stamps.
            startTime = endTime - 86400 * 6;
        } else {
            startTime = endTime - 86400 * 2;
        }
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestState() {
                // The dialog belongs to the first load only; load-more requests show none.
                if (task.state == OurRequest.ResRequestState.Getting) {
                    if (showLoading) {
                        loadingDialog = LoadingDialogs.showLoading(StudyProgressActivity.this, loadingDialog);
                    }
                }
                else if (task.isFinished()) {
                    if (showLoading) {
                        LoadingDialogs.dismissLoading(loadingDialog);
                    }
                    // Code 0 adds days. Code 2 adds nothing but still advances the window and
                    // turns off load-more. Code 1 shows an error toast, and any other code changes
                    // nothing.
                    if (task.resultCode == 0 || task.resultCode == 2) {
                        if (task.resultCode == 0) {
                            // The response must contain a non-null list under "list"; each entry
                            // is matched to a day below.
                            List<StudyProgressInfo> list = (List<StudyProgressInfo>) task.resultData.get("list");
                            if (progressList == null) {
                                progressList = new ArrayList<>();
                            }
                            boolean contained;
                            // one entry per day, newest first; days without a record get a placeholder
                            for (long time = endTime; time >= startTime; time -= 86400) {
                                contained = false;
                                String date = DateCodec.formatTimestamp(String.valueOf(time), dateFormat);
                                for (StudyProgressInfo info: list) {
                                    // Only the first record for a day is used; further records for
                                    // the same date are dropped.
                                    if (info.getStudyTime().equals(date)) {
                                        progressList.add(info);
                                        contained = true;
                                        break;
                                    }
                                }
                                if (!contained) {
                                    StudyProgressInfo progressInfo = new StudyProgressInfo();
                                    progressInfo.setStudyTime(date);
                                    progressInfo.setComplete(getString(R.string.study_no_record));
                                    progressInfo.setBook(bookId);
                                    progressList.add(progressInfo);
                                }
                            }
                        }
                        boolean hasMore = task.resultCode == 2 ? false : true;
                        updateProgressList(hasMore);
                        // For example, with a first load at T, startTime is T-6d and endTime
                        // becomes T-7d. The next load-more then covers T-9d to T-7d, so no day
                        // repeats or is skipped.
                        endTime = startTime - 86400;
                    }
                    else if (task.resultCode == 1) {
                        ToastUtils.showError(StudyProgressActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        // showLoading is passed along unchanged.
        AppManager.getInstance().getStudyModel().requestStudyProgress(task, bookId, startTime, endTime, showLoading);
    }
}

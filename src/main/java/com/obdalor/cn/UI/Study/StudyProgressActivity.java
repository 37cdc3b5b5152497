/*
 * Shows a book's study progress as a paged list with one row per day, walking back in time from
 * the end of today. onCreate reads the book id, sets endTime and starts a first load. Each load
 * asks the study model for the days between startTime and endTime, then adds one entry per day,
 * newest first, with a "no study" filler for days that returned no record. After each successful
 * page, endTime moves to the day before startTime, so the next load-more continues further back.
 * Tapping a row that has answer statistics opens its detail screen.
 */
package com.obdalor.cn.UI.Study;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.LoadMoreRecyclerView;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Study.StudyProgressInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StudyProgressActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_progress);

        Intent intent   =   getIntent();
        // Falls back to 0 when the caller passed no book id; that value is then used in the title
        // and in every request.
        bookId          =   intent.getIntExtra("INTENT_KEY_STUDY_BOOK", 0);

        setTitle2(String.format(getString(R.string.study_progress_title), bookId));

        // The day loop below treats this value as seconds, stepping back 86400 per day and
        // formatting it with formatSecondsString.
        endTime = DateUtils.endOfToday();

        // The first load is a refresh: a seven-day window ending at endTime, shown with a loading
        // dialog.
        loadProgress(true);

        recyclerView    =   (LoadMoreRecyclerView)findViewById(R.id.recycler_study_progress);
        if(recyclerView != null)
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(StudyProgressActivity.this, LinearLayoutManager.VERTICAL, false));

            // progressList may still be null here; the adapter reports a null list as empty, and
            // updateProgressList hands it the list again once it exists.
            adapter         =   new StudyProgressAdapter(this, progressList);
            adapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Rows without answer statistics do nothing when tapped; the detail screen
                    // reads those statistics without checking for null.
                    if(progressList.get(position).getAnswerStatisticsInfo() != null)
                    {
                        Intent intent = new Intent(StudyProgressActivity.this, StudyProgressDetailActivity.class);
                        intent.putExtra("INTENT_KEY_STUDY_PROGRESS_INFO", (Serializable)progressList.get(position));
                        startActivity(intent);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    // Waits one second, then fetches the next, older three-day window.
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

    public void onClickBtnWordStudyStatistics(View view)
    {
        Intent intent   =   new Intent(this, WordGraspingStateActivity.class);
        intent.putExtra("INTENT_KEY_STUDY_BOOK", bookId);
        startActivity(intent);
    }

    private void ensureProgressList()
    {
        if(progressList == null)
            progressList    =   new ArrayList<StudyProgressInfo>();
    }

    /**
     * Gives the adapter the current list and ends the load-more state, saying whether older pages
     * can still be fetched.
     */
    private void updateProgressList(boolean hasMore)
    {
        ensureProgressList();

        adapter.setProgressList(progressList);
        // An empty list always reports no more data, so a first page with nothing in it stops
        // further load-more calls.
        boolean hasMoreData = progressList.size() == 0 ? false : hasMore;

        recyclerView.finishLoadMore(hasMoreData);
    }

    /**
     * A refresh goes back 6 days and a load-more goes back 2, both inclusive of endTime: with
     * endTime E, a refresh covers E, E-86400 ... E-518400, which is seven days, and a load-more
     * covers three.
     */
    private void loadProgress(final boolean refresh) {
        if(refresh)
            startTime = endTime - 60 * 60 * 24 * 6;
        else
            startTime = endTime - 60 * 60 * 24 * 2;

        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback runs on each state change; the dialog shows while Getting and
                // closes once finished, both only for refresh loads.
                if (request.state == OurRequest.ResRequestState.Getting) {

                    if (refresh)
                        loadingDialog = LoadingDialogHelper.show(StudyProgressActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    if (refresh)
                        LoadingDialogHelper.dismiss(loadingDialog);

                    // status 0: data returned, 2: no more data, 1: load failed
                    if (request.statusCode == 0 || request.statusCode == 2) {
                        if (request.statusCode == 0) {
                            List<StudyProgressInfo> list = (List<StudyProgressInfo>) request.extras.get("list");

                            if (progressList == null)
                                progressList = new ArrayList<StudyProgressInfo>();

                            // one entry per day, from the newest day back to the start of the range
                            long date = endTime;
                            // The loop is inclusive of startTime, and each date string is built
                            // with dateFormat so it can match getStudyTime() text exactly.
                            while(date >= startTime)
                            {
                                String dateStr = DateUtils.formatSecondsString(String.valueOf(date), dateFormat);
                                boolean bExist = false;
                                // Only the first record matching the day is used, so duplicate
                                // records for one day are dropped.
                                for (StudyProgressInfo info : list) {
                                    if (info.getStudyTime().equals(dateStr)) {
                                        progressList.add(info);
                                        bExist = true;
                                        break;
                                    }
                                }

                                // Days with no record still get a row, so the list has no gaps
                                // between startTime and endTime.
                                if(!bExist)
                                {
                                    StudyProgressInfo info = new StudyProgressInfo();
                                    info.setStudyTime(dateStr);
                                    info.setComplete(getString(R.string.no_study));
                                    info.setBook(bookId);
                                    progressList.add(info);
                                }
                                date -= 60 * 60 * 24;
                            }
                        }
                        // Status 2 still updates the list, but it ends paging; status 0 leaves
                        // paging open.
                        boolean hasMore = request.statusCode == 2 ? false : true;
                        updateProgressList(hasMore);
                        // The next window ends one day before this one started: after a refresh
                        // from E-6 days, endTime becomes E-7 days, and the next load-more covers
                        // E-9 days to E-7 days.
                        endTime = startTime - 60 * 60 * 24;
                    }
                    else if(request.statusCode == 1) {
                        // On status 1, endTime is not moved, so the next load asks for the same
                        // window again.
                        ErrorDialogs.showErrorCode(StudyProgressActivity.this, R.string.study_progeress_load_error, request.statusCode);
                    }
                }
            }
        });
        // The refresh flag is passed on to the model as well as being used for the dialog and the
        // window size.
        AppManager.getInstance().getStudyModel().loadStudyProgress(request, bookId, startTime, endTime, refresh);
    }

    /**
     * Day key format; both the filler rows and the matching of returned records depend on it.
     */
    private static final SimpleDateFormat dateFormat    =   new SimpleDateFormat("yyyy/MM/dd");

    private LoadingDialog loadingDialog;
    private LoadMoreRecyclerView recyclerView;
    private StudyProgressAdapter adapter;
    private List<StudyProgressInfo> progressList;
    private int bookId;
    /**
     * Bounds, in seconds, of the window being loaded; loadProgress sets startTime and the
     * completion callback moves endTime.
     */
    private long startTime;
    private long endTime;
}

/*
 * Shows the current watch's habit target and its habit list, and sends habit check-ins. On each
 * resume it asks the habit model to load the target and the task list for the current watch, but
 * those request listeners only drive the shared loading dialog and the error dialogs. The screen
 * itself is redrawn from the model's two change subjects, subscribed in onCreate. A target change
 * runs refreshTarget, which picks one of three layouts, and a habit-list change runs
 * refreshHabits, which rebinds the habit adapter. Both subscriptions are filed under this
 * activity's toString() key so that onDestroy can drop them together.
 */
package com.obdalor.cn.UI.Habit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.glide.GlideCircleTarget;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitInfo;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitTargetInfo;
import com.obsalin.watch2.Iflytek.Model.Habit.TargetCompleteDetailInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import com.obsalin.watch2.Iflytek.UI.Habit.CircleProgressBarView;
import com.obsalin.watch2.Iflytek.UI.Habit.EditHabitsActivity;

public class HabitActivity extends BaseActivity {
    private TextView titleText;
    private ImageView iconView;
    private CircleProgressBarView progressView;
    private TextView pointsText;
    private TextView pointGotText;
    private RecyclerView habitList;
    /**
     * Starts empty and is handed to the habit adapter. refreshHabits later swaps in the model's
     * list, and the item click handler reads this field, so a tapped position indexes the same
     * list the adapter shows.
     */
    private List<HabitInfo> habits = new ArrayList<>();
    private HabitPickAdapter habitAdapter;
    private LinearLayout finishedLayout, inProgressLayout, emptyLayout;
    private TextView finishedTitleText;
    private PieChartView pieChart;
    private RecyclerView recordList;
    private TargetCompleteAdapter detailAdapter;
    /**
     * Empty list handed to the completion-detail adapter at setup; refreshTarget later replaces
     * the adapter's items with the finished target's details.
     */
    private List<TargetCompleteDetailInfo> completeDetails = new ArrayList<>();
    //for empty pic
    private ImageView bottomImage;
    /**
     * One dialog field is shared by all three requests; the value returned by
     * LoadingDialogHelper.show is stored so that a later show or dismiss works on that instance.
     */
    private LoadingDialog loadingDialog;
    /**
     * The last target read from the model; null means there is no target to show.
     */
    private HabitTargetInfo target;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_habit);
        setTitleResId(R.string.habit_title);
        // Views and adapters must exist before the subscriptions below, because their callbacks
        // call refreshTarget and refreshHabits, which touch these views and habitAdapter.
        syncUserInfo();

        Subscription s = AppManager.getInstance().getHabitModel().targetChangeSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshTarget();
            }
        });
        // Registered under toString() so that unsubscribeAll in onDestroy, called with the same
        // key, releases this subscription and the next one together.
        SubscriptionManager.addSubscription(toString(), s);
        s = AppManager.getInstance().getHabitModel().habitListChangeSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshHabits();
            }
        });
        SubscriptionManager.addSubscription(toString(), s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the target or editor screens fetches fresh
        // data; the views are updated by the subject callbacks, not by these requests' listeners.
        requestTarget();
        requestHabits();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes before super.onDestroy with the same toString() key used in onCreate.
        SubscriptionManager.unsubscribeAll(toString());
        super.onDestroy();
    }

    /**
     * Binds the three state layouts, the in-progress target card, the habit list and the
     * finished-target record list; each RecyclerView is configured and given its adapter only when
     * it is found in the layout.
     */
    private void syncUserInfo() {
        inProgressLayout = (LinearLayout)findViewById(R.id.activity_habit_ll_in_progress);
        finishedLayout = (LinearLayout)findViewById(R.id.activity_habit_ll_finished);
        emptyLayout = (LinearLayout)findViewById(R.id.activity_habit_ll_no);


        progressView = (CircleProgressBarView) findViewById(R.id.circle_view_progress);
        iconView = (ImageView)findViewById(R.id.item_habit_target_iv_icon);
        titleText = (TextView) findViewById(R.id.item_habit_target_tv_title);
        pointsText = (TextView) findViewById(R.id.item_habit_target_tv_total_point);
        pointGotText = (TextView) findViewById(R.id.item_habit_target_tv_done_point);

        habitList = (RecyclerView)findViewById(R.id.fragment_habit_todo_rv_goal);
        if (habitList != null) {
            habitList.setLayoutManager(new LinearLayoutManager(this));
            habitList.setHasFixedSize(true);
            habitList.setNestedScrollingEnabled(false);
            habitList.addItemDecoration(new DividerItemDecoration(this, 1));
            habitAdapter = new HabitPickAdapter(this, habits);
            habitAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // A tap checks in the habit at that position; a position outside the current
                    // list sends "-1" as the habit id instead.
                    if (habits != null && position < habits.size()) {
                        checkIn(habits.get(position).getId());
                    } else {
                        checkIn("-1");
                    }
                }
            });
            habitList.setAdapter(habitAdapter);
        }

        finishedTitleText = (TextView) findViewById(R.id.fragment_habit_todo_tv_finish);
        pieChart = (PieChartView)findViewById(R.id.fragment_habit_todo_pie_chart);
        recordList = (RecyclerView)findViewById(R.id.fragment_habit_todo_rv_record);
        if (recordList != null) {
            recordList.setLayoutManager(new LinearLayoutManager(this));
            recordList.setHasFixedSize(true);
            recordList.setNestedScrollingEnabled(false);
            detailAdapter = new TargetCompleteAdapter(this, completeDetails);
            recordList.setAdapter(detailAdapter);
        }

        bottomImage = (ImageView)findViewById(R.id.activity_habit_ll_empty_image);
    }

    /**
     * Chooses one of three displays from the model's target. Null shows only the empty layout and
     * hides the bottom image; a finished target shows its title, the pie chart and the
     * completion-detail list; an unfinished one shows progress, icon and points and also redraws
     * the habit list. The bottom image is shown whenever a target exists.
     */
    private void refreshTarget() {
        target = AppManager.getInstance().getHabitModel().getTargetInfo();
        if (target == null) {
            inProgressLayout.setVisibility(View.GONE);
            finishedLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            bottomImage.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            if (target.isFinished()) {
                inProgressLayout.setVisibility(View.GONE);
                finishedLayout.setVisibility(View.VISIBLE);
                finishedTitleText.setText(target.getTitle());
                pieChart.setTargetCompleteDetailInfoList(target.getCompleteDetailInfoList());
                detailAdapter.setItems(target.getCompleteDetailInfoList());
                detailAdapter.notifyDataSetChanged();
            } else {
                finishedLayout.setVisibility(View.GONE);
                inProgressLayout.setVisibility(View.VISIBLE);
                // The ring is given points earned out of the target total, for example 3 of 10.
                progressView.setProgressAndTotal(target.getPointGot(), target.getPoints());
                titleText.setText(target.getTitle());
                // The icon resource is looked up from the target's title through HabitResources
                // and drawn with a circular Glide transform.
                int rewardIconResId = HabitResources.getLabelIconRes(this, target.getTitle());
                GlideImageLoader.with(this).load(rewardIconResId).transform(new GlideCircleTarget(this)).into(iconView);
                pointGotText.setText(String.valueOf(target.getPointGot()));
                pointsText.setText(String.valueOf(target.getPoints()));
                // The habit list is redrawn together with an unfinished target, in addition to its
                // own subject callback.
                refreshHabits();
            }
            bottomImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the field with the model's list, so both the adapter and the click handler use the
     * new list, then redraws every row.
     */
    private void refreshHabits() {
        habits = AppManager.getInstance().getHabitModel().getHabitList();
        habitAdapter.setHabits(habits);
        habitAdapter.notifyDataSetChanged();
    }

    public void onClickBtnNewHabit(View view) {
        startActivity(new Intent(this, HabitSetTargetActivity.class));
    }

    public void onClickBtnEditHabits(View view) {
        Intent intent = new Intent(this, EditHabitsActivity.class);
        // Opens the habit editor with type 1; HabitSetTargetActivity opens the same editor with
        // type 0 after a new target is saved.
        intent.putExtra("INTENT_KEY_EDIT_HABITS_TYPE", 1);
        startActivity(intent);
    }

    public void onClickIvRecord(View view) {
        startActivity(new Intent(this, HabitRecordActivity.class));
    }

    public void onClickBtnSetNewTarget(View view) {
        startActivity(new Intent(this, HabitSetTargetActivity.class));
    }

    /*
    下面的是一些网络请求辅助方法
     */

    private void requestTarget() {
        // The listener checks the request state each time it is called. While the state is Getting
        // it shows the loading dialog; once the request is finished it dismisses the dialog and
        // reports any status code other than 10000 with the target-failure message.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(HabitActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(HabitActivity.this, R.string.get_habit_fail, request.statusCode);
                    }
                }
            }
        });
        // The target is loaded for the watch that the watch-manager model marks as current.
        AppManager.getInstance().getHabitModel().loadTarget(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    private void requestHabits() {
        // Same listener pattern as requestTarget, but failures are reported with the habit-list
        // failure message.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(HabitActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(HabitActivity.this, R.string.get_habits_fail, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().loadTaskList(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    private void checkIn(String habitId) {
        // Adds points for one habit of the current watch. A 10000 status shows a short "+1分"
        // toast, and any other status shows an error dialog with the habit-list failure message;
        // the views are not redrawn here directly.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(HabitActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        Toast.makeText(HabitActivity.this, "+1分", Toast.LENGTH_SHORT).show();
                    } else {
                        ErrorDialogs.showErrorCode(HabitActivity.this, R.string.get_habits_fail, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().addPoints(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), habitId);
    }
}

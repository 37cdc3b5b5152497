/*
 * Lets the user view the current habit target, check off habits and reach the target and record
 * screens, for the watch selected in the watch model. onCreate binds the views, then subscribes to
 * the habit model's targetChanged and habitsChanged events. Each onResume requests the target and
 * the habit list. The request callbacks only show or dismiss the loading dialog and report errors.
 * The screen itself is redrawn by the subscriptions, which read the model's cached target and
 * habits. Tapping a habit sends a completion request for that habit's id.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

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
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitInfo;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitTargetInfo;
import com.obsalin.watch2.Iflytek.Model.Habit.TargetCompleteDetailInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoadListener;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class HabitActivity extends BaseActivity
{
    /**
     * Shared by all three request methods. Each Getting state passes the current dialog to
     * LoadingDialogs.show and keeps what it returns, and each completion dismisses it, so
     * overlapping requests work through one field.
     */
    private LoadingDialog loadingDialog;
    
    /**
     * updateTargetView makes exactly one of these three layouts visible: no target, target in
     * progress, or target finished.
     */
    private LinearLayout inProgressLayout;
    private LinearLayout finishedLayout;
    private LinearLayout noTargetLayout;
    
    private HabitTargetInfo target;
    private CircleProgressBarView progressBar;
    private ImageView rewardIcon;
    private TextView rewardText;
    private TextView pointsGotText;
    private TextView targetPointsText;
    
    private RecyclerView habitsRecycler;
    private HabitAdapter habitAdapter;
    /**
     * Replaced by the model's list in updateHabitList. The click listener reads this field at
     * click time, so a position always indexes the list the adapter was last given.
     */
    private List<HabitInfo> habits = new ArrayList<>();
    
    private TextView reachedRewardText;
    private PieChartView pieChartView;
    private RecyclerView pieLabelRecycler;
    private PieLabelAdapter pieLabelAdapter;
    /**
     * Starts empty and is handed to the pie label adapter. The finished target's details later
     * reach the adapter through setData.
     */
    private List<TargetCompleteDetailInfo> completeDetails = new ArrayList<>();
    
    private ImageView recordIcon;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_activity);
        setToolbarTitle(R.string.good_habit);
        
        // Binds every view and wires both adapters. It must run before the subscriptions below,
        // because their handlers use these fields.
        refreshUserInfo();
        
        // The emitted integer is ignored. Each event rebuilds the target section from the model's
        // current target.
        Subscription pendingCountSubscription = AppManager.getInstance().getHabitModel().targetChanged.subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer integer)
            {
                updateTargetView();
            }
        });
        // Both subscriptions are stored under this activity's toString key so that onDestroy can
        // remove them together.
        SubscriptionManager.add(toString(), pendingCountSubscription);
        
        Subscription habitsSubscription = AppManager.getInstance().getHabitModel().habitsChanged.subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer integer)
            {
                updateHabitList();
            }
        });
        SubscriptionManager.add(toString(), habitsSubscription);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Runs on every resume, so coming back from the target, edit or record screens fetches
        // fresh data. The result reaches the views through the model events subscribed in
        // onCreate.
        requestTarget();
        requestHabits();
    }
    
    @Override
    protected void onDestroy()
    {
        // Drops every subscription added under this key in onCreate, before the base class tears
        // the activity down.
        SubscriptionManager.clear(toString());
        super.onDestroy();
    }
    
    private void refreshUserInfo()
    {
        inProgressLayout = (LinearLayout)findViewById(R.id.ll_target_in_progress);
        finishedLayout = (LinearLayout)findViewById(R.id.ll_target_finished);
        noTargetLayout = (LinearLayout)findViewById(R.id.ll_no_target);
        progressBar = (CircleProgressBarView)findViewById(R.id.cpb_target_progress);
        rewardIcon = (ImageView)findViewById(R.id.iv_reward);
        rewardText = (TextView)findViewById(R.id.tv_reward);
        targetPointsText = (TextView)findViewById(R.id.tv_target_points);
        pointsGotText = (TextView)findViewById(R.id.tv_points_got);
        habitsRecycler = (RecyclerView)findViewById(R.id.rv_habits);
        if(null != habitsRecycler)
        {
            habitsRecycler.setLayoutManager(new LinearLayoutManager(this));
            habitsRecycler.setHasFixedSize(true);
            habitsRecycler.setNestedScrollingEnabled(false);
            habitsRecycler.addItemDecoration(new DividerItemDecoration(this, 1));
            habitAdapter = new HabitAdapter(this, habits);
            habitAdapter.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    // A position outside the current list still sends a completion request, with
                    // the id "-1".
                    if(null != habits  &&  position < habits.size())
                    {
                        completeHabit(habits.get(position).getId());
                    }
                    else
                    {
                        completeHabit("-1");
                    }
                }
            });
            habitsRecycler.setAdapter(habitAdapter);
        }
        
        reachedRewardText = (TextView)findViewById(R.id.tv_reached_reward);
        pieChartView = (PieChartView)findViewById(R.id.pieChartView);
        pieLabelRecycler = (RecyclerView)findViewById(R.id.rv_pie_chart_label);
        if(null != pieLabelRecycler)
        {
            pieLabelRecycler.setLayoutManager(new LinearLayoutManager(this));
            pieLabelRecycler.setHasFixedSize(true);
            pieLabelRecycler.setNestedScrollingEnabled(false);

            pieLabelAdapter = new PieLabelAdapter(this, completeDetails);
            pieLabelRecycler.setAdapter(pieLabelAdapter);
        }
        
        recordIcon = (ImageView)findViewById(R.id.iv_toolbar_record);
    }
    
    /**
     * Chooses the layout from the model's cached target: null gives the no-target layout, a
     * finished target gives the pie chart, and anything else gives the progress view.
     */
    private void updateTargetView()
    {
        target = AppManager.getInstance().getHabitModel().getTarget();
        if(null == target)
        {
            inProgressLayout.setVisibility(View.GONE);
            finishedLayout.setVisibility(View.GONE);
            noTargetLayout.setVisibility(View.VISIBLE);
            // The record icon is shown only while a target exists.
            recordIcon.setVisibility(View.GONE);
        }
        else
        {
            noTargetLayout.setVisibility(View.GONE);
            if(target.isFinished())
            {
                inProgressLayout.setVisibility(View.GONE);
                finishedLayout.setVisibility(View.VISIBLE);
                reachedRewardText.setText(target.getTitle());
                // The chart and its label list take the same detail list, so the slices and the
                // labels line up.
                pieChartView.setTargetCompleteDetailInfoList(target.getCompleteDetailInfoList());
                pieLabelAdapter.setData(target.getCompleteDetailInfoList());
                pieLabelAdapter.notifyDataSetChanged();
            }
            else
            {
                finishedLayout.setVisibility(View.GONE);
                inProgressLayout.setVisibility(View.VISIBLE);
                // Progress is the points earned against the points required, for example 3 earned
                // of a 10-point target.
                progressBar.setProgress(target.getPointGot(), target.getPoints());
                rewardText.setText(target.getTitle());
                // The reward icon is looked up from the target title. ImageLoader then loads that
                // resource id into the icon view.
                int iconResId = HabitIconHelper.getIconResId(this, target.getTitle());
                ImageLoader.with(this).load(iconResId)
                        .listener(new ImageLoadListener(this)).into(rewardIcon);


                pointsGotText.setText(String.valueOf(target.getPointGot()));
                targetPointsText.setText(String.valueOf(target.getPoints()));
                
                // Only the in-progress branch refreshes the habit list. The finished branch leaves
                // the list as it was.
                updateHabitList();
            }
            recordIcon.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateHabitList()
    {
        // The adapter gets the model's list directly, and the field is reassigned so that item
        // clicks index the same list.
        habits = AppManager.getInstance().getHabitModel().getHabits();
        habitAdapter.setHabits(habits);
        habitAdapter.notifyDataSetChanged();
    }
    
    public void onClickBtnNewHabit(View view)
    {
        Intent intent = new Intent(this, HabitSetTargetActivity.class);
        startActivity(intent);
    }
    
    public void onClickBtnEditHabits(View view)
    {
        Intent intent = new Intent(this, EditHabitsActivity.class);
        // Type 1 opens the habit editor from this screen. The set-target flow opens it with type
        // 0.
        intent.putExtra("INTENT_KEY_EDIT_HABITS_TYPE", 1);
        startActivity(intent);
    }
    
    public void onClickIvRecord(View view)
    {
        Intent intent = new Intent(this, HabitRecordActivity.class);
        startActivity(intent);
    }
    
    public void onClickBtnSetNewTarget(View view)
    {
        Intent intent = new Intent(this, HabitSetTargetActivity.class);
        startActivity(intent);
    }
    
    private void requestTarget()
    {
        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onChanged()
            {
                // The callback runs on each state change. Getting shows the dialog. Completion
                // dismisses it and treats result code 10000 as success; any other code is shown as
                // an error toast together with the code.
                if(task.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogs.show(HabitActivity.this, loadingDialog);
                }
                else if(task.isCompleted())
                {
                    LoadingDialogs.dismiss(loadingDialog);
                    if(task.resultCode != 10000)
                    {
                        ToastUtils.showError(HabitActivity.this, R.string.get_target_fail, task.resultCode);
                    }
                }
            }
        });
        // Requests are scoped to the watch currently selected in the watch model.
        AppManager.getInstance().getHabitModel().requestTarget(task, AppManager.getInstance().getWatchModel().getCurrentWatchId());
    }
    
    private void requestHabits()
    {
        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onChanged()
            {
                if(task.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogs.show(HabitActivity.this, loadingDialog);
                }
                else if(task.isCompleted())
                {
                    LoadingDialogs.dismiss(loadingDialog);
                    if(task.resultCode != 10000)
                    {
                        ToastUtils.showError(HabitActivity.this, R.string.get_habit_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().requestHabits(task, AppManager.getInstance().getWatchModel().getCurrentWatchId());
    }
    
    private void completeHabit(String habitId)
    {
        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onChanged()
            {
                if(task.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogs.show(HabitActivity.this, loadingDialog);
                }
                else if(task.isCompleted())
                {
                    LoadingDialogs.dismiss(loadingDialog);
                    // Unlike the two fetch requests, a completion confirms success with a short
                    // fixed toast. A failure reuses the get_habit_fail message with the code.
                    if(task.resultCode == 10000)
                    {
                        Toast.makeText(HabitActivity.this,
                                "+1分",
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        ToastUtils.showError(HabitActivity.this, R.string.get_habit_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().requestCompleteHabit(task,
                AppManager.getInstance().getWatchModel().getCurrentWatchId(),
                habitId);
    }
}

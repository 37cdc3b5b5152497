/*
 * Lists the current watch's habits and lets the user add, open or delete them. onCreate builds the
 * RecyclerView and adapter, shows the locally stored list, subscribes to the habit model's change
 * subject so the list reloads on each emission, then asks the server for the list. Row clicks open
 * NewHabitActivity, content clicks open EditHabitClockActivity for that habit, and status clicks
 * send a delete request. All server calls share one loading dialog field and report failures with
 * a toast carrying the status code.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemChildClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import com.obdalor.cn.UI.Habit.HabitListAdapter;
import com.obdalor.cn.UI.Habit.NewHabitActivity;

public class EditHabitsActivity extends BaseActivity {

    private RecyclerView habitsRecycler;
    private ImageView backButton;
    private ImageView nextStepButton;

    private List<HabitInfo> habits = new ArrayList<>();
    private HabitListAdapter habitsAdapter;
    /**
     * Defaults to 1 when the intent carries no type; 1 shows the back button and any other value
     * shows the next-step button instead.
     */
    private int editType;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_edit_habits_activity);
        setTitleResId(R.string.edit_habit);
        editType = getIntent().getIntExtra("INTENT_KEY_EDIT_HABITS_TYPE", 1);

        // This must run before loadHabits, which uses the habitsAdapter created here.
        refreshUserInfo();

        // 初次进入，先加载本地存储的习惯
        loadHabits();

        Subscription subscription = AppManager.getInstance().getHabitModel().habitListChangeSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                loadHabits();
            }
        });
        // The subscription is stored under this activity's toString key with SubscriptionManager.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        // 拉取服务器端习惯数据
        fetchHabits();
    }

    private void refreshUserInfo() {

        habitsRecycler = (RecyclerView) findViewById(R.id.rv_habits);
        nextStepButton = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        backButton = (ImageView) findViewById(R.id.iv_toolbar_back);

        if (editType == 1) {
            nextStepButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            nextStepButton.setVisibility(View.VISIBLE);
        }
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (habitsRecycler != null) {
            habitsRecycler.setLayoutManager(new LinearLayoutManager(this));
            habitsRecycler.setHasFixedSize(true);
            habitsRecycler.addItemDecoration(new DividerItemDecoration(this, 1));

            habitsAdapter = new HabitListAdapter(this, habits);
            habitsAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // New habits are blocked once 50 or more are listed.
                    if (habits != null && habits.size() >= 50) {
                        ToastUtils.show(EditHabitsActivity.this, R.string.habits_over_50_hint);
                    } else {
                        Intent intent = new Intent(EditHabitsActivity.this, NewHabitActivity.class);
                        startActivity(intent);
                    }
                }
            });

            habitsAdapter.setOnContentClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(View view, int position) {
                    Intent intent = new Intent(EditHabitsActivity.this, EditHabitClockActivity.class);
                    // The position indexes the habits field, which loadHabits replaces, so it
                    // refers to the list the adapter was last given.
                    intent.putExtra("INTENT_KEY_HABIT_INFO", (Serializable) habits.get(position));
                    startActivity(intent);
                }
            });

            habitsAdapter.setOnStatusClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(View view, int position) {
                    HabitInfo habitInfo = habits.get(position);

                    // The delete request is sent at once, with no confirmation step.
                    deleteHabit(habitInfo.getId());
                }
            });
            habitsRecycler.setAdapter(habitsAdapter);
        }
    }

    private void loadHabits() {

        // The field is replaced by the model's list and handed to the adapter, so clicks and the
        // display read the same list.
        habits = AppManager.getInstance().getHabitModel().getHabitList();

        habitsAdapter.setHabits(habits);
        habitsAdapter.notifyDataSetChanged();
    }

    private void fetchHabits() {

        final LongTimeoutRequest requestTask = new LongTimeoutRequest();
        requestTask.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(EditHabitsActivity.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Any status other than 10000 shows an error toast; success does nothing more
                    // in this callback.
                    if (requestTask.statusCode != 10000) {
                        ToastUtils.showError(EditHabitsActivity.this, R.string.get_habit_fail, requestTask.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().loadTaskList(requestTask, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
    }

    private void deleteHabit(String habitId) {

        final LongTimeoutRequest requestTask = new LongTimeoutRequest();
        requestTask.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(EditHabitsActivity.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // As in fetchHabits, only a failure is reported here.
                    if (requestTask.statusCode != 10000) {
                        ToastUtils.showError(EditHabitsActivity.this, R.string.delete_habit_fail, requestTask.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().deleteTask(requestTask, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), habitId);
    }

}

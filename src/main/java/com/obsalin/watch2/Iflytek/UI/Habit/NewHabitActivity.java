/*
 * Lets the user choose a preset habit title from a list or type one, then submits it as a new
 * habit for the current watch. Item clicks and the add-button handler both end in addHabitTitle.
 * That method rejects titles the habit model already reports as existing, writes the title into
 * the shared habitInfo and calls submitHabit. The request callback shows a loading dialog while
 * the task is Getting. When the task finishes, it either returns RESULT_OK and closes, or shows an
 * error toast with the result code.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class NewHabitActivity extends BaseActivity {
    // 控件
    private EditText customTitleInput;
    private RecyclerView titleRecycler;
    // 子控件
    private TitleAdapter titleAdapter;
    private LoadingDialog loadingDialog;
    // 业务数据
    private HabitInfo habitInfo = new HabitInfo();
    /**
     * Set to 9 in refreshUserInfo, which onCreate calls, so it is in place before any button
     * click; it feeds both the hint text and the length check.
     */
    private int maxTitleLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_edit_title_activity);
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        // 绑定控件
        titleRecycler = (RecyclerView)findViewById(R.id.rv_titles);
        customTitleInput = (EditText)findViewById(R.id.et_custom_title);
        setToolbarTitle(R.string.add_new_habit);
        maxTitleLength = 9;
        // The limit is formatted into the hint, so with 9 the hint shows the number 9.
        customTitleInput.setHint(String.format(getString(R.string.input_habit_title_limit), maxTitleLength));
        // If the layout lacks the list, no adapter is built and only the typed-title path works.
        if (titleRecycler != null) {
            titleRecycler.setLayoutManager(new LinearLayoutManager(this));
            titleRecycler.setHasFixedSize(true);
            titleRecycler.addItemDecoration(new DividerItemDecoration(this, 1));
            titleAdapter = new TitleAdapter(this);
            titleAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    String newHabitTitle = titleAdapter.getTitle(position);
                    addHabitTitle(newHabitTitle);
                }
            });
            titleRecycler.setAdapter(titleAdapter);
        }
    }

    /**
     * Checks run in order: empty first, then length. With a limit of 9, a 10-character title is
     * rejected and a 9-character one is accepted; length counts UTF-16 chars.
     */
    public void onClickBtnAddTitle(View view) {
        String title = customTitleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            ToastUtils.show(this, getString(R.string.habit_input_empty_hint));
        } else if (title.length() > maxTitleLength){
            ToastUtils.show(this, getString(R.string.habit_input_limit_hint));
        } else {
            addHabitTitle(title);
        }
    }

    /**
     * 添加习惯标题
     */
    private void addHabitTitle(String title) {
        // 查重
        boolean isExist = AppManager.getInstance().getHabitModel().isHabitExist(title);
        // A duplicate title stops here with a toast and nothing is sent.
        if (isExist) {
            ToastUtils.show(this, R.string.habit_exist_hint);
            return;
        }
        habitInfo.setContent(title);
        submitHabit(habitInfo);
    }

    /**
     * 上传新添加的习惯
     */
    private void submitHabit(HabitInfo habitInfo) {
        // The callback closes over this task to read its state and result code each time the state
        // changes.
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    // The returned dialog is stored so the finished branch can dismiss the same
                    // instance.
                    loadingDialog = LoadingDialogs.show(NewHabitActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // Only result code 10000 counts as success; any other code is passed to the
                    // error toast.
                    if (task.resultCode == 10000) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.showError(NewHabitActivity.this, R.string.add_habit_fail, task.resultCode);
                    }
                }
            }
        });
        // The habit is added for the watch the user model reports as current.
        AppManager.getInstance().getHabitModel().addHabit(task, AppManager.getInstance().getUserModel().getCurrentWatchId(), habitInfo);
    }
}

/*
 * Lets the user create a habit, either by tapping a preset in a list or by typing a title of at
 * most nine characters. Both paths end in addHabit. It rejects a name the habit model reports as
 * already added, and otherwise passes the habit to the model's saveTask for the current watch. The
 * request's callback shows a loading dialog while the request runs. On success it returns
 * RESULT_OK to the caller and closes this activity.
 */
package com.obdalor.cn.UI.Habit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

/**
 * the activity to add a new habit
 */
public class NewHabitActivity extends BaseActivity {
    /**
     * Set to 9 in syncUserInfo, and used both in the hint text and in the length check.
     */
    private int maxTitleLength;
    private RecyclerView recyclerView;
    private HabitIconAdapter presetAdapter;
    private EditText titleEdit;
    /**
     * A single instance reused for every submission, with only its content set before each save.
     */
    private HabitInfo habit = new HabitInfo();
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493001);
        // Binds views and the preset list, so it must run after setContentView for findViewById to
        // find them.
        this.syncUserInfo();
    }

    private void syncUserInfo() {
        this.recyclerView = (RecyclerView)this.findViewById(R.id.create_habit_preset);
        this.titleEdit = (EditText)this.findViewById(R.id.add_habit_title_edit);
        this.setTitleResId(2131755063);
        this.maxTitleLength = 9;
        // The hint is a format string filled with the length limit, here 9.
        this.titleEdit.setHint(String.format(this.getString(2131755515), new Object[]{Integer.valueOf(this.maxTitleLength)}));
        // If the layout has no preset list, the preset path is skipped and only a typed title can
        // be submitted.
        if (this.recyclerView != null) {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            this.presetAdapter = new HabitIconAdapter(this);
            this.presetAdapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    // A tapped preset's name goes through the same duplicate check as a typed
                    // title.
                    String habitName = NewHabitActivity.this.presetAdapter.getItemName(pos);
                    NewHabitActivity.this.addHabit(habitName);
                }
            });
            this.recyclerView.setAdapter(this.presetAdapter);
        }
    }

    public void onClickBtnAddTitle(View v) {
        String name = this.titleEdit.getText().toString();
        if(TextUtils.isEmpty(name)) {
            ErrorDialogs.showErrorText(this, this.getString(2131755451));
        } else if(name.length() > this.maxTitleLength) {
            ErrorDialogs.showErrorText(this, this.getString(2131755452));
        } else {
            this.addHabit(name);
        }

    }

    private void addHabit(String name) {
        if(AppManager.getInstance().getHabitModel().isHabitAdded(name)) {
            ErrorDialogs.showErrorRes(this, 2131755448);
        } else {
            // The shared habit is updated in place, so a retry after a failed save sends the same
            // object with the new name.
            this.habit.setContent(name);
            this.submitHabit(this.habit);
        }

    }

    private void submitHabit(HabitInfo info) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // While the request is Getting, a loading dialog is shown, with the previous
                // dialog passed in. Once the request is finished, the dialog is dismissed.
                if(request.state == OurRequest.ResRequestState.Getting) {
                    NewHabitActivity.this.loadingDialog = LoadingDialogHelper.show(NewHabitActivity.this, NewHabitActivity.this.loadingDialog);
                } else if(request.isFinished()) {
                    LoadingDialogHelper.dismiss(NewHabitActivity.this.loadingDialog);
                    // Status 10000 counts as success. Any other code shows an error with that code
                    // and keeps the screen open for another try.
                    if(request.statusCode == 10000) {
                        Intent data = new Intent();
                        // The result Intent carries no extras, so the caller learns only that a
                        // habit was saved.
                        NewHabitActivity.this.setResult(RESULT_OK, data);
                        NewHabitActivity.this.finish();
                    } else {
                        ErrorDialogs.showErrorCode(NewHabitActivity.this, 2131755061, request.statusCode);
                    }
                }

            }
        });
        // The habit is saved for the watch the watch manager reports as current.
        AppManager.getInstance().getHabitModel().saveTask(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), info);
    }
}

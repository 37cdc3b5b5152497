/*
 * Lets the user choose a title and a point total for a new habit target, then submits both. The
 * title comes back from EditTitleActivity through onActivityResult. The plus and minus buttons
 * step the points between 1 and 999, and each step updates both the points field and its text.
 * Submitting is refused until a title has been returned; on success the habit editor opens with
 * type 0 and this screen finishes.
 */
package com.obdalor.cn.UI.Habit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.UI.Habit.EditHabitsActivity;
import com.obsalin.watch2.Iflytek.UI.Habit.EditTitleActivity;

/**
 * 设置目标页面
 */

public class HabitSetTargetActivity extends BaseActivity {

    private LoadingDialog loadingDialog;
    private String title;
    private int points;
    private TextView pointsText, titleText;
    private ImageView addButton,minusButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_target_new);
        setTitleResId(R.string.what_target);
        initViews();
    }

    private void initViews() {
        pointsText = (TextView)findViewById(R.id.item_habit_target_tv_total_point);
        // The starting count is parsed from the layout's text, so that text must be a plain
        // integer or parseInt throws.
        points = Integer.parseInt(pointsText.getText().toString());
        titleText = (TextView)findViewById(R.id.item_habit_target_tv_title);
        addButton = (ImageView)findViewById(R.id.fragment_habit_set_target_iv_plus);
        minusButton = (ImageView)findViewById(R.id.fragment_habit_set_target_iv_minus);
    }

    // region Button Click Event
    public void onClickIvAddPoint(View view) {
        // Points stay within 1 to 999. Reaching 999 disables the plus button; otherwise any value
        // above 1 re-enables the minus button, for example going from 1 to 2. The buttons'
        // starting enabled state comes from the layout.
        if (points < 999) {
            points++;
            pointsText.setText(String.valueOf(points));
            if (points >= 999) {
                addButton.setEnabled(false);
            } else if (points >1 ) {
                minusButton.setEnabled(true);
            }
        }
    }

    public void onClickIvMinusPoint(View view) {
        // Mirrors the add handler: reaching 1 disables the minus button, and any value below 999
        // re-enables the plus button, for example going from 999 to 998.
        if (points > 1) {
            points--;
            pointsText.setText(String.valueOf(points));
            if (points <= 1) {
                minusButton.setEnabled(false);
            } else if (points < 999) {
                addButton.setEnabled(true);
            }
        }
    }

    public void onClickLlReward(View view) {
        Intent intent = new Intent(this, EditTitleActivity.class);
        // Passes the title currently shown so the editor starts from it; request code 23 is the
        // one matched in onActivityResult.
        intent.putExtra("INTENT_KEY_HABIT_EDIT_TITLE_TYPE", 1);
        intent.putExtra("INTENT_KEY_HABIT_TITLE", titleText.getText().toString());
        startActivityForResult(intent, 23);
    }

    public void onClickBtnNextStep(View view) {
        // title is set only in onActivityResult, so a title that the layout merely displays does
        // not count, and the empty-title error is shown until one is returned.
        if (TextUtils.isEmpty(title)) {
            ErrorDialogs.showErrorText(this, getString(R.string.add_points_empty));
        } else {
            submitHabit();
        }
    }
    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no Intent leaves the title unchanged.
        if (data == null)
            return;
        switch (requestCode) {
            case 23:
                title = data.getStringExtra("INTENT_KEY_HABIT_TITLE");
                titleText.setText(title);
                break;
        }
    }

    private void submitHabit() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(HabitSetTargetActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // On success, opens the habit editor with type 0 and finishes, so going back
                    // does not return to this screen.
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent(HabitSetTargetActivity.this, EditHabitsActivity.class);
                        intent.putExtra("INTENT_KEY_EDIT_HABITS_TYPE", 0);
                        startActivity(intent);
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(HabitSetTargetActivity.this, R.string.submit_habit_fail, request.statusCode);
                    }
                }
            }
        });
        // Points are read again from the text rather than from the points field; both hold the
        // same value because every step writes to both.
        AppManager.getInstance().getHabitModel().addTarget(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), title, Integer.parseInt(pointsText.getText().toString()));
    }
}

/*
 * Lets the user set a watch's sex through two checkboxes that behave like a radio pair. Only
 * modifyType 1, the default, is handled. In that case the WatchInfo comes from the saved bundle or
 * the intent, and its sex decides which box is checked at start. The toolbar button writes the
 * chosen sex into watchInfo and sends it through updateWatch. The public onClickLlSexMan and
 * onClickLlSexWomen methods check one box and clear the other, and onSaveInstanceState copies the
 * current choice into watchInfo so that it survives recreation.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class ModifySexActivity extends BaseActivity {

    private CheckBox manCheckBox;
    private CheckBox womanCheckBox;
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_sex_activity);
        setToolbarTitle(R.string.sex);
        ImageView rightNextImageView = ((ImageView) findViewById(R.id.iv_toolbar_next_step));
        rightNextImageView.setVisibility(View.VISIBLE);
        manCheckBox = ((CheckBox) findViewById(R.id.cb_man_selector));
        womanCheckBox = ((CheckBox) findViewById(R.id.cb_woman_selector));
        // Tapping a box directly does nothing, so the selection changes only through
        // onClickLlSexMan and onClickLlSexWomen, which keep the two boxes exclusive.
        manCheckBox.setClickable(false);
        womanCheckBox.setClickable(false);
        // 需要通过INTENT_KEY_MODIFY_TYPE区分，默认是1(修改观察对象信息)
        int modifyType = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        // For a modifyType other than 1 this stays Unknown, and the check below then selects Man.
        Sex sex = Sex.Unknown;
        switch (modifyType) {
            case 1: {
                // 修改观察对象信息
                // 注意：需要在onSaveInstanceState中保存watchInfo，在这里重新获取
                if (savedInstanceState != null) {
                    watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
                if (watchInfo == null) {
                    // Returning here skips the pre-selection below, so both boxes keep their
                    // layout state and the button has no handler.
                    return;
                } else {
                    sex = watchInfo.getSex();
                }
                rightNextImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Man is the fallback if neither box is checked; otherwise the checked box
                        // decides, with Man taking priority if both are checked.
                        Sex newSex = Sex.Man;
                        if (manCheckBox.isChecked()) {
                            newSex = Sex.Man;
                        } else if (womanCheckBox.isChecked()) {
                            newSex = Sex.Woman;
                        }
                        watchInfo.setSex(newSex);
                        // watchInfo is changed before the request is sent, so it already holds the
                        // new sex if the request fails and the user tries again.
                        updateWatch(watchInfo);
                    }
                });
                break;
            }
        }
        // Any value other than Woman, including Unknown, leaves Man checked.
        if (sex == Sex.Woman) {
            womanCheckBox.setChecked(true);
            manCheckBox.setChecked(false);
        } else {
            womanCheckBox.setChecked(false);
            manCheckBox.setChecked(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (watchInfo != null) {
            // Applies the same rule as the click handler, so the saved sex matches what a submit
            // would have sent.
            Sex sex = Sex.Man;
            if (manCheckBox.isChecked()) {
                sex = Sex.Man;
            } else if (womanCheckBox.isChecked()) {
                sex = Sex.Woman;
            }
            watchInfo.setSex(sex);
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * Checks Man and clears Woman. onClickLlSexWomen does the reverse.
     */
    public void onClickLlSexMan(View view) {
        manCheckBox.setChecked(true);
        womanCheckBox.setChecked(false);
    }

    public void onClickLlSexWomen(View view) {
        manCheckBox.setChecked(false);
        womanCheckBox.setChecked(true);
    }

    /**
     * Sends the edited WatchInfo through the watch model, showing the loading dialog while the
     * task is in Getting. Result code 10000 returns the object with RESULT_OK and finishes. Any
     * other code keeps the screen open and shows modify_sex_fail with that code.
     */
    private void updateWatch(final WatchInfo watchInfo) {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ModifySexActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (task.resultCode == 10000) {
                        Intent intent = new Intent();
                        // Uses the same key the object arrived under, so the caller reads the
                        // updated sex from it.
                        intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.showError(ModifySexActivity.this, R.string.modify_sex_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchModel().updateWatchInfo(task, watchInfo);
    }
}

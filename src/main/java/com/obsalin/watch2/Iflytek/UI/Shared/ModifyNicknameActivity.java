/*
 * Lets the user edit either their own account nickname or a watch's nickname, chosen by the
 * INTENT_KEY_MODIFY_TYPE extra (0 for the user, 1 for the watch). onCreate loads the current name
 * and pre-fills the field. It also installs a toolbar click handler that validates the typed text
 * and then calls either requestNicknameChange or updateWatch. In the watch case the WatchInfo
 * arrives through the intent, is kept in the watchInfo field, and is saved with the typed name in
 * onSaveInstanceState and read back from the bundle on recreation. Both request methods share
 * loadingDialog, showing it while the task is in the Getting state and dismissing it once the task
 * has finished.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.common.subscription.InputValidator;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class ModifyNicknameActivity extends BaseActivity {
    private EditText nicknameInput;
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;
    /**
     * Cap on the user nickname length: 12 by default, raised to 15 in onCreate when the app is not
     * in Chinese mode.
     */
    private int maxLength = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_nickname_activity);
        setToolbarTitle(R.string.nickname);
        ImageView rightNextImageView = ((ImageView) findViewById(R.id.iv_toolbar_next_step));
        rightNextImageView.setVisibility(View.VISIBLE);
        nicknameInput = (EditText) findViewById(R.id.et_new_nickname);

        /**
         * 修改用户昵称和小孩昵称都用了此
         * activity，需要通过INTENT_KEY_MODIFY_TYPE区分
         */
        int modifyType = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 0);
        String nickname = null;
        // Must run before the case 0 branch, because both the LengthFilter and the click check
        // read maxLength; the watch branch does not use it.
        if (!WatchApplication.getInstance().isChinese())maxLength=15;
        // A modifyType other than 0 or 1 matches neither case, so no click handler is set and the
        // field is left empty.
        switch (modifyType) {
            case 0: {
                // 修改用户昵称
                nickname = AppManager.getInstance().getUserModel().getUserInfo().getName();
                rightNextImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String nickname = nicknameInput.getText().toString();
                        // The do/while(false) lets each failed check break out after its toast, so
                        // only text that passes all three checks reaches requestNicknameChange.
                        do {
                            if (TextUtils.isEmpty(nickname)) {
                                ToastUtils.show(ModifyNicknameActivity.this, R.string.user_nickname_cannot_be_empty);
                                break;
                            }
                            if (!InputValidator.isChineseEnglishOrNumber(nickname)) {
                                ToastUtils.show(ModifyNicknameActivity.this, R.string.user_nickname_must_be_chinese_english_number);
                                break;
                            }
                            // Example: in non-Chinese mode maxLength is 15, so a 15-character name
                            // passes and a 16-character one is rejected; this re-checks the limit
                            // on the submitted text even though the filter already limits typing.
                            if (nickname.length()>maxLength) {
                                ToastUtils.show(ModifyNicknameActivity.this, R.string.user_nickname_cannot_over_12);
                                break;
                            }
                            requestNicknameChange(nickname);
                        } while (false);
                    }
                });
                // Filters apply to text set by code as well as typed text, so a stored name longer
                // than maxLength is cut when it is put into the field at the end of onCreate.
                nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                break;
            }
            case 1: {
                // 修改小孩昵称
                // 注意：需要在onSaveInstanceState中保存watchInfo，在这里重新获取
                if (savedInstanceState != null) {
                    watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
                // Without a WatchInfo, onCreate returns here, so the field stays empty and the
                // toolbar button has no handler.
                if (watchInfo == null) {
                    return;
                }
                nickname = watchInfo.getName();
                rightNextImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String nickname = nicknameInput.getText().toString();
                        do {
                            if (TextUtils.isEmpty(nickname)) {
                                ToastUtils.show(ModifyNicknameActivity.this, R.string.watch_nickname_cannot_be_empty);
                                break;
                            }
                            // Only in Chinese mode is the watch name held to Chinese characters
                            // and at most 6 of them; in other modes any non-empty text is
                            // accepted.
                            if (WatchApplication.getInstance().isChinese()){
                                if (!InputValidator.isChinese(nickname)) {
                                    ToastUtils.show(ModifyNicknameActivity.this, R.string.watch_nickname_must_be_chinese);
                                    break;
                                } else if (nickname.length() > 6) {
                                    ToastUtils.show(ModifyNicknameActivity.this, R.string.watch_nickname_cannot_not_over_6);
                                    break;
                                }
                            }
                            // This changes the shared watchInfo before the request is sent. The
                            // same object is later returned in the result intent.
                            watchInfo.setName(nicknameInput.getText().toString());
                            updateWatch(watchInfo);
                        } while (false);
                    }
                });
                // The 6-character filter is added only in Chinese mode, matching the length check
                // in the click handler.
                if (WatchApplication.getInstance().isChinese())nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                break;
            }
        }
        // 设置接口返回数据
        nicknameInput.setText(nickname == null ? "" : nickname);
        // Places the cursor after the pre-filled name.
        nicknameInput.setSelection(nicknameInput.length());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the watch case sets watchInfo, so only that case saves anything here. The typed
        // name is copied in first, so that after recreation the bundle branch in onCreate shows
        // the edited name rather than the original.
        if (watchInfo != null) {
            watchInfo.setName(nicknameInput.getText().toString());
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * 请求修改用户昵称
     *
     * @param nickname 要修改的用户昵称
     */
    private void requestNicknameChange(String nickname) {
        // The callback runs on each state change of the task. Its reference to the final task lets
        // it read the task's state and result code.
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    // Passes the current dialog to showLoading and stores the dialog it returns,
                    // so that dismissLoading later acts on that same one.
                    loadingDialog = LoadingDialogs.showLoading(ModifyNicknameActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // Only result code 10000 closes the screen, and no activity result is set. Any
                    // other code keeps the screen open and shows a toast that includes the code.
                    if (task.resultCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(ModifyNicknameActivity.this, R.string.modify_nickname_fail, task.resultCode);
                    }
                }
            }
        });
        // The callback is attached before the task is passed to modifyNickname, so it is in place
        // whenever that call changes the task's state.
        AppManager.getInstance().getUserModel().modifyNickname(task, nickname);
    }

    /**
     * 请求修改小孩信息
     *
     * @param watchInfo 要修改的小孩信息
     */
    private void updateWatch(final WatchInfo watchInfo) {
        // Follows the same request pattern as requestNicknameChange, but the request goes through
        // the watch model's updateWatchInfo.
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ModifyNicknameActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (task.resultCode == 10000) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                        // Returns the edited WatchInfo with RESULT_OK under the same key it
                        // arrived with, so the caller can read the new name.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.showError(ModifyNicknameActivity.this, R.string.modify_nickname_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchModel().updateWatchInfo(task, watchInfo);
    }
}

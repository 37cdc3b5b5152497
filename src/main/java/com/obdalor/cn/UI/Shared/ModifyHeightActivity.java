/*
 * Edits a watch's height. In watch mode (INTENT_KEY_MODIFY_TYPE 1, also the default) it loads
 * WatchInfo from saved state or the intent and shows the sex icon and current height. Confirming
 * validates the typed value and sends the updated WatchInfo with editWatchInfo. On success the
 * WatchInfo goes back as the activity result and the screen closes; any other type shows an empty
 * field and attaches no confirm action.
 */
package com.obdalor.cn.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

public class ModifyHeightActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_height);
        setTitleResId(R.string.title_modify_height);
        ImageView rightImageBtn = (ImageView) findViewById(R.id.iv_right);
        rightImageBtn.setVisibility(View.VISIBLE);
        heightEdit = (EditText) findViewById(R.id.et_height);
        sexIcon = (ImageView) findViewById(R.id.iv_sex);
// 从intent中取出修改类型
        Intent intent = getIntent();
        // A missing extra falls back to 1, so the screen behaves as watch mode.
        int type = intent.getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        String height;
        switch (type) {
            case 1:
                // Saved state wins because onSaveInstanceState copies the typed text into it, so
                // unsaved edits come back after recreation.
                if (savedInstanceState != null) {
                    watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo) intent.getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
// 如果取出的值是null就直接返回
                if (watchInfo == null) {
                    // Returning here leaves the field empty and the confirm button without a
                    // listener.
                    return;
                }
                // Sex values other than Man or Woman keep the layout's default icon.
                if (watchInfo.getSex() == Sex.Man) {
                    sexIcon.setImageResource(R.drawable.boy);
                } else if (watchInfo.getSex() == Sex.Woman) {
                    sexIcon.setImageResource(R.drawable.girl);
                }
                height = watchInfo.getHeight();
                rightImageBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in order: empty, then digits only, then the range 30 to 200
                        // inclusive. For example "25" fails the range check, "18a" fails the digit
                        // check and "180" is saved.
                        String height = heightEdit.getText().toString();
                        if (TextUtils.isEmpty(height)) {
                            ErrorDialogs.showErrorRes(ModifyHeightActivity.this, R.string.prompt_height_empty);
                        } else if (!StringValidator.isDigits(height)) {
                            ErrorDialogs.showErrorRes(ModifyHeightActivity.this, R.string.prompt_age_error);
                        } else if (Integer.parseInt(height) < 30 || Integer.parseInt(height) > 200) {
                            ErrorDialogs.showErrorRes(ModifyHeightActivity.this, R.string.prompt_over_age_error);
                        } else {
                            // Only the height is changed before sending; every other WatchInfo
                            // field goes back as loaded.
                            watchInfo.setHeight(height);
                            saveWatchInfo(watchInfo);
                        }
                    }
                });
                break;
            default:
                height = "";
                break;
        }
        heightEdit.setText(height);
        heightEdit.setSelection(heightEdit.length());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current text is copied even if it would fail validation, so a restored screen shows
        // exactly what was typed.
        if (watchInfo != null) {
            watchInfo.setHeight(heightEdit.getText().toString());
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * Same request pattern as the head image screen: the dialog shows while Getting, and only
     * status code 10000 returns the WatchInfo and finishes; other codes show the save-height
     * error.
     */
    private void saveWatchInfo(WatchInfo watch) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifyHeightActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        Intent data = new Intent();
                        data.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ModifyHeightActivity.this, R.string.prompt_save_height_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watch);
    }

    /**
     * Stays null outside watch mode, which is why onSaveInstanceState checks it.
     */
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;

    private EditText heightEdit;
    private ImageView sexIcon;
}

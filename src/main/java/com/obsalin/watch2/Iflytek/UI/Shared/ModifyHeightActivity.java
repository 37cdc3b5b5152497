/*
 * Edits the height of a child's watch and returns the updated WatchInfo. Only type 1, the default,
 * does anything. It loads the info from saved state or the intent, shows a boy or girl picture by
 * sex, and prefills the field. The confirm button validates the input, stores it in the info and
 * sends requestModifyWatchInfo. On code 10000 the info goes back with RESULT_OK and the screen
 * finishes. onSaveInstanceState writes the typed text into the info first, so recreation restores
 * the edit.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.common.subscription.InputValidator;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

/**
 * 修改身高
 */

public class ModifyHeightActivity extends BaseActivity {
    // 身高-封面
    private ImageView heightImage;
    // 身高
    private EditText heightEdit;
    /**
     * Shown while the request is in progress and dismissed when it finishes.
     */
    private LoadingDialog loadingDialog;
    private WatchInfo watchInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_height_activity);
        setToolbarTitle(R.string.height);
        ImageView secondImageView = findViewById(R.id.iv_toolbar_next_step);
        secondImageView.setVisibility(View.VISIBLE);
        heightEdit = findViewById(R.id.et_height);
        heightImage = findViewById(R.id.iv_height);
        // Stays empty for any type other than 1, which also leaves the confirm button without a
        // listener.
        String height = "";
        int modifyType = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        switch (modifyType) {
            case 1:
                if (savedInstanceState != null) {
                    watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
                // Returns before the field is filled, so the screen shows an empty box.
                if (watchInfo == null) return;
                // Any other sex value keeps the layout's default picture.
                if (watchInfo.getSex() == Sex.Man) {
                    heightImage.setImageResource(R.drawable.height_boy);
                } else if (watchInfo.getSex() == Sex.Woman) {
                    heightImage.setImageResource(R.drawable.height_girl);
                }
                height = watchInfo.getHeight();
                secondImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String height = heightEdit.getText().toString();
                        // Checks run in order: empty, numeric, then range. For example, "250"
                        // passes the numeric check and fails the range check. The bounds are
                        // inclusive, so 30 and 200 are accepted.
                        if (TextUtils.isEmpty(height)) {
                            //请输入您的身高
                            ToastUtils.show(ModifyHeightActivity.this, R.string.height_cannot_be_empty);
                            return;
                        } else if (!InputValidator.isNumeric(height)) {
                            ToastUtils.show(ModifyHeightActivity.this, R.string.height_must_be_number);
                            return;
                        } else if (Integer.parseInt(height) < 30 || Integer.parseInt(height) > 200) {
                            ToastUtils.show(ModifyHeightActivity.this, R.string.watch_height_must_between_30cm_and_200cm);
                            return;
                        }
                        // The object changes before the request, so it keeps the new height even
                        // if the save fails.
                        watchInfo.setHeight(height);
                        saveWatchInfo(watchInfo);
                    }
                });
                break;
        }
        heightEdit.setText(height);
        // Puts the cursor after the prefilled text.
        heightEdit.setSelection(heightEdit.length());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (watchInfo != null) {
            // The raw text is stored even if invalid, so the restored screen shows exactly what
            // was typed.
            watchInfo.setHeight(heightEdit.getText().toString());
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * 更改小孩信息
     */
    private void saveWatchInfo(WatchInfo watchInfo) {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onUpdate() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ModifyHeightActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.code == 10000) {
                        Intent intent = new Intent();
                        // Returns the field, the same object the confirm handler updated and
                        // passed in.
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifyHeightActivity.this.watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.show(ModifyHeightActivity.this, R.string.modify_height_fail, task.code);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchInfoService().requestModifyWatchInfo(task, watchInfo);
    }
}

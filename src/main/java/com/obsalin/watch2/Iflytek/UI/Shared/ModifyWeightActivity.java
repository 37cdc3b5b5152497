/*
 * Lets the user edit a watch's weight as whole-number text. Only modifyType 1, the default, is
 * handled. In that case the WatchInfo comes from the saved bundle or the intent, its sex picks the
 * illustration, and its weight pre-fills the field. The toolbar button checks that the input is
 * non-empty, numeric and within range, stores it in watchInfo and sends updateWatch, which returns
 * the object to the caller when the request succeeds. onSaveInstanceState copies the typed weight
 * into watchInfo, so a recreated screen shows the edited value.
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

public class ModifyWeightActivity extends BaseActivity {

    private EditText weightInput;
    private ImageView weightImage;
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_weight_activity);
        setToolbarTitle(R.string.weight);
        ImageView rightNextImageView = ((ImageView) findViewById(R.id.iv_toolbar_next_step));
        rightNextImageView.setVisibility(View.VISIBLE);
        weightInput = ((EditText) findViewById(R.id.et_weight));
        weightImage = (ImageView) findViewById(R.id.iv_weight);
        // 只有修改观察对象体重是使用这个Activity来修改，需要通过INTENT_KEY_MODIFY_TYPE区分，默认是1(修改观察对象信息)
        int modifyType = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        // Stays empty for any modifyType other than 1, so the field is cleared in that case.
        String weight = "";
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
                    // Returning here leaves the field and the image as the layout defines them and
                    // sets no click handler.
                    return;
                } else {
                    // A sex other than Man or Woman, such as Unknown, keeps the layout's default
                    // image.
                    if (watchInfo.getSex() == Sex.Man) {
                        weightImage.setImageResource(R.drawable.weight_boy);
                    } else if (watchInfo.getSex() == Sex.Woman) {
                        weightImage.setImageResource(R.drawable.weight_girl);
                    }
                    weight = watchInfo.getWeight();
                }
                rightNextImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String weight = weightInput.getText().toString();
                        // The do/while(false) lets each failed check break out after its toast, so
                        // only input that passes all three checks is stored and sent.
                        do {
                            if (TextUtils.isEmpty(weight)) {
                                ToastUtils.show(ModifyWeightActivity.this, R.string.weight_cannot_be_empty);
                                break;
                            }
                            // The numeric check runs before parseInt below, so text such as "abc"
                            // is rejected with a toast rather than reaching the parse.
                            if (!InputValidator.isNumber(weight)) {
                                ToastUtils.show(ModifyWeightActivity.this, R.string.weight_must_be_number);
                                break;
                            }
                            // Accepts 5 to 100 inclusive: "5" and "100" pass, while "4" and "101"
                            // show the range toast.
                            if (Integer.parseInt(weight) < 5 || Integer.parseInt(weight) > 100) {
                                ToastUtils.show(ModifyWeightActivity.this, R.string.watch_weight_must_between_5kg_and_200kg);
                                break;
                            }
                            // Stores the text as typed, not the parsed integer, because the weight
                            // is kept as a String.
                            watchInfo.setWeight(weightInput.getText().toString());
                            updateWatch(watchInfo);
                        } while (false);
                    }
                });
                break;
            }
        }
        weightInput.setText(weight);
        // Places the cursor after the pre-filled weight.
        weightInput.setSelection(weightInput.length());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (watchInfo != null) {
            // Copies the unsent input into watchInfo, so the bundle branch in onCreate restores it
            // after recreation.
            watchInfo.setWeight(weightInput.getText().toString());
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * Follows the same pattern as the other edit screens: the loading dialog shows while the task
     * is in Getting, and result code 10000 returns watchInfo with RESULT_OK and finishes. Any
     * other code shows modify_weight_fail with that code.
     */
    private void updateWatch(final WatchInfo watchInfo) {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ModifyWeightActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (task.resultCode == 10000) {
                        Intent intent = new Intent();
                        // Returns the same object that was edited, under the key it arrived with,
                        // so the caller sees the new weight.
                        intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.showError(ModifyWeightActivity.this, R.string.modify_weight_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchModel().updateWatchInfo(task, watchInfo);
    }
}

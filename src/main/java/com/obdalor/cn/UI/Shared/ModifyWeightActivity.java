/*
 * Edits a watch's weight as a whole number. onCreate loads the WatchInfo (saved state first, then
 * the intent), shows a sex icon and the current weight, and installs a back-button handler. That
 * handler validates the text before storing it in the shared watchInfo and sending it with
 * saveWatchInfo. On status 10000 the updated WatchInfo goes back to the caller as the activity
 * result, and onSaveInstanceState keeps unsaved edits across recreation.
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

public class ModifyWeightActivity extends BaseActivity {

    private LoadingDialog loadingDialog;

    private WatchInfo watchInfo;

    private EditText weightInput;

    private ImageView sexIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_weight);

        setTitleResId(R.string.WatchLocateResp_WEIGHT);

        ImageView imageViewBack = findViewById(R.id.ivBack);
        imageViewBack.setVisibility(View.VISIBLE);

        weightInput = findViewById(R.id.etWeight);

        sexIcon = findViewById(R.id.iv_sex_weight);

        // Stays empty for type values other than 1, which leaves the field blank.
        String weight = "";
        int type = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        switch (type) {
            case 1:
                if (savedInstanceState != null) {
                    watchInfo = (WatchInfo)savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo)getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
                if (watchInfo == null) {
                    return;
                }
                // Only Man and Woman change the icon; any other value leaves the layout's own
                // image.
                if (watchInfo.getSex() == Sex.Man){
                    sexIcon.setImageResource(R.drawable.male_boy);
                }else if (watchInfo.getSex() == Sex.Woman){
                    sexIcon.setImageResource(R.drawable.femal_girl);
                }
                weight = watchInfo.getWeight();

                imageViewBack.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Checks run in order: empty, then digits only, then the range 5 to 100
                        // inclusive. Example: "120" passes the first two but 120 > 100 gives the
                        // out-of-range error, while "5" and "100" are accepted.
                        String text = weightInput.getText().toString();
                        if (TextUtils.isEmpty(text)) {
                            ErrorDialogs.showErrorRes(ModifyWeightActivity.this, R.string.WatchWeightResp_WEIGHT_EMPTY);
                            return;
                        }
                        if (!StringValidator.isDigits(text)) {
                            ErrorDialogs.showErrorRes(ModifyWeightActivity.this, R.string.WatchWeightResp_NOT_DIGITS);
                            return;
                        }
                        if(Integer.parseInt(text) < 5 || Integer.parseInt(text) > 100){
                            ErrorDialogs.showErrorRes(ModifyWeightActivity.this, R.string.weight_out_of_range);
                            return;
                        }
                        // The stored value is the text as typed, not the parsed number.
                        watchInfo.setWeight(text);
                        saveWatchInfo(watchInfo);
                    }
                });
                break;
        }

        weightInput.setText(weight);
        weightInput.setSelection(weightInput.length());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (watchInfo != null) {
            // Stores the text even if it would fail validation, so the restored screen shows
            // exactly what was typed.
            watchInfo.setWeight(weightInput.getText().toString());
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * While the request is in the Getting state this shows or reuses the loading dialog. When it
     * finishes, it dismisses the dialog and either returns RESULT_OK with the watchInfo field or
     * shows the status code in an error dialog.
     */
    private void saveWatchInfo(final WatchInfo watchInfo) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifyWeightActivity.this, loadingDialog);
                }
                else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifyWeightActivity.this.watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ModifyWeightActivity.this, 2131755579, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }
}

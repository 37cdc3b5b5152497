/*
 * Shows and changes the watch data limit, made of an on/off switch held as an image's selected
 * state and a number in a text field. Both are filled from the cached watch config. Saving parses
 * the number and rejects an empty field or any value above 2147483647. It then sends the switch as
 * 1 or 0, with the number as text, through a long-timeout request. The request callback shows a
 * loading dialog while Getting, then closes the screen on status 10000 or else shows the error
 * code.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

public class DataLimitActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    private EditText limitEdit;
    private ImageView switchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_limit);
        setTitleResId(R.string.txt_data_restriction);
        // syncUserInfo must come first because it assigns limitEdit and switchView, which
        // loadConfig writes into.
        syncUserInfo();
        loadConfig();
    }

    private void syncUserInfo() {
        ImageView iv = (ImageView) findViewById(R.id.iv_send_message);
        if (iv != null) {
            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read on each click, so the value sent is whatever is typed at
                    // that moment.
                    if (!TextUtils.isEmpty(limitEdit.getText().toString())) {
                        long limit;
                        try {
                            limit = Long.parseLong(limitEdit.getText().toString());
                        } catch (NumberFormatException e) {
                            // Text that does not parse, such as letters or a number too large for
                            // a long, becomes Long.MAX_VALUE and so falls into the overflow error
                            // below.
                            limit = Long.MAX_VALUE;
                        }
                        // Values above Integer.MAX_VALUE are refused; for example, 3000000000
                        // parses as a long but fails here.
                        if (limit > 2147483647) {
                            ErrorDialogs.showErrorText(DataLimitActivity.this, getString(R.string.txt_data_restriction_overflow));
                        } else {
                            saveLimit(switchView.isSelected(), String.valueOf(limit));
                        }
                    } else {
                        ErrorDialogs.showErrorText(DataLimitActivity.this, getString(R.string.txt_data_restriction_no_empty));
                    }
                }
            });
        }
        limitEdit = (EditText) findViewById(R.id.et_limit);
        switchView = (ImageView) findViewById(R.id.iv_switch);
    }

    public void onClickIvSwitch(View v) {
        // The selected state is the switch value itself, and saveLimit reads it from switchView.
        v.setSelected(!v.isSelected());
    }

    private void loadConfig() {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (watchConfigInfo != null) {
            boolean isEnable;
            // Mode 0 means off; any other mode turns the switch on.
            if (watchConfigInfo.getDataLimitMode() == 0) {
                isEnable = false;
            } else {
                isEnable = true;
            }
            switchView.setSelected(isEnable);
            limitEdit.setText(String.valueOf(watchConfigInfo.getDataLimitNumber()));
            // Puts the cursor after the last digit of the shown number.
            limitEdit.setSelection(String.valueOf(watchConfigInfo.getDataLimitNumber()).length());
        }
    }

    private void saveLimit(boolean isEnable, String numberString) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(DataLimitActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(DataLimitActivity.this, R.string.txt_error_program_data_flow_restriction_failed, request.statusCode);
                    }
                }
            }
        });
        // isEnable is sent as 1 or 0, and the number as its decimal string.
        AppManager.getInstance().getWatchConfigModel().setSwitchWithData(request, isEnable ? 1 : 0, 10, numberString);
    }
}

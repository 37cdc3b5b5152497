/*
 * Lets the user set a data limit for the watch. onCreate wires the toolbar's next button and fills
 * the number field and the switch from the cached WatchConfigInfo. Tapping next checks the typed
 * number and passes it, with the switch's selected state, to setDataLimit. setDataLimit sends them
 * through the watch config model in a RequestTask. A loading dialog covers the request, and the
 * screen closes only when the response code is 10000.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class DataLimitActivity extends BaseActivity {

    private EditText dataLimitEdit;
    private ImageView switchIcon;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_limit_activity);
        setToolbarTitle(R.string.data_control);

        // initialize the UI components
        refreshUserInfo();

        // show the current settings
        loadDataLimit();
    }

    /**
     * Despite its name, this sets up views. The next-button listener reads dataLimitEdit and
     * switchIcon only when clicked, so assigning those fields after registering the listener
     * works. loadDataLimit must run after this method because it uses both fields.
     */
    private void refreshUserInfo() {
        ImageView nextButton = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        if (nextButton != null) {
            nextButton.setVisibility(View.VISIBLE);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // confirm input number not empty
                    if (!TextUtils.isEmpty(dataLimitEdit.getText().toString())) {
                        // confirm the limit do not exceed integer upper bound
                        long limitNumber;
                        // Parsing as long lets values just past the int range be caught. For
                        // example, "3000000000" parses to 3000000000, which exceeds 2147483647 and
                        // shows the too-large toast. "99999999999999999999" overflows long, falls
                        // back to Long.MAX_VALUE and shows the same toast. Any other text
                        // Long.parseLong rejects lands in the same fallback.
                        try {
                            limitNumber = Long.parseLong(dataLimitEdit.getText().toString());
                        } catch (NumberFormatException e) {
                            // digits beyond the long range are treated as too large
                            limitNumber = Long.MAX_VALUE;
                        }
                        if (limitNumber > Integer.MAX_VALUE) {
                            ToastUtils.show(DataLimitActivity.this, getString(R.string.input_data_limit_too_large));
                        } else {
                            // The switch's selected state becomes the enable flag, and the checked
                            // number is sent back as its decimal string.
                            setDataLimit(switchIcon.isSelected(), String.valueOf(limitNumber));
                        }
                    } else {
                        ToastUtils.show(DataLimitActivity.this, getString(R.string.empty_input_data_limit_hint));
                    }
                }
            });
        }

        dataLimitEdit = (EditText) findViewById(R.id.et_data_limit);
        switchIcon = (ImageView) findViewById(R.id.iv_switch);
    }

    /**
     * Only flips the switch's selected state on screen; nothing is sent until next is pressed.
     */
    public void onClickIvSwitch(View view) {
        view.setSelected(!view.isSelected());
    }

    private void loadDataLimit() {
        WatchConfigInfo watchInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        if (watchInfo != null) {
            // The stored mode is inverted and the switch is selected when the inverted value is 0.
            // So a stored 0 shows the switch unselected and any other stored value shows it
            // selected. setDataLimit later sends a selected switch as mode 1.
            int mode = watchInfo.getDataLimitMode() == 0 ? 1 : 0;
            switchIcon.setSelected(mode == 0);
            dataLimitEdit.setText(String.valueOf(watchInfo.getDataLimitNumber()));
            // Puts the cursor after the last digit of the filled number.
            dataLimitEdit.setSelection(String.valueOf(watchInfo.getDataLimitNumber()).length());
        }
    }

    private void setDataLimit(boolean enable, String thirdNumber) {
        // convert true, false to mode 1, 0
        int mode = enable ? 1 : 0;
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                // Getting shows the loading dialog kept in the field, or reuses it. Any finished
                // state dismisses it, then only code 10000 closes the screen. Any other code shows
                // set_fail with that code.
                if (task.state == OurRequest.ResRequestState.Getting)
                    loadingDialog = LoadingDialogs.show(DataLimitActivity.this, loadingDialog);
                else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.responseCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(DataLimitActivity.this, R.string.set_fail, task.responseCode);
                    }
                }
            }
        });
        // The literal 10 is passed unchanged between the mode and the number string.
        AppManager.getInstance().getWatchConfigModel().setDataLimit(task, mode, 10, thirdNumber);
    }
}

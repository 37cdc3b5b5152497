/*
 * Lets the user edit the watch's three numbers (main, short and second) and save them to the
 * server. onCreate takes a WatchInfo from the saved state or from the launching intent and fills
 * the three fields from it. It wires the toolbar button to submitWatchInfo and adds text watchers
 * that filter the main and second fields as the user types. submitWatchInfo checks the fields,
 * writes them into the WatchInfo and sends it through the watch manager. Only result code 10000
 * returns the updated WatchInfo to the caller with RESULT_OK and closes the screen.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.InputValidator;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

/**
 * 修改手表的三个手机号码界面
 */
public class ModifyWatchPhoneNumberActivity extends BaseActivity {
    private EditText phoneNumberEdit;
    /**
     * The short-number field has no text watcher, so it is checked only when the user submits.
     */
    private EditText shortNumberEdit;
    private EditText multiNumberEdit;

    /**
     * One object for the whole screen: onSaveInstanceState writes the typed numbers into it, and
     * so does submitWatchInfo through its parameter.
     */
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_watch_phone_number);

        setToolbarTitle(R.string.watch_number);
        ImageView submitWatchNumberButton = findViewById(R.id.iv_toolbar_next_step);

        submitWatchNumberButton.setVisibility(View.VISIBLE);

        phoneNumberEdit = findViewById(R.id.et_phone_number);
        shortNumberEdit = findViewById(R.id.et_short_number);
        multiNumberEdit = findViewById(R.id.et_multi_number);

        // After recreation, the bundle copy holds the text typed before, so it takes precedence
        // over the intent's original values.
        if (savedInstanceState != null) {
            watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
        } else {
            watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        }

        // Without a WatchInfo the fields stay empty and no click or text listeners are attached,
        // so the toolbar button does nothing.
        if (watchInfo == null) {
            return;
        }

        // The fields are filled before the watchers below are added, so the numbers loaded here
        // are not passed through the filter.
        phoneNumberEdit.setText(watchInfo.getWatchPhoneNum());
        shortNumberEdit.setText(watchInfo.getShortPhoneNum());
        multiNumberEdit.setText(watchInfo.getSecondPhoneNum());

        phoneNumberEdit.setSelection(phoneNumberEdit.length());
        shortNumberEdit.setSelection(shortNumberEdit.length());
        multiNumberEdit.setSelection(multiNumberEdit.length());

        submitWatchNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWatchInfo(watchInfo);
            }
        });

        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only on text that fails isPhoneNumber. An empty field or a lone '+' is left
                // alone, so the user can clear the field or start a number with '+'. setText fires
                // this watcher again on the filtered text, and the nested call changes nothing
                // once that text passes isPhoneNumber or is empty or '+'.
                if (!InputValidator.isPhoneNumber(s.toString())) {
                    if (!TextUtils.isEmpty(s.toString()) && !TextUtils.equals(s.toString(), "+")) {
                        String formatString = InputValidator.filterPhoneNumber(s.toString());
                        phoneNumberEdit.setText(formatString);
                        phoneNumberEdit.setSelection(formatString.length());
                    }
                }
            }
        });

        // Applies the same filtering to the second number as the main-number watcher does.
        multiNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!InputValidator.isPhoneNumber(s.toString())) {
                    if (!TextUtils.isEmpty(s.toString()) && !TextUtils.equals(s.toString(), "+")) {
                        String formatString = InputValidator.filterPhoneNumber(s.toString());
                        multiNumberEdit.setText(formatString);
                        multiNumberEdit.setSelection(formatString.length());
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the current field text into watchInfo, so onCreate restores what was typed rather
        // than the intent's values.
        watchInfo.setWatchPhoneNum(phoneNumberEdit.getText().toString());
        watchInfo.setShortPhoneNum(shortNumberEdit.getText().toString());
        watchInfo.setSecondPhoneNum(multiNumberEdit.getText().toString());
        outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
    }

    private void submitWatchInfo(final WatchInfo info) {
        final RequestTask task = new RequestTask();

        String phone = phoneNumberEdit.getText().toString();
        // An empty main number gets its own message before the length and format check.
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(this, R.string.phone_number_cannot_be_empty);
            return;
        }
        // A main number of a single character, such as '5', or one that fails isPhoneNumber is
        // rejected.
        if (phone.length() < 2 || !InputValidator.isPhoneNumber(phone)) {
            ToastUtils.show(this, R.string.contact_phone_must_long_than_2_and_valid);
            return;
        }


        String shortPhone = shortNumberEdit.getText().toString();
        // The short number is optional. If given, '12' and '123456' pass, while '1', '1234567' or
        // '12a' are rejected.
        if (!TextUtils.isEmpty(shortPhone) && (shortPhone.length() < 2 || shortPhone.length() > 6 || !InputValidator.isDigits(shortPhone))) {
            // 短号码长度为2—6位之间
            ToastUtils.show(this, R.string.short_number_must_between_2_and_6);
            return;
        }


        String secondaryPhone = multiNumberEdit.getText().toString();
        // The second number is optional; a non-empty one shorter than 2 characters is rejected
        // with the same message as the main number.
        if (!TextUtils.isEmpty(secondaryPhone) && (secondaryPhone.length() < 2 || !InputValidator.isPhoneNumber(phone))) {
            ToastUtils.show(this, R.string.contact_phone_must_long_than_2_and_valid);
            return;
        }

        // info is the watchInfo field, so these assignments change the screen's copy before the
        // request is sent, and it keeps them whatever the server answers.
        info.setWatchPhoneNum(phone);
        info.setShortPhoneNum(shortPhone);
        info.setSecondPhoneNum(secondaryPhone);

        // onRequestChanged runs as the task changes state. While the task is Getting the loading
        // dialog is shown, and once it has finished the dialog is dismissed before the result is
        // handled.
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ModifyWatchPhoneNumberActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);

                    // Only 10000 counts as success; any other code is shown in an error toast and
                    // the screen stays open for another try.
                    if (task.resultCode == 10000) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();

                    } else {
                        ToastUtils.showError(ModifyWatchPhoneNumberActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });

        // The outcome arrives only through the callback registered above.
        AppManager.getInstance().getWatchManager().modifyWatchInfo(task, info);
    }
}

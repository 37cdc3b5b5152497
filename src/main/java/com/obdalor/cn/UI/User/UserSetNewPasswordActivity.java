/*
 * Lets the user set a new password after an SMS-code sign-in, checks it locally, then sends it to
 * the user model to reset the account. The phone and SMS code come in as intent extras and are
 * captured by the submit listener. The password itself is read from the field again when the
 * request is built. A request callback shows a loading dialog while the request is pending. On
 * success it leaves through onBackPressed, so both success and the back key end on the main
 * screen.
 */
package com.obdalor.cn.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.DesEncryptor;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

/**
 * 忘记密码
 */
public class UserSetNewPasswordActivity extends BaseActivity {
    /**
     * Checked by the submit listener and read again inside resetPassword. The visibility toggle
     * switches it between masked and plain input.
     */
    private EditText passwordInput;
    private ImageView visibilityToggle;
    /**
     * Kept between callback calls so that the dialog shown while the request is pending is the
     * same one dismissed when it finishes.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131493138);
        setTitleResId(2131755844);

        final ImageView submitButton = (ImageView) findViewById(R.id.btn_submit);
        passwordInput = (EditText) findViewById(R.id.et_password);
        visibilityToggle = (ImageView) findViewById(R.id.ivToggleShowPass);

        // Either extra is null if the launching intent did not set it. Both are passed to
        // resetPassword unchanged.
        final String phone = getIntent().getStringExtra("INTENT_KEY_PHONE");
        final String smsCode = getIntent().getStringExtra("INTENT_KEY_SMS_CODE");

        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();

                // The checks run in order: not empty, letters and digits only, then 6 to 16
                // characters inclusive. The first failure shows its message and stops. For
                // example, "abc12" passes the first two checks but fails on length 5.
                if (TextUtils.isEmpty(password)) {
                    ErrorDialogs.showErrorRes(UserSetNewPasswordActivity.this, 2131755662);
                    return;
                }

                if (!StringValidator.isAlnum(password)) {
                    ErrorDialogs.showErrorRes(UserSetNewPasswordActivity.this, 2131755665);
                    return;
                }

                if (password.length() < 6 || password.length() > 16) {
                    ErrorDialogs.showErrorRes(UserSetNewPasswordActivity.this, 2131755666);
                    return;
                }

                resetPassword(phone, smsCode);
            }
        });
    }

    /**
     * The clicked view's selected state decides which way to switch. Afterwards the new state is
     * stored on visibilityToggle, so the next click flips back.
     */
    public void onClickIvPasswordVisibility(View view) {
        if (view.isSelected()) {
            //切换为隐藏密码
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            //光标移到最后
            passwordInput.setSelection(passwordInput.length());
            visibilityToggle.setSelected(false);
        } else {
            //切换为显示为文本
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            //光标移到最后
            passwordInput.setSelection(passwordInput.length());
            visibilityToggle.setSelected(true);
        }
    }

    /**
     * The new password is encrypted with encrypt3DES before it is passed to the model, while the
     * account and code go as plain strings. The callback runs on every state change of the
     * request.
     */
    private void resetPassword(String account, String code) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // While the request is pending, show reuses or creates the dialog. Once finished,
                // the dialog is dismissed first and then the code is checked: 10000 counts as
                // success, and anything else is shown as an error with that code.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserSetNewPasswordActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        //成功则返回主界面
                        onBackPressed();
                    } else {
                        ErrorDialogs.showErrorCode(UserSetNewPasswordActivity.this, 2131755471, request.statusCode);
                    }
                }
            }
        });

        AppManager.getInstance().getUserModel().resetPassword(request, account, code, DesEncryptor.encrypt3DES(passwordInput.getText().toString(), "REPLACE_WITH_24_BYTE_KEY"));
    }

    @Override
    public void onBackPressed() {
        // With CLEAR_TOP and SINGLE_TOP together, an existing MainActivity in the task has the
        // activities above it closed and receives this intent instead of being recreated. finish
        // removes this screen either way.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }
}

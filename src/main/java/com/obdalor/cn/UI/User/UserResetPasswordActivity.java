/*
 * Resets an account password in two steps: request an SMS code for a phone number, then submit the
 * phone, the code and a new password. The phone field is normalized as the user types. The code
 * request and the reset run the same phone checks before anything is sent. requestSmsCode encrypts
 * the phone with DesEncryptor and, on success, starts a SendCodeTimer bound to the get-code
 * button. resetPassword sends the phone and code as typed, with only the password encrypted; each
 * request drives the loading dialog through one callback that sees the in-progress state first and
 * the finished state last.
 */
package com.obdalor.cn.UI.User;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.SendCodeTimer;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Framework.constants.ErrorMessages;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.DesEncryptor;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

public class UserResetPasswordActivity extends BaseActivity {

    private EditText phoneInput;
    private EditText smsCodeInput;
    private EditText passwordInput;
    /**
     * Shared by both requests; show is handed the previous dialog, and dismiss closes whichever
     * one was last stored here.
     */
    private LoadingDialog loadingDialog;
    private ImageView passwordVisibilityIcon;
    /**
     * Created in onCreate around the get-code button and started only after a successful code
     * request.
     */
    private SendCodeTimer smsCountdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reset_password);
        setTitleResId(R.string.Reset_password);
        ImageView nextBtn = findViewById(R.id.okBtn);
        phoneInput = (EditText) findViewById(R.id.phoneInput);
        smsCodeInput = (EditText) findViewById(R.id.smsCodeInput);
        passwordInput = (EditText) findViewById(R.id.passwordInput);
        passwordVisibilityIcon = (ImageView) findViewById(R.id.passwordVisibilityIcon);

        // 设置账号监听器
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text and a lone "+" are left alone, and anything else that fails
                // isSignedDigits is rewritten by normalizePhone. setText fires this watcher again,
                // so the rewriting stops only once the text passes these checks.
                if (!StringValidator.isSignedDigits(s.toString()) && !TextUtils.isEmpty(s.toString()) && !TextUtils.equals(s.toString(), "+")) {
                    String normalizedPhone = StringValidator.normalizePhone(s.toString());
                    phoneInput.setText(normalizedPhone);
                    // Moves the cursor to the end after setText has replaced the contents, so
                    // typing continues at the end.
                    phoneInput.setSelection(normalizedPhone.length());
                }
            }
        });
        nextBtn.setVisibility(View.VISIBLE);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so only one error is
                // shown at a time.
                String phone = phoneInput.getText().toString();
                String smsCode = smsCodeInput.getText().toString();
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorPhoneNotNull);
                } else if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
                    ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorPhoneFormat);

                } else if (TextUtils.isEmpty(smsCode)) {
                    ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorVerCodeIsNull);
                } else if (!StringValidator.isDigits(smsCode)) {
                    ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.VerCodeIsIllegal);
                } else if (smsCode.length() > 4) {
                    ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorVerCodeExceedLength);
                } else if (TextUtils.isEmpty(password)) {
                    ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorPasswordIsNull);
                } else if (!StringValidator.isAlnum(password)) {
                    ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorPasswordIsIllegal);
                } else if (password.length() < 6 || password.length() > 16) {
                    ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorPasswordFormat);
                } else {
                    // resetPassword reads the fields again rather than taking these locals, so the
                    // values sent are the ones in the widgets that were just checked.
                    resetPassword();
                }
            }
        });
        Button getSmsBtn = findViewById(R.id.getSmsBtn);
        // The timer holds the button it controls and is only started from the code-request
        // callback.
        smsCountdown = new SendCodeTimer(getSmsBtn);
    }

    /**
     * 清除登录账号
     */
    public void onClickIvPhoneClearInput(View v) {
        // Emptying the field also runs the phone watcher, which leaves empty text unchanged.
        phoneInput.setText("");

    }

    /**
     * 获取短信验证码
     */
    public void onClickBtnGetSmsCode(View v) {
        // Uses the same phone checks as the OK button, so no code is requested for a number the
        // reset would reject.
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorPhoneNotNull);
        } else if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
            ErrorDialogs.showErrorRes(UserResetPasswordActivity.this, R.string.errorPhoneFormat);
        } else {
            requestSmsCode();
        }
    }

    /**
     * 显示/隐藏密码
     */
    public void onClickIvPasswordVisibility(View v) {
        // The clicked view's selected flag tells whether the password is currently shown; each
        // branch flips the icon's flag to match for the next click.
        if (v.isSelected()) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            passwordInput.setSelection(passwordInput.length());
            passwordVisibilityIcon.setSelected(false);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordInput.setSelection(passwordInput.length());
            passwordVisibilityIcon.setSelected(true);
        }
    }

    /**
     * 重置密码
     */
    private void resetPassword() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserResetPasswordActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Status 10000 counts as success and closes the screen; other codes go to the
                    // generic error dialog with the reset error text.
                    if (request.statusCode == 10000) { // 重置成功
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(UserResetPasswordActivity.this, R.string.resetPasswrdError, request.statusCode);
                    }
                }
            }
        });
        // The phone and code are sent as typed; only the password goes through encrypt3DES before
        // it is handed to the model.
        AppManager.getInstance().getUserModel().resetPassword(request, phoneInput.getText().toString(), smsCodeInput.getText().toString(), DesEncryptor.encrypt3DES(passwordInput.getText().toString(), "REPLACE_WITH_24_BYTE_KEY"));
    }

    /**
     * 获取验证吗
     */
    private void requestSmsCode() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // Unlike the reset call, this request sends the phone number encrypted.
        String phoneAccount = DesEncryptor.encrypt3DES(phoneInput.getText().toString(), "REPLACE_WITH_24_BYTE_KEY");
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserResetPasswordActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Only a successful request starts the countdown, so a failed one leaves the
                    // button as it was.
                    if (request.statusCode == 10000) { // 验证码请求成功
                        smsCountdown.startCountdown();
                    } else if (request.statusCode == 10001) { // 验证码后期再试
                        new CustomDialog.Builder(UserResetPasswordActivity.this).setTitle(R.string.getSmsCodeFailed)
                                .setMessage(R.string.getSmsCodeFailedLaterTry)
                                .setPositiveButton(R.string.callServerPhone, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_DIAL opens the dialer with the number filled in;
                                        // the user still places the call, so no call permission is
                                        // involved.
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ErrorMessages.servicePhone));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        ErrorDialogs.showErrorCode(UserResetPasswordActivity.this, R.string.getSmsCodeFailed, request.statusCode);  // 其他错误
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().requestSmsCode(request, phoneAccount, "1");
    }

}

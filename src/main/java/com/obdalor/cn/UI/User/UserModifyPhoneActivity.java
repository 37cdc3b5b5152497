/*
 * Changes the account's phone number in two steps. First an SMS code is requested for the new
 * number. Then the number, that code and the current password are submitted. While the user types,
 * the phone field is rewritten through normalizePhone whenever its text is not signed digits. The
 * SMS request and the phone change each build their own LongTimeoutRequest and callback, and both
 * share loadingDialog. A 10000 status starts the send-code countdown or leaves the screen. A 10001
 * status from the SMS request offers to dial customer service.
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
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.DesEncryptor;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

public class UserModifyPhoneActivity extends BaseActivity {
    /**
     * Key used to encrypt the new number for the SMS-code request and the password for the phone
     * change.
     */
    private static final String DES_KEY = "REPLACE_WITH_24_BYTE_KEY";

    private EditText     phoneEdit;
    private EditText     codeEdit;
    private EditText     passwordEdit;
    private ImageView    passwordToggle;

    /**
     * Built around the send-code button in onCreate; started only when the SMS request returns
     * 10000.
     */
    private SendCodeTimer smsCountdown;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_modify_phone);
        setTitleResId(R.string.modify_phone);

        ImageView tvRight = (ImageView) findViewById(R.id.tv_right);

        phoneEdit = (EditText) findViewById(R.id.et_new_phone);
        codeEdit = (EditText) findViewById(R.id.et_code);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordToggle = (ImageView) findViewById(R.id.iv_password_visibility);

        // Rewrites the phone field while the user types, so the submit and send-code checks see
        // normalised text.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is rewritten only when it is non-empty, is not a lone "+", and fails
                // isSignedDigits. The "+" case lets a user start typing a prefix without it being
                // changed. The setText below runs this watcher again on the new text, so the
                // rewriting ends only when that text passes the guard.
                if (!StringValidator.isSignedDigits(s.toString()) && !TextUtils.isEmpty(s.toString()) && !TextUtils.equals(s.toString(), "+")) {
                    String phoneNum = StringValidator.normalizePhone(s.toString());
                    phoneEdit.setText(phoneNum);
                    // setText replaces the whole content, so the cursor is put back at the end of
                    // the new text.
                    phoneEdit.setSelection(phoneNum.length());
                }
            }
        });

        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit checks run in order and stop at the first failure. Phone: non-empty,
                // at least 2 characters, signed digits. Code: non-empty, digits, at most 4
                // characters. Password: non-empty, alphanumeric, 6 to 16 characters.
                String phone_number = phoneEdit.getText().toString();
                String verify_code = codeEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(phone_number)) {
                    ErrorDialogs.showErrorRes(UserModifyPhoneActivity.this, R.string.new_phone_cannot_be_empty);
                } else if (phone_number.length() < 2 || !StringValidator.isSignedDigits(phone_number)) {
                    ErrorDialogs.showErrorRes(UserModifyPhoneActivity.this, R.string.phone_format_is_not_correct);
                } else if (TextUtils.isEmpty(verify_code)) {
                    ErrorDialogs.showErrorRes(UserModifyPhoneActivity.this, R.string.sms_code_cannot_be_empty);
                } else if (!StringValidator.isDigits(verify_code)) {
                    ErrorDialogs.showErrorRes(UserModifyPhoneActivity.this, R.string.sms_should_be_digits);
                } else if (verify_code.length() > 4) {
                    ErrorDialogs.showErrorRes(UserModifyPhoneActivity.this, R.string.sms_length_rule_hint);
                } else if (TextUtils.isEmpty(password)) {
                    ErrorDialogs.showErrorRes(UserModifyPhoneActivity.this, R.string.pwd_len_id_cannot_be_empty);
                } else if (!StringValidator.isAlnum(password)) {
                    ErrorDialogs.showErrorRes(UserModifyPhoneActivity.this, R.string.only_support_alnum_for_pwd_and_id);
                } else if (password.length() < 6 || password.length() > 16) {
                    ErrorDialogs.showErrorRes(UserModifyPhoneActivity.this, R.string.password_length_and_id_length_rule_hint);
                } else {
                    changePhone();
                }
            }
        });

        // The countdown timer gets the send-code button so it can change that button while
        // counting.
        Button btnSendSmsCode = (Button) findViewById(R.id.btn_send_m_code);
        smsCountdown = new SendCodeTimer(btnSendSmsCode);
    }

    /**
     * Clearing the field also runs the watcher; empty text passes its guard unchanged.
     */
    public void onClickIvPhoneClearInput(View v) {
        phoneEdit.setText("");
    }

    /**
     * Uses the same phone checks as submit before asking for a code, so a code is never requested
     * for a number that submit would reject.
     */
    public void onClickBtnGetSmsCode(View v) {
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.new_phone_cannot_be_empty);
        } else if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.phone_format_is_not_correct);
        } else {
            syncUserInfo();
        }
    }

    public void onClickIvPasswordVisibility(View v) {
        if (v.isSelected()) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setSelection(passwordEdit.length());
            passwordToggle.setSelected(false);
        } else {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordEdit.setSelection(passwordEdit.length());
            passwordToggle.setSelected(true);
        }
    }

    /**
     * Requests an SMS code for the new number, despite its name. The number is encrypted with
     * DES_KEY and sent with device_type "5".
     */
    private void syncUserInfo() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        String phone_number = DesEncryptor.encrypt3DES(phoneEdit.getText().toString(), DES_KEY);
        // Fixed value passed as device_type to requestSmsCode; the registration screen sends "1"
        // in the same position.
        String device_type = "5";
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // As in the change request below, the Getting state only shows the loading dialog
                // and returns; the status code is checked once the request is finished.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserModifyPhoneActivity.this, loadingDialog);
                    return;
                }
                if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        // The countdown starts only after a 10000 status.
                        smsCountdown.startCountdown();
                    } else if (request.statusCode == 10001) {
                        new CustomDialog.Builder(UserModifyPhoneActivity.this)
                                .setTitle(R.string.send_sms_catch_exception_hint)
                                .setMessage(R.string.please_help_with_customer_service)
                                .setPositiveButton(R.string.contact_customer_service, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_DIAL opens the dialer with
                                        // ErrorMessages.servicePhone filled in; the user still has
                                        // to place the call.
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ErrorMessages.servicePhone));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel_normal, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        // Any other status shows the send-failure error together with the code.
                        ErrorDialogs.showErrorCode(UserModifyPhoneActivity.this, R.string.send_sms_catch_exception_hint, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().requestSmsCode(request, phone_number, device_type);
    }

    /**
     * Submits the change. The phone number and SMS code are sent as typed, and only the password
     * is encrypted with DES_KEY.
     */
    private void changePhone() {
        final LongTimeoutRequest request = new LongTimeoutRequest();

        String phone_number = phoneEdit.getText().toString();
        String m_code = codeEdit.getText().toString();
        String password = DesEncryptor.encrypt3DES(passwordEdit.getText().toString(), DES_KEY);

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserModifyPhoneActivity.this, loadingDialog);
                    return;
                }
                if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        // On success the screen is left through onBackPressed, and no result is
                        // set for the caller.
                        UserModifyPhoneActivity.this.onBackPressed();
                    } else {
                        // On failure the screen stays open and the error dialog shows the status
                        // code, so the user can correct the input and submit again.
                        ErrorDialogs.showErrorCode(UserModifyPhoneActivity.this, R.string.change_phone_error, request.statusCode);
                    }
                }
            }
        });
        // Starts the change; the listener above handles every state the request reports.
        AppManager.getInstance().getUserModel().updatePhone(request, phone_number, m_code, password);
    }
}

/*
 * Signs a user in with a phone number and an SMS code, and on success moves on to the new-password
 * screen. The phone field is prefilled from the stored user info and kept in normalized form by a
 * text watcher. A country picker, started for a result, sets the "+code" label that both network
 * calls prepend while it is visible. The get-code button checks the phone and requests a code,
 * starting a countdown when the server accepts. The login button checks phone and code, then calls
 * loginWithSms. Both requests share one loading-dialog field and report failures through error
 * dialogs.
 */
package com.obdalor.cn.UI.User;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ec.module.countrycodemodule.model.Country;
import com.ec.module.countrycodemodule.util.CountryCodeHelper;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.ActivityStack;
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
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

public class UserSmsCodeLoginActivity extends BaseActivity {
    private EditText phoneInput;
    private EditText smsCodeInput;
    /**
     * Wraps the get-code button. startCountdown is called only after the server accepts a code
     * request, never when the button is first pressed.
     */
    private SendCodeTimer countdownButton;
    private LoadingDialog loadingDialog;
    private TextView countryNameText;
    /**
     * Holds the dial code with a leading "+", set the same way in onCreate and onActivityResult.
     * Its text is prepended word for word to the phone number in both requests.
     */
    private TextView countryCodeText;
    private RelativeLayout countryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131493139);
        setTitleResId(2131755878);

        phoneInput = (EditText) findViewById(R.id.edtPhone);
        smsCodeInput = (EditText) findViewById(R.id.edtCode);

        //填充用户的手机号
        phoneInput.setText(AppManager.getInstance().getUserModel().getUserInfo().getPhone());
        //光标移到最后
        phoneInput.setSelection(phoneInput.length());
        //电话号码限制
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is rewritten only when it is not signed digits, not empty and not a lone
                // "+", so a user can start by typing "+". setText here re-enters this watcher, and
                // the recursion stops once the normalized text meets one of those three
                // conditions. setText moves the cursor, so it is put back at the end.
                if (!StringValidator.isSignedDigits(s.toString()) && !TextUtils.isEmpty(s.toString()) && !TextUtils.equals(s.toString(), "+")) {
                    String phone = StringValidator.normalizePhone(s.toString());
                    phoneInput.setText(phone);
                    phoneInput.setSelection(phone.length());
                }
            }
        });

        Button codeSendButton = (Button) findViewById(R.id.btnGetCode);
        countdownButton = new SendCodeTimer(codeSendButton);

        //国家码选择
        countryNameText = (TextView) findViewById(R.id.tvCountry);
        countryCodeText = (TextView) findViewById(R.id.tv_country_code);

        // If no current country is found, both labels keep their layout text.
        Country country = CountryCodeHelper.getCurrentCountry(this);
        if (null != country) {
            countryNameText.setText(country.getName());
            countryCodeText.setText("+" + country.getCode());
        }

        countryLayout = (RelativeLayout) findViewById(R.id.rl_country_selected);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserSmsCodeLoginActivity.this,
                        CountrySelectActivity.class);
                // Request code 101 is matched in onActivityResult so that only the picker's result
                // updates the country labels.
                startActivityForResult(intent, 101);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request 101 is handled. The "country" and "code" extras fill the
        // labels, and the code gets the same "+" prefix as in onCreate so the prefix logic reads
        // it the same way.
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                Bundle mBundle = data.getExtras();
                String country = mBundle.getString("country");
                String code = mBundle.getString("code");
                countryNameText.setText(country);
                countryCodeText.setText("+" + code);
            }
        }
    }

    /**
     * The phone must be non-empty, at least 2 characters and pass isSignedDigits. The code must be
     * non-empty, digits only and at most 4 characters. The code length is capped only from above:
     * "123" passes, while "12345" is rejected.
     */
    public void onClickBtnLogin(View view) {
        String phone = phoneInput.getText().toString();
        String smsCode = smsCodeInput.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            ErrorDialogs.showErrorRes(this, 2131755679);
            return;
        } else if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
            ErrorDialogs.showErrorRes(this, 2131755261);
            return;
        }

        if (TextUtils.isEmpty(smsCode)) {
            ErrorDialogs.showErrorRes(this, 2131755872);
            return;
        }

        if (!StringValidator.isDigits(smsCode)) {
            ErrorDialogs.showErrorRes(this, 2131755874);
            return;
        }

        if (smsCode.length() > 4) {
            ErrorDialogs.showErrorRes(this, 2131755873);
            return;
        }

        login();
    }

    /**
     * Clearing gives the watcher empty text, which it leaves alone.
     */
    public void onClickIvPhoneClearInput(View v) {
        phoneInput.setText("");
    }

    /**
     * Uses the same phone checks as login but does not look at the code field, then calls
     * syncUserInfo, which sends the SMS-code request.
     */
    public void onClickBtnGetSmsCode(View v) {
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ErrorDialogs.showErrorRes(this, 2131755679);
            return;
        } else if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
            ErrorDialogs.showErrorRes(this, 2131755261);
            return;
        }

        syncUserInfo();
    }

    private void syncUserInfo() {
        final LongTimeoutRequest request = new LongTimeoutRequest();

        // The prefix is the label text when the label is visible and nothing otherwise. For
        // example, "+1" and "5550100" give "+15550100". The whole string is then encrypted before
        // it is sent.
        String phone = (countryCodeText.getVisibility() == View.VISIBLE ? countryCodeText.getText().toString() : "") + phoneInput.getText().toString();
        phone = DesEncryptor.encrypt3DES(phone, "REPLACE_WITH_24_BYTE_KEY");

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserSmsCodeLoginActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // 10000 starts the send-code countdown. 10001 opens a dialog whose positive
                    // button opens the dialer prefilled with ErrorMessages.servicePhone
                    // (ACTION_DIAL does not place the call). Any other code shows a generic error
                    // with that code.
                    if (request.statusCode == 10000) {
                        countdownButton.startCountdown();

                    } else if (request.statusCode == 10001) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(UserSmsCodeLoginActivity.this);
                        builder.setTitle(2131755417)
                                .setMessage(2131755418)
                                .setPositiveButton(2131755258, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                                Uri.parse("tel:" + ErrorMessages.servicePhone));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(2131755784, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else {
                        ErrorDialogs.showErrorCode(UserSmsCodeLoginActivity.this, 2131755417, request.statusCode);
                    }
                }
            }
        });

        AppManager.getInstance().getUserModel().requestSmsCode(request, phone, "4");
    }

    private void login() {
        final LongTimeoutRequest request = new LongTimeoutRequest();

        // The prefix is built the same way as for the code request, but here the number is passed
        // unencrypted. The device id comes from prefs and defaults to an empty string.
        String phone = (countryCodeText.getVisibility() == View.VISIBLE ? countryCodeText.getText().toString() : "") + phoneInput.getText().toString();
        String code = smsCodeInput.getText().toString();
        String did = PrefsHelper.getString("did", "");

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserSmsCodeLoginActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        // finishAll closes the activities ActivityStack tracks before the
                        // new-password screen starts. The extras carry the bare phone field text,
                        // without the country prefix used for login, plus the typed code.
                        ActivityStack.finishAll();
                        Intent intent = new Intent(UserSmsCodeLoginActivity.this, UserSetNewPasswordActivity
                                .class);
                        intent.putExtra("INTENT_KEY_PHONE", phoneInput.getText()
                                .toString());
                        intent.putExtra("INTENT_KEY_SMS_CODE", smsCodeInput.getText()
                                .toString());
                        startActivity(intent);
                    } else {
                        ErrorDialogs.showErrorCode(UserSmsCodeLoginActivity.this, 2131755541, request.statusCode);
                    }
                }
            }
        });

        AppManager.getInstance().getUserModel().loginWithSms(request, phone, code, did);
    }
}

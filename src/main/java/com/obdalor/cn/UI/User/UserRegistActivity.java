/*
 * Registers a new account from a phone number with its country code, a password, an SMS code, a
 * nickname, an avatar and an accepted privacy policy. The country picker and the avatar picker are
 * opened for a result with request codes 101 and 18, and onActivityResult copies their answers
 * into the labels and headImageUrl. Send-code checks the number, then requests an SMS code for the
 * country code plus the number, encrypted. Register checks every field in order and sends the
 * registration. On a 10000 status it returns the full phone and the typed password to the caller
 * with RESULT_OK and finishes.
 */
package com.obdalor.cn.UI.User;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ec.module.countrycodemodule.model.Country;
import com.ec.module.countrycodemodule.util.CountryCodeHelper;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Setting.PrivacyPolicyActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.SendCodeTimer;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Framework.constants.ErrorMessages;
import com.obsalin.watch2.Iflytek.Framework.constants.WatchFaceUrls;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.DesEncryptor;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

public class UserRegistActivity extends BaseActivity {
    /**
     * Key used to encrypt the password for registration and the full phone number for the SMS-code
     * request.
     */
    private static final String DES_KEY = "REPLACE_WITH_24_BYTE_KEY";

    private EditText     phoneEdit;
    private EditText     passwordEdit;
    private EditText     nicknameEdit;
    private EditText     verifyCodeEdit;
    private ImageView    passwordToggle;
    private ImageView    headImageView;
    private TextView     agreementText;
    /**
     * Built around the send-code button; started only when requestSmsCode gets a 10000 status.
     */
    private SendCodeTimer smsCountdown;

    private LoadingDialog loadingDialog;
    private CheckBox agreementCheck;
    /**
     * The avatar starts as entry 1 of WatchFaceUrls.parentFaceUrls. It is replaced by the picker's
     * result and sent unchanged as the head URL on registration.
     */
    private String headImageUrl = WatchFaceUrls.parentFaceUrls[1];
    private RelativeLayout countrySelector;
    private TextView countryNameText;
    private TextView countryCodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitleResId(R.string.register);

        phoneEdit = (EditText) findViewById(R.id.et_phone);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        verifyCodeEdit = (EditText) findViewById(R.id.et_code);
        passwordToggle = (ImageView) findViewById(R.id.iv_password_visibility);
        headImageView = (ImageView) findViewById(R.id.iv_head_img);

        Button btnSendSmsCode = (Button) findViewById(R.id.btn_send_m_code);
        smsCountdown = new SendCodeTimer(btnSendSmsCode);

        agreementText = (TextView) findViewById(R.id.tv_agreement);
        agreementCheck = (CheckBox) findViewById(R.id.cb_agreement);
        // Only the tail of the agreement hint is made clickable; tapping it opens
        // PrivacyPolicyActivity.
        String hint = getString(R.string.read_and_agreed_privacy_policy_hint);
        SpannableString spannableString = new SpannableString(hint);
        int index;
        // The clickable span starts at a fixed offset of 7 for Chinese. Otherwise it starts at the
        // first double quote in the hint. In both cases it runs to the end of the hint.
        if (WatchApplication.getInstance().isChinese()) {
            index = 7;
        } else {
            index = hint.indexOf("\"");
        }
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserRegistActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Link text is drawn in the blue colour resource without an underline.
                ds.setColor(getResources().getColor(R.color.blue_00a0e7));
                ds.setUnderlineText(false);
            }
        }, index, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spannableString);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps in a plain TextView.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the link background from changing colour when the link is
        // tapped.
        agreementText.setHighlightColor(getResources().getColor(android.R.color.transparent));

        // Rewrites the phone field while the user types, so the send-code and register checks see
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
                // Same guard as on the phone-change screen: non-empty text that is not a lone "+"
                // and fails isSignedDigits is normalised. The setText below runs the watcher again
                // on the new text.
                if (!StringValidator.isSignedDigits(s.toString()) && !TextUtils.isEmpty(s.toString()) && !TextUtils.equals(s.toString(), "+")) {
                    String phoneNum = StringValidator.normalizePhone(s.toString());
                    phoneEdit.setText(phoneNum);
                    phoneEdit.setSelection(phoneNum.length());
                }
            }
        });

        countryNameText = (TextView) findViewById(R.id.tv_country_name);
        countryCodeText = (TextView) findViewById(R.id.tv_country_code);
        // The starting country comes from CountryCodeHelper. If it returns null, both labels keep
        // their layout text.
        Country country = CountryCodeHelper.getCountry(this);
        if (country != null) {
            countryNameText.setText(country.getName());
            // The code is stored with a leading "+", and this displayed text is the prefix added
            // to the number when sending. For example, "+44" and "7000000000" give
            // "+447000000000".
            countryCodeText.setText("+"+country.getCode());
        }

        countrySelector = (RelativeLayout) findViewById(R.id.rl_country_code_input);
        countrySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserRegistActivity.this, CountrySelectActivity.class);
                // Request code 101 matches the country case in onActivityResult.
                startActivityForResult(intent, 101);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so cancelling a picker keeps the current avatar and
        // country.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 18:
                    // The avatar picker returns its URL under the same extra key used to send the
                    // current one. The URL is stored for registration and loaded into the head
                    // image.
                    headImageUrl = data.getStringExtra("INTENT_KEY_HEAD_IMAGE_URL");
                    GlideImageLoader.with(UserRegistActivity.this)
                            .load(headImageUrl)
                            .into(headImageView);
                    break;
                case 101:
                    // The country picker returns "country" and "code" extras, and the code gets
                    // the same "+" prefix as the starting value.
                    Bundle bundle = data.getExtras();
                    String country = bundle.getString("country");
                    String code = bundle.getString("code");
                    countryNameText.setText(country);
                    countryCodeText.setText("+"+code);
                    break;
            }
        }
    }

    public void onClickIvPhoneClearInput(View v) {
        phoneEdit.setText("");
    }

    /**
     * Checks the phone field the same way register does, then asks for a code.
     */
    public void onClickBtnGetSmsCode(View v) {
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.please_input_phone_number);
        } else if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.phone_format_is_not_correct);
        } else {
            requestSmsCode();
        }
    }

    /**
     * Flips the password field between masked and plain text. The clicked view's selected state
     * tells which mode is active, and the toggle icon's selected flag is set to match the new
     * mode.
     */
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
     * The current avatar URL is passed so the picker can start from it; request code 18 matches
     * onActivityResult.
     */
    public void onClickIvHeadImg(View v) {
        Intent intent = new Intent(this, UserSelectHeadImageActivity.class);
        intent.putExtra("INTENT_KEY_HEAD_IMAGE_URL", headImageUrl);
        startActivityForResult(intent, 18);
    }

    /**
     * Checks run in order and stop at the first failure. Phone: at least 2 characters of signed
     * digits. Password: 6 to 16 alphanumeric characters. Code: digits, at most 4. Nickname:
     * Chinese or alphanumeric, at most 12 characters. The agreement box is checked last, so fully
     * valid fields with the box unticked still show the agreement hint.
     */
    public void onClickBtnRegist(View v) {
        String phone = phoneEdit.getText().toString();
        String pwd = passwordEdit.getText().toString();
        String sms = verifyCodeEdit.getText().toString();
        String nickname = nicknameEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.please_input_phone_number);
        } else if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
            ErrorDialogs.showErrorRes(this, R.string.phone_format_is_not_correct);
        } else if (TextUtils.isEmpty(pwd)) {
            ErrorDialogs.showErrorRes(this, R.string.pwd_len_id_cannot_be_empty);
        } else if (!StringValidator.isAlnum(pwd)) {
            ErrorDialogs.showErrorRes(this, R.string.only_support_alnum_for_pwd_and_id);
        } else if (pwd.length() < 6 || pwd.length() > 16) {
            ErrorDialogs.showErrorRes(this, R.string.password_length_and_id_length_rule_hint);
        } else if (TextUtils.isEmpty(sms)) {
            ErrorDialogs.showErrorRes(this, R.string.verify_code_cannot_be_empty);
        } else if (!StringValidator.isDigits(sms)) {
            ErrorDialogs.showErrorRes(this, R.string.sms_should_be_digits);
        } else if (sms.length() > 4) {
            ErrorDialogs.showErrorRes(this, R.string.sms_length_rule_hint);
        } else if (TextUtils.isEmpty(nickname)) {
            ErrorDialogs.showErrorRes(this, R.string.nickname_cannot_be_empty);
        } else if (!StringValidator.isChineseOrAlnum(nickname)) {
            ErrorDialogs.showErrorRes(this, R.string.nickname_need_chinese_or_alnum);
        } else if (nickname.length() > 12) {
            ErrorDialogs.showErrorRes(this, R.string.nickname_length_rule_hint);
        } else if (!agreementCheck.isChecked()) {
            ErrorDialogs.showErrorRes(this, R.string.agreed_privacy_policy_hint);
        } else {
            syncUserInfo();
        }
    }

    /**
     * Performs the registration, despite its name. The country code text is added only while its
     * label is visible. The full phone is sent unencrypted, and only the password is encrypted.
     */
    private void syncUserInfo() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // Final because the success branch of the callback returns this exact string to the
        // caller.
        final String phone = (countryCodeText.getVisibility()==View.VISIBLE?countryCodeText.getText().toString():"") + phoneEdit.getText().toString();
        final String pwd = DesEncryptor.encrypt3DES(passwordEdit.getText().toString(), DES_KEY);
        String nickname = nicknameEdit.getText().toString();
        String headUrl = headImageUrl;
        String sms = verifyCodeEdit.getText().toString();

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserRegistActivity.this, loadingDialog);
                    return;
                }
                if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_PHONE", phone);
                        // The password returned is the plain text read from the field when the
                        // request completes, not the encrypted value that was sent.
                        intent.putExtra("INTENT_KEY_PASSWORD", passwordEdit.getText().toString());
                        // RESULT_OK with INTENT_KEY_PHONE and INTENT_KEY_PASSWORD gives the caller
                        // the credentials that were just registered.
                        UserRegistActivity.this.setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // On failure the screen stays open and the error dialog shows the status
                        // code.
                        ErrorDialogs.showErrorCode(UserRegistActivity.this, R.string.register_error, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().register(request, phone, pwd, nickname, headUrl, sms);
    }

    /**
     * The country code and number are joined first, and the whole string is then encrypted. The
     * result is sent with device_type "1".
     */
    private void requestSmsCode() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        String phone = countryCodeText.getVisibility()==View.VISIBLE?countryCodeText.getText().toString():"";
        phone += phoneEdit.getText().toString();
        phone = DesEncryptor.encrypt3DES(phone, DES_KEY);
        String device_type = "1";
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // While the request is in the Getting state the callback only shows the loading
                // dialog and returns.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserRegistActivity.this, loadingDialog);
                    return;
                }
                if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        // The countdown starts only after a 10000 status.
                        smsCountdown.startCountdown();
                    } else if (request.statusCode == 10001) {
                        new CustomDialog.Builder(UserRegistActivity.this)
                                .setTitle(R.string.send_sms_catch_exception_hint)
                                .setMessage(R.string.please_help_with_customer_service)
                                .setPositiveButton(R.string.contact_customer_service, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_DIAL opens the dialer with the service number
                                        // filled in; the user still has to place the call.
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ErrorMessages.servicePhone));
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
                        ErrorDialogs.showErrorCode(UserRegistActivity.this, R.string.send_sms_catch_exception_hint, request.statusCode);
                    }
                }
            }
        });
        // Starts the SMS request; the listener above handles every state the request reports.
        AppManager.getInstance().getUserModel().requestSmsCode(request, phone, device_type);
    }
}

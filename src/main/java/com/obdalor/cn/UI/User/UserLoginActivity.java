/*
 * Phone-and-password sign-in screen. onCreate prefills the stored phone, rewrites the phone field
 * as the user types, and shows the local country code. When there is no token and the policy has
 * not been accepted, it shows the privacy dialog first. Login validates the country code plus
 * phone and the password, encrypts the password with 3DES, and sends it through the user model in
 * a LongTimeoutRequest. That request's listener shows a loading dialog, opens MainActivity on
 * status 10000, and otherwise shows a lockout or error dialog. Registration and country selection
 * return through onActivityResult with request codes 19 and 101.
 */
package com.obdalor.cn.UI.User;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.ec.module.countrycodemodule.model.Country;
import com.ec.module.countrycodemodule.util.CountryCodeHelper;
import com.obdalor.cn.Framework.AppDataHelper;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Setting.PrivacyPolicyActivity;
import com.obdalor.cn.UI.Shared.ActivityStack;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.PrivacyDialog;
import com.obdalor.cn.productmanager.OnFinishListener;
import com.obdalor.cn.productmanager.ProductHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.DesEncryptor;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

public class UserLoginActivity extends BaseActivity {

    /**
     * Set from the "logout" intent extra; when true, onCreate refreshes the product list.
     */
    private boolean          logoutRequested = false;
    /**
     * Kept in a field so dismissPolicyDialog can close it from both the agree and the reject
     * callbacks.
     */
    private PrivacyDialog    policyDialog;
    /**
     * Handed to LoadingDialogHelper.show on each Getting callback and replaced by its return
     * value, then dismissed once the request finishes.
     */
    private LoadingDialog    loadingDialog;
    private ImageView        passwordVisibilityIcon;
    private EditText         phoneInput;
    private EditText         passwordInput;
    private RelativeLayout   countryLayout;
    private TextView         countryNameText;
    private TextView         countryCodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493131);
        phoneInput = findViewById(2131296498);
        passwordInput = findViewById(2131296497);
        passwordVisibilityIcon = findViewById(2131296654);

        phoneInput.setText(AppManager.getInstance().getUserModel().getUserInfo().getPhone());
        // Moves the cursor to the end of the prefilled number.
        phoneInput.setSelection(phoneInput.length());
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text and a lone "+" are let through so a number can be started with its
                // sign. Setting the text here calls this watcher again, and that recursion stops
                // once the text passes isSignedDigits, is empty, or is just "+".
                if (!StringValidator.isSignedDigits(s.toString()) && !TextUtils.isEmpty(s.toString())
                        && !TextUtils.equals(s.toString(), "+")) {
                    String sfilter = StringValidator.normalizePhone(s.toString());
                    phoneInput.setText(sfilter);
                    phoneInput.setSelection(sfilter.length());
                }
            }
        });
        countryNameText = findViewById(2131296848);
        countryCodeText = findViewById(2131296446);
        // The country name and "+code" are shown only when the helper resolves a local country;
        // otherwise the layout's own text remains.
        Country country = CountryCodeHelper.getLocalCountry(this);
        if (country != null) {
            countryNameText.setText(country.getName());
            countryCodeText.setText("+" + country.getCode());
        }

        countryLayout = findViewById(2131296847);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserLoginActivity.this,
                        CountrySelectActivity.class);
                // Request code 101 is matched in onActivityResult to read the "country" and "code"
                // extras.
                startActivityForResult(intent, 101);
            }
        });


        String token = AppManager.getInstance().getUserModel().getUserInfo().getToken();

        // The policy dialog appears only for a user with no stored token who has not yet agreed.
        // Agreeing stores the flag, so it is not shown again.
        if (!PrefsHelper.getBoolean("KEY_POLICY_AGREED", false) && TextUtils.isEmpty(token)) {
            showPolicyDialog();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            logoutRequested = bundle.getBoolean("logout");
            if (logoutRequested) {
                // Casting null picks the fetchProductList overload that takes an OnFinishListener,
                // with no completion callback.
                ProductHelper.getInstance().fetchProductList((OnFinishListener) null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is only read when resultCode is RESULT_OK, since a cancelled child may return no
        // Intent.
        switch (requestCode) {
            // The registration screen, started with code 19, hands back the new phone and password
            // so the user can log in straight away.
            case 19: {
                if (resultCode == RESULT_OK) {
                    String phone = data.getStringExtra("INTENT_KEY_PHONE");
                    String password = data.getStringExtra("INTENT_KEY_PASSWORD");
                    phoneInput.setText(phone);
                    passwordInput.setText(password);
                    phoneInput.setSelection(phoneInput.length());
                    passwordInput.setSelection(passwordInput.length());
                }
            }
            break;
            case 101: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String countryName = bundle.getString("country");
                    String countryCode = bundle.getString("code");
                    countryNameText.setText(countryName);
                    // Shown with a leading "+", the same form onCreate uses and syncUserInfo
                    // prepends to the phone number.
                    countryCodeText.setText("+" + countryCode + "");
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Login button handler. syncUserInfo performs both the validation and the login request.
     */
    public void onClickBtnLogin(View view) {
        syncUserInfo();
    }

    public void onClickIvPhoneClearInput(View view) {
        phoneInput.setText("");
    }

    public void onClickIvPasswordVisibility(View view) {
        // The icon's selected state tracks visibility: selected means the password is shown, so
        // clicking a selected icon masks it again.
        if (view.isSelected()) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                    .TYPE_TEXT_VARIATION_PASSWORD);
            // Keeps the cursor at the end after the input type changes.
            passwordInput.setSelection(passwordInput.length());
            passwordVisibilityIcon.setSelected(false);
        } else {
            passwordInput.setInputType
                    (InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordInput.setSelection(passwordInput.length());
            passwordVisibilityIcon.setSelected(true);
        }
    }

    public void onClickTvRegist(View view) {
        Intent intent = new Intent(UserLoginActivity.this, UserRegistActivity.class);
        // Code 19 is matched in onActivityResult to prefill the returned phone and password.
        startActivityForResult(intent, 19);
    }

    public void onClickTvMsmCodeLogin(View view) {
        Intent intent = new Intent(UserLoginActivity.this, UserSmsCodeLoginActivity.class);
        startActivity(intent);
    }

    /**
     * Runs the checks in order and stops at the first failure, each with its own error dialog. The
     * checks are: empty phone; phone shorter than 2 characters or not signed digits; empty
     * password; non-alphanumeric password; and length outside 6 to 16. Only after all of them pass
     * is the request built and sent.
     */
    private void syncUserInfo() {

        String countryCode = "";
        // The country code, including its "+", is prefixed only while its view is visible. For
        // example, "+1" and "5550100" give "+15550100", which is the value sent as phone.
        if (countryCodeText.getVisibility() == View.VISIBLE) {
            countryCode = countryCodeText.getText().toString();
        }
        LongTimeoutRequest request = new LongTimeoutRequest();
        String phone = countryCode + phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ErrorDialogs.showErrorRes(this, 2131755679);
            return;
        }

        // With a visible code the combined string is never empty, so the empty check above only
        // fires when the code view is hidden.
        if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
            ErrorDialogs.showErrorRes(this, 2131755261);
            return;
        }

        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            ErrorDialogs.showErrorRes(this, 2131755662);
            return;
        }

        if (!StringValidator.isAlnum(password)) {
            ErrorDialogs.showErrorRes(this, 2131755665);
            return;
        }

        // Bounds are inclusive: 6 and 16 characters pass, while 5 and 17 fail.
        if (password.length() < 6 || password.length() > 16) {
            ErrorDialogs.showErrorRes(this, 2131755666);
            return;
        }

        // Only the encrypted form is passed on to login.
        password = DesEncryptor.encrypt3DES(password, "REPLACE_WITH_24_BYTE_KEY");
        // The device id stored under "did", or empty when none has been saved.
        String devuuid = PrefsHelper.getString("did", "");
        // Uses the first LAN entry when the app reports Chinese, and the second otherwise.
        String plat = WatchApplication.getInstance().isChinese() ? WatchApplication.LAN[0]
                : WatchApplication.LAN[1];
        // Called as the request changes state. In the Getting state it shows the loading dialog;
        // once the request is finished it dismisses the dialog and acts on statusCode.
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserLoginActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Status 10000 is the success path: MainActivity opens and this screen
                    // finishes, so Back does not return to login.
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent(UserLoginActivity.this, MainActivity.class);
                        UserLoginActivity.this.startActivity(intent);
                        finish();
                    } else if (request.statusCode == 10011) {
                        // account temporarily locked after too many wrong passwords
                        int retrySeconds = (Integer) request.extras.get("pwd_error_retry_seconds");
                        // The extras value is unboxed from an Integer, so it must be present and
                        // of that type. It is shown together with the status code in the lockout
                        // dialog.
                        showLockedDialog(retrySeconds, request.statusCode);
                    } else {
                        // Any other status shows a generic error with the code attached.
                        ErrorDialogs.showErrorCode(UserLoginActivity.this, 2131755541,
                                request.statusCode);
                    }
                }
            }
        });

        // Starts the request. Results arrive only through the listener added above, which is why
        // that listener is registered before this call.
        AppManager.getInstance().getUserModel().login(request, phone, password, devuuid, "cydetra",
                plat);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation, and confirming finishes every activity tracked by
        // ActivityStack, not just this one.
        new CustomDialog.Builder(this)
                .setTitle(2131755471)
                .setMessage(getString(2131755245) + getString(R.string.app_name) + "?")

                .setNegativeButton(2131755141, new DialogInterface.OnClickListener
                        () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).

                setPositiveButton(2131755233, new DialogInterface.OnClickListener
                        () {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        ActivityStack.finishAll();
                    }
                }).show();
    }

    /**
     * Splits retrySeconds into hours, minutes and seconds and skips zero parts: 3725 gives 1 hour,
     * 2 minutes and 5 seconds, while 3600 gives only the hour part. Zero or a negative value shows
     * "0" with the seconds label. The text fills a format string, and the error code is appended
     * in brackets.
     */
    private void showLockedDialog(int retrySeconds, int errorCode) {

        String strTime = "";

        if(retrySeconds > 0) {
            int hourSeconds = 60 * 60;
            int minuteSeconds = 60;

            int hours = retrySeconds / hourSeconds;
            if(hours > 0) {
                strTime += hours + getString(2131755229);
                retrySeconds %= hourSeconds;
            }

            int minutes = retrySeconds / minuteSeconds;
            if(minutes > 0) {
                strTime += minutes + getString(2131755230);
                retrySeconds %= minuteSeconds;
            }

            if(retrySeconds > 0) {
                strTime += retrySeconds + getString(2131755824);
            }
        }
        else{
            strTime += "0"  + getString(2131755824);
        }

        String strMsg = String.format(getString(2131755715), strTime);
        strMsg += "[" + errorCode + "]";

        new CustomDialog.Builder(this).setTitle(2131755471)
                .setMessage(strMsg)

                .setNegativeButton(2131755784, new DialogInterface.OnClickListener
                        () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).
                        setPositiveButton(2131755388, new DialogInterface
                                .OnClickListener() {
                            // The positive button opens SMS-code login as an alternative while
                            // password login is locked.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(UserLoginActivity.this,
                                        UserSmsCodeLoginActivity.class);
                                startActivity(intent);
                            }
                        }).show();
    }

    /**
     * Agreeing stores KEY_POLICY_AGREED and runs AppDataHelper.initApp, and rejecting closes this
     * screen. The policy link opens PrivacyPolicyActivity without closing the dialog.
     */
    private void showPolicyDialog() {
        policyDialog = new PrivacyDialog(this);
        policyDialog.setListener(new PrivacyDialog.PrivacyListener() {
            @Override
            public void onAgree() {
                PrefsHelper.putBoolean("KEY_POLICY_AGREED", true);
                dismissPolicyDialog();
                AppDataHelper.getInstance().initApp();
            }

            @Override
            public void onReject() {
                dismissPolicyDialog();
                finish();
            }

            @Override
            public void onPolicyClick() {
                Intent intent = new Intent(UserLoginActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
        policyDialog.show();
    }

    private void dismissPolicyDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (policyDialog != null && policyDialog.isShowing()) {
            policyDialog.dismiss();
        }
    }

}

/*
 * Runs the login screen: the user picks a country dialing code, enters phone and password, and
 * login validates them, encrypts the password and sends the request through the user manager. A
 * RequestTask callback shows a loading dialog while the request is in flight. On success it opens
 * MainActivity; on the lockout code it shows a wait-time dialog; any other code shows an error
 * toast. Two child screens report back through onActivityResult: CountrySelectActivity under
 * request 101 and UserRegistActivity under request 19.
 */
package com.obsalin.watch2.Iflytek.UI.User;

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

import com.ec.module.countrycodemodule.model.CountryCode;
import com.ec.module.countrycodemodule.util.CountryCodeUtils;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.CryptoUtil;
import com.obsalin.watch2.Iflytek.common.subscription.InputValidator;
import com.obsalin.watch2.Iflytek.common.subscription.PrefHelper;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.productmanager.ProductCallback;
import com.obsalin.watch2.Iflytek.productmanager.ProductRepository;

/**
 * 用户登录界面
 */
public class UserLoginActivity extends BaseActivity
{
    private EditText phoneEditText;
    private EditText passwordEditText;
    private TextView countryCodeView;
    private TextView regionNameView;
    private RelativeLayout regionCodeLayout;
    private ImageView passwordVisibilityIcon;

    /**
     * Set from the "logout" extra; when true, onCreate reloads product data.
     */
    private boolean isLogout;
    /**
     * Kept as a field so LoadingDialogs.show can reuse the same dialog and the completion branch
     * can dismiss it.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_activity);

        phoneEditText = (EditText)findViewById(R.id.et_phone_number);
        passwordEditText = (EditText)findViewById(R.id.et_password);
        passwordVisibilityIcon = (ImageView)findViewById(R.id.iv_password_visibility);

        // Prefills the phone field from the stored user info and puts the cursor at the end.
        phoneEditText.setText(AppManager.getInstance().getUserManager().getUserInfo().getPhone());
        phoneEditText.setSelection(phoneEditText.length());
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When the text is non-empty, not just "+", and fails isValidPhone, it is replaced
                // with formatPhone's result. setText fires this watcher again, so the re-entry
                // stops only once the text passes isValidPhone or becomes empty or "+".
                if (!InputValidator.isValidPhone(editable.toString())&&!TextUtils.isEmpty(editable.toString())&&!TextUtils.equals(editable.toString(),"+")) {
                    String phone = editable.toString();
                    phone = InputValidator.formatPhone(phone);
                    phoneEditText.setText(phone);
                    phoneEditText.setSelection(phone.length());
                }
            }
        });


        //国家选择
        regionNameView = (TextView) findViewById(R.id.region_country_tv);
        countryCodeView = (TextView) findViewById(R.id.country_code_tv);

        //默认选中本地国家
        CountryCode countryCode = CountryCodeUtils.getLocalCountryCode(this);
        // If no local country is found, both views keep the text from the layout.
        if(countryCode != null){
            regionNameView.setText(countryCode.getCountryName());
            countryCodeView.setText("+"+countryCode.getCountryCode());
        }

        regionCodeLayout = (RelativeLayout) findViewById(R.id.region_code_rl);
        regionCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转至国家选择页面
                Intent intent = new Intent(UserLoginActivity.this, CountrySelectActivity.class);
                // Request code 101 is matched in onActivityResult to fill the region name and
                // dialing code.
                startActivityForResult(intent, 101);
            }
        });

        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the activity is started without extras, and then isLogout
        // stays false.
        if (bundle != null) {
            isLogout = bundle.getBoolean("logout");
            if (isLogout) {
                //更新商品信息
                ProductRepository.getInstance().loadProducts((ProductCallback) null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed child screens are ignored, so the fields keep their current values.
        if(resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // Request 19 comes from registration, which returns the new phone and password so
                // the user can log in straight away.
                case 19: {
                    String phone = data.getStringExtra("INTENT_KEY_PHONE");
                    String password = data.getStringExtra("INTENT_KEY_PASSWORD");
                    phoneEditText.setText(phone);
                    passwordEditText.setText(password);
                    phoneEditText.setSelection(phoneEditText.length());
                    passwordEditText.setSelection(passwordEditText.length());
                }
                break;
                // Request 101 comes from CountrySelectActivity; the code is shown with a leading
                // "+" because login prepends this text to the phone number.
                case 101: {
                    Bundle bundle = data.getExtras();
                    String country = bundle.getString("country");
                    String code = bundle.getString("code");
                    regionNameView.setText(country);
                    countryCodeView.setText("+"+code);
                }
                break;
            }
        }
    }

    public void onClickBtnLogin(View v)
    {
        login();
    }

    public void onClickIvPhoneClearInput(View v)
    {
        phoneEditText.setText("");
    }

    /**
     * Toggles on v's selected state but flips passwordVisibilityIcon's, so the toggle alternates
     * only when v is that icon.
     */
    public void onClickIvPasswordVisibility(View v)
    {
        if(v.isSelected())
        {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setSelection(passwordEditText.length());

            passwordVisibilityIcon.setSelected(false);
        }
        else
        {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordEditText.setSelection(passwordEditText.length());

            passwordVisibilityIcon.setSelected(true);
        }
    }

    public void onClickTvRegist(View v)
    {
        Intent intent = new Intent(this, UserRegistActivity.class);
        // Request code 19 lets onActivityResult prefill the credentials that registration returns.
        startActivityForResult(intent, 19);
    }

    public void onClickTvMsmCodeLogin(View v)
    {
        Intent intent = new Intent(this,UserSmsCodeLoginActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the full number from the visible dialing code plus the typed digits, checks the
     * number and password, encrypts the password and sends the login. Each failed check shows one
     * toast and returns, so no request goes out.
     */
    private void login()
    {
        String phone = "";
        // The dialing code is prepended only while its view is visible; for example "+44" plus
        // "7700900123" gives "+447700900123".
        if (countryCodeView.getVisibility() == View.VISIBLE){
            phone = countryCodeView.getText().toString();
        }
        final RequestTask _task = new RequestTask();

        phone += phoneEditText.getText().toString();

        // This is empty only when no dialing code is shown and nothing was typed.
        if(TextUtils.isEmpty(phone))
        {
            ToastUtils.show(this, R.string.phone_number_cannot_be_empty);
            return;
        }
        if(phone.length() < 2 || !InputValidator.isValidPhone(phone))
        {
            ToastUtils.show(this, R.string.contact_phone_must_long_than_2_and_valid);
            return;
        }

        String password = passwordEditText.getText().toString();
        if(TextUtils.isEmpty(password))
        {
            ToastUtils.show(this, R.string.password_cannot_be_empty);
            return;
        }
        if(!InputValidator.isAlphanumeric(password))
        {
            ToastUtils.show(this, R.string.password_must_be_english_number);
            return;
        }
        // The password must be 6 to 16 characters inclusive; all checks run on the plain text
        // before encryption.
        if(password.length() < 6 || password.length() > 16)
        {
            ToastUtils.show(this, R.string.password_must_within_6_16);
            return;
        }
        // From here on only the encrypted form is passed to the request.
        password = CryptoUtil.encrypt(password, "");

        // Reads the device id stored under "did" and falls back to an empty string if none is
        // saved.
        String deviceId = PrefHelper.getString("did","");

        // watch type 是 cydetra
        String watchType = "cydetra";
        // Sends LAN[0] when the app reports Chinese, otherwise LAN[1].
        String language = WatchApplication.getInstance().isChinese() ? WatchApplication.LAN[0] : WatchApplication.LAN[1];

        // The callback runs on every state change: the Getting state shows the loading dialog and
        // any completed state dismisses it before the result code is checked.
        _task.callbacks.add(new RequestCallback()
        {
            @Override
            public void onStateChanged()
            {
                if(_task.state == OurRequest.ResRequestState.Getting)
                {
                    progressDialog = LoadingDialogs.show(UserLoginActivity.this, progressDialog);
                }
                else if(_task.isCompleted())
                {
                    LoadingDialogs.dismiss(progressDialog);

                    // On success the activity finishes, so Back from MainActivity does not return
                    // to the login screen.
                    if(_task.resultCode == 10000)
                    {
                        Intent intent = new Intent(UserLoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else if(_task.resultCode == 10011)
                    {
                        // 密码尝试多次错误，无法登录
                        int retryTime = (int)_task.extras.get("pwd_error_retry_seconds");
                        showRetryDialog(retryTime, _task.resultCode);
                    }
                    else
                    {
                        ToastUtils.showError(UserLoginActivity.this, R.string.login_fail, _task.resultCode);
                    }
                }
            }
        });
        // The callback is added before login is called so it sees the first state change.
        AppManager.getInstance().getUserManager().login(_task, phone, password, deviceId, watchType, language);
    }

    /**
     * Back asks for confirmation instead of closing just this screen; confirming finishes every
     * activity tracked by ActivityTracker.
     */
    @Override
    public void onBackPressed() {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.hint)
                .setMessage(getString(R.string.confirm_quit)+getString(R.string.app_name)+"?")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityTracker.finishAll();
            }
        }).show();


    }

    /**
     * Turns the lockout wait in seconds into an hours, minutes and seconds text and shows it with
     * the result code. For example, 3725 gives 1 hour, then 125 left gives 2 minutes, then 5
     * seconds, each part followed by its localized unit. Zero parts are skipped, so 3600 shows
     * only "1" plus the hour unit, and a value of 0 or less shows "0" plus the second unit.
     */
    private void showRetryDialog(int retryTime, int resCode){
        String retryTimeStr = "";

        if (retryTime > 0){
            // retryTime单位为秒，转为时分秒
            int hour = retryTime / 3600;
            if ((retryTime/3600) > 0){
                retryTimeStr += hour + getString(R.string.cn_hour);
                retryTime = retryTime % 3600;
            }

            int minute = retryTime / 60;
            if ((retryTime/60) > 0){
                retryTimeStr += minute + getString(R.string.cn_minute);
                retryTime = retryTime % 60;
            }

            if (retryTime > 0){
                retryTimeStr += retryTime + getString(R.string.second);
            }
        } else{
            retryTimeStr = "0" + getString(R.string.second);
        }

        String retryMessage = String.format(getString(R.string.pwd_error_too_much_times), retryTimeStr);
        // The result code is appended in brackets after the formatted message.
        retryMessage += "[" + resCode + "]";

        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.hint)
                .setMessage(retryMessage)
                .setNegativeButton(R.string.retry_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.find_back_pwd, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The positive button leads to SMS-code login as the way back into the account.
                Intent intent = new Intent(UserLoginActivity.this, UserSmsCodeLoginActivity.class);
                startActivity(intent);
            }
        }).show();
    }
}

/*
 * Lets the user change their password: the toolbar save icon triggers submitPassword, which checks
 * the old and then the new password (non-empty, letters and digits only, 6 to 16 characters).
 * requestModifyPassword then encrypts both and sends them through the user manager with a
 * RequestTask. The task's callback shows a loading dialog while the request runs and dismisses it
 * on completion. Result code 10000 shows a success toast and closes the screen; any other code
 * shows an error toast with the code.
 */
package com.obsalin.watch2.Iflytek.UI.User;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.CryptoUtil;
import com.obsalin.watch2.Iflytek.common.subscription.InputValidator;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

/**
 * 修改密码activity
 */
public class UserModifyPasswordActivity extends BaseActivity{
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private ImageView oldPasswordVisibilityIcon;
    private ImageView newPasswordVisibilityIcon;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_modify_password_activity);
        setToolbarTitle(R.string.edit_password);

        // The save icon is looked up from the toolbar and null-checked. Without it, this screen
        // has no way to submit.
        ImageView modifyPwdSave = (ImageView)findViewById(R.id.iv_toolbar_next_step);

        oldPasswordEditText = (EditText)findViewById(R.id.et_old_password);
        newPasswordEditText = (EditText)findViewById(R.id.et_new_password);
        oldPasswordVisibilityIcon = (ImageView)findViewById(R.id.iv_old_password_visibility);
        newPasswordVisibilityIcon = (ImageView)findViewById(R.id.iv_new_password_visibility);

        if (modifyPwdSave != null) {
            modifyPwdSave.setVisibility(View.VISIBLE);
            modifyPwdSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPassword();
                }
            });
        }
    }

    /**
     * Toggles on the clicked view's selected state but flips oldPasswordVisibilityIcon's, so it
     * alternates only when the clicked view is that icon.
     */
    public void onClickIvOldPasswordVisibility(View view)
    {
        if(view.isSelected())
        {
            oldPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            oldPasswordEditText.setSelection(oldPasswordEditText.length());

            oldPasswordVisibilityIcon.setSelected(false);
        }
        else
        {
            oldPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            oldPasswordEditText.setSelection(oldPasswordEditText.length());

            oldPasswordVisibilityIcon.setSelected(true);
        }
    }

    /**
     * Same toggle as for the old password, applied to the new-password field and its icon.
     */
    public void onClickIvNewPasswordVisibility(View view)
    {
        if(view.isSelected())
        {
            newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordEditText.setSelection(newPasswordEditText.length());

            newPasswordVisibilityIcon.setSelected(false);
        }
        else
        {
            newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            newPasswordEditText.setSelection(newPasswordEditText.length());

            newPasswordVisibilityIcon.setSelected(true);
        }
    }

    /**
     * Runs the checks in a fixed order, old password fully before new. The first failure shows its
     * own toast and returns, so the user sees one message at a time and no request is sent.
     */
    private void submitPassword()
    {
        String oldPassword = oldPasswordEditText.getText().toString();
        String newPassword = newPasswordEditText.getText().toString();

        if(TextUtils.isEmpty(oldPassword))
        {
            ToastUtils.show(this, R.string.empty_old_password);
            return;
        }
        if(!InputValidator.isAlphanumeric(oldPassword))
        {
            ToastUtils.show(this, R.string.old_password_must_be_english_number);
            return;
        }
        // The same 6 to 16 character bounds, inclusive, apply to both old and new passwords.
        if(oldPassword.length() < 6 || oldPassword.length() > 16)
        {
            ToastUtils.show(this, R.string.old_password_must_within_6_16);
            return;
        }

        if(TextUtils.isEmpty(newPassword))
        {
            ToastUtils.show(this, R.string.empty_new_password);
            return;
        }
        if(!InputValidator.isAlphanumeric(newPassword))
        {
            ToastUtils.show(this, R.string.new_password_must_be_english_number);
            return;
        }
        if(newPassword.length() < 6 || newPassword.length() > 16)
        {
            ToastUtils.show(this, R.string.new_password_must_within_6_16);
            return;
        }

        requestModifyPassword(oldPassword, newPassword);
    }

    private void requestModifyPassword(String oldPassword, String newPassword)
    {
        final RequestTask _task = new RequestTask();

        // Both passwords are encrypted before they leave this screen, and the plain text is not
        // passed on.
        String encodeOldPwd = CryptoUtil.encrypt(oldPassword, "");
        String encodeNewPwd = CryptoUtil.encrypt(newPassword, "");

        // The callback fires on each state change: the Getting state shows the shared loading
        // dialog and any completed state dismisses it.
        _task.callbacks.add(new RequestCallback()
        {
            @Override
            public void onStateChanged()
            {
                if(_task.state == OurRequest.ResRequestState.Getting)
                {
                    progressDialog = LoadingDialogs.show(UserModifyPasswordActivity.this, progressDialog);
                }
                else if(_task.isCompleted())
                {
                    LoadingDialogs.dismiss(progressDialog);
                    // Only 10000 counts as success; the activity then closes and returns to the
                    // previous screen.
                    if(_task.resultCode == 10000)
                    {
                        Toast.makeText(UserModifyPasswordActivity.this, R.string.modify_password_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else
                    {
                        ToastUtils.showError(UserModifyPasswordActivity.this, R.string.modify_password_fail, _task.resultCode);
                    }
                }
            }
        });
        // The callback is registered before the request starts so the Getting state is not missed.
        AppManager.getInstance().getUserManager().modifyPassword(_task, encodeOldPwd, encodeNewPwd);
    }
}

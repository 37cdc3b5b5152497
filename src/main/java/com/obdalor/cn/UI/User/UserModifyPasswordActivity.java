/*
 * Lets a signed-in user change their password. Tapping the toolbar icon checks the old and new
 * password fields. Only input that passes every check is 3DES-encrypted with DES_KEY and passed,
 * with a LongTimeoutRequest, to the user model's changePassword. A single RequestCallback follows
 * that request: it shows the shared loading dialog while the request is in the Getting state and
 * dismisses it once the request is finished. Status 10000 shows a success toast and closes the
 * screen; any other code goes to an error dialog.
 */
package com.obdalor.cn.UI.User;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.DesEncryptor;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

public class UserModifyPasswordActivity extends BaseActivity {
    /**
     * Key given to DesEncryptor.encrypt3DES for both the old and the new password before they are
     * sent.
     */
    private static final String DES_KEY = "REPLACE_WITH_24_BYTE_KEY";

    private EditText     oldPasswordEdit;
    private EditText     newPasswordEdit;
    private ImageView    oldPasswordToggle;
    private ImageView    newPasswordToggle;

    /**
     * Holds whatever LoadingDialogHelper.show returned, so the finished branch of the callback can
     * dismiss that same dialog.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_modify_pwd);
        setTitleResId(R.string.modify_password);

        // The submit action is only made visible and wired when the layout has a tv_right view;
        // without it the screen has no way to send the change.
        ImageView tvRight = (ImageView) findViewById(R.id.tv_right);

        oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
        newPasswordEdit = (EditText) findViewById(R.id.et_password2);
        oldPasswordToggle = (ImageView) findViewById(R.id.iv_old_password_visibility);
        newPasswordToggle = (ImageView) findViewById(R.id.iv_new_password_visibility);

        if (tvRight != null) {
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncUserInfo();
                }
            });
        }
    }

    /**
     * Flips the old-password field between masked and plain text, using the clicked view's
     * selected state to tell which mode is active now; the toggle icon's selected flag is then set
     * to match the new mode.
     */
    public void onClickIvOldPasswordVisibility(View v) {
        if (v.isSelected()) {
            oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // After the input type changes, the cursor is put back at the end of the existing
            // text.
            oldPasswordEdit.setSelection(oldPasswordEdit.length());
            oldPasswordToggle.setSelected(false);
        } else {
            oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            oldPasswordEdit.setSelection(oldPasswordEdit.length());
            oldPasswordToggle.setSelected(true);
        }
    }

    /**
     * Same masked/plain toggle as above, for the new-password field and its own icon, so each
     * field keeps its own visibility state.
     */
    public void onClickIvNewPasswordVisibility(View v) {
        if (v.isSelected()) {
            newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPasswordEdit.setSelection(newPasswordEdit.length());
            newPasswordToggle.setSelected(false);
        } else {
            newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            newPasswordEdit.setSelection(newPasswordEdit.length());
            newPasswordToggle.setSelected(true);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so one tap shows at most one
     * error. For example, old password "abc12" is non-empty and alphanumeric but only 5
     * characters, so the length hint appears and the new password is never checked.
     */
    private void syncUserInfo() {
        final String oldPassword = oldPasswordEdit.getText().toString();
        final String newPassword = newPasswordEdit.getText().toString();

        if (TextUtils.isEmpty(oldPassword)) {
            ErrorDialogs.showErrorRes(this, R.string.password_cannot_be_empty);
        } else if (!StringValidator.isAlnum(oldPassword)) {
            ErrorDialogs.showErrorRes(this, R.string.only_support_alnum_for_pwd);
        } else if (oldPassword.length() < 6 || oldPassword.length() > 16) {
            ErrorDialogs.showErrorRes(this, R.string.password_length_rule_hint);
        } else if (TextUtils.isEmpty(newPassword)) {
            ErrorDialogs.showErrorRes(this, R.string.new_password_cannot_be_empty);
        } else if (!StringValidator.isAlnum(newPassword)) {
            ErrorDialogs.showErrorRes(this, R.string.only_support_alnum_for_new_pwd);
        } else if (newPassword.length() < 6 || newPassword.length() > 16) {
            ErrorDialogs.showErrorRes(this, R.string.new_password_length_rule_hint);
        } else {
            changePassword(oldPassword, newPassword);
        }
    }

    /**
     * Both passwords are encrypted before the request is built. The listener is added before
     * changePassword is called, so it receives every state change of the request.
     */
    private void changePassword(String oldPassword, String newPassword) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        String old_pwd = DesEncryptor.encrypt3DES(oldPassword, DES_KEY);
        String new_pwd = DesEncryptor.encrypt3DES(newPassword, DES_KEY);
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback runs more than once per request. While the request is in the
                // Getting state it only shows the loading dialog and returns.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserModifyPasswordActivity.this, loadingDialog);
                    return;
                }
                // States that are neither Getting nor finished fall through both checks and do
                // nothing.
                if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // 10000 is the only status treated as success; every other value, including
                    // failures, goes to the error dialog along with the code.
                    if (request.statusCode == 10000) {
                        Toast.makeText(UserModifyPasswordActivity.this, R.string.change_password_success_msg, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(UserModifyPasswordActivity.this, R.string.change_password_error, request.statusCode);
                    }
                }
            }
        });
        // Starts the request; its outcome comes back only through the listener added above.
        AppManager.getInstance().getUserModel().changePassword(request, old_pwd, new_pwd);
    }
}

/*
 * Edits a watch's main, short and second phone numbers and saves them with editWatchInfo. The
 * WatchInfo comes from the "INTENT_KEY_WATCH_INFO" extra, or from saved state after recreation.
 * Before saving state, onSaveInstanceState copies the current field text into it so unsaved edits
 * survive. Text watchers on the main and second fields rewrite input that is not signed digits
 * through normalizePhone. The right-hand button validates all three fields and sends the request,
 * and on status 10000 the updated WatchInfo is returned with RESULT_OK.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

public class ModifyWatchPhoneNumberActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_watch_phone_number_activity);
        setTitleResId(R.string.modify_watch_phone);

        //设置右侧按钮
        ImageView button = (ImageView) findViewById(R.id.right_btn_if_available);
        button.setVisibility(View.VISIBLE);

        //加载控件
        watchPhoneEdit = (EditText) this.findViewById(R.id.watch_phone);
        shortPhoneEdit = (EditText) this.findViewById(R.id.short_phone);
        secondPhoneEdit = (EditText) this.findViewById(R.id.second_phone);
        // Saved state is preferred over the intent because it holds the edits typed before
        // recreation.
        if (savedInstanceState != null) {
            watchInfo = (WatchInfo) savedInstanceState.getSerializable(
                    "INTENT_KEY_WATCH_INFO");
        } else {
            watchInfo = (WatchInfo) this.getIntent().getSerializableExtra(
                    "INTENT_KEY_WATCH_INFO");
        }
        // Without a WatchInfo, the fields stay empty and the save button gets no listener, so
        // nothing can be submitted.
        if (watchInfo == null) {
            return;
        }

        watchPhoneEdit.setText(watchInfo.getWatchPhoneNum());
        shortPhoneEdit.setText(watchInfo.getShortPhoneNum());
        secondPhoneEdit.setText(watchInfo.getSecondPhoneNum());
        // Puts each cursor after the prefilled text.
        watchPhoneEdit.setSelection(watchPhoneEdit.length());
        shortPhoneEdit.setSelection(shortPhoneEdit.length());
        secondPhoneEdit.setSelection(secondPhoneEdit.length());
        // The listener passes the same object held in the watchInfo field, so saveWatchInfo's
        // edits change that field too.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveWatchInfo(watchInfo);
            }
        });

        watchPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The rewrite is skipped for empty text, a lone "+" still being typed, or text
                // that is already signed digits. setText calls this watcher again, so rewriting
                // continues until the text passes these checks.
                if (!StringValidator.isSignedDigits(editable.toString())
                        && !TextUtils.isEmpty(editable.toString())
                        && !TextUtils.equals(editable.toString(), "+")) {
                    String phone = StringValidator.normalizePhone(editable.toString());
                    watchPhoneEdit.setText(phone);
                    watchPhoneEdit.setSelection(phone.length());
                }
            }
        });

        // Same rewrite rule as the main number. The short number has no watcher and is only
        // checked on save.
        secondPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!StringValidator.isSignedDigits(editable.toString())
                        && !TextUtils.isEmpty(editable.toString())
                        && !TextUtils.equals(editable.toString(), "+")) {
                    String phone = StringValidator.normalizePhone(editable.toString());
                    secondPhoneEdit.setText(phone);
                    secondPhoneEdit.setSelection(phone.length());
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Field text is copied into watchInfo before serialising so that typed but unsaved values
        // are restored.
        watchInfo.setWatchPhoneNum(watchPhoneEdit.getText().toString());
        watchInfo.setShortPhoneNum(shortPhoneEdit.getText().toString());
        watchInfo.setSecondPhoneNum(secondPhoneEdit.getText().toString());
        outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
    }


    private void saveWatchInfo(final WatchInfo watchInfo) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        final String watchPhone = watchPhoneEdit.getText().toString();
        // The main number is required.
        if (TextUtils.isEmpty(watchPhone)) {
            ErrorDialogs.showErrorRes(this, R.string.watch_phone_not_empty);
            return;
        }

        // The main number needs at least 2 characters and must be signed digits, so "5" fails on
        // length.
        if (watchPhone.length() < 2 || !StringValidator.isSignedDigits(watchPhone)) {
            ErrorDialogs.showErrorRes(this, R.string.tips_watch_phone_format_err);
            return;
        }

        String shortNum = shortPhoneEdit.getText().toString();
        // The short number is optional. If given, it must be 2 to 6 plain digits with no sign, so
        // "1234567" fails on length.
        if (!TextUtils.isEmpty(shortNum)) {
            if (shortNum.length() < 2 || shortNum.length() > 6
                    || !StringValidator.isDigits(shortNum)) {
                ErrorDialogs.showErrorRes(this, R.string.tips_short_phone_format_err);
                return;
            }
        }

        String secondNum = secondPhoneEdit.getText().toString();
        // The second number is optional. If given, it follows the main number's rule and error
        // message.
        if (!TextUtils.isEmpty(secondNum)) {
            if (secondNum.length() < 2 || !StringValidator.isSignedDigits(secondNum)) {
                ErrorDialogs.showErrorRes(this, R.string.tips_watch_phone_format_err);
                return;
            }
        }

        // These values are set only after all checks pass, and they go onto the shared WatchInfo
        // before the request is sent.
        watchInfo.setWatchPhoneNum(watchPhone);
        watchInfo.setShortPhoneNum(shortNum);
        watchInfo.setSecondPhoneNum(secondNum);

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Shows the loading dialog while the request is in flight. On finish, the dialog
                // is dismissed before the result is handled.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog =
                            LoadingDialogHelper.show(ModifyWatchPhoneNumberActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);

                    // On 10000, the edited WatchInfo goes back to the caller under the same extra
                    // key, and the screen closes.
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifyWatchPhoneNumberActivity.this.watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Any other code shows an error and keeps the screen open, so the user can
                        // correct the numbers and retry.
                        ErrorDialogs.showErrorCode(
                                ModifyWatchPhoneNumberActivity.this,
                                R.string.attention,
                                request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }

    /**
     * Set in onCreate and updated by onSaveInstanceState and saveWatchInfo.
     */
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;
    private EditText watchPhoneEdit;
    private EditText shortPhoneEdit;
    private EditText secondPhoneEdit;
}

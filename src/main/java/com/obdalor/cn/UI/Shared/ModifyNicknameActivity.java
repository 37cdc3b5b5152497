/*
 * Lets the user edit either their own nickname or a watch's nickname, chosen by the integer intent
 * extra "INTENT_KEY_MODIFY_TYPE". onCreate picks the starting text and installs a back-button
 * listener that validates the input and then submits it. Own nicknames go through requestNickname
 * to the user model, while watch nicknames are written into the shared watchInfo field and sent by
 * saveWatchInfo. Both submit paths show a loading dialog while the request runs and close the
 * screen only when the status code is 10000. For the watch case, onSaveInstanceState stores the
 * edited WatchInfo so onCreate can restore it after recreation.
 */
package com.obdalor.cn.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

public class ModifyNicknameActivity extends BaseActivity {
    private EditText nicknameInput;
    /**
     * Passed back into LoadingDialogHelper.show on each in-progress callback and replaced by what
     * it returns, then dismissed when the request finishes.
     */
    private LoadingDialog loadingDialog;

    /**
     * Set only in the watch case (type 1); null in the own-nickname case, which makes
     * onSaveInstanceState store nothing.
     */
    private WatchInfo watchInfo;
    /**
     * Upper bound on own-nickname length: 12 by default, raised to 15 in onCreate when the app is
     * not in Chinese mode, before the length filter and the back-button check read it.
     */
    private int maxLength = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_nickname);

        setTitleResId(R.string.title_my_info);
        ImageView imageViewBack = findViewById(R.id.ivBack);
        imageViewBack.setVisibility(View.VISIBLE);

        nicknameInput = findViewById(R.id.etNickname);
        boolean isChinese = WatchApplication.getInstance().isChinese();
        if (!isChinese){
            maxLength = 15;
        }
        // Stays null unless a case assigns it; the null check after the switch turns null into an
        // empty string before setText.
        String name = null;
        // 0: the user's own nickname, 1: the nickname of the given watch
        int type = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 0);
        // Type values other than 0 and 1 match no case, leaving the field empty with no
        // back-button listener.
        switch (type) {
            case 0:
                name = AppManager.getInstance().getUserModel().getUserInfo().getName();

                // Checks run in order, and the first failure shows its error and stops; only text
                // that passes all three is submitted. Example in Chinese mode: a 13-character
                // alphanumeric name passes the first two checks but fails 13 > 12.
                imageViewBack.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        String text = nicknameInput.getText().toString();
                        if (TextUtils.isEmpty(text)) {
                            ErrorDialogs.showErrorRes(ModifyNicknameActivity.this, R.string.MyInfoModifyNicknameResp_NICKNAME_EMPTY);
                            return;
                        }
                        if (!StringValidator.isChineseOrAlnum(text)) {
                            ErrorDialogs.showErrorRes(ModifyNicknameActivity.this, R.string.CommonResp_NICKNAME_INCLUDE_SPECIAL_CHARACTERS);
                            return;
                        }
                        if (text.length() > maxLength) {
                            ErrorDialogs.showErrorRes(ModifyNicknameActivity.this, R.string.CommonResp_NICKNAME_TOO_LONG);
                            return;
                        }

                        requestNickname(text);
                    }
                });

                // The input filter uses the same maxLength as the check above, so typed text is
                // cut at that length.
                InputFilter[] filters = new InputFilter[] {
                        new InputFilter.LengthFilter(maxLength)
                };
                nicknameInput.setFilters(filters);

                break;
            case 1:
                // After recreation the saved copy wins over the intent extra, so edits captured in
                // onSaveInstanceState are kept.
                if (savedInstanceState != null) {
                    watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
                // Without a WatchInfo, onCreate returns before the listener is set and before any
                // text is placed in the field.
                if (watchInfo == null) {
                    return;
                }
                name = watchInfo.getName();

                imageViewBack.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        String text = nicknameInput.getText().toString();
                        if (TextUtils.isEmpty(text)) {
                            ErrorDialogs.showErrorRes(ModifyNicknameActivity.this, 2131756037);
                            return;
                        }

                        // Chinese mode only: the text must pass StringValidator.isChinese and be
                        // at most 6 characters, so a 7-character name gets the Chinese-length
                        // error. Outside Chinese mode any non-empty text is accepted.
                        if(WatchApplication.getInstance().isChinese()){
                            if (StringValidator.isChinese(text)){
                                if (text.length() > 6) {
                                    ErrorDialogs.showErrorRes(ModifyNicknameActivity.this, R.string.CommonResp_NICKNAME_TOO_LONG_for_chinese);
                                    return;
                                }
                            }else {
                                ErrorDialogs.showErrorRes(ModifyNicknameActivity.this, R.string.WatchNicknameResp_NICKNAME_CHINESE_ONLY);
                                return;
                            }
                        }

                        // Mutates the same WatchInfo held in the field, so the result intent built
                        // in saveWatchInfo carries the new name.
                        watchInfo.setName(nicknameInput.getText().toString());
                        saveWatchInfo(watchInfo);
                    }
                });
                // The 6-character filter matches the Chinese-mode length check; outside Chinese
                // mode no filter is set on this field here.
                if (WatchApplication.getInstance().isChinese()){
                    InputFilter[] filters2 = new InputFilter[] {
                            new InputFilter.LengthFilter(6)
                    };
                    nicknameInput.setFilters(filters2);
                }

                break;
        }

        if (name == null) {
            name = "";
        }
        nicknameInput.setText(name);
        nicknameInput.setSelection(nicknameInput.length());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (watchInfo != null) {
            // Copies the live text into watchInfo so the restored object already holds the edit
            // when onCreate reads its name.
            watchInfo.setName(nicknameInput.getText().toString());
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * The callback checks the request state each time it fires. In the Getting state it shows or
     * reuses the loading dialog. Once the request is finished it dismisses the dialog and either
     * closes the screen on status 10000 or shows an error dialog with the code. No result intent
     * is set on this path.
     */
    private void requestNickname(String nickname) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifyNicknameActivity.this, loadingDialog);
                }
                else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    }
                    else {
                        ErrorDialogs.showErrorCode(ModifyNicknameActivity.this, R.string.err_dialog_title, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().updateUsername(request, nickname);
    }

    /**
     * Same state handling as requestNickname, but on status 10000 it returns RESULT_OK with the
     * watchInfo field under "INTENT_KEY_WATCH_INFO", so the caller gets the updated object.
     */
    private void saveWatchInfo(final WatchInfo watchInfo) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifyNicknameActivity.this, loadingDialog);
                }
                else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifyNicknameActivity.this.watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ModifyNicknameActivity.this, R.string.err_dialog_title, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }
}

/*
 * Edits a group's name and sends it to the chat model as a rename request. The starting text comes
 * from saved state after recreation and from the intent otherwise, and onSaveInstanceState stores
 * the current text under the same key so edits survive recreation. The toolbar icon checks the
 * text in order (not empty, letters or Chinese only according to StringValidator, at most 12
 * characters), and only a name that passes all three reaches modifyGroupName. That request closes
 * the screen on status 10000 and otherwise shows a toast with the code.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class ModifyGroupNameActivity extends BaseActivity {
    private LoadingDialog progressDialog;
    private EditText groupNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.modify_group_name_activity);
        setTitleResId(R.string.group_name);

        // Final because the click listener captures it for the request.
        final String groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");

        String groupName;
        // Saved state wins over the intent, so text typed before a rotation is not replaced by the
        // original name.
        if (savedInstanceState != null) {
            groupName = savedInstanceState.getString("INTENT_KEY_GROUP_NAME");
        } else {
            groupName = getIntent().getStringExtra("INTENT_KEY_GROUP_NAME");
        }

        groupNameEdit = (EditText) findViewById(R.id.et_group_name);
        if (!TextUtils.isEmpty(groupName)) {
            groupNameEdit.setText(groupName);
            // Puts the caret after the last character.
            groupNameEdit.setSelection(groupNameEdit.length());
        }
        ImageView nextStepView = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        if (nextStepView != null) {
            nextStepView.setVisibility(View.VISIBLE);
            nextStepView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newName = groupNameEdit.getText().toString();
                    // The first failing check shows its message and stops. Example: "ab1" is not
                    // empty but fails the letter check, so the Chinese/English message is shown.
                    if (TextUtils.isEmpty(newName)) {
                        ToastUtils.show(ModifyGroupNameActivity.this, R.string.group_name_cannot_be_empty);
                    } else if (!StringValidator.isLetterOrChinese(newName)) {
                        ToastUtils.show(ModifyGroupNameActivity.this, R.string.group_name_must_be_chinese_english);
                    } else if (newName.length() > 12) {
                        ToastUtils.show(ModifyGroupNameActivity.this, R.string.group_name_cannot_over_12);
                    } else {
                        modifyGroupName(groupId, newName);
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the intent's key so onCreate reads it back with getString on recreation.
        outState.putSerializable("INTENT_KEY_GROUP_NAME", groupNameEdit.getText().toString());
    }

    private void modifyGroupName(String groupId,String newName) {
        // A new request for each tap; it is final because the listener reads its state and status
        // code.
        final LongTimeoutRequest requestTask=new LongTimeoutRequest();
        requestTask.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(requestTask.state== OurRequest.ResRequestState.Getting){
                    progressDialog= LoadingDialogHelper.show(ModifyGroupNameActivity.this,progressDialog);
                }else if(requestTask.isFinished()){
                    LoadingDialogHelper.dismiss(progressDialog);

                    // Only status 10000 closes the screen; otherwise the name stays in the field
                    // for another attempt.
                    if(requestTask.statusCode== 10000){
                        finish();
                    }else {
                        ToastUtils.showError(ModifyGroupNameActivity.this,R.string.hint,requestTask.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestRenameGroup(requestTask,groupId,newName);
    }
}

/*
 * Edits a class time name in one text field and returns it to the caller with RESULT_OK, under the
 * same extra key it arrived with. The text comes from saved state after recreation, otherwise from
 * the intent, and the cursor is placed at its end. Save refuses an empty name or one longer than
 * 12 characters, which matches the checks in ClassTimeSetActivity.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

public class ClassTimeSetTitleActivity extends BaseActivity {

    private EditText titleEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_class_name);
        setTitleResId(R.string.Class_time_name);
        ImageView ivSave = (ImageView) findViewById(R.id.iv_send_message);
        titleEdit = (EditText) findViewById(R.id.et_content);
        String title;
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("INTENT_KEY_CLASSTIME_TITLE");
        } else {
            title = getIntent().getStringExtra("INTENT_KEY_CLASSTIME_TITLE");
        }
        titleEdit.setText(title);
        // Puts the cursor after the last character of the loaded name.
        titleEdit.setSelection(titleEdit.length());
        ivSave.setVisibility(View.VISIBLE);
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = titleEdit.getText().toString();
                if (TextUtils.isEmpty(title)) {
                    ErrorDialogs.showErrorRes(ClassTimeSetTitleActivity.this, R.string.txt_error_alarm_title_should_not_be_empty);
                } else if (title.length() > 12) {
                    ErrorDialogs.showErrorRes(ClassTimeSetTitleActivity.this, R.string.txt_error_alarm_title_too_long);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_KEY_CLASSTIME_TITLE", title);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current typed text is kept so that a recreated screen shows what the user had
        // entered.
        outState.putString("INTENT_KEY_CLASSTIME_TITLE", titleEdit.getText().toString());
    }

}

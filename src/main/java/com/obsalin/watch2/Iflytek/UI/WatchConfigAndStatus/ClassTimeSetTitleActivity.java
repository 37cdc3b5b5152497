/*
 * Edits a class time's title in one text field and returns it to the caller once it is non-empty
 * and at most 12 characters long. After recreation the text starts from saved state, otherwise
 * from the intent extra, and onSaveInstanceState stores the field's current text under the same
 * key.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class ClassTimeSetTitleActivity extends BaseActivity {

    private EditText titleEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.classtime_set_title_activity);

        setToolbarTitle(R.string.title);

        ImageView nextView = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        titleEdit = (EditText) findViewById(R.id.et_classtime_title);
        String title;
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("INTENT_KEY_CLASSTIME_TITLE");
        } else {
            title = getIntent().getStringExtra("INTENT_KEY_CLASSTIME_TITLE");
        }
        titleEdit.setText(title);
        // Puts the cursor after the text just set.
        titleEdit.setSelection(titleEdit.length());
        nextView.setVisibility(View.VISIBLE);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = titleEdit.getText().toString();
                if(TextUtils.isEmpty(title)) {
                    ToastUtils.show(ClassTimeSetTitleActivity.this,R.string.class_time_title_cannot_be_empty);
                }else if(title.length()>12) {
                    ToastUtils.show(ClassTimeSetTitleActivity.this,R.string.class_time_title_cannot_over_12);
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_KEY_CLASSTIME_TITLE", title);
                    // ClassTimeSetActivity reads this under request code 8.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_CLASSTIME_TITLE", titleEdit.getText().toString());
    }
}

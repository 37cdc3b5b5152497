/*
 * Edits the watch's phone number and returns it to the caller. The field starts from the saved
 * bundle or the INTENT_KEY_WATCH_PHONE extra, and a text watcher rewrites input that fails
 * validation. The toolbar next-step button validates again, then puts the number back under the
 * same key with RESULT_OK and finishes.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.util.common.InputValidator;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

public class WatchPhoneActivity extends BaseActivity {

    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_phone_number_activity);
        setToolbarTitle(R.string.watch_phone_number);

        ImageView nextStep = (ImageView) findViewById(R.id.iv_toolbar_next_step);

        // The saved bundle takes priority over the intent, so text typed before the activity is
        // recreated survives; onSaveInstanceState writes the same key.
        String phoneNumber = savedInstanceState != null ?
                savedInstanceState.getString("INTENT_KEY_WATCH_PHONE") :
                getIntent().getStringExtra("INTENT_KEY_WATCH_PHONE");

        phoneInput = (EditText) findViewById(R.id.et_watch_phone_number);
        if (phoneInput != null) {
            phoneInput.setText(phoneNumber);
            // Places the cursor after the prefilled number.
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

                    // Empty text and a lone "+" are passed through, so the field can be cleared or
                    // a number can begin with a plus sign. Any other text that fails validation is
                    // rewritten by formatPhoneNumber.
                    if (!InputValidator.isValidPhoneNumber(s.toString())
                            && !TextUtils.isEmpty(s.toString())
                            && !TextUtils.equals(s.toString(), "+")) {
                        String phoneNumber = InputValidator.formatPhoneNumber(s.toString());
                        // setText calls this watcher again with the formatted text, which is
                        // tested against the same condition.
                        phoneInput.setText(phoneNumber);
                        phoneInput.setSelection(phoneNumber.length());
                    }

                }
            });

        }

        if (nextStep != null) {
            nextStep.setVisibility(View.VISIBLE);
            nextStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNumber = phoneInput.getText().toString();
                    if (TextUtils.isEmpty(phoneNumber)) {
                        ToastUtils.show(WatchPhoneActivity.this, R.string.watch_phone_input_hint);
                    } else if (phoneNumber.length() < 2 || !InputValidator.isValidPhoneNumber(phoneNumber)) {
                        ToastUtils.show(WatchPhoneActivity.this, R.string.contact_phone_must_long_than_2_and_valid);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_PHONE", phoneNumber);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current text under the key that onCreate reads first.
        outState.putString("INTENT_KEY_WATCH_PHONE", phoneInput.getText().toString());
    }
}

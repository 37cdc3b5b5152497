/*
 * Edits a watch phone number and returns it to the caller as "INTENT_KEY_WATCH_PHONE" with
 * RESULT_OK. The initial text comes from saved state first, then from the intent. A text watcher
 * normalises typed text, the OK button validates it before finishing, and onSaveInstanceState
 * keeps unsaved edits across recreation.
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
import com.obsalin.watch2.Iflytek.prefs.StringValidator;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

public class WatchPhoneActivity extends BaseActivity {

    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_phone);

        setTitleResId(R.string.phone_number);

        ImageView okView = (ImageView)findViewById(R.id.action_image);
        String phone = null;
        if (savedInstanceState != null) {
            phone = savedInstanceState.getString("INTENT_KEY_WATCH_PHONE");
        } else{
            phone = getIntent().getStringExtra("INTENT_KEY_WATCH_PHONE");
        }

        phoneInput = (EditText)findViewById(R.id.phone_input);
        if (phoneInput != null) {
            phoneInput.setText(phone);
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
                    // Any text that is non-empty, not a lone "+", and not signed digits is
                    // replaced by normalizePhone's result, with the cursor moved to its end. A
                    // lone "+" is left alone so an international prefix can be typed.
                    if (!StringValidator.isSignedDigits(s.toString())
                            && !TextUtils.isEmpty(s.toString())
                            && !TextUtils.equals(s.toString(), "+")) {
                        String phone = StringValidator.normalizePhone(s.toString());
                        phoneInput.setText(phone);
                        phoneInput.setSelection(phone.length());
                    }
                }
            });
        }

        if (okView != null) {
            okView.setVisibility(View.VISIBLE);
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone = phoneInput.getText().toString();
                    if (!TextUtils.isEmpty(phone)) {
                        // A number needs at least two characters and must be signed digits. For
                        // example, "5" and "+" are both rejected with error_mobile.
                        if (phone.length() < 2 || !StringValidator.isSignedDigits(phone)) {
                            ErrorDialogs.showErrorRes(WatchPhoneActivity.this, R.string.error_mobile);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_KEY_WATCH_PHONE", phone);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        ErrorDialogs.showErrorRes(WatchPhoneActivity.this, R.string.empty_watch_phone);
                    }
                }
            });
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current text, which onCreate reads back ahead of the intent extra.
        outState.putString("INTENT_KEY_WATCH_PHONE", phoneInput.getText().toString());
    }
}

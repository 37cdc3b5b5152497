/*
 * Collects free-text feedback and sends it when the toolbar's next-step icon is tapped. Blank
 * input is rejected with a toast. Otherwise a RequestTask is built with a callback and passed to
 * the setting model. The callback shows a loading dialog while the request is in the Getting state
 * and, on completion, either closes the screen or shows an error with the result code.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class FeedBackActivity extends BaseActivity {
    private EditText feedbackInput;

    private LoadingDialog loadingDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_back_activity);
        setToolbarTitle(R.string.feedback);

        feedbackInput = (EditText) findViewById(R.id.et_feed_back);

        ImageView nextStepButton = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        // The toolbar's next-step icon is made visible and used as the submit button.
        nextStepButton.setVisibility(View.VISIBLE);

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String content = feedbackInput.getText().toString();

                submitFeedback(content);
            }
        });
    }

    private void submitFeedback(String content) {
        // Whitespace-only text counts as empty, so no request is sent.
        if (TextUtils.isEmpty(content.trim())) {
            ToastUtils.show(FeedBackActivity.this, R.string.content_cannot_be_empty);
        } else {
            // Declared final so the callback can read its state and result code.
            final RequestTask request = new RequestTask();

            request.callbacks.add(new RequestCallback() {
                // The callback handles both the in-progress Getting state and completion;
                // loadingDialog is passed in and stored again so the same dialog instance is
                // reused and later dismissed.
                @Override public void onFinished() {
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        loadingDialog= LoadingDialogs.showLoading(FeedBackActivity.this,loadingDialog);
                    } else if (request.isFinished()) {

                        LoadingDialogs.dismissLoading(loadingDialog);
                        // Result code 10000 is treated as success and closes the screen; any other
                        // code is shown in the error toast.
                        if (request.resultCode == 10000) {
                            finish();
                        } else {
                            ToastUtils.showError(FeedBackActivity.this,R.string.feed_back_fail,request.resultCode);
                        }

                    }
                }
            });

            // Submitted only after the callback is attached, so no state change is missed.
            AppManager.getInstance().getSettingModel().submitFeedback(this, request,content);
        }
    }
}

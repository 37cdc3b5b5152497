/*
 * Collects feedback text and posts it as a form, together with the current watch id and the app's
 * name, package and version. The blocking HTTP call runs on the TaskExecutor thread. Only a
 * response whose code is "0" closes the screen. An empty or unparsable body, or any other code,
 * shows an error dialog through syncUserInfo on the UI thread. An IOException only dismisses the
 * loading dialog, leaving the text in place for another try.
 */
package com.obdalor.cn.UI.Setting;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.productmanager.TaskExecutor;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.ErrorMessages;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FeedBackActivity extends BaseActivity {
    private TextView titleView;
    private EditText contentEdit;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitleResId(R.string.feedback);
        titleView = (TextView) findViewById(R.id.title);
        contentEdit = (EditText) findViewById(R.id.contentEdit);
        ImageView sumbitImage = (ImageView) findViewById(R.id.submit);
        sumbitImage.setVisibility(View.VISIBLE);
        sumbitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = contentEdit.getText().toString();
                submitFeedback(content);
            }

        });
        // The title view shows the service phone constant rather than a screen title.
        titleView.setText(ErrorMessages.servicePhone);
    }

    private void submitFeedback(String content) {
        // Whitespace-only input is rejected with a prompt, and no request is built.
        if (TextUtils.isEmpty(content.trim())) {
            ErrorDialogs.showErrorRes(this, R.string.enter_feedback);
            return;
        }

        // The previous dialog is passed in and the returned one is stored, so the worker thread
        // later dismisses the same instance.
        loadingDialog = LoadingDialogHelper.show(FeedBackActivity.this, loadingDialog);
        OkHttpClient client = new OkHttpClient();
        // The currently selected watch's id is sent as device_id, which ties the feedback to that
        // watch.
        String deviceId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        FormBody formBody = new FormBody.Builder()
                .add("device_id", deviceId)
                .add("app_name", getString(R.string.app_name))
                .add("app_packName", AppManager.getInstance().getSharedModel().getPackageName(FeedBackActivity.this))
                .add("app_version", AppManager.getInstance().getSharedModel().getVersionName(FeedBackActivity.this))
                .add("content", content)
                .build();
        // The fixed address goes through resolveUrl before use.
        Request request = new Request.Builder().url(OurHttpClient.resolveUrl("http://green.watchvendor.example/applys/suggestions/")).post(formBody).build();
        // The Call is built here on the UI thread but executed synchronously on the executor
        // thread, because execute() blocks until the response arrives.
        final Call call = client.newCall(request);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = call.execute();
                    String json = response.body().string();
                    // The loading dialog is dismissed as soon as the body is read, before the
                    // result is judged.
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (TextUtils.isEmpty(json)) {
                        syncUserInfo();
                        return;
                    }
                    JSONObject jsonObject;
                    try {
                        // Parse errors are caught and treated the same as a response with no code.
                        jsonObject = JSON.parseObject(json);
                    } catch (RuntimeException e) {
                        jsonObject = null;
                    }
                    // For example, an empty body or a reply of {"code":"1"} shows the error dialog
                    // and keeps the screen open.
                    if (jsonObject == null || !jsonObject.containsKey("code") || !jsonObject.getString("code").equals("0")) {
                        syncUserInfo();
                        return;
                    }
                    // Reached only when the code is "0"; the screen closes without a confirmation.
                    finish();

                } catch (IOException e) {
                    // No error dialog here, so a network failure silently returns the user to the
                    // form.
                    e.printStackTrace();
                    LoadingDialogHelper.dismiss(loadingDialog);
                }
            }
        });
    }

    /**
     * Always shows the cant_feedback message with a fixed code of 0; it is posted with
     * runOnUiThread because every caller runs on the executor thread.
     */
    private void syncUserInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int errorCode = 0;
                ErrorDialogs.showErrorCode(FeedBackActivity.this, R.string.cant_feedback, errorCode);

            }
        });
    }
}

/*
 * Collects a code and starts binding a device. The launching intent's bind_type picks the form: 0
 * shows the watch bind code field, and 1 shows a short-code field whose value is first exchanged
 * over HTTP for a guid that is then used as the bind code. bindByCode sends the code through the
 * watch manager and branches on the result code: two codes open WatchBindActivity with different
 * extras, and the rest show failure dialogs or an error toast. progressDialog is shared by the
 * HTTP lookup and the bind request, and isNetPush only changes where back leads in the short-code
 * form.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.NetworkCommunication.NetworkTypeActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WatchBindCodeActivity extends BaseActivity {

    private LoadingDialog progressDialog;
    private EditText bindCodeEdit;
    private EditText bindCodeEditSecond;
    private Button setWifiButton;
    /**
     * Read from the "bind_type" extra, and stays 0 when the intent carries no extras. Values other
     * than 0 or 1 show the watch layout, but the next button then does nothing.
     */
    private int bindType = 0;

    private RelativeLayout robotBindCodeLayout;
    private LinearLayout watchBindCodeLayout;

    /**
     * True only when the launching extras say so. Used solely by the back touch listener in
     * short-code mode to open MainActivity.
     */
    private boolean isNetPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_bind_code_activity);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The cast unboxes the extra, so a bundle without "bind_type" yields null here and
            // throws a NullPointerException. Any caller that passes extras must therefore include
            // this key.
            bindType = (int) bundle.get("bind_type");
            if (bundle.containsKey("isNetPush")) {
                isNetPush = (boolean) bundle.get("isNetPush");
            }
        }
        TextView next = (TextView) findViewById(R.id.tv_toolbar_next_step_bind);
        ImageView back = (ImageView) findViewById(R.id.iv_toolbar_back);
        bindCodeEdit = (EditText) findViewById(R.id.et_bind_code);
        bindCodeEditSecond = (EditText) findViewById(R.id.et_bind_code_2);
        robotBindCodeLayout = (RelativeLayout) findViewById(R.id.robot_bind_code_layout);
        watchBindCodeLayout = (LinearLayout) findViewById(R.id.watch_bind_code_layout);
        setWifiButton = (Button) findViewById(R.id.set_wifi_into_title);

        if (bindType == 1) {
            setToolbarTitle(R.string.robot_bind_short_code);
            watchBindCodeLayout.setVisibility(View.GONE);
            robotBindCodeLayout.setVisibility(View.VISIBLE);
        } else {
            setToolbarTitle(R.string.watch_bind_code);
            robotBindCodeLayout.setVisibility(View.GONE);
            watchBindCodeLayout.setVisibility(View.VISIBLE);
        }

        // Returning false leaves the touch event unconsumed, so the back view's own handling still
        // runs after this listener. The listener only adds the MainActivity start for a
        // network-push launch in short-code mode.
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (bindType == 1) {
                    // Opened from a network push: back returns to the main screen
                    if (isNetPush) {
                        Intent intent = new Intent(WatchBindCodeActivity.this, MainActivity.class);
                        WatchBindCodeActivity.this.startActivity(intent);
                    }
                }
                return false;
            }
        });

        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bindType == 0) {
                    String bindCode = bindCodeEdit.getText().toString();
                    // trim is used only for the emptiness test. The untrimmed text is what gets
                    // sent, so " 123 " is bound with its spaces.
                    if (TextUtils.isEmpty(bindCode.trim()))
                        ToastUtils.show(WatchBindCodeActivity.this, R.string.watch_bindcode_input_hint);
                    else
                        bindByCode(bindCode);
                } else if (bindType == 1) {
                    String shortCode = bindCodeEditSecond.getText().toString();
                    // No emptiness check is made in this branch, so an empty short code still goes
                    // to the HTTP lookup.
                    queryGuidByShortCode(shortCode);
                }
            }
        });

        setWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WatchBindCodeActivity.this, NetworkTypeActivity.class));
            }
        });
    }

    /**
     * Checks the code with the watch manager. bindCode is final so the callback can pass that same
     * code on to WatchBindActivity.
     */
    private void bindByCode(final String bindCode){
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.show(WatchBindCodeActivity.this, progressDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(progressDialog);
                    // Result code 31800 opens WatchBindActivity with bind type 0 and the phone
                    // number stored in resultData under "watchphone".
                    if (task.resultCode == 31800) {
                        String phone = (String)task.resultData.get("watchphone");
                        Intent intent = new Intent(WatchBindCodeActivity.this,WatchBindActivity.class);
                        intent.putExtra("INTENT_KEY_BIND_CODE",bindCode);
                        intent.putExtra("INTENT_KEY_WATCH_PHONE",phone);
                        intent.putExtra("INTENT_KEY_BIND_TYPE", 0);
                        startActivity(intent);
                    }
                    else if (task.resultCode == 31801){
                        // Result code 31801 only shows an informational dialog; nothing else
                        // changes and the user stays on this screen.
                        new CommonDialog.AlertDialogBuilder(WatchBindCodeActivity.this)
                                .setTitle(R.string.bind_fail)
                                .setMessage(R.string.watch_was_bind_by_self_hint)
                                .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }else if (task.resultCode == 31802){
                    // Result code 31802 also opens WatchBindActivity, but with bind type 1 and the
                    // "adminphone" value in place of the watch phone.
                    String adminPhone = (String) task.resultData.get("adminphone");
                    Intent intent = new Intent(WatchBindCodeActivity.this, WatchBindActivity.class);
                    intent.putExtra("INTENT_KEY_BIND_CODE", bindCode);
                    intent.putExtra("INTENT_KEY_BIND_TYPE", 1);
                    intent.putExtra("INTENT_KEY_ADMIN_PHONE", adminPhone);
                    startActivity(intent);
                    }
                    else if (task.resultCode == 31803){
                        // The message depends on whether the product also supports robots
                        ProductModel model = ProductManager.getCurrentProduct();
                        if (model != null && model.isHasRobot()) {
                            new CommonDialog.AlertDialogBuilder(WatchBindCodeActivity.this)
                                    .setTitle(R.string.bind_fail)
                                    .setMessage(R.string.bind_fail)
                                    .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            new CommonDialog.AlertDialogBuilder(WatchBindCodeActivity.this)
                                    .setTitle(R.string.bind_fail)
                                    .setMessage(R.string.watch_not_exist)
                                    .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                    else {
                        // Any other result code produces a toast that includes the numeric code.
                        ToastUtils.showError(WatchBindCodeActivity.this, R.string.bind_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManager().requestCheckBindCode(task,bindCode);
    }

    /**
     * Runs the request on a new thread because OkHttp's execute() blocks. The short code is
     * appended directly to the query string, and the "guid" field of the JSON response becomes the
     * bind code passed to bindByCode.
     */
    private void queryGuidByShortCode(String shortCode) {
        String httpUrl = "http://203.0.113.10:7000/user/getGuid_by_ShortCode.gz" + "?shortcode=" + shortCode + "&token=";
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(httpUrl)
                .build();

        // Shown on the calling main thread before the worker starts, so the dialog is visible for
        // the whole network round trip.
        progressDialog = LoadingDialogs.show(this, progressDialog);
        final Call call = okHttpClient.newCall(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = call.execute();
                    String responseString = response.body().string();
                    // A missing "guid" key gives null, which TextUtils.isEmpty treats like an
                    // empty string, sending that case to the failure dialog.
                    final String bindcode = JSON.parseObject(responseString).getString("guid");
                    Log.d(logTag, "run: bindcode==" + bindcode);


                    if (!TextUtils.isEmpty(bindcode)) {
                        // UI work is posted with runOnUiThread and skipped when the activity is
                        // already finishing, so no bind request or dialog starts for a closing
                        // screen.
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hands off to the same path as a typed watch code, which
                                    // shows its own loading dialog through progressDialog.
                                    bindByCode(bindcode);
                                }
                            });
                        }
                    } else {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new CommonDialog.AlertDialogBuilder(WatchBindCodeActivity.this)
                                            .setTitle(R.string.bind_fail)
                                            .setMessage(R.string.bind_fail)
                                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                    // Reached after either outcome of the guid check. The catch block repeats the
                    // dismiss so the dialog also closes when the lookup throws.
                    LoadingDialogs.dismiss(progressDialog);
                } catch (IOException | RuntimeException e) {
                    // IO errors and runtime failures, such as an unparsable body, end only in a
                    // stack trace and a dismissed dialog, with no message shown to the user.
                    e.printStackTrace();
                    LoadingDialogs.dismiss(progressDialog);
                }
            }
        }).start();
    }
}

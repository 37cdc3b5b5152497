/*
 * Lets the user bind a watch either with a full bind code or with a short code, and picks the
 * layout and path from the "bind_type" extra. On the short-code path, bindByShortCode runs a
 * blocking HTTP lookup on a worker thread to turn the short code into a guid. It then hands that
 * guid back on the UI thread to bindWithCode, so both paths end in the same check. bindWithCode
 * sends a LongTimeoutRequest through the watch manager model's checkWatch, and its callback opens
 * WatchBindActivity or shows a dialog depending on the returned status code. Both paths share the
 * loadingDialog field, which is passed back into LoadingDialogHelper.show each time.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.NetworkCommunication.NetworkTypeActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WatchBindCodeActivity extends BaseActivity {

    /**
     * Selects the input mode: 1 shows the short-code layout, and any other value shows the
     * bind-code layout. The OK button acts only on 0 or 1.
     */
    private int bindType = 0;

    private EditText codeInput;
    private EditText shortCodeInput;
    private LoadingDialog loadingDialog;

    private LinearLayout bindCodeLayout;
    private RelativeLayout shortCodeLayout;
    private Button networkButton;

    /**
     * Read from the optional "isNetPush" extra. It matters only together with bindType 1, where it
     * makes the back arrow also open MainActivity.
     */
    private boolean netPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_bind_code);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The cast unboxes the value. Any caller that passes extras must therefore include
            // "bind_type" as an int.
            bindType = (int) bundle.get("bind_type");
            if (bundle.containsKey("isNetPush"))
                netPush = (Boolean) bundle.get("isNetPush");
        }
        TextView okView = (TextView)findViewById(R.id.action);
        ImageView backImageView = (ImageView)findViewById(R.id.back);

        codeInput = (EditText) findViewById(R.id.input);
        shortCodeInput = (EditText) findViewById(R.id.short_code_input);
        shortCodeLayout = (RelativeLayout) findViewById(R.id.short_code_layout);
        bindCodeLayout = (LinearLayout) findViewById(R.id.bind_code_layout);
        networkButton = (Button) findViewById(R.id.network);

        if (bindType == 1) {
            setTitleResId(R.string.short_code_bind);
            bindCodeLayout.setVisibility(View.GONE);
            shortCodeLayout.setVisibility(View.VISIBLE);
        } else {
            setTitleResId(R.string.bind_code);
            shortCodeLayout.setVisibility(View.GONE);
            bindCodeLayout.setVisibility(View.VISIBLE);
        }

        // Returning false leaves the touch unconsumed, so the back view's own handling still runs
        // after MainActivity may have been started.
        backImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (bindType == 1 && netPush) {
                    Intent intent = new Intent(WatchBindCodeActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                return false;
            }
        });

        okView.setVisibility(View.VISIBLE);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the bind-code path rejects blank input. The check trims the text, but the
                // untrimmed text is what gets sent, so " abc " passes and goes out with its
                // spaces. The short code is sent unchecked.
                if (bindType == 0) {
                    String input = codeInput.getText().toString();
                    if (TextUtils.isEmpty(input.trim())) {
                        ErrorDialogs.showErrorRes(WatchBindCodeActivity.this, R.string.empty_bind_code_le);
                        return;
                    }
                    bindWithCode(input);
                } else if (bindType == 1) {
                    bindByShortCode(shortCodeInput.getText().toString());
                }
            }
        });

        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WatchBindCodeActivity.this, NetworkTypeActivity.class));
            }
        });

    }

    /**
     * Registers the callback before calling checkWatch, so no state change of the request is
     * missed. While the request is in Getting, the shared loading dialog is shown. Once it is
     * finished, the dialog is dismissed and the result is routed by statusCode.
     */
    private void bindWithCode(final String bindCode) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchBindCodeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // 31800 and 31802 both open WatchBindActivity with the bind code. 31800 adds
                    // bind type 0 and the "watchphone" extra from the response. 31802 adds bind
                    // type 1 and the "adminphone" extra.
                    if (request.statusCode == 31800) {
                        String watchPhone = (String) request.extras.get("watchphone");
                        Intent intent = new Intent(WatchBindCodeActivity.this, WatchBindActivity.class);
                        intent.putExtra("INTENT_KEY_BIND_CODE", bindCode);
                        intent.putExtra("INTENT_KEY_WATCH_PHONE", watchPhone);
                        intent.putExtra("INTENT_KEY_BIND_TYPE", 0);
                        startActivity(intent);
                    } else if (request.statusCode == 31801) {
                        new CustomDialog.Builder(WatchBindCodeActivity.this)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.current_watch_bind)
                                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else if (request.statusCode == 31802) {
                        final String adminPhone = (String) request.extras.get("adminphone");
                        Intent intent = new Intent(WatchBindCodeActivity.this, WatchBindActivity.class);
                        intent.putExtra("INTENT_KEY_BIND_CODE", bindCode);
                        intent.putExtra("INTENT_KEY_BIND_TYPE", 1);
                        intent.putExtra("INTENT_KEY_ADMIN_PHONE", adminPhone);
                        startActivity(intent);
                    } else if (request.statusCode == 31803) {
                        ProductModel model = ProductUtils.getCurrentProductModel();
                        // A null product model, or one without a robot, falls through to the
                        // bind_code_not_exist message.
                        if (model != null && model.isHasRobot()) {
                            new CustomDialog.Builder(WatchBindCodeActivity.this)
                                    .setTitle(R.string.tip)
                                    .setMessage(R.string.tip)
                                    .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            new CustomDialog.Builder(WatchBindCodeActivity.this)
                                    .setTitle(R.string.tip)
                                    .setMessage(R.string.bind_code_not_exist)
                                    .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // Any status code not listed above goes to the generic error dialog
                        // together with the code.
                        ErrorDialogs.showErrorCode(WatchBindCodeActivity.this, R.string.tip, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().checkWatch(request, bindCode);
    }

    private void bindByShortCode(final String shortCode) {
        // The short code is URI-encoded, so characters such as '&' or spaces cannot break the
        // query string. The token parameter is empty here, and the URL used is whatever
        // OurHttpClient.resolveUrl returns for this string.
        final String url = OurHttpClient.resolveUrl(String.format("http://203.0.113.10:7000/user/getGuid_by_ShortCode.gz?shortcode=%s&token=", Uri.encode(shortCode)));
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // The loading dialog is shown on the UI thread before the worker thread starts.
        loadingDialog = LoadingDialogHelper.show(this, loadingDialog);

        final Call call = client.newCall(request);
        // call.execute blocks until the response arrives, so it runs on a new thread. Every UI
        // change is posted back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = call.execute();
                    String responseBody = response.body().string();
                    // Expects a JSON object with a "guid" field. A missing field gives null and
                    // takes the empty branch, while a body that is not JSON throws and lands in
                    // the catch below.
                    final String bindcode = JSON.parseObject(responseBody).getString("guid");
                    Log.d(logTag, "run: bindcode received, empty=" + TextUtils.isEmpty(bindcode));
                    if (!TextUtils.isEmpty(bindcode)) {
                        // The post is skipped once the activity is finishing, so no dialog or new
                        // request is started for a closing screen.
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // bindWithCode shows the loading dialog again, through the
                                    // same field, while its own request is in Getting.
                                    bindWithCode(bindcode);
                                }
                            });
                        }
                    } else {
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new CustomDialog.Builder(WatchBindCodeActivity.this)
                                            .setTitle(R.string.tip)
                                            .setMessage(R.string.tip)
                                            .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                    // Runs whether or not a guid came back. It comes after the UI work has been
                    // posted.
                    LoadingDialogHelper.dismiss(loadingDialog);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    LoadingDialogHelper.dismiss(loadingDialog);
                }
            }
        }).start();
    }
}

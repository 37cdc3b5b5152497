/*
 * Collects what is needed to bind a watch and sends the bind request: the bind code, the user's
 * relation to the child and, for bind type 0, the watch's phone number. onCreate reads the bind
 * code, bind type, a combined phone string and the admin phone from the launching intent, and
 * splits the phone string into three numbers. Relation, bind code and phone can be changed on
 * sub-screens whose results arrive in onActivityResult. onClickTvBind requires a relation before
 * bindWatch runs. The request's result then leads to the next screen, a dialog or an error toast.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.User.UserRelationWithChildActivity;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

public class WatchBindActivity extends BaseActivity {
    private TextView watchPhoneText;
    private TextView relationText;

    private TextView bindCodeText;

    private String bindCode;
    /**
     * Read from the intent with 0 as default. Type 0 shows the phone row and uses a default
     * nickname, type 1 hides the row and sends an empty nickname, and any other value leaves
     * nickname null.
     */
    private int bindType;

    /**
     * These start empty, so a phone string that matches neither pattern below still leaves defined
     * values.
     */
    private String watchPhone = "";
    private String shortPhone = "";
    private String secondPhone = "";
    private String adminPhone = "";
    /**
     * Null until a relation is chosen in the relation screen; binding is blocked while it is
     * empty.
     */
    private String relation;
    private String nickname;

    private LinearLayout watchPhoneLayout;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watch_bind_activity);

        setToolbarTitle(R.string.bind_watch);

        bindCode = getIntent().getStringExtra("INTENT_KEY_BIND_CODE");
        bindType = getIntent().getIntExtra("INTENT_KEY_BIND_TYPE", 0);
        String watchPhoneParameter = getIntent().getStringExtra("INTENT_KEY_WATCH_PHONE");

        // A missing phone extra becomes '||', which splits into three empty numbers.
        if (watchPhoneParameter == null) {
            watchPhoneParameter = "||";
        }

        // A bare number, with or without a leading '+', gets '||' appended so it splits as a main
        // number only. An empty string does too. For example, '+8612345' becomes '+8612345||'.
        if (watchPhoneParameter.matches("^[+]?[0-9]*$")) {
            // 当返回值只有主机号的时候，后面添加 "||"
            watchPhoneParameter = watchPhoneParameter.concat("||");
        }

        // Only strings containing at least two '|' are split; anything else keeps the empty
        // defaults.
        if (watchPhoneParameter.matches("^.*[|].*[|].*$")) {

            // TextUtils.split keeps trailing empty parts, so 'a||' gives the three parts 'a', ''
            // and ''. With more than two bars, as in 'a|b|c|d', only the first three parts are
            // used.
            String[] watchPhones = TextUtils.split(watchPhoneParameter, "[|]");
            if (watchPhones.length >= 3) {
                watchPhone = watchPhones[0];
                shortPhone = watchPhones[1];
                secondPhone = watchPhones[2];
            }
        }

        // This may be null; it is read only when the bind result is 31200.
        adminPhone = getIntent().getStringExtra("INTENT_KEY_ADMIN_PHONE");

        watchPhoneLayout = findViewById(R.id.ll_watch_phone);

        relationText = findViewById(R.id.tv_bind_relation);

        bindCodeText = findViewById(R.id.tv_bind_code);

        watchPhoneText = findViewById(R.id.tv_watch_phone);

        refreshUserInfo();
    }

    private void refreshUserInfo() {
        if (bindType == 0) {
            watchPhoneText.setText(watchPhone);
            nickname = getString(R.string.default_watch_nickname);

        } else if (bindType == 1) {
            watchPhoneLayout.setVisibility(View.GONE);
            nickname = "";
        }
    }

    public void onClickTvBind(View v) {
        // An empty relation shows a dialog and stops, so bindWatch is reached only after a
        // relation has been picked.
        if (TextUtils.isEmpty(relation)) {
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.relation_input_hint)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;

        } else if (bindType == 0) {
        }

        bindWatch();
    }

    public void onClickLlBindRelation(View v) {
        // Request codes 4, 5 and 13 tie each sub-screen to its branch in onActivityResult.
        startActivityForResult(new Intent(this, UserRelationWithChildActivity.class), 4);
    }

    public void onClickLlBindCode(View v) {
        startActivityForResult(new Intent(this, WatchBindCodeActivity.class), 5);
    }

    public void onClickLlWatchPhone(View v) {
        Intent intent = new Intent(this, WatchPhoneActivity.class);
        intent.putExtra("INTENT_KEY_WATCH_PHONE", watchPhone);
        startActivityForResult(intent, 13);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A sub-screen that returns without RESULT_OK leaves every field as it was.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 4:
                relation = data.getStringExtra("INTENT_KEY_BIND_RELATION");
                relationText.setText(relation);
                break;

            case 5:
                bindCode = data.getStringExtra("INTENT_KEY_BIND_CODE");
                bindCodeText.setText(bindCode);
                break;

            case 13:
                watchPhone = data.getStringExtra("INTENT_KEY_WATCH_PHONE");
                watchPhoneText.setText(watchPhone);
                break;

            default:
        }
    }

    private void bindWatch() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Shows the loading dialog while the task is Getting and dismisses it once the
                // task has finished, the same pattern the other screens use.
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(WatchBindActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);

                    // The new WatchInfo comes from the task's 'watchinfo' extra. If the current
                    // product is known and not time-switching, the user goes straight to
                    // WatchInfoActivity. A null product or a time-switching one goes to
                    // SetTimeSwitchAfterBindActivity first.
                    if (task.resultCode == 10000) {
                        ProductModel productCache = ProductManager.getCurrentProduct();
                        if (productCache != null && !productCache.isTimeSwitching()) {
                            WatchInfo info = (WatchInfo) task.extras.get("watchinfo");
                            Intent intent = new Intent(WatchBindActivity.this, WatchInfoActivity.class);
                            intent.putExtra("INTENT_KEY_WATCH_INFO", info)
                                    .putExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", true);
                            WatchBindActivity.this.startActivity(intent);
                        } else {
                            WatchInfo info = (WatchInfo) task.extras.get("watchinfo");
                            Intent intent = new Intent(WatchBindActivity.this, SetTimeSwitchAfterBindActivity.class);
                            intent.putExtra("INTENT_KEY_WATCH_INFO", info);
                            startActivity(intent);
                        }

                    } else if(task.resultCode == 31200) {
                        // The admin phone is shown masked: the last 4 characters stay and the 4
                        // before them become '****'. For example, '12345678901' gives '123' +
                        // '****' + '8901'. If adminPhone is null or empty, no dialog appears and
                        // the screen stays as it is.
                        String maskPhoneNumber = null;
                        if (!TextUtils.isEmpty(adminPhone)) {
                            String start = adminPhone.substring(0, adminPhone.length() - 8);
                            String end = adminPhone.substring(adminPhone.length() - 4, adminPhone.length());
                            maskPhoneNumber = start + "****" + end;
                        }

                        if (maskPhoneNumber != null) {
                            String format = getString(R.string.watch_bind_request_success);
                            String tips = String.format(format, maskPhoneNumber);
                            new CommonDialog.AlertDialogBuilder(WatchBindActivity.this)
                                    .setTitle(R.string.hint)
                                    .setMessageText(tips)
                                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(WatchBindActivity.this,
                                                    MainActivity.class);
                                            // CLEAR_TOP together with SINGLE_TOP returns to an
                                            // existing MainActivity, closing the screens above it,
                                            // instead of starting a new copy.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }

                    } else {
                        // Any other result code is shown in an error toast, and the user stays on
                        // this screen.
                        ToastUtils.showError(WatchBindActivity.this, R.string.bind_fail, task.resultCode);
                    }
                }
            }
        });

        // Sends the current bind code, from the intent or the bind-code screen, an empty second argument, and the nickname
        // set in refreshUserInfo.
        AppManager.getInstance().getWatchManager().bindWatch(task, bindCode, "", nickname, relation);
    }
}

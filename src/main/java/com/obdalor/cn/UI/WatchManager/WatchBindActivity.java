/*
 * Collects what is needed to bind a watch and sends the bind request. onCreate reads the bind
 * code, the bind type, the admin phone and a packed phone|IMEI|serial string from the intent.
 * syncUserInfo sets up the phone row and the bind title from the type, and three rows open child
 * screens whose results replace the relation, code or phone. onClickTvBind requires a relation
 * before requestBind calls the watch manager model. Its callback sends a 10000 status to
 * WatchInfoActivity or SetTimeSwitchAfterBindActivity, and answers a 31200 status with a dialog
 * that returns to MainActivity.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.User.UserRelationWithChildActivity;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

public class WatchBindActivity extends BaseActivity {
    private TextView phoneText;
    private TextView relationText;
    private LoadingDialog loadingDialog;
    /**
     * Starts empty, so a missing or malformed phone extra leaves these three fields as "" rather
     * than null.
     */
    private String watchPhone = "";
    private String watchImei = "";
    private String watchSerial = "";
    private String bindTitle;
    private String bindRelation;
    private String bindCode;
    /**
     * 0 shows the watch phone row and uses the watch_bind_name title; 1 hides the row and uses an
     * empty title; any other value leaves bindTitle null.
     */
    private int bindType;
    private TextView codeText;
    private String adminPhone = "";
    private LinearLayout phoneLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_bind);

        setTitleResId(R.string.titleAddWatchTip);

        bindCode = getIntent().getStringExtra("INTENT_KEY_BIND_CODE");
        bindType = getIntent().getIntExtra("INTENT_KEY_BIND_TYPE", 0);

        String phoneinfo = getIntent().getStringExtra("INTENT_KEY_WATCH_PHONE");
        // A missing extra becomes "||", which parses below into three empty fields.
        if (phoneinfo == null)
            phoneinfo = "||";
        // A bare number, with an optional leading +, gets "||" appended so it parses as a phone
        // only: "12345" becomes "12345||", which gives phone "12345" with an empty IMEI and
        // serial.
        if (phoneinfo.matches("^[+]?[0-9]*$")) {
            phoneinfo = phoneinfo.concat("||");
        }
        // Needs at least two pipes. TextUtils.split keeps empty pieces, so "||" yields three empty
        // strings, and "a|b|c|d" fills the fields from the first three. Fewer than two pipes
        // leaves all three fields empty.
        if (phoneinfo.matches("^.*[|].*[|].*$")) {
            String[] phones = TextUtils.split(phoneinfo, "[|]");
            if (phones.length >= 3) {
                watchPhone = phones[0];
                watchImei = phones[1];
                watchSerial = phones[2];
            }
        }

        // May be null; the 31200 branch of requestBind checks it with TextUtils.isEmpty before
        // using it.
        adminPhone = getIntent().getStringExtra("INTENT_KEY_ADMIN_PHONE");

        phoneLayout = (LinearLayout) findViewById(R.id.ll_watch_phone);
        relationText = (TextView) findViewById(R.id.tv_bind_relation);
        codeText = (TextView) findViewById(R.id.tv_bind_code);
        phoneText = (TextView) findViewById(R.id.tv_bind_phone);

        syncUserInfo();
    }



    private void syncUserInfo() {
        if (bindType == 0) {
            phoneText.setText(watchPhone);
            bindTitle = getString(R.string.watch_bind_name);
        } else if (bindType == 1) {
            phoneLayout.setVisibility(View.GONE);
            bindTitle = "";
        }
    }

    public void onClickTvBind(View view) {
        // A relation must first be chosen through onClickLlBindRelation; without one, a hint
        // dialog shows and no request is sent.
        if (TextUtils.isEmpty(bindRelation)) {
            new CustomDialog.Builder(this)
                    .setTitle(R.string.systemHint)
                    .setMessage(R.string.please_select_relation)
                    .setNegativeButton(R.string.knew, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }
        // Both bind types send the same request; the type only changes the title that syncUserInfo
        // set.
        if (bindType == 0) {
            requestBind();
        } else {
            requestBind();
        }

    }

    public void onClickLlBindRelation(View view) {
        Intent intent = new Intent(this, UserRelationWithChildActivity.class);
        startActivityForResult(intent, 4);
    }

    public void onClickLlBindCode(View view) {
        Intent intent = new Intent(this, WatchBindCodeActivity.class);
        startActivityForResult(intent, 5);
    }

    public void onClickLlWatchPhone(View view) {
        Intent intent = new Intent(this, WatchPhoneActivity.class);
        intent.putExtra("INTENT_KEY_WATCH_PHONE", watchPhone);
        startActivityForResult(intent, 13);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and data is then assumed to be non-null. Request codes 4, 5
        // and 13 pair with the three row click handlers.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4:  //bind relation
                    bindRelation = data.getStringExtra("INTENT_KEY_BIND_RELATION");
                    relationText.setText(bindRelation);
                    break;
                case 5: // bind code
                    bindCode = data.getStringExtra("INTENT_KEY_BIND_CODE");
                    codeText.setText(bindCode);
                    break;
                case 13:
                    watchPhone = data.getStringExtra("INTENT_KEY_WATCH_PHONE");
                    phoneText.setText(watchPhone);
                    break;
            }
        }
    }

    private void requestBind() {

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchBindActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        // The bound WatchInfo comes from the request's "watchinfo" extra. A
                        // product model that exists and reports no time switching goes straight to
                        // WatchInfoActivity with the back-to-main flag. A null model, or one with
                        // time switching, goes to SetTimeSwitchAfterBindActivity instead.
                        ProductModel productModel = ProductUtils.getCurrentProductModel();
                            if (productModel != null && !productModel.isTimeSwitching()) {
                                WatchInfo watchInfo = (WatchInfo) request.extras.get("watchinfo");
                                Intent intent = new Intent(WatchBindActivity.this, WatchInfoActivity.class);
                                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                                intent.putExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", true);
                                startActivity(intent);
                            } else {
                                WatchInfo watchInfo = (WatchInfo) request.extras.get("watchinfo");
                                Intent intent = new Intent(WatchBindActivity.this, SetTimeSwitchAfterBindActivity.class);
                                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                                startActivity(intent);
                            }
                    } else if (request.statusCode == 31200) {
                        // Without an admin phone, the 31200 status is dropped and no dialog shows.
                        if (TextUtils.isEmpty(adminPhone)) {
                            return;
                        }
                        // Mask the middle digits of the admin's phone number
                        String phone = adminPhone.substring(0, adminPhone.length() - 8) + "****" + adminPhone.substring(adminPhone.length() - 4, adminPhone.length());

                        // The masking above needs adminPhone to have at least 8 characters,
                        // because substring(0, length - 8) throws otherwise. For 11 digits the
                        // first 3 and last 4 stay visible: 12345678901 becomes 123****8901.
                        String info = String.format(getString(R.string.watch_bind_declined), phone);

                        new CustomDialog.Builder(WatchBindActivity.this)
                                .setTitle(R.string.systemHint)
                                .setMessage(info)
                                .setNegativeButton(R.string.knew, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(WatchBindActivity.this, MainActivity.class);
                                        // CLEAR_TOP with SINGLE_TOP, when a MainActivity is
                                        // already in the task, closes every activity above it and
                                        // hands it this intent instead of creating a new one.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                }).show();

                    } else {
                        ErrorDialogs.showErrorCode(WatchBindActivity.this, R.string.requestBindWatch, request.statusCode);
                    }
                }
            }
        });
        // The second argument is always an empty string, and bindTitle is whatever syncUserInfo
        // set.
        AppManager.getInstance().getWatchManagerModel().bindWatch(request, bindCode, "", bindTitle, bindRelation);

    }

}

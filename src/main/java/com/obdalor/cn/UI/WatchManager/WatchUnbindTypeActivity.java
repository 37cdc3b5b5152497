/*
 * Starting screen for unbinding a watch. It reads the watch id and the list of bound users from
 * intent extras and offers three options. Transfer-manager and single-user unbind pass both extras
 * on to their own list screens under the same keys. Unbind-all is handled here: after a
 * confirmation dialog it sends unbindWatch with type 2 and an empty profile id. The three
 * onClickLl methods are public and take a View, the form that layout onClick attributes need.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.webpage.BindPresenter;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.ArrayList;

public class WatchUnbindTypeActivity extends BaseActivity {

    private LinearLayout transferManagerLayout;
    private LinearLayout unbindSingleUserLayout;
    private LinearLayout unbindAllUsersLayout;

    private String watchId;
    /**
     * May be null when the extra is missing. This reference is passed on unchanged to both list
     * screens.
     */
    private ArrayList<WatchBindInfo> watchBindList;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_type);
        setTitleResId(R.string.unbind);

        transferManagerLayout = (LinearLayout) findViewById(R.id.transfer_manager_ll);
        unbindSingleUserLayout = (LinearLayout) findViewById(R.id.unbind_single_user_ll);
        unbindAllUsersLayout = (LinearLayout) findViewById(R.id.unbind_all_users_ll);

        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");

        watchBindList = getIntent().getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");

        // With a non-empty list all three options show. With a null or empty list only unbind-all
        // stays visible, because the other two screens list users to pick from.
        if (watchBindList != null && !watchBindList.isEmpty()) {
            transferManagerLayout.setVisibility(View.VISIBLE);
            unbindSingleUserLayout.setVisibility(View.VISIBLE);
            unbindAllUsersLayout.setVisibility(View.VISIBLE);

        } else {
            transferManagerLayout.setVisibility(View.GONE);
            unbindSingleUserLayout.setVisibility(View.GONE);
            unbindAllUsersLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onClickLlTransferManager(View view) {
        Intent intent = new Intent(this, WatchUnbindTransferManagerActivity.class);
        // Both extras go out under the keys the target screen reads in its onCreate.
        intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", watchBindList);
        intent.putExtra("INTENT_KEY_WATCH_ID", watchId);
        startActivity(intent);
    }

    public void onClickLlUnbindSingleUser(View view) {
        Intent intent = new Intent(this, WatchUnbindSingleUserActivity.class);
        intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", watchBindList);
        intent.putExtra("INTENT_KEY_WATCH_ID", watchId);
        startActivity(intent);
    }

    public void onClickLlUnbindAllUsers(View view) {
        // Both branches confirm and then call unbindAllUsers in the same way. Only the dialog
        // title differs: unbind_all when users are bound, unbind_immediately when none are.
        if (watchBindList != null && !watchBindList.isEmpty()){
            new CustomDialog.Builder(this)
                    .setTitle(R.string.unbind_all)
                    .setMessage(R.string.unbind_all_message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            unbindAllUsers(watchId);
                        }
                    })
                    .show();
        }else {
            new CustomDialog.Builder(this)
                    .setTitle(R.string.unbind_immediately)
                    .setMessage(R.string.unbind_all_message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            unbindAllUsers(watchId);
                        }
                    })
                    .show();
        }


    }

    /**
     * watchId is the parameter, which shadows the field, and the anonymous callback captures it.
     * Like the list screens, the callback turns the Getting state into a loading dialog and a
     * finished state into navigation or an error dialog.
     */
    private void unbindAllUsers(String watchId) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchUnbindTypeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    switch (request.statusCode) {
                        case 10000:
                            // On success there is one extra step. When the current product model
                            // exists and isTuringH5 holds, the device is also unbound through a
                            // BindPresenter built with a null argument, before returning to
                            // MainActivity.
                            ProductModel productModel = ProductUtils.getCurrentProductModel();
                            if(productModel!=null&&productModel.isTuringH5()){//turing解除绑定
                                BindPresenter bindPresenter = new BindPresenter(null);
                                bindPresenter.unbindDevice(watchId);
                            }
                            Intent intent = new Intent(WatchUnbindTypeActivity.this, MainActivity.class);
                            // Returns to the existing MainActivity and finishes this screen above
                            // it, instead of stacking a new MainActivity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            break;

                        default:
                            // On any status other than 10000 the user stays here and sees the
                            // failure code.
                            ErrorDialogs.showErrorCode(WatchUnbindTypeActivity.this, R.string.unbind_fail, request.statusCode);
                            break;
                    }
                }
            }
        });

        // unbind type 2: remove all users
        AppManager.getInstance().getWatchManagerModel().unbindWatch(request,
                watchId,
                2,
                "");
    }
}

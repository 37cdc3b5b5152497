/*
 * Lets the user pick how to unbind a watch, and runs the unbind-all request itself. onCreate reads
 * the watch id and bind list from the launching Intent and shows the rows that match. The transfer
 * and single-user rows pass both values on to their own screens. The unbind-all row asks for
 * confirmation and then calls unbindWatch, which shows and hides a loading dialog as the request
 * changes state and returns to MainActivity on success.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.turing.TuringH5Launcher;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import java.util.ArrayList;

public class WatchUnbindTypeActivity extends BaseActivity {

    /**
     * Held as a field so that the dialog shown in the Getting state is the same one dismissed when
     * the request finishes; it starts null.
     */
    private LoadingDialog loadingDialog;

    private String watchId;
    /**
     * Other users bound to the watch, passed in by the caller; null or empty means there is no one
     * to transfer to or unbind singly.
     */
    private ArrayList<WatchBindInfo> watchBindList;

    private LinearLayout llTransferManager;
    private LinearLayout llUnbindSingleUser;
    private LinearLayout llUnbindAllUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_unbind_type_activity);
        setToolbarTitle(R.string.unbind);
        llTransferManager = (LinearLayout) findViewById(R.id.ll_transfer_manager);
        llUnbindSingleUser = (LinearLayout) findViewById(R.id.ll_unbind_single_user);
        llUnbindAllUsers = (LinearLayout) findViewById(R.id.ll_unbind_all_users);

        // Both extras are read under the same keys the click handlers below use, so the next
        // screens receive the values unchanged.
        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        watchBindList = getIntent().getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");

        // With no bind list only the unbind-all row stays visible: an empty list hides the
        // transfer and single-user rows, while a list of two entries shows all three.
        if (watchBindList == null || watchBindList.isEmpty()) {
            llTransferManager.setVisibility(View.GONE);
            llUnbindSingleUser.setVisibility(View.GONE);
            llUnbindAllUsers.setVisibility(View.VISIBLE);
        } else {
            llTransferManager.setVisibility(View.VISIBLE);
            llUnbindSingleUser.setVisibility(View.VISIBLE);
            llUnbindAllUsers.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the same list and watch id to the transfer screen; this activity stays on the back
     * stack underneath.
     */
    public void onClickLlTransferManager(View view){
        Intent intent = new Intent(WatchUnbindTypeActivity.this, WatchUnbindTransferManagerActivity.class);
        intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", watchBindList);
        intent.putExtra("INTENT_KEY_WATCH_ID", watchId);
        startActivity(intent);
    }

    public void onClickLlUnbindSingleUser(View view){
        Intent intent = new Intent(WatchUnbindTypeActivity.this, WatchUnbindSingleUserActivity.class);
        intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", watchBindList);
        intent.putExtra("INTENT_KEY_WATCH_ID", watchId);
        startActivity(intent);
    }

    /**
     * Both branches build the same confirm dialog and call unbindWatch on confirm. They differ
     * only in the title string; the all-users title is used when other users are bound.
     */
    public void onClickLlUnbindAllUsers(View view){
        if (watchBindList == null || watchBindList.isEmpty()) {
            new CommonDialog.AlertDialogBuilder(WatchUnbindTypeActivity.this)
            .setTitle(R.string.confirm_unbind)
            .setMessage(R.string.confirm_unbind_all_users_content)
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
                    unbindWatch(watchId);
                }
            })
            .show();
        } else {
            new CommonDialog.AlertDialogBuilder(WatchUnbindTypeActivity.this)
                    .setTitle(R.string.confirm_unbind_all_users_title)
                    .setMessage(R.string.confirm_unbind_all_users_content)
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
                            unbindWatch(watchId);
                        }
                    })
                    .show();
        }
    }

    /**
     * The state callback is added before the request is issued so that both the Getting state and
     * the finish are seen; it reads the task's fields on each change.
     */
    private void unbindWatch(final String watchId){
        final RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(WatchUnbindTypeActivity.this, loadingDialog);
                }else {
                    // States that are neither Getting nor finished leave the dialog as it is.
                    if (requestTask.isFinished()) {
                        LoadingDialogs.dismiss(loadingDialog);
                        // Only result code 10000 takes the success path; any other code shows an
                        // unbind-failed error with that code attached.
                        if (requestTask.resultCode == 10000) {
                            ProductModel productModel = ProductManager.getProductModel();
                            if (productModel != null && productModel.isTuringH5()) {
                                TuringH5Launcher launcher = new TuringH5Launcher(null);
                                launcher.notifyUnbind(watchId);
                            }
                            Intent intent = new Intent(WatchUnbindTypeActivity.this, MainActivity.class);
                            // CLEAR_TOP with SINGLE_TOP goes back to an existing MainActivity in
                            // the task. It removes the activities above it, this screen included,
                            // and delivers the intent to that instance instead of creating a new
                            // one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } else {
                            ToastUtils.showError(WatchUnbindTypeActivity.this, R.string.unbind_fail, requestTask.resultCode);
                        }
                    }
                }
            }
        });
        // The watch id is passed on with the literal arguments 2 and an empty string as given.
        AppManager.getInstance().getWatchManagerModel().requestUnbindWatch(requestTask, watchId, 2, "");
    }
}

/*
 * Lists the users bound to a watch so one can be chosen to take over the manager role before the
 * unbind, after a confirmation dialog that names that person. The list and the watch id arrive as
 * intent extras under the same keys the single-user screen uses. Confirming sends unbindWatch with
 * type 0, the watch id and the chosen entry's id via a LongTimeoutRequest. That request's callback
 * shows a loading dialog while the request is running. When the request finishes, it either
 * returns to MainActivity on status 10000 or shows an error dialog with the failing code, leaving
 * the list open.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.ArrayList;

public class WatchUnbindTransferManagerActivity extends BaseActivity {
    private ArrayList<WatchBindInfo> bindList;
    private String watchId;
    /**
     * Held between onComplete calls so the loading dialog shown while the request is running is
     * the same one dismissed when it ends.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_lv);
        setTitleResId(R.string.unbind_transfer_manager);
        bindList = getIntent().getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");
        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");

        // Without a list nothing is attached to the RecyclerView, and the screen shows only its
        // title.
        if (bindList == null) {
            return;
        }

        RecyclerView rvList = (RecyclerView) findViewById(R.id.lv);
        if (rvList != null) {
            rvList.setLayoutManager(new LinearLayoutManager(this));
            rvList.setHasFixedSize(true);
            rvList.addItemDecoration(new DividerItemDecoration(this, 1));
            rvList.setAdapter(new WatchBindAdapter(this, bindList, R.layout.item_family_member, new WatchBindAdapter.OnWatchClickListener() {
                @Override
                public void onWatchClick(final WatchBindInfo info) {
                    // The message resource is a format string filled with the chosen person's
                    // name. A null name is formatted by String.format as the text "null".
                    String message = String.format(getString(R.string.unbind_transfer_manager_message), info.getName());
                    new CustomDialog.Builder(WatchUnbindTransferManagerActivity.this)
                            .setTitle(R.string.transfer_manager)
                            .setMessage(message)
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
                                    // The confirm button sends the transfer using the watch id
                                    // from onCreate and the id of the tapped entry.
                                    transferManagerAndUnbind(watchId, info.getId());
                                }
                            })
                            .create()
                            .show();
                }
            }));
        }
    }

    /**
     * The listener is registered before unbindWatch is called so it sees every state the request
     * passes through. In the Getting state it shows the loading dialog, passing the existing one
     * so LoadingDialogHelper can reuse it. Once isFinished is true it dismisses that dialog and
     * decides by statusCode.
     */
    private void transferManagerAndUnbind(String watchId, String profileId) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchUnbindTransferManagerActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    switch (request.statusCode) {
                        // Only 10000 counts as success. The user is returned to MainActivity,
                        // which finishes this screen and any others above MainActivity in the
                        // task.
                        case 10000:
                            Intent intent = new Intent(WatchUnbindTransferManagerActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            break;

                        default:
                            // Every other code, including any failure code, shows the unbind_fail
                            // dialog with that code.
                            ErrorDialogs.showErrorCode(WatchUnbindTransferManagerActivity.this, R.string.unbind_fail, request.statusCode);
                            break;
                    }
                }
            }
        });

        // unbind type 0: transfer the manager role, then unbind
        AppManager.getInstance().getWatchManagerModel().unbindWatch(request,
                watchId,
                0,
                profileId);
    }
}

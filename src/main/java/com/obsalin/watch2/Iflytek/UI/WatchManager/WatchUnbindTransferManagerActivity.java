/*
 * Lists the users bound to a watch and, after a confirmation dialog naming the tapped user, sends
 * an unbind request that carries that user's id. It follows the same flow as the single-user
 * unbind screen: intent extras supply the list and the watch id, a row tap opens the dialog, and
 * confirming calls unbindAndTransfer. That method passes 0 as requestUnbind's type argument. The
 * task's state drives a loading dialog; code 10000 returns to MainActivity and any other code
 * shows an error toast.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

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
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.util.ui.ToastUtils;

import java.util.ArrayList;

public class WatchUnbindTransferManagerActivity extends BaseActivity {

    /**
     * Null when the intent lacks the list; then no adapter is set and the screen stays empty.
     */
    private ArrayList<WatchBindInfo> boundUsers;
    private String watchId;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_unbind_user_list);
        setToolbarTitle(R.string.transfer_manager_to);

        boundUsers = getIntent().getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");
        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        if (boundUsers != null) {
            RecyclerView bindList = (RecyclerView) findViewById(R.id.rv_watch_bind_list);
            if (bindList != null) {
                bindList.setLayoutManager(new LinearLayoutManager(this));
                bindList.setHasFixedSize(true);
                bindList.addItemDecoration(new DividerItemDecoration(this, 1));

                BindListAdapter adapter = new BindListAdapter(this, boundUsers, R.layout.watch_bind_list_item, new BindListAdapter.OnBindItemClickListener() {
                    @Override
                    public void onItemClick(final WatchBindInfo watchBindInfo) {
                        // The confirmation text is a format string that takes the tapped user's
                        // name as its argument.
                        String dialogHint = String.format(getString(R.string.confirm_unbind_transfer_manager),
                                watchBindInfo.getName());

                        //弹出确认框
                        CommonDialog transferDialog = new CommonDialog.AlertDialogBuilder(WatchUnbindTransferManagerActivity.this)
                                .setTitle(R.string.hint)
                                .setMessage(dialogHint)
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
                                        // Sends the watch id from the intent together with the
                                        // tapped user's id.
                                        unbindAndTransfer(watchId, watchBindInfo.getId());
                                    }
                                })
                                .create();
                        transferDialog.show();
                    }
                });
                bindList.setAdapter(adapter);
            }

        }
    }

    /**
     * Uses the same listener pattern as the single-user screen, but requestUnbind gets 0 as its
     * third argument instead of 1.
     */
    private void unbindAndTransfer(String watchId, String operatorId) {
        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                // Getting shows the loading dialog. A finished task closes it and checks
                // resultCode. Other states are ignored.
                if (task.state == OurRequest.ResRequestState.Getting) {
                    //Loading框显示
                    loadingDialog = LoadingDialogs.show(WatchUnbindTransferManagerActivity.this, loadingDialog);
                } else {
                    if (task.isFinished()) {
                        //Loading框消失
                        LoadingDialogs.dismiss(loadingDialog);
                        // On 10000, MainActivity is brought forward with CLEAR_TOP and SINGLE_TOP,
                        // which closes this screen. Otherwise the failure toast shows the code and
                        // the list stays as it was.
                        if (task.resultCode == 10000) {
                            Intent intent = new Intent(WatchUnbindTransferManagerActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } else {
                            ToastUtils.showError(WatchUnbindTransferManagerActivity.this,
                                    R.string.unbind_fail, task.resultCode);
                        }
                    }
                }
            }
        });

        //请求
        AppManager.getInstance().getWatchManager()
                .requestUnbind(task,
                        watchId,
                        0,
                        operatorId);
    }
}

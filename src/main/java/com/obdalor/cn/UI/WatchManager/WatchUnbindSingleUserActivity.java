/*
 * Lists the users bound to a watch and lets one be removed from the watch after a confirmation
 * dialog. The list and the watch id arrive as intent extras from WatchUnbindTypeActivity.
 * Confirming sends unbindWatch with type 1, the watch id and the chosen entry's id through a
 * LongTimeoutRequest. That request's callback shows a loading dialog while the request is running,
 * then returns to MainActivity on status 10000 or shows an error dialog with the status code.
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

public class WatchUnbindSingleUserActivity extends BaseActivity {

    private ArrayList<WatchBindInfo> bindList;
    private String watchId;
    /**
     * Kept between callback invocations so the dialog shown in the Getting state is the one
     * dismissed when the request finishes.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_lv);
        setTitleResId(R.string.unbind_single_user);
        // These keys must match the ones WatchUnbindTypeActivity uses when it starts this screen.
        bindList = getIntent().getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");
        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");

        // Without a list the screen keeps its title and empty layout, and no adapter is attached.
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
                    new CustomDialog.Builder(WatchUnbindSingleUserActivity.this)
                            .setTitle(R.string.unbind_single_user)
                            .setMessage(getString(R.string.unbind_single_user_message))
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.unbind, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // watchId is the field read in onCreate, and info is the entry the
                            // user tapped.
                            unbindSingleUser(watchId, info.getId());
                        }
                    }).create().show();
                }
            }));
        }
    }

    /**
     * The callback is added to request.listeners before the request is handed to the model, so it
     * sees the request's state changes from the start. Each time onComplete is called it checks
     * the state. Getting shows the loading dialog and stores it in loadingDialog for reuse. A
     * finished state dismisses that dialog and branches on statusCode.
     */
    private void unbindSingleUser(String watchId, String profileId) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchUnbindSingleUserActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    switch (request.statusCode) {
                        // Status 10000 is the only code treated as success here.
                        case 10000:
                            Intent intent = new Intent(WatchUnbindSingleUserActivity.this, MainActivity.class);
                            // CLEAR_TOP together with SINGLE_TOP returns to an existing
                            // MainActivity and finishes the activities above it in the task, this
                            // one included, instead of starting a second MainActivity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            break;

                        default:
                            // Any other status shows unbind_fail with the code, and the user stays
                            // on this list to try again.
                            ErrorDialogs.showErrorCode(WatchUnbindSingleUserActivity.this, R.string.unbind_fail, request.statusCode);
                            break;
                    }
                }
            }
        });

        // unbind type 1: remove a single user
        AppManager.getInstance().getWatchManagerModel().unbindWatch(request,
                watchId,
                1,
                profileId);
    }
}

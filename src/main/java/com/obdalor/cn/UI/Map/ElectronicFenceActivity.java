/*
 * Shows the watch's electronic fences in a list and lets the user edit one, flip its enable flag,
 * or add a new one, reading the list from the map model held by AppManager. onCreate decides from
 * the current product model whether fences are supported, wires the adapter, subscribes to the
 * model's fenceSubject and starts a fetch. Each emission reloads the list and, when fences are
 * supported, reports to the watch config whether any fence is enabled. Server calls go through
 * LongTimeoutRequest listeners that show a shared loading dialog while a request is being fetched
 * and report any status code other than 10000. The subscription is released in onDestroy.
 */
package com.obdalor.cn.UI.Map;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemChildClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ElectronicFenceActivity extends BaseActivity {

    /**
     * Set only by syncUserInfo from the map model and null until the first sync. Item clicks index
     * into it by adapter position, so it must match what the adapter shows.
     */
    private List<ElectronicFenceInfo> fenceList;
    private FenceAdapter adapter;
    /**
     * Shared by every request callback. LoadingDialogHelper.show receives the current dialog and
     * its result is stored back, so all requests work through this one field.
     */
    private LoadingDialog loadingDialog;
    /**
     * Gates the watch-side fence switch, the five-fence limit and the status dialog; cleared in
     * onDestroy.
     */
    private boolean fenceSupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_electronic_fence);
        setTitleResId(R.string.title_electronic_fence);

        // Fences count as supported only when a product model exists, its mock type is none of
        // HBXEN, HBX or FD1, and isFence is true. For example, type HBX with isFence true still
        // gives false.
        ProductModel model = ProductUtils.getCurrentProductModel();
        if (model != null) {
            String type = model.getProductTypeMock();
            if (type.equals("HBXEN") || type.equals("HBX") || type.equals("FD1")) {
                fenceSupported = false;
            }else{
                if (model.isFence()){
                    fenceSupported = true;
                }else{
                    fenceSupported = false;
                }
            }
        } else {
            fenceSupported = false;
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview_electronic_fence);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            // fenceList is still null at this point; the real list reaches the adapter through
            // setFences in syncUserInfo.
            adapter = new FenceAdapter(this, fenceList, R.layout.view_item_fence);
            adapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent i = new Intent(ElectronicFenceActivity.this, ElectronicFenceSetActivity.class);
                    // Opens the edit screen for the tapped fence, passing its id under the same
                    // key the add button uses.
                    i.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", fenceList.get(position).getId());
                    startActivity(i);
                }
            });

            adapter.setIconClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(View view, int position) {
                    // Flips the tapped fence's flag in place, so 1 becomes 0 and any other value
                    // becomes 1. The changed object is then sent to the server through
                    // updateFence.
                    ElectronicFenceInfo info = adapter.getFence(position);

                    if (info.getEnable() == 1) {
                        info.setEnable(0);
                    } else {
                        info.setEnable(1);
                    }

                    updateFence(info);
                }
            });
            recyclerView.setAdapter(adapter);
        }
        // Each emission from the model's fenceSubject first reloads the list. Then, if fences are
        // supported, it tells the watch whether any fence is enabled. The emitted integer itself
        // is not used.
        Subscription subscription = AppManager.getInstance().getMapModel().fenceSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {

                syncUserInfo();
                // With flags [0, 1] the loop finds an enabled fence and calls requestFence(15, 0),
                // which sendFenceRequest turns into 1. With all flags 0, or an empty or null list,
                // it calls requestFence(15, 1), which becomes 0.
                if (fenceSupported) {
                    if (fenceList != null && fenceList.size() > 0) {
                        int i = 0;
                        int enable = 0;
                        for (i = 0; i < fenceList.size(); i++) {
                            if (fenceList.get(i).getEnable() == 1) {
                                enable = 1;
                                break;
                            }
                        }
                        if (enable != 0) {
                            requestFence(15, 0);
                        } else {
                            requestFence(15, 1);
                        }
                    } else {
                        requestFence(15, 1);
                    }
                }
            }
        });
        // Keyed by this activity's toString so that onDestroy can release the subscriptions
        // registered under the same key.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        // The fetch is started first, and syncUserInfo right after shows the list the model holds
        // at that moment. Later changes reach the screen only when fenceSubject emits.
        requestFenceList();
        syncUserInfo();

        // Shown on every creation of the screen for supported products, regardless of whether the
        // fetch has finished.
        if (fenceSupported) {
            new AlertDialog.Builder(ElectronicFenceActivity.this)
                    .setTitle(getString(R.string.fence_status))
                    .setMessage(getString(R.string.fence_alarm))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops later fenceSubject emissions from touching
        // the adapter or sending switch commands for a closed screen.
        SubscriptionManager.unsubscribeAll(this.toString());
        fenceSupported = false;
        super.onDestroy();
    }

    /**
     * Handler for the add button. The five-fence cap applies only to supported products, so other
     * products always reach the edit screen.
     */
    public void onClickAddElectronicFence(View view) {
        if (fenceSupported) {
            // For example, with five fences already listed the warning is shown and no screen
            // opens, while with four the edit screen opens.
            if (fenceList != null && fenceList.size() >= 5) {
                new AlertDialog.Builder(ElectronicFenceActivity.this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.fence_max))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                return;
            }
        }
        Intent intent = new Intent(ElectronicFenceActivity.this, ElectronicFenceSetActivity.class);
        // Passes "-1" in place of an existing fence id.
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", "-1");
        startActivity(intent);
    }

    /**
     * Replaces the field with the model's current list and redraws. The adapter must already
     * exist, which holds only if the RecyclerView was found in onCreate.
     */
    private void syncUserInfo() {
        fenceList = AppManager.getInstance().getMapModel().getFences();
        adapter.setFences(fenceList);
        adapter.notifyDataSetChanged();
    }

    private void requestFenceList() {
        // The listener branches on the request state. While the state is Getting it shows the
        // shared loading dialog; once the request is finished it dismisses the dialog and shows an
        // error for any status code other than 10000.
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ElectronicFenceActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(ElectronicFenceActivity.this, R.string.warning, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().fetchFences(request);
    }

    private void updateFence(ElectronicFenceInfo info) {
        // Uses the same dialog and error handling as requestFenceList, but the request saves the
        // given fence through the map model's saveFence.
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ElectronicFenceActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(ElectronicFenceActivity.this, R.string.warning, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().saveFence(request, info);
    }

    /**
     * Shorter form that sends no extra value, passing null.
     */
    private void requestFence(int type, int enable) {
        sendFenceRequest(type, enable, null);
    }

    /**
     * Sends a switch command of the given type through the watch config model. Unlike the fence
     * list calls, it shows no loading dialog and reports no error.
     */
    private void sendFenceRequest(final int type, int enable, final String value) {
        // the command is sent with the inverted flag
        final int enableValue = (enable == 0 ? 1 : 0);
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isFinished()) {
                    // the result is read but not used
                    int statusCode = request.statusCode;
                }
            }
        });
        // The argument order here is flag, type, value, which differs from this method's own
        // parameter order.
        AppManager.getInstance().getWatchConfigModel().setSwitchWithData(request, enableValue, type, value);
    }

}

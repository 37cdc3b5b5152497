/*
 * Lists the current device's electronic fences in a RecyclerView, lets the user open, add or
 * toggle a fence, and mirrors whether any fence is enabled into a switch setting. onCreate first
 * decides fenceSupported from the current product. It then builds the adapter with click and
 * toggle listeners, subscribes to the map model's fenceListObservable and requests the fence list.
 * Each emission of that observable rereads the list from the map model into the adapter and, when
 * fences are supported, sends switch type 15 through sendFenceState. The subscription is stored
 * under this.toString() and removed under the same key in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ItemToggleListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * @desciption 电子围栏
 */
public class ElectronicFenceActivity extends BaseActivity {

    /**
     * Snapshot of the map model's fence list, replaced on each refreshUserInfo call. The click
     * handler, the five-fence limit and the switch sync all read it, and it stays null until the
     * first refresh.
     */
    private List<ElectronicFenceInfo> fenceList;
    private ElectronicFenceAdapter adapter;
    /**
     * Shared by queryFences and updateFence; the previous value is passed back into
     * LoadingDialogs.show and the returned dialog is kept, so a later dismiss acts on whichever
     * dialog was stored last.
     */
    private LoadingDialog loadingDialog;
    /**
     * True only when a current product exists, its mock type is none of HBXEN, HBX or FD1, and
     * isFence() returns true. It gates the intro dialog, the five-fence limit and switch syncing.
     */
    private boolean fenceSupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electronic_fence_activity);
        setToolbarTitle(R.string.electronic_fence);
        /**
         * 获取是否支持围栏功能
         */
        ProductModel productModel = ProductManager.getCurrentProduct();
        if(productModel != null) {
            String productType = productModel.getProductTypeMock();
            if(productType.equals("HBXEN") || productType.equals("HBX") || productType.equals("FD1")) {
                fenceSupported = false;
            } else {
                if(productModel.isFence()) {
                    fenceSupported = true;
                } else {
                    fenceSupported = false;
                }
            }
        } else {
            fenceSupported = false;
        }
        RecyclerView rvElectronicFence = (RecyclerView) findViewById(R.id.rv_electronic_fence);
        if (rvElectronicFence != null) {
            rvElectronicFence.setLayoutManager(new LinearLayoutManager(this));
            rvElectronicFence.setHasFixedSize(true);
            rvElectronicFence.addItemDecoration(new DividerItemDecoration(this, 1));
            // fenceList is still null at this point; the adapter gets its rows later through
            // setData in refreshUserInfo.
            adapter = new ElectronicFenceAdapter(this, fenceList, R.layout.electronic_fence_item);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (WatchApplication.getInstance().isChinese()) {
                        Intent myIntent = new Intent(ElectronicFenceActivity.this, ElectronicFenceSetActivity.class);
                        // The id is taken from fenceList by adapter position, which relies on
                        // refreshUserInfo giving the adapter and the field the same list.
                        myIntent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", fenceList.get(position).getId());
                        ElectronicFenceActivity.this.startActivity(myIntent);
                    } else {
                        Intent myIntent = new Intent(ElectronicFenceActivity.this, ElectronicFenceSetActivity_G.class);
                        myIntent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", fenceList.get(position).getId());
                        ElectronicFenceActivity.this.startActivity(myIntent);
                    }

                }
            });
            adapter.setOnItemToggleListener(new ItemToggleListener() {
                @Override
                public void onItemToggle(View view, int position) {
                    ElectronicFenceInfo electronicFenceInfo = adapter.getItem(position);
                    // An enable value of 1 becomes 0 and any other value becomes 1. The item is
                    // changed in place and then sent to updateFence.
                    if (electronicFenceInfo.getEnable() == 1) {
                        electronicFenceInfo.setEnable(0);
                    } else {
                        electronicFenceInfo.setEnable(1);
                    }
                    updateFence(electronicFenceInfo);
                }
            });
            rvElectronicFence.setAdapter(adapter);
        }
        // The Integer payload is ignored; every emission rereads the list from the map model.
        Subscription fenceObSubscription = AppManager.getInstance().getMapModel().fenceListObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshUserInfo();
                if(fenceSupported) {
                    // Sync the fence switch (type 15) with whether any fence is enabled
                    if (fenceList != null && fenceList.size() > 0) {
                        boolean open = false;
                        for (int i = 0; i < fenceList.size(); i++) {
                            if (fenceList.get(i).getEnable() == 1) {
                                open = true;
                                break;
                            }
                        }
                        // sendFenceState inverts the enable argument again. Any enabled fence
                        // gives setFenceState(15, 0), which sends 1, while no enabled fence or an
                        // empty list gives 1, which sends 0.
                        if (open) {
                            setFenceState(15, 0);
                        } else {
                            setFenceState(15, 1);
                        }
                    } else {
                        setFenceState(15, 1);
                    }
                }
            }
        });
        // Stored under this.toString() so onDestroy can remove exactly this activity's
        // subscription.
        SubscriptionManager.add(this.toString(), fenceObSubscription);
        queryFences();
        // Shows whatever list the map model already holds without waiting for the request started
        // just above.
        refreshUserInfo();
        // Shown on every creation of this screen while fences are supported.
        if(fenceSupported) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.fence_notity_title))
                    .setMessage(getString(R.string.fence_dialog_message))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // Must use the same key as onCreate, or the subscription would keep calling
        // refreshUserInfo after this activity is gone.
        SubscriptionManager.remove(this.toString());
        fenceSupported = false;
        super.onDestroy();
    }

    public void onClickAddElectronicFence(View view) {
        // Adding is blocked only for supported products that already have five or more fences;
        // unsupported products and a null list always open the add screen.
        if(fenceSupported && (fenceList != null && fenceList.size() >= 5)) {
            new AlertDialog.Builder(ElectronicFenceActivity.this)
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.fence_num_limit_message))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            if (WatchApplication.getInstance().isChinese()) {
                Intent intent = new Intent(this, ElectronicFenceSetActivity.class);
                // The id -1 makes the edit screen work in add mode.
                intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", "-1");
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ElectronicFenceSetActivity_G.class);
                intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", "-1");
                startActivity(intent);
            }
        }
    }

    private void refreshUserInfo() {
        // Called from onCreate and on each observable emission; the adapter is given the same list
        // object that the click handler indexes.
        fenceList = AppManager.getInstance().getMapModel().getFenceList();
        adapter.setData(fenceList);
        adapter.notifyDataSetChanged();
    }

    /**
     * While the task is Getting a loading dialog is shown. Once the task finishes the dialog is
     * dismissed, and any result code other than 10000 shows an error toast.
     */
    private void queryFences() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ElectronicFenceActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode != 10000) {
                        ToastUtils.showError(ElectronicFenceActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().requestFenceList(task);
    }

    /**
     * Saves the toggled fence through the map model, with the same loading and error handling as
     * queryFences.
     */
    private void updateFence(final ElectronicFenceInfo itemInfo) {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ElectronicFenceActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode != 10000) {
                        ToastUtils.showError(ElectronicFenceActivity.this, R.string.hint, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().saveFence(task, itemInfo);
    }

    private void setFenceState(int operateType, int enable) {
        sendFenceState(operateType, enable, null);
    }

    /**
     * Sends a switch setting with the enable flag inverted: enable 0 becomes 1 and any other value
     * becomes 0. id is null when called through setFenceState.
     */
    private void sendFenceState(int operateType, int enable, String id) {
        final int send_enable;
        if (enable == 0) {
            send_enable = 1;
        } else {
            send_enable = 0;
        }
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.requestState == OurRequest.ResRequestState.Getting) {

                } else if (task.isFinished()) {
                    if (task.resultCode == 10000) {

                    } else {

                    }
                }
            }
        });
        AppManager.getInstance().getSettingModel().setSwitchState(task, send_enable, operateType, id);

    }

}

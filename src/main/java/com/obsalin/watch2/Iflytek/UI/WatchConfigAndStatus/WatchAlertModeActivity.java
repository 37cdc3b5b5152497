/*
 * Shows four alert-mode choices in a list, marks the watch's current mode, and sends the user's
 * pick to the server. alertMode holds the watch's numeric code (1 to 4), while the adapter works
 * with list positions. alertModeToIndex and the switch in the next-step handler convert between
 * the two. In onCreate, refreshUserInfo builds the labels before the adapter is created, and a
 * config-changed subscription re-selects the current mode whenever the model emits.
 * requestAlertMode asks the model to reload the watch config. The subscription is registered under
 * toString() and removed in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.AlertModeAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.RecyclerItemAnimator;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class WatchAlertModeActivity extends BaseActivity
{
    /**
     * Starts at 4, which shows list position 2 until the model supplies a value.
     */
    private int alertMode = 4;
    private AlertModeAdapter adapter;
    /**
     * Label order must match the code mapping: position 0 ring is code 3, 1 shake is 2, 2 ring and
     * shake is 4, and 3 mute is 1.
     */
    List<String> alertModeItems;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watch_alert_mode_activity);
        setToolbarTitle(R.string.scene_mode);

        refreshUserInfo();

        ImageView nextStepImageView = (ImageView) this.findViewById(R.id.iv_toolbar_next_step);
        if (nextStepImageView != null) {
            nextStepImageView.setVisibility(View.VISIBLE);
            nextStepImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 列表位置转换为提醒模式
                    switch (adapter.getSelectedIndex()){
                        // Positions outside 0 to 3 match no case, so alertMode keeps its previous
                        // value and that value is sent.
                        case 0:
                            alertMode = 3;
                            break;
                        case 1:
                            alertMode = 2;
                            break;
                        case 2:
                            alertMode = 4;
                            break;
                        case 3:
                            alertMode = 1;
                            break;
                    }
                    // Sent straight away; the screen closes only when the request succeeds.
                    sendAlertMode();
                }
            });
        }

        RecyclerView rv_alertmode = (RecyclerView)findViewById(R.id.rv_alertmode);
        if(rv_alertmode != null)
        {
            rv_alertmode.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            rv_alertmode.setLayoutManager(linearLayoutManager);
            rv_alertmode.addItemDecoration(new DividerItemDecoration(this, 1));
            rv_alertmode.setItemAnimator(new RecyclerItemAnimator());

            // The initial selection comes from the default code 4, which gives position 2.
            adapter = new AlertModeAdapter(this, alertModeItems, alertModeToIndex(this.alertMode));
            rv_alertmode.setAdapter(adapter);
        }

        // 当管理对象的手表配置信息改变时，轻量级消息总线会发送一个消息，在此监听该消息，控件重绘
        Subscription wconfigSubscription = AppManager.getInstance().getWatchConfigModel().getConfigChangedSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer id) {
                refreshAlertMode();
            }
        });
        // Keyed by this activity's toString so onDestroy can remove every subscription it added.
        SubscriptionManager.add(toString(), wconfigSubscription);

        // Selects the mode from config already held by the model, before the fresh request below.
        refreshAlertMode();
        requestAlertMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops model changes after destruction from reaching refreshAlertMode and this activity's
        // adapter.
        SubscriptionManager.removeAll(toString());
    }

    private void refreshUserInfo()
    {
        alertModeItems = new ArrayList<String>();
        alertModeItems.add(this.getString(R.string.alert_mode_ring));
        alertModeItems.add(this.getString(R.string.alert_mode_shake));
        alertModeItems.add(this.getString(R.string.alert_mode_ring_and_shake));
        alertModeItems.add(this.getString(R.string.alert_mode_mute));
    }

    /**
     * Inverse of the click handler's switch. Codes 1, 2 and 4 map to positions 3, 1 and 2, and any
     * other code, including 3, falls through to position 0. For example, code 3 gives 0 (ring),
     * and an unknown code 7 also gives 0.
     */
    private int alertModeToIndex(int alertMode)
    {
        int index = 0;

        switch (alertMode) {
            case 1:
                index = 3;
                break;
            case 2:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
        }

        return index;
    }

    private void refreshAlertMode()
    {
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        // A null config leaves the current selection unchanged.
        if (info != null) {
            this.alertMode = info.getAlertMode();
            adapter.setSelectedIndex(alertModeToIndex(alertMode));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing without a login token, and shows no message in that case. On success the
     * callback shows nothing, and on failure it shows a toast with the code.
     */
    private void requestAlertMode()
    {
        // 如果已经登录
        if (!TextUtils.isEmpty(AppManager.getInstance().getUserModel().getToken())) {
            RequestTask requestTask = new RequestTask();
            requestTask.callbacks.add(new RequestCallback() {
                @Override
                public void onStateChanged() {
//  ResRequestState是OurRequest类里的常量
                    if (requestTask.state == OurRequest.ResRequestState.Getting) {
                        progressDialog = LoadingDialogs.showLoadingDialog(WatchAlertModeActivity.this, progressDialog);
                    } else if(requestTask.isFinished()) {
                        LoadingDialogs.dismissLoadingDialog(progressDialog);
                        if (requestTask.resultCode != 10000) {
                            ToastUtils.showError(WatchAlertModeActivity.this, R.string.get_sets_fail, requestTask.resultCode);
                        }
                    }
                }
            });
            AppManager.getInstance().getWatchConfigModel().requestWatchConfig(requestTask);
        }
    }

    /**
     * Sends the alertMode chosen by the click handler and closes the screen on result code 10000.
     */
    private void sendAlertMode()
    {
        RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.showLoadingDialog(WatchAlertModeActivity.this, progressDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismissLoadingDialog(progressDialog);
                    if(requestTask.resultCode == 10000){
                        finish();
                    }else {
                        ToastUtils.showError(WatchAlertModeActivity.this, R.string.set_alert_mode_fail, requestTask.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().requestSetAlertMode(requestTask, this.alertMode);
    }
}

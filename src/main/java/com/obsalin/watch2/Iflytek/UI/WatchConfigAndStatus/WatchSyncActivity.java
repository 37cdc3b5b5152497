/*
 * Lets the user choose whether the watch syncs photos never or only over Wi‑Fi. The choice is kept
 * in syncMode and mirrored onto two checkboxes that act like radio buttons. Taps on rows and
 * checkboxes change only the local value, and the toolbar's next-step button sends it through the
 * config model, closing the screen on result code 10000. At start the screen asks the model to
 * fetch the watch config and takes the server value from the config-changed stream, which
 * overwrites any unsaved local choice.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import rx.Subscription;
import rx.functions.Action1;

//手表同步照片设置
public class WatchSyncActivity extends BaseActivity {
    private CheckBox onlyWifiCheckBox;
    private CheckBox notSyncCheckBox;
    private LoadingDialog loadingDialog;
    //1：不同步，2：仅wifi同步
    private int syncMode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_sync);

        initView();

        // Starts the fetch; the result reaches the checkboxes through the subscription below.
        // Until the stream emits, a box is tapped or the fetch fails, no checkbox is set from
        // code.
        loadSyncSettings();

        //本界面通过监听来刷新界面内容
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigChangedObservable()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        onSyncModeReceived();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), subscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void initView() {
        setToolbarTitle(R.string.watch_sync_picture);

        onlyWifiCheckBox = (CheckBox) findViewById(R.id.cb_only_wifi_sync);
        // Clicking a CheckBox toggles it before this listener runs, so tapping the box that is
        // already checked would uncheck it. updateCheckBoxes then sets both boxes from syncMode
        // again, which keeps exactly one checked.
        onlyWifiCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncMode = 2;
                updateCheckBoxes();
            }
        });

        notSyncCheckBox = (CheckBox) findViewById(R.id.cb_not_sync);
        notSyncCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncMode = 1;
                updateCheckBoxes();
            }
        });

        ImageView nextStepView = (ImageView) (findViewById(R.id.iv_toolbar_next_step));
        nextStepView.setVisibility(View.VISIBLE);
        // Only this button sends the choice; leaving the screen any other way leaves the watch
        // setting unchanged.
        nextStepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSyncMode(syncMode);
            }
        });

        ((RelativeLayout)findViewById(R.id.rl_only_wifi_sync)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callOnClick runs only the listener, without the checkbox's own toggle, so a row
                // tap sets the mode the same way a box tap does.
                onlyWifiCheckBox.callOnClick();
            }
        });

        ((RelativeLayout)findViewById(R.id.rl_not_sync)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notSyncCheckBox.callOnClick();
            }
        });
    }

    private void loadSyncSettings() {
        //获取手表同步照片的设置
        requestSyncSettings();
    }

    //当手表配置发生变化时的回调函数
    private void onSyncModeReceived() {
        // Uses the model's cached config; a null config leaves the current choice untouched.
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        if (info != null) {
            syncMode = info.getPicSyncMode();
            updateCheckBoxes();
        }
    }

    private void updateCheckBoxes() {
        // Any mode other than 1, such as 0 or 3, is shown as only-Wi‑Fi, matching the field's
        // default of 2.
        switch (syncMode) {
            case 1: {
                notSyncCheckBox.setChecked(true);
                onlyWifiCheckBox.setChecked(false);
                break;
            }
            case 2: {
                notSyncCheckBox.setChecked(false);
                onlyWifiCheckBox.setChecked(true);
                break;
            }
            default: {
                notSyncCheckBox.setChecked(false);
                onlyWifiCheckBox.setChecked(true);
                break;
            }
        }
    }

    private void requestSyncSettings() {
        RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(WatchSyncActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // Every result code other than 10000 counts as a failed fetch. The boxes are
                    // then drawn from the current syncMode, which is still 2 unless the user has
                    // already tapped a row.
                    if (task.resultCode != 10000) {
                        //默认界面中选中仅wifi选项，让用户可以再次进行设置
                        updateCheckBoxes();
                        ToastUtils.showError(WatchSyncActivity.this, R.string.get_sets_fail, task.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getWatchConfigModel().requestWatchConfig(task);
    }

    /**
     * The mode is captured when the button is tapped, so later row taps do not change a request
     * already sent.
     */
    private void saveSyncMode(final int mode) {
        RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(WatchSyncActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // Only result code 10000 closes the screen. Any other code keeps the screen
                    // open with the user's choice, so the save can be tried again.
                    if (task.resultCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(WatchSyncActivity.this, R.string.set_watch_sync_type_failed, task.resultCode);
                    }
                }
            }
        });
        // The mode is saved for whichever watch the manager model reports as current at the moment
        // of the tap.
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        AppManager.getInstance().getWatchConfigModel().requestSetPicSyncMode(task, watchId, mode);
    }
}

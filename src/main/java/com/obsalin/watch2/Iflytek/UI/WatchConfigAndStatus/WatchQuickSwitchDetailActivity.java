/*
 * Shows a guide screen for one quick switch of the watch, picked by an integer type passed in the
 * starting intent, and lets the user flip it. onCreate reads the type and fills in the title,
 * guide image and explanation for it. It then subscribes to the watch config model's change
 * stream, so the switch image is redrawn from the model's stored config whenever that config
 * changes. Tapping the switch sends the opposite value through the config model, with a loading
 * dialog while the request is pending and an error toast on a failing result code. The
 * subscription is keyed by this activity's toString and dropped in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

//快捷开关说明界面
public class WatchQuickSwitchDetailActivity extends BaseActivity {

    /**
     * Quick-switch kind read from the intent. It picks both the guide content in initView and the
     * config getter read in refreshSwitchState, so both switches must use the same numbering.
     */
    private int switchType;
    private ImageView backgroundView;
    private ImageView switchView;
    private TextView explainView;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_quick_swith_detail_activity);

        // Unboxes the extra to an int; the key must match the one the starting screen puts in.
        switchType = (Integer) getIntent().getSerializableExtra("INTENT_KEY_QUICK_SWITCH_TYPE");

        initView();

        // Subscribing before the first refresh means any change emitted from here on redraws the
        // switch, while the direct call at the end covers the state the model already holds.
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigChangedObservable()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshSwitchState();
                    }
                });
        // Registered under this instance's toString so that onDestroy can remove exactly the
        // subscriptions of this screen.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        refreshSwitchState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void initView() {
        backgroundView = (ImageView) findViewById(R.id.iv_backgroud);
        switchView = (ImageView) findViewById(R.id.iv_switch);
        explainView = (TextView) findViewById(R.id.tv_explain);

        // Values 0–6, 8 and 9 each pick a title, guide image and explanation. Any other value,
        // such as 7, leaves the layout's defaults and sets no toolbar title here.
        switch (switchType) {
            case 0: {
                setToolbarTitle(R.string.strange_call);
                backgroundView.setImageResource(R.drawable.quick_switch_strange_call_guide);
                explainView.setText(R.string.quick_switch_explain_strange_call);
                break;
            }
            case 1: {
                setToolbarTitle(R.string.no_disturb);
                backgroundView.setImageResource(R.drawable.quick_switch_no_disturb_guide);
                explainView.setText(R.string.quick_switch_explain_no_disturb);
                break;
            }
            case 2: {
                setToolbarTitle(R.string.reserve_power);
                backgroundView.setImageResource(R.drawable.quick_switch_reserve_power_guide);
                explainView.setText(R.string.quick_switch_explain_reserve_power);
                break;
            }
            case 3: {
                setToolbarTitle(R.string.call_position);
                backgroundView.setImageResource(R.drawable.quick_switch_call_position_guide);
                explainView.setText(R.string.quick_switch_explain_call_position);
                break;
            }
            case 4: {
                setToolbarTitle(R.string.disallow_shutdown);
                backgroundView.setImageResource(R.drawable.quick_switch_disallow_shutdown_guide);
                explainView.setText(R.string.quick_switch_explain_disallow_shutdown);
                break;
            }
            case 5: {
                setToolbarTitle(R.string.auto_answer);
                backgroundView.setImageResource(R.drawable.quick_switch_auto_answer_guide);
                explainView.setText(R.string.quick_switch_explain_auto_answer);
                break;
            }
            case 6: {
                setToolbarTitle(R.string.power_save_mode);
                backgroundView.setImageResource(R.drawable.quick_switch_powersave_mode_guide);
                explainView.setText(R.string.quick_switch_explain_powersave_mode);
                break;
            }
            case 8: {
                setToolbarTitle(R.string.accurate_walk_num_mode);
                backgroundView.setImageResource(R.drawable.quick_switch_accurate_walk_num_guide);
                explainView.setText(R.string.quick_switch_explain_accurate_walk_num);
                break;
            }
            case 9: {
                setToolbarTitle(R.string.volte_mode);
                backgroundView.setImageResource(R.drawable.quick_switch_volte_mode_guide);
                explainView.setText(R.string.quick_switch_explain_volte_mode);
                break;
            }
        }
    }

    /**
     * Reads the model's cached config, not the server. When the model holds no config yet, the
     * switch keeps its current look.
     */
    private void refreshSwitchState() {
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        if (info != null) {
            // Starts as true, so a type with no case below ends with the switch shown unselected.
            boolean shouldSelect = true;
            switch (switchType) {
                case 0: {
                    shouldSelect = (info.getStrangeCall() == 0);
                    break;
                }
                case 1: {
                    shouldSelect = (info.getNoDisturb() == 0);
                    break;
                }
                case 2: {
                    shouldSelect = (info.getReservePower() == 0);
                    break;
                }
                case 3: {
                    shouldSelect = (info.getCallPosition() == 0);
                    break;
                }
                case 4: {
                    shouldSelect = (info.getDisAllowShutdown() == 0);
                    break;
                }
                case 5: {
                    shouldSelect = (info.getAutoAnswer() == 0);
                    break;
                }
                case 6: {
                    shouldSelect = (info.getPowerSaveMode() == 0);
                    break;
                }
                case 8: {
                    shouldSelect = (info.getAccurateWalkNumMode() == 0);
                    break;
                }
                case 9: {
                    shouldSelect = (info.getVoLTEMode() == 0);
                    break;
                }
            }
            //配置值非0时开关显示为选中
            switchView.setSelected(!shouldSelect);
        }
    }

    //开启或关闭快捷开关
    public void onClickIvSwitch(View view) {
        toggleSwitch();
    }

    private void toggleSwitch() {
        // Sends the inverse of what is shown: a selected switch (config value non-zero) sends 0,
        // and an unselected one sends 1. The image is not changed here; it changes only when
        // refreshSwitchState runs again, for example after the config-changed stream emits.
        int state = switchView.isSelected() ? 0 : 1;
        RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                // The returned dialog is kept in the field so that the later dismiss acts on the
                // same instance.
                if (task.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(WatchQuickSwitchDetailActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // Any result code other than 10000 shows a toast carrying that code; on 10000
                    // nothing is shown here.
                    if (task.resultCode != 10000) {
                        ToastUtils.showError(WatchQuickSwitchDetailActivity.this, R.string.set_fail, task.resultCode);
                    }
                }
            }
        });

        // Passes the type unchanged, so the model receives the same numbering used in
        // refreshSwitchState.
        AppManager.getInstance().getWatchConfigModel().requestSetQuickSwitch(task, state, this.switchType);
    }
}

/*
 * Shows a single quick switch, chosen by the type code in the intent, with its title, icon,
 * description text and one on/off switch. syncUserInfo fills the views for that type, and
 * refreshState sets the switch from the cached watch config; refreshState runs again whenever the
 * config subject emits. Tapping the switch sends the opposite state through setSwitch. The switch
 * itself changes only when refreshState next reads the config.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import rx.Subscription;
import rx.functions.Action1;

public class WatchQuickSwitchDetailActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    private ImageView iconView;
    private TextView titleView;
    private ImageView switchView;
    /**
     * Type code sent by WatchQuickSwitchActivity; the codes handled here are 0 to 6, 8 and 9, in
     * both syncUserInfo and refreshState.
     */
    private int switchType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493152);
        // Must be read before syncUserInfo, which branches on it; the int extra comes back as an
        // Integer and is unboxed.
        switchType = (Integer) getIntent().getSerializableExtra("INTENT_KEY_QUICK_SWITCH_TYPE");
        syncUserInfo();
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigSubject().
                subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshState();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), subscription);
        refreshState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    /**
     * Must run after setContentView so the views exist. Each case uses the same title string as
     * the matching list row's text; for example, type 0 shares it with the strange call row. A
     * code with no case keeps the layout's own icon and text.
     */
    private void syncUserInfo() {
        iconView = (ImageView) findViewById(R.id.iv_icon);
        switchView = (ImageView) findViewById(R.id.iv_switch);
        titleView = (TextView) findViewById(R.id.tv_item_title);
        switch (switchType) {
            case 0:
                setTitleResId(2131755922);
                iconView.setImageResource(2131231390);
                titleView.setText(2131755727);
                break;
            case 2:
                setTitleResId(2131755776);
                iconView.setImageResource(2131231388);
                titleView.setText(2131755726);
                break;
            case 6:
                setTitleResId(2131755701);
                iconView.setImageResource(2131231386);
                titleView.setText(2131755725);
                break;
            case 4:
                setTitleResId(2131755308);
                iconView.setImageResource(2131231381);
                titleView.setText(2131755723);
                break;
            case 5:
                setTitleResId(2131755089);
                iconView.setImageResource(2131231375);
                titleView.setText(2131755720);
                break;
            case 3:
                setTitleResId(2131755137);
                iconView.setImageResource(2131231377);
                titleView.setText(2131755721);
                break;
            case 1:
                setTitleResId(2131755622);
                iconView.setImageResource(2131231383);
                titleView.setText(2131755724);
                break;
            case 8:
                setTitleResId(2131755050);
                iconView.setImageResource(2131231373);
                titleView.setText(2131755719);
                break;
            case 9:
                setTitleResId(2131756018);
                iconView.setImageResource(2131231392);
                titleView.setText(2131755728);
                break;
        }
    }

    private void refreshState() {
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (info != null) {
            // Any nonzero config value counts as on; a type with no case leaves the switch off.
            boolean open = false;
            switch (switchType) {
                case 0:
                    open = info.getStrangeCall() != 0;
                    break;
                case 1:
                    open = info.getNoDisturb() != 0;
                    break;
                case 2:
                    open = info.getReservePower() != 0;
                    break;
                case 3:
                    open = info.getCallPosition() != 0;
                    break;
                case 4:
                    open = info.getDisAllowShutdown() != 0;
                    break;
                case 5:
                    open = info.getAutoAnswer() != 0;
                    break;
                case 6:
                    open = info.getPowerSaveMode() != 0;
                    break;
                case 8:
                    open = info.getAccurateWalkNumMode() != 0;
                    break;
                case 9:
                    open = info.getVoLTEMode() != 0;
                    break;
            }
            switchView.setSelected(open);
        }
    }

    /**
     * Public with one View parameter, the form a layout's android:onClick attribute calls.
     */
    public void onClickIvSwitch(View v) {
        toggleSwitch();
    }

    private void toggleSwitch() {
        // An unselected switch sends 1 and a selected one sends 0. For example, selected true
        // gives close false and state 0.
        boolean close = !switchView.isSelected();
        int state = close ? 1 : 0;
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // Same callback pattern as the list screen: a failure shows an error with the status code,
        // and the switch stays as refreshState last set it.
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchQuickSwitchDetailActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(WatchQuickSwitchDetailActivity.this,
                                2131755843,
                                request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setSwitch(request, state, switchType);
    }
}

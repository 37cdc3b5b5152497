/*
 * Shows the watch's scheduled power-on and power-off settings and lets the user toggle each one or
 * open an editor for its time. The screen draws only the model's cached WatchConfigInfo:
 * syncUserInfo draws it at start and on each config subject emission, while loadConfig asks the
 * watch for a fresh copy. Toggling flips a flag on the cached TimingSwitchInfo and sends the whole
 * schedule with setTimingSwitch. The time rows open TimingSwitchSetTimeActivity with the current
 * time in seconds and a type of 0 for power-on or 1 for power-off.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.content.Intent;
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
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimingSwitchActivity extends BaseActivity {

    private ImageView onSwitchImage;
    private ImageView offSwitchImage;

    private TextView onTimeText;
    private TextView offTimeText;
    /**
     * Shared by loadConfig and saveTimingSwitch. Each callback stores the shown dialog here and
     * dismisses it when its request finishes.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_timing_switch);
        setTitleResId(R.string.power_timing);

        onTimeText = (TextView)findViewById(R.id.text_power_on_time);
        offTimeText = (TextView)findViewById(R.id.text_power_off_time);
        onSwitchImage = (ImageView)findViewById(R.id.iv_power_on);
        offSwitchImage = (ImageView)findViewById(R.id.iv_power_off);

        // Redraws on every config emission. The subscription is registered under toString() so
        // onDestroy can release it.
        rx.Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigSubject().subscribe(new rx.functions.Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                syncUserInfo();
            }
        });
        SubscriptionManager.addSubscription(toString(), subscription);
        syncUserInfo();
        loadConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the subscription made in onCreate under the same key.
        SubscriptionManager.unsubscribeAll(toString());
    }

    private void syncUserInfo() {

        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        TimingSwitchInfo timingSwitchInfo = watchConfigInfo != null ? watchConfigInfo.getTimingSwitchInfo() : null;

        // Without a config or schedule, the screen draws both switches off and both times from 0
        // seconds. This fallback object is only drawn, never stored or sent.
        if (timingSwitchInfo == null) {
            timingSwitchInfo = new TimingSwitchInfo();
            timingSwitchInfo.setOnEnable(false);
            timingSwitchInfo.setOffEnable(false);
            timingSwitchInfo.setOnTime(0L);
            timingSwitchInfo.setOffTime(0L);
        }

        if (timingSwitchInfo.isOnEnable()) {
            onSwitchImage.setImageResource(R.drawable.switch_on);
        } else {
            onSwitchImage.setImageResource(R.drawable.switch_off);
        }

        if (timingSwitchInfo.isOffEnable()) {
            offSwitchImage.setImageResource(R.drawable.switch_on);
        } else {
            offSwitchImage.setImageResource(R.drawable.switch_off);
        }

        // Times are kept as seconds, the unit TimingSwitchSetTimeActivity stores, and are shown as
        // 24-hour hours and minutes in the default locale.
        onTimeText.setText(DateUtils.formatSecondsString(String.valueOf(timingSwitchInfo.getOnTime()), new SimpleDateFormat("HH:mm", Locale.getDefault())));
        offTimeText.setText(DateUtils.formatSecondsString(String.valueOf(timingSwitchInfo.getOffTime()), new SimpleDateFormat("HH:mm", Locale.getDefault())));
    }

    public void onClickIvOnSwitch(View view) {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (watchConfigInfo != null) {
            TimingSwitchInfo timingSwitchInfo = watchConfigInfo.getTimingSwitchInfo();
            // The flag is flipped on the object the model returned, and the whole schedule, both
            // times included, is sent. The switch images are set only in syncUserInfo, so they
            // stay as they are until it runs again.
            timingSwitchInfo.setOnEnable(!timingSwitchInfo.isOnEnable());
            saveTimingSwitch(timingSwitchInfo);
        }
    }

    public void onClickIvOffSwitch(View view) {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (watchConfigInfo != null) {
            TimingSwitchInfo timingSwitchInfo = watchConfigInfo.getTimingSwitchInfo();
            timingSwitchInfo.setOffEnable(!timingSwitchInfo.isOffEnable());
            saveTimingSwitch(timingSwitchInfo);
        }
    }

    public void onClickLlOnTime(View view) {
        TimingSwitchInfo timingSwitchInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig().getTimingSwitchInfo();
        if (timingSwitchInfo != null) {
            // Type 0 tells the editor to write the on time and show the power-on title. No result
            // flag is passed, so the editor saves to the watch itself.
            Intent intent = new Intent(this,TimingSwitchSetTimeActivity.class);
            intent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME",timingSwitchInfo.getOnTime());
            intent.putExtra("INTENT_KEY_TIMING_SWITCH_TYPE",0);
            startActivity(intent);
        }
    }

    public void onClickLlOffTime(View view) {
        TimingSwitchInfo timingSwitchInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig().getTimingSwitchInfo();
        if (timingSwitchInfo != null) {
            // Same as the on row, but passes the off time and type 1, which the editor maps to the
            // off time and the power-off title.
            Intent intent = new Intent(this,TimingSwitchSetTimeActivity.class);
            intent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME",timingSwitchInfo.getOffTime());
            intent.putExtra("INTENT_KEY_TIMING_SWITCH_TYPE",1);
            startActivity(intent);
        }
    }

    /**
     * Fetches the config from the watch. Only failures are reported, as a dialog that carries the
     * status code.
     */
    private void loadConfig(){
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(TimingSwitchActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);

                    if (request.statusCode == 10000) {
                        // 获取配置成功 不做操作
                    } else {
                        ErrorDialogs.showErrorCode(TimingSwitchActivity.this, R.string.get_watch_info_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWatchConfig(request);
    }

    /**
     * Sends the given schedule. Any status other than 10000 shows a save-failed dialog, and the
     * screen stays open either way.
     */
    private void saveTimingSwitch(TimingSwitchInfo timingSwitchInfo){
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(TimingSwitchActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);

                    if (request.statusCode == 10000) {
                        // 保存成功，不做处理
                    } else {
                        ErrorDialogs.showErrorCode(TimingSwitchActivity.this, R.string.save_watch_config_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setTimingSwitch(request, timingSwitchInfo);
    }
}

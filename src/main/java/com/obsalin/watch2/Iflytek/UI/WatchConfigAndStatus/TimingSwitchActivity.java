/*
 * Shows and edits the watch's scheduled power-on and power-off, each with an enable switch and a
 * time displayed as HH:mm. refreshUserInfo draws them from the cached WatchConfigInfo on creation
 * and on each config-changed emission, while fetchTimingSettings requests fresh config. Tapping a
 * switch flips the matching flag on the config's TimingSwitchInfo and sends it through
 * saveTimingSwitch. Tapping a time opens TimingSwitchSetTimeActivity with that time and a type of
 * 0 for on or 1 for off. The switch icons are set only in refreshUserInfo, never directly by a
 * tap.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.DateCodec;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import rx.Subscription;
import rx.functions.Action1;

public class TimingSwitchActivity extends BaseActivity {

    private TextView onTimeText, offTimeText;
    private ImageView onSwitchIcon, offSwitchIcon;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_timing_switch_activity);
        setToolbarTitle(R.string.power_timer);

        // initialize the UI components
        onTimeText = (TextView) findViewById(R.id.tv_on_switch);
        offTimeText = (TextView) findViewById(R.id.tv_off_switch);
        onSwitchIcon = (ImageView) findViewById(R.id.iv_on_switch);
        offSwitchIcon = (ImageView) findViewById(R.id.iv_off_switch);

        // add rx listener
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigChangedObservable()
                .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer watchId) {
                refreshUserInfo();
            }
        });
        SubscriptionManager.add(this.toString(), subscription);

        refreshUserInfo();
        fetchTimingSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SubscriptionManager.remove(this.toString());
    }

    private void refreshUserInfo() {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        // A missing config or missing timing info falls back to both switches off and both times
        // 0, so the screen still has values to draw.
        TimingSwitchInfo timingSwitchInfo = null;
        if (watchConfigInfo != null) {
            timingSwitchInfo = watchConfigInfo.getTimingSwitchInfo();
        }
        if (timingSwitchInfo == null) {
            timingSwitchInfo = new TimingSwitchInfo();
            timingSwitchInfo.setOnEnable(false);
            timingSwitchInfo.setOffEnable(false);
            timingSwitchInfo.setOnTime(0L);
            timingSwitchInfo.setOffTime(0L);
        }

        // An enabled flag shows switch_on_blue and a disabled one shows switch_off; the off switch
        // follows the same rule.
        if (timingSwitchInfo.isOnEnable()) {
            onSwitchIcon.setImageResource(R.drawable.switch_on_blue);
        } else {
            onSwitchIcon.setImageResource(R.drawable.switch_off);
        }

        if (timingSwitchInfo.isOffEnable()) {
            offSwitchIcon.setImageResource(R.drawable.switch_on_blue);
        } else {
            offSwitchIcon.setImageResource(R.drawable.switch_off);
        }

        // Each time goes to DateCodec.formatTime as its decimal string, with an HH:mm pattern in
        // the default locale. A new SimpleDateFormat is built for each call.
        onTimeText.setText(DateCodec.formatTime(String.valueOf(timingSwitchInfo.getOnTime()),
                new SimpleDateFormat("HH:mm", Locale.getDefault())));
        offTimeText.setText(DateCodec.formatTime(String.valueOf(timingSwitchInfo.getOffTime()),
                new SimpleDateFormat("HH:mm", Locale.getDefault())));
    }

    /**
     * Does nothing when no timing info is cached, even though the screen then shows the default
     * off state. The flag is flipped on the object the config returns before the result is known.
     * The whole TimingSwitchInfo is sent, including the other flag and both times.
     */
    public void onClickIvOnSwitch(View view) {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        if (watchConfigInfo != null && watchConfigInfo.getTimingSwitchInfo() != null) {
            TimingSwitchInfo timingSwitchInfo = watchConfigInfo.getTimingSwitchInfo();
            timingSwitchInfo.setOnEnable(!timingSwitchInfo.isOnEnable());
            saveTimingSwitch(timingSwitchInfo);
        }
    }

    /**
     * Same as the on switch but for the power-off flag.
     */
    public void onClickIvOffSwitch(View view) {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        if (watchConfigInfo != null && watchConfigInfo.getTimingSwitchInfo() != null) {
            TimingSwitchInfo timingSwitchInfo = watchConfigInfo.getTimingSwitchInfo();
            timingSwitchInfo.setOffEnable(!timingSwitchInfo.isOffEnable());
            saveTimingSwitch(timingSwitchInfo);
        }
    }

    /**
     * Opens the time screen only when timing info is cached. Type 0 marks the power-on time, and
     * the receiving screen reads both extras by these string keys.
     */
    public void onClickLlOnTime(View view) {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        TimingSwitchInfo timingSwitchInfo = watchConfigInfo == null ? null : watchConfigInfo.getTimingSwitchInfo();
        if (timingSwitchInfo != null) {
            Intent intent = new Intent(this, TimingSwitchSetTimeActivity.class);
            intent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME", timingSwitchInfo.getOnTime());
            intent.putExtra("INTENT_KEY_TIMING_SWITCH_TYPE", 0);
            startActivity(intent);
        }
    }

    /**
     * Same as onClickLlOnTime but passes the power-off time with type 1.
     */
    public void onClickLlOffTime(View view) {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        TimingSwitchInfo timingSwitchInfo = watchConfigInfo == null ? null : watchConfigInfo.getTimingSwitchInfo();
        if (timingSwitchInfo != null) {
            Intent intent = new Intent(this, TimingSwitchSetTimeActivity.class);
            intent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME", timingSwitchInfo.getOffTime());
            intent.putExtra("INTENT_KEY_TIMING_SWITCH_TYPE", 1);
            startActivity(intent);
        }
    }

    private void fetchTimingSettings() {
        // Unlike the volume and Wi-Fi screens, this requests config without checking for a current
        // watch id.
        final RequestTask task  = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting)
                    loadingDialog = LoadingDialogs.show(TimingSwitchActivity.this, loadingDialog);
                else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.responseCode != 10000) {
                        ToastUtils.showError(TimingSwitchActivity.this, R.string.get_sets_fail, task.responseCode);
                    }
                }
            }
        });

        AppManager.getInstance().getWatchConfigModel().requestWatchConfig(task);
    }

    private void saveTimingSwitch(TimingSwitchInfo timingSwitchInfo) {
        final RequestTask task  = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting)
                    loadingDialog = LoadingDialogs.show(TimingSwitchActivity.this, loadingDialog);
                else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // Success leaves the screen open with no message. Any other code shows
                    // set_timing_switch_fail with that code.
                    if (task.responseCode != 10000) {
                        ToastUtils.showError(TimingSwitchActivity.this, R.string.set_timing_switch_fail,
                                task.responseCode);
                    }
                }
            }
        });

        // Sends the full TimingSwitchInfo passed in by the caller.
        AppManager.getInstance().getWatchConfigModel().setTimingSwitch(task, timingSwitchInfo);
    }
}

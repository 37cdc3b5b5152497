/*
 * Shown right after a watch is bound, it asks for the watch's power-on and power-off times before
 * moving on. It starts with defaults of 06:30 on and 23:00 off, both enabled, held in switchInfo.
 * refreshUserInfo draws switchInfo into the two toggles and two time labels; it runs at start,
 * after each time pick and whenever the watch config manager reports a change. Times are edited in
 * TimingSwitchSetTimeActivity and come back through onActivityResult. The next-step handler copies
 * the toggle states into switchInfo and sends it with setTimingSwitch, and a success opens
 * WatchInfoActivity.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.TimingSwitchSetTimeActivity;
import com.obsalin.watch2.Iflytek.common.subscription.DateCodec;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 孩子机绑定成功后进入的界面，用于设置“开关机时间”
 */
public class SetTimeSwitchAfterBindActivity extends BaseActivity {
    private TextView onTimeText;
    private TextView offTimeText;
    private ImageView onSwitchImage;
    private ImageView offSwitchImage;

    /**
     * Holds both times as seconds since the epoch, plus the two enable flags; the on-screen
     * toggles are copied into it only in onClickNextStep.
     */
    private TimingSwitchInfo switchInfo = new TimingSwitchInfo();
    /**
     * Only carried through: it is kept in the saved state and handed to WatchInfoActivity after a
     * successful save.
     */
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_time_switch_after_bind);

        if (savedInstanceState != null) {
            watchInfo = (WatchInfo) savedInstanceState.get("INTENT_KEY_WATCH_INFO");

        } else {
            watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        }

        onTimeText = findViewById(R.id.tv_on_switch);
        offTimeText = findViewById(R.id.tv_off_switch);
        onSwitchImage = findViewById(R.id.iv_on_switch);
        offSwitchImage = findViewById(R.id.iv_off_switch);

        // The defaults are built in the device's time zone on 2 January 1970 and divided by 1000
        // to get seconds. In UTC the on time gives 86400 + 6×3600 + 30×60 = 109800 and the off
        // time 86400 + 23×3600 = 169200. Using the 2nd keeps both values positive in zones ahead
        // of UTC. For example, at UTC+8, 06:30 on 1 January would be 22:30 UTC the day before the
        // epoch.
        GregorianCalendar onTime = new GregorianCalendar(
                1970, 0, 2, 6, 30
        );
        GregorianCalendar offTime =  new GregorianCalendar(
                1970, 0, 2, 23, 0
        );

        long onTimeMills = onTime.getTimeInMillis() / 1000;
        long offTimeMills = offTime.getTimeInMillis() / 1000;

        // switchInfo is rebuilt here, and only watchInfo is kept in the saved state, so the
        // default times and flags return after recreation.
        switchInfo = new TimingSwitchInfo();
        switchInfo.setOnEnable(true);
        switchInfo.setOffEnable(true);
        switchInfo.setOnTime(onTimeMills);
        switchInfo.setOffTime(offTimeMills);

        // Each config change redraws the screen from switchInfo. The subscription is stored under
        // this activity's toString() key and removed with that same key in onDestroy.
        Subscription subscription = AppManager.getInstance().getWatchConfigManager().getConfigChangedObservable()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshUserInfo();
                    }
                });
        SubscriptionManager.add(toString(), subscription);

        // refreshUserInfo runs first, so the defaults are shown while loadSwitchInfo's request is
        // in flight.
        refreshUserInfo();
        loadSwitchInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SubscriptionManager.remove(toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    /**
     * The times were already put into switchInfo when they were picked, so only the toggle states
     * need copying before the save.
     */
    public void onClickNextStep(View v) {
        switchInfo.setOnEnable(onSwitchImage.isSelected());
        switchInfo.setOffEnable(offSwitchImage.isSelected());
        saveSwitchInfo(switchInfo);
    }

    private void refreshUserInfo() {
        // Applies switchInfo's flags to the toggles. Those flags change only in onClickNextStep,
        // so a toggle flipped on screen is replaced by the stored flag whenever this runs after a
        // time pick or a config change.
        if(switchInfo.isOnEnable()) {
            onSwitchImage.setSelected(true);
        } else {
            onSwitchImage.setSelected(false);
        }

        if (switchInfo.isOffEnable()) {
            offSwitchImage.setSelected(true);
        } else {
            offSwitchImage.setSelected(false);
        }

        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The seconds value is passed as a decimal string, such as '109800', together with an
        // 'HH:mm' pattern in the default locale.
        onTimeText.setText(DateCodec.formatTime(String.valueOf(switchInfo.getOnTime()), format));
        offTimeText.setText(DateCodec.formatTime(String.valueOf(switchInfo.getOffTime()), format));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing result intent is ignored for both request codes. This happens, for example,
        // when the time screen is left without setting a result.
        if (data == null) {
            return;
        }

        // 21 is the power-on picker and 22 the power-off picker, matching the codes used to start
        // them; a missing time extra reads as 0.
        if (requestCode == 21) {
            if (resultCode == RESULT_OK) {
                long time = data.getLongExtra("INTENT_KEY_TIMING_SWITCH_TIME", 0);
                switchInfo.setOnTime(time);
                refreshUserInfo();
            }
        } else if (requestCode == 22) {
            if (resultCode == RESULT_OK) {
                long time = data.getLongExtra("INTENT_KEY_TIMING_SWITCH_TIME", 0);
                switchInfo.setOffTime(time);
                refreshUserInfo();
            }
        }
    }

    /**
     * Flips only the view's selected state; switchInfo picks it up in onClickNextStep.
     */
    public void onClickIvOnSwitch(View v) {
        v.setSelected(!v.isSelected());
    }

    public void onClickIvOffSwitch(View v) {
        v.setSelected(!v.isSelected());
    }

    public void onClickLlOnTime(View v) {
        Intent intent = new Intent(this, TimingSwitchSetTimeActivity.class);
        // Sends the current power-on time with type 0; the picked time comes back under request
        // code 21.
        intent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME", switchInfo.getOnTime())
                .putExtra("INTENT_KEY_TIMING_SWITCH_TYPE", 0)
                .putExtra("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT", true);
        startActivityForResult(intent, 21);
    }

    public void onClickLlOffTime(View v) {
        Intent intent = new Intent(this, TimingSwitchSetTimeActivity.class);
        // Type 1 marks the power-off time; the picked time comes back under request code 22.
        intent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME", switchInfo.getOffTime())
                .putExtra("INTENT_KEY_TIMING_SWITCH_TYPE", 1)
                .putExtra("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT", true);

        startActivityForResult(intent, 22);
    }

    /**
     * Asks the watch config manager for the watch's config. A failure shows a toast with the
     * result code, and a success does nothing further in this callback.
     */
    private void loadSwitchInfo() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(SetTimeSwitchAfterBindActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);

                    if (task.resultCode != 10000) {
                        ToastUtils.showError(SetTimeSwitchAfterBindActivity.this, R.string.get_sets_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigManager().requestWatchConfig(task);
    }

    /**
     * A success opens WatchInfoActivity with watchInfo and the back-to-main flag, and this
     * activity is not finished. A failure shows a toast with the code, and the user can press next
     * step again.
     */
    private void saveSwitchInfo(final TimingSwitchInfo info) {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(SetTimeSwitchAfterBindActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);

                    if (task.resultCode == 10000) {
                        Intent intent = new Intent(SetTimeSwitchAfterBindActivity.this, WatchInfoActivity.class);
                        intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo)
                                .putExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", true);
                        startActivity(intent);

                    } else {
                        ToastUtils.showError(SetTimeSwitchAfterBindActivity.this, R.string.set_timing_switch_fail, task.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getWatchConfigManager().setTimingSwitch(task, info);
    }
}

/*
 * Edits one scheduled power time of the watch with hour and minute wheels. The intent, or the
 * saved state after recreation, supplies the starting time in seconds and whether the caller wants
 * the result back. The switch type always comes from the intent, with 0 for power-on and 1 for
 * power-off. The title-bar save button converts the wheel positions to seconds and writes them
 * into the model's cached TimingSwitchInfo. It then either returns the time to the caller with
 * RESULT_OK or sends the schedule to the watch and closes once that succeeds.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.CustomView.WheelView.adapters.NumericWheelAdapter;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimingSwitchSetTimeActivity extends BaseActivity {

    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * A seconds value whose local hour and minute are what matter. It seeds the wheels and is
     * overwritten when the user saves.
     */
    private Long selectedTime;
    /**
     * 0 for power-on and 1 for power-off, as sent by TimingSwitchActivity.
     */
    private int switchType;
    private LoadingDialog loadingDialog;
    /**
     * When true, the chosen time goes back to the caller instead of being saved to the watch.
     */
    boolean startedForResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_set_time_period);
        setTitleResId(R.string.timing_switch);

        // The type is read from the intent every time; only the time and the result flag are kept
        // in saved state.
        switchType = getIntent().getIntExtra("INTENT_KEY_TIMING_SWITCH_TYPE",0);
        if (savedInstanceState != null) {
            // Missing values fall back to 0 seconds and false.
            selectedTime = savedInstanceState.getLong("INTENT_KEY_TIMING_SWITCH_TIME");
            startedForResult = savedInstanceState.getBoolean("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT", false);
        } else {
            selectedTime = getIntent().getLongExtra("INTENT_KEY_TIMING_SWITCH_TIME",0);
            startedForResult = getIntent().getBooleanExtra("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT", false);
        }
        syncUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the latest selectedTime, which a save click may have changed, so a recreated
        // screen starts from it.
        outState.putLong("INTENT_KEY_TIMING_SWITCH_TIME", selectedTime);
        outState.putBoolean("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT", startedForResult);
    }

    /**
     * Sets the title by type, shows the save button and then positions the wheels. The save
     * listener uses wheels that are assigned further down, which works because a click can only
     * arrive after this method returns.
     */
    private void syncUserInfo() {
        if (switchType == 1) {
            setTitleResId(R.string.schedule_power_off);
        } else {
            setTitleResId(R.string.schedule_power_on);
        }
        ImageView editImage = (ImageView) findViewById(R.id.iv_title_save);
        if (editImage != null) {
            editImage.setVisibility(View.VISIBLE);
            editImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int hour = hourWheel.getCurrentItem();
                    int minute = minuteWheel.getCurrentItem();
                    // Builds local time on 2 January 1970. With a UTC default zone, 07:30 gives
                    // 86400 + 27000 = 113400 seconds. Using the 2nd rather than the 1st keeps the
                    // value above zero in zones ahead of UTC.
                    GregorianCalendar gregorianCalendar = new GregorianCalendar(1970, 0, 2, hour, minute);
                    selectedTime = gregorianCalendar.getTimeInMillis() / 1000;

                    WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
                    // The new time is written into the model's cached schedule in both branches
                    // below, before the schedule is saved or the time is returned.
                    TimingSwitchInfo timingSwitchInfo = watchConfigInfo.getTimingSwitchInfo();

                    if (switchType == 0) {
                        timingSwitchInfo.setOnTime(selectedTime);
                    } else {
                        timingSwitchInfo.setOffTime(selectedTime);
                    }

                    if (startedForResult) {
                        Intent dataIntent = new Intent();
                        dataIntent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME", selectedTime);
                        setResult(Activity.RESULT_OK, dataIntent);
                        finish();
                    } else {
                        saveTimingSwitch(timingSwitchInfo);
                    }
                }
            });
        }

        Calendar calendar = Calendar.getInstance();
        // The reading also uses the default zone, so under UTC 113400 seconds shows as 07:30
        // again, matching how the save click built it.
        calendar.setTimeInMillis(selectedTime * 1000);

        hourWheel = (WheelView)findViewById(R.id.service_dial_hour);
        minuteWheel = (WheelView)findViewById(R.id.service_dial_minute);
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23);
        hourWheel.setViewAdapter(hourAdapter);
        // Wheel indices equal the values because both adapters start at 0, with hours 0 to 23 and
        // minutes 0 to 59.
        hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        hourWheel.setVisibleItems(3);
        // Cyclic, so scrolling wraps, for example from 23 back to 0.
        hourWheel.setCyclic(true);

        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(this, 0, 59);
        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
        minuteWheel.setVisibleItems(3);
        minuteWheel.setCyclic(true);
    }

    /**
     * Sends the edited schedule. The screen closes only on status 10000; otherwise it stays open
     * with an error so the user can try again.
     */
    private void saveTimingSwitch(TimingSwitchInfo timingSwitchInfo){
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(TimingSwitchSetTimeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);

                    if (request.statusCode == 10000) {
                        // 保存成功，返回上级
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(TimingSwitchSetTimeActivity.this, R.string.save_watch_config_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setTimingSwitch(request, timingSwitchInfo);
    }
}

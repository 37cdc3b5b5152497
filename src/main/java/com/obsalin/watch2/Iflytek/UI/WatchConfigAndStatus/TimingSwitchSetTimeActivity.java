/*
 * Lets the user pick an hour and minute for a timed power-on or power-off on two wheels, then
 * either hands the choice back to the calling screen or sends it to the server. onCreate reads the
 * switch type, the stored time in seconds and the result flag, taking them from the saved state or
 * the launching intent. refreshUserInfo then sets the wheels from that time and wires the toolbar
 * next-step button. On click, the picked time is turned into seconds on a fixed date and written
 * into the TimingSwitchInfo from the watch config model. It then goes out through setResult or
 * through sendSetTimeRequest, which finishes only on result code 10000.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumericWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimingSwitchSetTimeActivity extends BaseActivity
{
    private int type;
    /**
     * Seconds since the epoch: the click handler stores calendar millis divided by 1000, and
     * refreshUserInfo multiplies by 1000 to read it back. onCreate always assigns it from a
     * primitive getter, so it is never null afterwards.
     */
    private Long time;
    /**
     * When true, the picked time goes back to the caller as an activity result and no server
     * request is made.
     */
    boolean isStartActivityForResult = false;

    private WheelView hourWheel;
    private WheelView minuteWheel;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timing_switch_set_time_activity);
        setToolbarTitle(R.string.time);

        // A missing extra falls back to 0, the power-on case.
        this.type = this.getIntent().getIntExtra("INTENT_KEY_TIMING_SWITCH_TYPE", 0);//type 0是开机  1是关机
        // After recreation, the bundle written by onSaveInstanceState wins over the launching
        // intent. It restores time as last assigned; wheel positions are not saved, so the wheels
        // are reset from that time.
        if (savedInstanceState != null)
        {
            this.time = savedInstanceState.getLong("INTENT_KEY_TIMING_SWITCH_TIME");
            this.isStartActivityForResult = savedInstanceState.getBoolean("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT", false);
        }
        else {
            this.time = this.getIntent().getLongExtra("INTENT_KEY_TIMING_SWITCH_TIME", 0L);
            this.isStartActivityForResult = this.getIntent().getBooleanExtra("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT", false);
        }



        // Must run after time is set, because it sets the wheels from it.
        refreshUserInfo();
    }

    private void refreshUserInfo()
    {
        if (type == 1)
            setToolbarTitle(R.string.timing_switch_off);
        else
            setToolbarTitle(R.string.timing_switch_on);

        ImageView nextStepImageView = (ImageView) this.findViewById(R.id.iv_toolbar_next_step);
        if (nextStepImageView != null) {
            nextStepImageView.setVisibility(View.VISIBLE);
            nextStepImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 只取时和分，日期固定为1970-01-02
                    GregorianCalendar calendar = new GregorianCalendar(1970, 0, 2,
                            hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());

                    // Uses the default time zone. In a UTC zone, 08:30 gives 86400 + 8*3600 +
                    // 30*60 = 117000 seconds. Reading it back the same way in the same zone
                    // recovers 08:30.
                    time = calendar.getTimeInMillis()/1000;

                    // The new time is written into this info object before either branch below, so
                    // it is set even when the result path is taken or the request later fails.
                    TimingSwitchInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo().getTimingSwitchInfo();
                    if(type == 0)
                        info.setOnTime(time);
                    else
                        info.setOffTime(time);
                    if(isStartActivityForResult){
                        // Only the seconds value is returned, under the same key the caller used
                        // to pass the time in.
                        Intent requestIntent =new Intent();
                        requestIntent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME",time);
                        setResult(RESULT_OK, requestIntent);
                        finish();
                    }
                    else
                        sendSetTimeRequest(info);
                }
            });
        }

        Calendar calendar = Calendar.getInstance();
        // With no time extra, time is 0, so the wheels start at the epoch's local hour and minute,
        // which is 00:00 in UTC.
        calendar.setTimeInMillis(1000*this.time);

        hourWheel = (WheelView) findViewById(R.id.wv_hour);
        minuteWheel = (WheelView) findViewById(R.id.wv_minute);

        // The range starts at 0, so a wheel position equals its hour value. This is why
        // getCurrentItem can be used directly as the hour; the minute wheel works the same way.
        hourWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
        hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        hourWheel.setVisibleItems(3);
        // Cyclic scrolling wraps 23 back to 0, and 59 back to 0 on the minute wheel.
        hourWheel.setCyclic(true);

        minuteWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
        minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
        minuteWheel.setVisibleItems(3);
        minuteWheel.setCyclic(true);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the last confirmed time, not the wheels' current positions.
        outState.putLong("INTENT_KEY_TIMING_SWITCH_TIME", this.time);
        outState.putBoolean("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT", this.isStartActivityForResult);
    }

    /**
     * Registers a state callback, then asks the model to store info on the server. On failure a
     * toast shows the code and the screen stays open for another try.
     */
    private void  sendSetTimeRequest (final TimingSwitchInfo info) {

        final RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback()
        {
            @Override
            public void onStateChanged()
            {
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    // The current dialog is passed in so the helper can reuse it rather than stack
                    // a second one.
                    progressDialog = LoadingDialogs.showLoadingDialog(TimingSwitchSetTimeActivity.this, progressDialog);
                }
                else if(requestTask.isFinished()) {
                    LoadingDialogs.dismissLoadingDialog(progressDialog);
                    if(requestTask.resultCode == 10000){
                        finish();
                    }else {
                        ToastUtils.showError(TimingSwitchSetTimeActivity.this, R.string.set_timing_switch_fail, requestTask.resultCode);
                    }
                }
            }
        });
        // The callback was added before this call, so it is in place for the first state change.
        AppManager.getInstance().getWatchConfigModel().requestSetTimingSwitch(requestTask, info);
    }
}

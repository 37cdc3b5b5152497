/*
 * Lets the user pick a begin and end time of day on four cyclic wheels and returns both to the
 * caller as seconds. The incoming values come from the intent, or from saved state after
 * recreation, and are turned into hour and minute through the default Calendar to position the
 * wheels. On save, and when state is saved, the wheel positions are turned back into seconds by
 * building a local date on 2 January 1970. A begin that is not strictly before the end is refused
 * with a dialog; otherwise both values are returned with RESULT_OK.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.CustomView.WheelView.adapters.NumericWheelAdapter;
import com.obdalor.cn.UI.Shared.CustomDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 班级时间设置 界面
 */
public class ClassTimeSetTimeActivity extends BaseActivity {

    private WheelView beginHourWheel;
    private WheelView beginMinuteWheel;
    private WheelView endHourWheel;
    private WheelView endMinuteWheel;
    /**
     * Both hold seconds since the epoch; only their local hour and minute are used.
     */
    private Long beginTime, endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_time_set_time);
        // Saved state takes priority so the wheel positions survive recreation; a missing intent
        // extra defaults to 0.
        if (savedInstanceState != null) {
            beginTime = savedInstanceState.getLong("INTENT_KEY_CALSSTIME_BEGINTIME");
            endTime = savedInstanceState.getLong("INTENT_KEY_CALSSTIME_ENDTIME");
        } else {
            beginTime = getIntent().getLongExtra("INTENT_KEY_CALSSTIME_BEGINTIME", 0);
            endTime = getIntent().getLongExtra("INTENT_KEY_CALSSTIME_ENDTIME", 0);
        }
        syncUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recomputed from the wheels rather than the fields so that wheel moves not yet saved are
        // kept. For 08:30 in a UTC zone this gives 86400 + 30600 = 117000 seconds.
        beginTime = new GregorianCalendar(1970, 0, 2, beginHourWheel.getCurrentItem(), beginMinuteWheel.getCurrentItem()).getTimeInMillis() / 1000L;
        endTime = new GregorianCalendar(1970, 0, 2, endHourWheel.getCurrentItem(), endMinuteWheel.getCurrentItem()).getTimeInMillis() / 1000L;
        outState.putLong("INTENT_KEY_CALSSTIME_BEGINTIME", beginTime);
        outState.putLong("INTENT_KEY_CALSSTIME_ENDTIME", endTime);
    }

    /**
     * Besides drawing, this wires the save button and creates the wheels, so it must run in
     * onCreate before any wheel is read.
     */
    private void syncUserInfo() {
        setTitleResId(R.string.add_class_Time_set);
        ImageView ivSave = (ImageView) findViewById(R.id.iv_send_message);
        ivSave.setVisibility(View.VISIBLE);
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel item index equals the hour or minute because both adapters start at 0.
                // Fixing the date at 2 January 1970 keeps every local time positive and lets begin
                // and end compare purely as times of day.
                GregorianCalendar beginCalendar = new GregorianCalendar(1970, 0, 2, beginHourWheel.getCurrentItem(), beginMinuteWheel.getCurrentItem());
                beginTime = beginCalendar.getTimeInMillis() / 1000L;

                GregorianCalendar endCalendar = new GregorianCalendar(1970, 0, 2, endHourWheel.getCurrentItem(), endMinuteWheel.getCurrentItem());
                endTime = endCalendar.getTimeInMillis() / 1000L;

                // Equal times are rejected too, and so is any range that crosses midnight, since
                // both times share the same date.
                if (beginTime >= endTime) {
                    new CustomDialog.Builder(ClassTimeSetTimeActivity.this)
                            .setTitle(R.string.txt_remind)
                            .setMessage(R.string.txt_error_begin_time_later_than_end_time)
                            .setNegativeButton(R.string.action_dismiss, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_KEY_CALSSTIME_BEGINTIME", beginTime);
                    intent.putExtra("INTENT_KEY_CALSSTIME_ENDTIME", endTime);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // Seconds are scaled back to milliseconds and read in the default time zone, the same zone
        // GregorianCalendar uses when saving, so a value comes back with the same hour and minute.
        Date startDate = new Date(beginTime * 1000L);
        Date endDate = new Date(endTime * 1000L);
        Calendar beginCalendar = Calendar.getInstance();
        beginCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        beginHourWheel = (WheelView) findViewById(R.id.begin_hour);
        beginMinuteWheel = (WheelView) findViewById(R.id.begin_min);
        endHourWheel = (WheelView) findViewById(R.id.end_hour);
        endMinuteWheel = (WheelView) findViewById(R.id.end_min);
        // Hour
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23);
        beginHourWheel.setViewAdapter(hourAdapter);
        beginHourWheel.setCurrentItem(beginCalendar.get(Calendar.HOUR_OF_DAY));
        beginHourWheel.setVisibleItems(3);
        beginHourWheel.setCyclic(true);
        // Minute
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(this, 0, 59);
        beginMinuteWheel.setViewAdapter(minuteAdapter);
        beginMinuteWheel.setCurrentItem(beginCalendar.get(Calendar.MINUTE));
        beginMinuteWheel.setVisibleItems(3);
        beginMinuteWheel.setCyclic(true);
        // Hour
        NumericWheelAdapter hourAdapter_2 = new NumericWheelAdapter(this, 0, 23);
        endHourWheel.setViewAdapter(hourAdapter_2);
        endHourWheel.setCurrentItem(endCalendar.get(Calendar.HOUR_OF_DAY));
        endHourWheel.setVisibleItems(3);
        endHourWheel.setCyclic(true);
        // Minute
        NumericWheelAdapter minuteAdapter_2 = new NumericWheelAdapter(this, 0, 59);
        endMinuteWheel.setViewAdapter(minuteAdapter_2);
        endMinuteWheel.setCurrentItem(endCalendar.get(Calendar.MINUTE));
        endMinuteWheel.setVisibleItems(3);
        endMinuteWheel.setCyclic(true);
    }

}

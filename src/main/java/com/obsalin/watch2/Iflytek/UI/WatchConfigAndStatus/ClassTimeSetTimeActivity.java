/*
 * Lets the user pick a begin and end time on four cyclic hour and minute wheels and hands both
 * back to the caller as seconds. Incoming seconds, from saved state or the intent extras, are
 * split into hour and minute in the default time zone to position the wheels. On confirm and when
 * state is saved, the wheels are turned back into seconds at that hour and minute on 2 January
 * 1970, local time. Confirm refuses a begin time that is not before the end time, so a range
 * cannot cross midnight.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumericWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ClassTimeSetTimeActivity extends BaseActivity {

    /**
     * Both hold seconds; they are boxed Longs, and refreshUserInfo unboxes them before multiplying
     * by 1000 as long.
     */
    private Long beginTime;
    private Long endTime;

    private WheelView beginHourWheel;
    private WheelView beginMinuteWheel;
    private WheelView endHourWheel;
    private WheelView endMinuteWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.classtime_set_time_activity);

        // Saved state takes priority over the intent, so a recreated screen keeps the wheel
        // positions instead of the caller's original values.
        if (savedInstanceState != null) {
            beginTime = savedInstanceState.getLong("INTENT_KEY_CALSSTIME_BEGINTIME");
            endTime = savedInstanceState.getLong("INTENT_KEY_CALSSTIME_ENDTIME");
        } else {
            beginTime = getIntent().getLongExtra("INTENT_KEY_CALSSTIME_BEGINTIME",0);
            endTime = getIntent().getLongExtra("INTENT_KEY_CALSSTIME_ENDTIME",0);
        }

        refreshUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // times are kept as seconds of the selected hour and minute on a fixed reference day
        GregorianCalendar calendar = new GregorianCalendar(1970, 0, 2, beginHourWheel.getCurrentItem(), beginMinuteWheel.getCurrentItem());
        // Example in UTC: 08:30 gives 86400 + 8*3600 + 30*60 = 117000 seconds; starting from 2
        // January keeps the result positive for any zone offset under a day.
        beginTime = calendar.getTimeInMillis() / 1000;
        calendar = new GregorianCalendar(1970, 0, 2, endHourWheel.getCurrentItem(), endMinuteWheel.getCurrentItem());
        endTime = calendar.getTimeInMillis() / 1000;
        outState.putLong("INTENT_KEY_CALSSTIME_BEGINTIME", beginTime);
        outState.putLong("INTENT_KEY_CALSSTIME_ENDTIME", endTime);
    }

    private void refreshUserInfo() {
        setToolbarTitle(R.string.time);

        ImageView nextView = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        nextView.setVisibility(View.VISIBLE);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same conversion as onSaveInstanceState; the wheel index equals the hour or
                // minute because both adapters start at 0.
                GregorianCalendar calendar = new GregorianCalendar(1970, 0, 2, beginHourWheel.getCurrentItem(), beginMinuteWheel.getCurrentItem());
                beginTime = calendar.getTimeInMillis() / 1000;
                calendar = new GregorianCalendar(1970, 0, 2, endHourWheel.getCurrentItem(), endMinuteWheel.getCurrentItem());
                endTime = calendar.getTimeInMillis() / 1000;
                // Equal times are refused too; example: 22:00 to 07:00 fails, because 07:00 on the
                // reference day comes earlier.
                if(beginTime >= endTime){
                    (new CommonDialog.AlertDialogBuilder(ClassTimeSetTimeActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.begin_time_later_than_end_time)
                            .setConfirmButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            }).create()).show();
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_KEY_CALSSTIME_BEGINTIME", beginTime);
                    intent.putExtra("INTENT_KEY_CALSSTIME_ENDTIME", endTime);
                    // ClassTimeSetActivity reads these under request code 7.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Only hour and minute are read back, so the date part of the incoming seconds is dropped;
        // the default of 0 seconds becomes the zone's local time at the epoch start, 00:00 in UTC.
        Date date = new Date(beginTime * 1000);
        Date ee = new Date(endTime * 1000);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar cal= Calendar.getInstance();
        cal.setTime(ee);

        beginHourWheel = (WheelView) findViewById(R.id.wv_hour_begin);
        beginMinuteWheel  = (WheelView) findViewById(R.id.wv_minute_begin);
        endHourWheel = (WheelView) findViewById(R.id.wv_hour_end);
        endMinuteWheel  = (WheelView) findViewById(R.id.wv_minute_end);

        // Ranges start at 0, so an item index equals its hour or minute, which both conversions
        // back to seconds rely on.
        this.beginHourWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
        this.beginHourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        this.beginHourWheel.setVisibleItems(3);
        // Cyclic wheels wrap from 23 to 0 and from 59 to 0.
        this.beginHourWheel.setCyclic(true);

        this.beginMinuteWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
        this.beginMinuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
        this.beginMinuteWheel.setVisibleItems(3);
        this.beginMinuteWheel.setCyclic(true);

        this.endHourWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
        this.endHourWheel.setCurrentItem(cal.get(Calendar.HOUR_OF_DAY));
        this.endHourWheel.setVisibleItems(3);
        this.endHourWheel.setCyclic(true);

        this.endMinuteWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
        this.endMinuteWheel.setCurrentItem(cal.get(Calendar.MINUTE));
        this.endMinuteWheel.setVisibleItems(3);
        this.endMinuteWheel.setCyclic(true);
    }
}

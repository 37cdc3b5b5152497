/*
 * Lets the user pick a year, month and day on three wheels and returns the date as a yyyy-MM-dd
 * string under the same extra key it was opened with. The wheels start on the passed date, and any
 * year or month change rebuilds the day wheel so it only offers days that exist in that month.
 */
package com.obdalor.cn.UI.Map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.WheelView.adapters.NumericWheelAdapter;
import com.obdalor.cn.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.Shared.ThrottledClickListener;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrackChooseDateActivity extends BaseActivity implements OnWheelChangedListener
{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Holds the date passed in and changes only when OK is pressed, so a recreated screen reopens
     * the wheels on the date it was first given.
     */
    private String selectedDate;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_choose_date);

        setTitleResId(R.string.str_choose_date);

        if (savedInstanceState != null)
        {
            selectedDate = savedInstanceState.getString("INTENT_KEY_TRACK_CHOOSE_DATE");
        }
        else
        {
            selectedDate = getIntent().getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE");
        }

        initWheels();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_TRACK_CHOOSE_DATE", selectedDate);
    }

    private void initWheels()
    {
        ImageView ivOk = (ImageView) findViewById(R.id.iv_right);
        ivOk.setVisibility(View.VISIBLE);
        ivOk.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Calendar calendar = Calendar.getInstance();
                // Wheel indexes map back to calendar fields: year index plus 1900, month index as
                // is since Calendar months start at 0, day index plus 1. Only the date part is
                // formatted, so the time of day the Calendar carries does not matter.
                calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
                calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
                calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem() + 1);
                selectedDate = dateFormat.format(calendar.getTime());

                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", selectedDate);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        yearWheel = (WheelView) findViewById(R.id.year);
        monthWheel = (WheelView) findViewById(R.id.month);
        dayWheel = (WheelView) findViewById(R.id.day);

        Date date = DateUtils.parseDate(selectedDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int startYear = 1900;
        // Years run from 1900 to ten years past the current one; index 0 is 1900, so the passed
        // year sits at year - 1900.
        int endYear = currentYear + 10;
        yearWheel.setViewAdapter(new NumericWheelAdapter(this, startYear, endYear));
        yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - startYear);
        yearWheel.setVisibleItems(3);
        yearWheel.setCyclic(true);
        yearWheel.addChangingListener(this);

        int startMonth = 1;
        int endMonth = 12;
        monthWheel.setViewAdapter(new NumericWheelAdapter(this, startMonth, endMonth));
        // The month wheel shows 1 to 12 while its index 0 to 11 equals Calendar.MONTH.
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        monthWheel.setVisibleItems(3);
        monthWheel.setCyclic(true);
        monthWheel.addChangingListener(this);

        // The day wheel needs its adapter for the passed month before its item is set.
        updateDayWheel();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dayWheel.setVisibleItems(3);
        // The day wheel gets no change listener, as only year and month change the number of days.
        dayWheel.setCyclic(true);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue)
    {
        updateDayWheel();
    }

    private void updateDayWheel()
    {
        Calendar calendar = Calendar.getInstance();
        // the year wheel starts at 1900
        calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // Day 1 is set before asking for the month's length so a lenient Calendar carrying today's
        // day, e.g. the 31st, cannot roll over into the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayWheel.setViewAdapter(new NumericWheelAdapter(this, 1, maxDays));
        // Keeps the chosen day if the month has it, else moves to the last day: the 31st with
        // February 2024 chosen becomes the 29th.
        int currentDays = Math.min(maxDays, dayWheel.getCurrentItem() + 1);
        dayWheel.scrollToItem(currentDays - 1, true);
    }
}

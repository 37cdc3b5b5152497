/*
 * Date picker for the track screen: three cyclic wheels for year, month and day start at the date
 * passed in, and the toolbar button returns the chosen yyyy-MM-dd date with RESULT_OK. Year and
 * month changes rebuild the day wheel, so it only offers days that exist in that month.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapters.NumericWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.OnSingleClickListener;
import com.obsalin.watch2.Iflytek.common.util.DateCodec;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrackChooseDateActivity extends BaseActivity implements OnWheelChangedListener {

    /**
     * Uses the same pattern as TrackActivity_G, so the returned string goes straight into its
     * track request.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;

    private String selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_choose_date_activity);
        setToolbarTitle(R.string.date);

        // After recreation, the saved value takes precedence over the intent extra.
        if (savedInstanceState != null) {
            selectedDate = savedInstanceState.getString("INTENT_KEY_TRACK_CHOOSE_DATE");
        } else {
            selectedDate = getIntent().getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE");
        }
        initViews();
    }

    private void initViews() {
        ImageView iv_toolbar_tool1 = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        iv_toolbar_tool1.setVisibility(View.VISIBLE);
        iv_toolbar_tool1.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Wheel items are offsets: year item n is 1900 + n, the month item is the 0-based
                // Calendar month, and the day item is day - 1. All three fields are set before
                // getTime, so the lenient calendar resolves them together.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
                calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
                calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem() + 1);
                selectedDate = DATE_FORMAT.format(calendar.getTime());
                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", selectedDate);
                TrackChooseDateActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });

        yearWheel = (WheelView) findViewById(R.id.wv_year);
        monthWheel = (WheelView) findViewById(R.id.wv_month);
        dayWheel = (WheelView) findViewById(R.id.wv_day);

        Date date = DateCodec.parseDate(selectedDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Years run from 1900 to ten years past the current year.
        int maxYear = Calendar.getInstance().get(Calendar.YEAR) + 10;
        yearWheel.setViewAdapter(new NumericWheelAdapter(this, 1900, maxYear));
        yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 1900);
        yearWheel.setVisibleItems(3);
        yearWheel.setCyclic(true);
        // The listener is added after setCurrentItem, so setting the starting position does not
        // trigger a day-wheel rebuild.
        yearWheel.addChangingListener(this);

        monthWheel.setViewAdapter(new NumericWheelAdapter(this, 1, 12));
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        monthWheel.setVisibleItems(3);
        monthWheel.setCyclic(true);
        monthWheel.addChangingListener(this);

        // The day wheel is built for the loaded year and month before its position is set.
        updateDayWheel();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dayWheel.setVisibleItems(3);
        // The day wheel gets no changing listener, because picking a day does not change the range
        // of days.
        dayWheel.setCyclic(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_KEY_TRACK_CHOOSE_DATE", selectedDate);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        updateDayWheel();
    }

    /**
     * Rebuilds the day wheel for the selected year and month. The selected day is kept if it still
     * exists; otherwise the last day is selected.
     */
    private void updateDayWheel() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // Setting the day to 1 before reading the maximum stops today's day of month from rolling
        // the calendar into the next month. On the 31st, picking a 30-day month would otherwise
        // measure the month after it.
        calendar.set(Calendar.DATE, 1);
        int maxDay = calendar.getActualMaximum(Calendar.DATE);
        dayWheel.setViewAdapter(new NumericWheelAdapter(this, 1, maxDay));
        // Example: day 31 is selected and the month is switched to one with 30 days, so maxDay is
        // 30 and item 29 is selected.
        int currentDay = Math.min(maxDay, dayWheel.getCurrentItem() + 1);
        dayWheel.selectItem(currentDay - 1, true);
    }
}

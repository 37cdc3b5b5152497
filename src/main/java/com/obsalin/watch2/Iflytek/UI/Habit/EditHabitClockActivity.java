/*
 * Edits the alarm time, repeat days and on/off status of a single HabitInfo and sends it to the
 * habit model for saving. onCreate takes the habit from the saved state or the launching intent,
 * and refreshUserInfo fills the hour and minute wheels and the seven day buttons from it. The
 * layout's click handlers toggle day buttons and then either save with status 1 or close with
 * status 0. Both paths rebuild the week string and time from the UI before saveHabit, which shows
 * a loading dialog and finishes the activity when the server returns 10000.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.CustomView.WheelView.adapters.NumericWheelAdapter;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditHabitClockActivity extends BaseActivity {

    private WheelView hourWheel;
    private WheelView minuteWheel;
    private Button mondayButton;
    private Button tuesdayButton;
    private Button wednesdayButton;
    private Button thursdayButton;
    private Button fridayButton;
    private Button saturdayButton;
    private Button sundayButton;
    private Button closeClockButton;

    /**
     * Holds the day buttons Monday to Sunday in that order, so list index i stands for week number
     * i+1.
     */
    private List<Button> dayButtons = new ArrayList<>();

    private HabitInfo habitInfo;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_edit_clock_activity);
        // The same key is used for the intent and the saved state, so a recreated activity keeps
        // the unsaved edits made to habitInfo.
        if (savedInstanceState != null) {
            habitInfo = (HabitInfo) savedInstanceState.getSerializable("INTENT_KEY_HABIT_INFO");
        } else {
            habitInfo = (HabitInfo) getIntent().getSerializableExtra("INTENT_KEY_HABIT_INFO");
        }
        refreshUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_HABIT_INFO", habitInfo);
    }

    private void refreshUserInfo() {

        setTitleResId(R.string.habit_clock_time);

        // getDateTime holds seconds, so it is multiplied by 1000 to get the milliseconds Date
        // expects.
        Date date = new Date(habitInfo.getDateTime() * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        hourWheel = (WheelView) findViewById(R.id.wv_hour);
        minuteWheel = (WheelView) findViewById(R.id.wv_minute);
        // The ranges start at 0, so a wheel's item index equals the hour or minute value itself.
        hourWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
        hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        hourWheel.setVisibleItems(3);
        hourWheel.setCyclic(true);
        minuteWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
        minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
        minuteWheel.setVisibleItems(3);
        minuteWheel.setCyclic(true);

        mondayButton = (Button) findViewById(R.id.btn_monday);
        dayButtons.add(mondayButton);

        tuesdayButton = (Button) findViewById(R.id.btn_tuesday);
        dayButtons.add(tuesdayButton);

        wednesdayButton = (Button) findViewById(R.id.btn_wednesday);
        dayButtons.add(wednesdayButton);

        thursdayButton = (Button) findViewById(R.id.btn_thursday);
        dayButtons.add(thursdayButton);

        fridayButton = (Button) findViewById(R.id.btn_friday);
        dayButtons.add(fridayButton);

        saturdayButton = (Button) findViewById(R.id.btn_saturday);
        dayButtons.add(saturdayButton);

        sundayButton = (Button) findViewById(R.id.btn_sunday);
        dayButtons.add(sundayButton);

        List<Integer> weekIntList = habitInfo.getWeekIntList();

        for (int i = 0; i < weekIntList.size(); i++) {
            // Week numbers 1 to 7 select the button at index n-1; for example, 1 selects Monday
            // and 7 selects Sunday.
            dayButtons.get(weekIntList.get(i) - 1).setSelected(true);
        }

        closeClockButton = (Button) findViewById(R.id.btn_close_clock);
        // Status 0 means the clock is already off, so the close button is hidden.
        if (habitInfo.getStatus() == 0) {
            closeClockButton.setVisibility(View.GONE);
        }

    }

    /**
     * Bound from the layout to each day button, and flips its selected state, which later decides
     * whether that day is saved.
     */
    public void onClickBtnWeek(View view) {
        if (view.isSelected()) {
            view.setSelected(false);
        } else {
            view.setSelected(true);
        }

    }

    public void onClickBtnSave(View view) {

        String weekDays = "";
        for (int i = 0; i < dayButtons.size(); i++) {
            if (dayButtons.get(i).isSelected()) {
                // A comma is added only before the second and later numbers; for example, Monday,
                // Wednesday and Sunday give "1,3,7".
                weekDays = weekDays.equals("") ? weekDays : weekDays.concat(",");
                weekDays = weekDays.concat(String.valueOf(i + 1));
            }
        }

        // Saving with no repeat day is refused with a hint and nothing is sent.
        if (TextUtils.isEmpty(weekDays)) {
            ToastUtils.show(this, getString(R.string.habit_no_repeat_hint));
            return;
        }

        habitInfo.setWeek(weekDays);

        // The calendar starts from the current moment and only the hour and minute are replaced,
        // so the date and seconds come from the time of saving.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
        calendar.set(Calendar.MINUTE, minuteWheel.getCurrentItem());

        habitInfo.setDateTime(calendar.getTimeInMillis() / 1000L);

        habitInfo.setStatus(1);

        saveHabit(habitInfo);
    }

    /**
     * Turns the clock off while still storing the current UI time and days; unlike save, an empty
     * day selection is allowed here.
     */
    public void onClickBtnCloseClock(View view) {

        String weekDays = "";
        for (int i = 0; i < dayButtons.size(); i++) {
            if (dayButtons.get(i).isSelected()) {
                weekDays = weekDays.equals("") ? weekDays : weekDays.concat(",");
                weekDays = weekDays.concat(String.valueOf(i + 1));
            }
        }

        habitInfo.setWeek(weekDays);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
        calendar.set(Calendar.MINUTE, minuteWheel.getCurrentItem());

        habitInfo.setDateTime(calendar.getTimeInMillis() / 1000L);

        habitInfo.setStatus(0);

        saveHabit(habitInfo);
    }

    /**
     * The callback runs on each request state change: the Getting state shows or reuses the
     * loading dialog, and a finished request dismisses it, then either closes the screen on 10000
     * or shows the error code.
     */
    private void saveHabit(final HabitInfo habitInfo) {
        final LongTimeoutRequest requestTask = new LongTimeoutRequest();
        requestTask.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(EditHabitClockActivity.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (requestTask.statusCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(EditHabitClockActivity.this, R.string.save_schedule_fail, requestTask.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getHabitModel().saveTask(requestTask, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), habitInfo);
    }

}

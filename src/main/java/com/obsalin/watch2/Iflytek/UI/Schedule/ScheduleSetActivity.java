/*
 * Lets the user create or edit one schedule entry and save or delete it through the schedule
 * model. The ScheduleInfo comes from saved state or the launching intent, and it is the shared
 * state that the buttons, the weekday picker and the wheels all read and write. The week and date
 * buttons switch between a weekly repeat (type 1) and a single date (type 0). The weekday list
 * goes out to a multi-select activity as 0-based positions and comes back as values 1 to 7. The
 * finish button checks the text and the time built from the wheels before sending a save request;
 * the delete button sends a delete request, and both requests show a loading dialog while pending.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Common.Rx.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Common.Toast.ToastUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumericWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import rx.Subscription;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleSetActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {

    private Button weekButton;
    private Button dateButton;
    private LinearLayout weekDateLayout;
    private LinearLayout weekLayout;
    private LinearLayout dateLayout;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TextView weekContentText;
    private EditText contentEdit;
    /**
     * Schedule being edited. An id of "-1" marks a new entry: it shows the new-schedule title and
     * keeps the delete button hidden. Its time is held in seconds.
     */
    private ScheduleInfo scheduleInfo;

    /**
     * Separator placed between weekday names in the weekday summary text.
     */
    private String pauseMark;
    /**
     * Labels for the weekday picker; the label at index i stands for weekday value i + 1.
     */
    private ArrayList<String> weekNames;
    /**
     * Short weekday names used by updateWeekText, indexed the same way as weekNames.
     */
    private ArrayList<String> weekdayNames;
    /**
     * Kept across requests because showLoading is handed the previous dialog and returns the one
     * to dismiss later.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_set_activity);

        // Saved state wins over the intent, so edits to repeat type and weekdays survive
        // recreation of the activity.
        if (savedInstanceState != null) {
            scheduleInfo = savedInstanceState.getParcelable("INTENT_KEY_SCHEDULE_INFO");
        } else {
            scheduleInfo = getIntent().getParcelableExtra("INTENT_KEY_SCHEDULE_INFO");
        }
        // Must run before initViews, because initViews calls updateWeekText, which reads
        // weekdayNames and pauseMark.
        refreshUserInfo();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the refresh subscription that initViews registered under this same toString() key.
        SubscriptionManager.removeSubscriptions(toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Content and time are written into scheduleInfo only on a successful check in onClick, so
        // unsaved text and wheel positions are not part of this parcel.
        outState.putParcelable("INTENT_KEY_SCHEDULE_INFO", scheduleInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_week:
                // The guard makes a click on the already selected mode do nothing. Both buttons
                // start unselected, so the performClick in initViews always runs one branch and
                // sets the repeat type.
                if (!weekButton.isSelected()) {
                    weekButton.setSelected(true);
                    dateButton.setSelected(false);
                    weekLayout.setVisibility(View.VISIBLE);
                    dateLayout.setVisibility(View.GONE);
                    scheduleInfo.setRepeatType(1);
                }
                break;
            case R.id.btn_date:
                if (!dateButton.isSelected()) {
                    dateButton.setSelected(true);
                    weekLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.VISIBLE);
                    weekButton.setSelected(false);
                    scheduleInfo.setRepeatType(0);
                }
                break;
            case R.id.ll_week:
                Intent selectActivityIntent = new Intent(this, SelectActivity.class);
                selectActivityIntent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.week);
                selectActivityIntent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", false);
                selectActivityIntent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST",
                        weekNames);
                // Stored weekdays are 1 to 7, but the picker uses 0-based positions. For example,
                // weekdays [1, 3] are sent as positions [0, 2].
                List<Integer> scheduleWeekList = scheduleInfo.getWeekDays();
                if (scheduleWeekList != null && !scheduleWeekList.isEmpty()) {
                    // scheduleWeekList.get(i) = 1---7
                    ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
                    for (int i = 0; i < scheduleWeekList.size(); i++) {
                        selectedPositions.add(scheduleWeekList.get(i) - 1);
                    }
                    selectActivityIntent.putIntegerArrayListExtra(
                            "INTENT_KEY_SELECTED_POSITION_LIST",
                            selectedPositions);
                }
                // Request code 0 is the case handled in onActivityResult.
                startActivityForResult(selectActivityIntent, 0);
                break;
            case R.id.iv_toolbar_next_step:
                String content = contentEdit.getText().toString();
                // Checks run in order: empty text, text over 20 characters, then the time and
                // weekday rules.
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.showToast(this,
                            R.string.schedule_content_cannot_be_empty);
                } else if (content.length() > 20) {
                    ToastUtil.showToast(this,
                            R.string.schedule_content_cannot_over_20);
                } else {
                    scheduleInfo.setContent(content);

                    // Starts from the current moment and overwrites the date and time fields from
                    // the wheels. The year index is offset from 1900, the month index is already
                    // 0-based like Calendar.MONTH, and the day index is one less than the day.
                    Calendar scheduleCalendar = Calendar.getInstance();
                    scheduleCalendar.set(Calendar.YEAR,
                            yearWheel.getCurrentItem() + 1900);
                    scheduleCalendar.set(Calendar.MONTH,
                            monthWheel.getCurrentItem());
                    scheduleCalendar.set(Calendar.DATE,
                            dayWheel.getCurrentItem() + 1);
                    scheduleCalendar.set(Calendar.HOUR_OF_DAY,
                            hourWheel.getCurrentItem());
                    scheduleCalendar.set(Calendar.MINUTE,
                            minuteWheel.getCurrentItem());
                    // Only a one-time schedule is rejected for being in the past. A weekly
                    // schedule is rejected instead when it has no weekdays.
                    if (scheduleInfo.getRepeatType() == 0
                            && scheduleCalendar.getTimeInMillis() < System
                            .currentTimeMillis()) {
                        ToastUtil.showToast(this,
                                R.string.schedule_cannot_before_now);
                    } else if (scheduleInfo.getRepeatType() == 1
                            && (scheduleInfo.getWeekDays() == null
                            || scheduleInfo.getWeekDays().isEmpty())) {
                        ToastUtil.showToast(this,
                                R.string.repeat_schedule_must_set_weekday);
                    } else {
                        // Converts milliseconds to whole seconds, the inverse of the
                        // multiplication in initViews.
                        scheduleInfo.setTime(scheduleCalendar
                                .getTimeInMillis() / 1000);
                        saveSchedule(scheduleInfo);
                    }
                }
                break;
            case R.id.btn_delete_schedule:
                deleteSchedule();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the picker leaves the weekdays unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    ArrayList<Integer> positionList = data
                            .getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
                    // positionList.get(i) = 0---6
                    for (int i = 0; i < positionList.size(); ++i) {
                        positionList.set(i, positionList.get(i) + 1);
                    }
                    scheduleInfo.setWeekDays(positionList);
                    updateWeekText();
                    break;
            }
        }
    }

    /**
     * Builds the seven picker labels (week label plus number) and the bare number names, in
     * weekday order.
     */
    private void refreshUserInfo() {
        weekNames = new ArrayList<String>();
        weekNames.add(getString(R.string.week)
                + getString(R.string.one));
        weekNames.add(getString(R.string.week)
                + getString(R.string.two));
        weekNames.add(getString(R.string.week)
                + getString(R.string.three));
        weekNames.add(getString(R.string.week)
                + getString(R.string.four));
        weekNames.add(getString(R.string.week)
                + getString(R.string.five));
        weekNames.add(getString(R.string.week)
                + getString(R.string.six));
        weekNames.add(getString(R.string.week)
                + getString(R.string.seven));
        weekdayNames = new ArrayList<String>();
        weekdayNames.add(getString(R.string.one));
        weekdayNames.add(getString(R.string.two));
        weekdayNames.add(getString(R.string.three));
        weekdayNames.add(getString(R.string.four));
        weekdayNames.add(getString(R.string.five));
        weekdayNames.add(getString(R.string.six));
        weekdayNames.add(getString(R.string.seven));
        pauseMark = getString(R.string.pause_mark);
    }

    private void initViews() {
        ImageView jumpBackImageView = (ImageView) findViewById(R.id.iv_toolbar_back);
        // Hides the soft keyboard when the back icon is touched. It returns false so the touch is
        // not consumed and still reaches the view's other handling.
        jumpBackImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(ScheduleSetActivity.this.contentEdit.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        if (scheduleInfo.getId().equals("-1")) {
            setToolbarTitle(R.string.new_schedule);
        } else {
            setToolbarTitle(R.string.edit_schedule);
        }
        ImageView finishImageView = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        weekButton = (Button) findViewById(R.id.btn_week);
        dateButton = (Button) findViewById(R.id.btn_date);
        weekDateLayout = (LinearLayout) findViewById(R.id.ll_week_date);
        weekLayout = (LinearLayout) findViewById(R.id.ll_week);
        dateLayout = (LinearLayout) findViewById(R.id.ll_date);
        yearWheel = (WheelView) findViewById(R.id.wv_year);
        monthWheel = (WheelView) findViewById(R.id.wv_month);
        dayWheel = (WheelView) findViewById(R.id.wv_day);
        hourWheel = (WheelView) findViewById(R.id.wv_hour);
        minuteWheel = (WheelView) findViewById(R.id.wv_minute);
        Button deleteScheduleButton = (Button) findViewById(R.id.btn_delete_schedule);

        // The title and content views are looked up inside weekLayout, which holds a title/content
        // item row.
        weekContentText = (TextView) weekLayout.findViewById(R.id.tv_item_content);

        contentEdit = (EditText)findViewById(R.id.et_content);

        finishImageView.setVisibility(View.VISIBLE);
        finishImageView.setOnClickListener(this);

        weekButton.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        // performClick runs onClick, which sets visibility and writes the repeat type. Any type
        // other than 1 lands in the date branch and is rewritten to 0.
        if (scheduleInfo.getRepeatType() == 1) {
            weekButton.performClick();
        } else {
            dateButton.performClick();
        }

        TextView textView = (TextView) weekLayout.findViewById(R.id.tv_item_title);
        textView.setText(R.string.week);
        weekLayout.setOnClickListener(this);
        updateWeekText();
        fillContent();

        // The stored time is in seconds; Date needs milliseconds.
        Date nextScheduleDate = new Date(scheduleInfo.getTime() * 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nextScheduleDate);

        Calendar calendar2 = Calendar.getInstance();
        // Years run from 1900 to ten years past the current year, so a year Y sits at index Y -
        // 1900.
        int maxYear = calendar2.get(Calendar.YEAR) + 10;
        yearWheel.setViewAdapter(new NumericWheelAdapter(this, 1900, maxYear));
        yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 1900);
        yearWheel.setVisibleItems(3);
        yearWheel.setCyclic(true);
        // Only the year and month wheels get listeners, since only they change how many days the
        // month has.
        yearWheel.addChangingListener(this);

        monthWheel.setViewAdapter(new NumericWheelAdapter(this, 1, 12));
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        monthWheel.setVisibleItems(3);
        monthWheel.setCyclic(true);
        monthWheel.addChangingListener(this);

        // Needs the year and month wheels set first. It also replaces the day adapter, so the
        // day's current item is set afterwards.
        updateDayWheel();

        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dayWheel.setVisibleItems(3);
        dayWheel.setCyclic(true);

        hourWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
        hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        hourWheel.setVisibleItems(3);
        hourWheel.setCyclic(true);

        minuteWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
        minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
        minuteWheel.setVisibleItems(3);
        minuteWheel.setCyclic(true);

        if (!scheduleInfo.getId().equals("-1")) {
            deleteScheduleButton.setVisibility(View.VISIBLE);
            deleteScheduleButton.setOnClickListener(this);
        }

        // Any refresh event, whatever its value, makes the week/date area visible again. The
        // subscription is keyed by toString() so onDestroy can remove it.
        Subscription subscription = AppManager.getInstance().getEventModel().getRefreshObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                ScheduleSetActivity.this.showWeekDateLayout();
            }
        });
        SubscriptionManager.addSubscription(toString(), subscription);
        showWeekDateLayout();
    }

    /**
     * WheelView value changed listener
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Fires for the year and month wheels, keeping the day range matched to the chosen month.
        updateDayWheel();
    }

    private void showWeekDateLayout() {
        weekDateLayout.setVisibility(View.VISIBLE);
    }

    private void updateWeekText() {
        List<Integer> weekList = scheduleInfo.getWeekDays();
        String weekText = "";
        if (weekList != null && !weekList.isEmpty()) {
            for (Integer week : weekList) {
                // Values outside 1 to 7 are skipped. The separator goes only between names, so [1,
                // 3] yields name one, separator, name three.
                if (week > 0 && week <= 7) {
                    if (!weekText.equals("")) {
                        weekText = weekText.concat(pauseMark);
                    }
                    weekText = weekText.concat(weekdayNames.get(week - 1));
                }
            }
        }
        weekContentText.setText(weekText);
    }

    private void fillContent() {
        contentEdit.setText(scheduleInfo.getContent());
        contentEdit.setSelection(contentEdit.length());
    }

    /**
     * Updates day wheel. Sets max days according to month and year
     */
    private void updateDayWheel() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // The day is set to 1 before the month is read. Otherwise a lenient Calendar whose current
        // day is 31 would roll a 30-day month into the next one and report the wrong maximum.
        calendar.set(Calendar.DATE, 1);
        int curMaxDay = calendar.getActualMaximum(Calendar.DATE);
        dayWheel.setViewAdapter(new NumericWheelAdapter(this, 1, curMaxDay));

        // set day
        int curDay = Math.min(curMaxDay, dayWheel.getCurrentItem() + 1);
        dayWheel.scrollToItem(curDay - 1, true);
    }

    private void saveSchedule(final ScheduleInfo scheduleInfo) {
        // Each save uses a fresh task. The callback shows the loading dialog while the state is
        // Getting and dismisses it once the task is finished.
        final RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ScheduleSetActivity.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    // On result code 10000 the activity returns RESULT_OK to its caller and
                    // closes. Any other code shows a toast carrying that code and keeps the screen
                    // open for another try.
                    if (requestTask.resultCode == 10000) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        ScheduleSetActivity.this.finish();
                    } else {
                        ToastUtil.showToastWithCode(
                                ScheduleSetActivity.this,
                                R.string.save_schedule_fail, requestTask.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().saveSchedule(requestTask, scheduleInfo);
    }

    private void deleteSchedule() {
        // Same loading-dialog handling as saveSchedule, but for removing the entry by its id.
        final RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(ScheduleSetActivity.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                    if (requestTask.resultCode == 10000) {
                        // The activity finishes without calling setResult, so the caller gets
                        // RESULT_CANCELED even though the delete succeeded.
                        ScheduleSetActivity.this.finish();
                    } else {
                        ToastUtil.showToastWithCode(ScheduleSetActivity.this,
                                R.string.delete_schedule_fail, requestTask.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().deleteSchedule(requestTask, scheduleInfo.getId());
    }
}

/*
 * Lets the user choose a birth date on year, month and day wheels and saves it as part of a
 * watch's info. onCreate takes the WatchInfo from saved state or from the intent, parses its birth
 * string to position the wheels, and binds the header image to submit the choice. Changes on the
 * year and month wheels resize the day wheel. saveBirth sends the edit, shows a loading dialog
 * while it runs, and on success returns the updated WatchInfo to the caller. onSaveInstanceState
 * writes the pending wheel choice into watchInfo, so a recreated activity restores it.
 */
package com.obdalor.cn.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.CustomView.WheelView.adapters.NumericWheelAdapter;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ModifyBirthActivity extends BaseActivity implements OnWheelChangedListener {
    private LoadingDialog loadingDialog;

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private Date birthDate;
    private WatchInfo watchInfo;

    /**
     * The same yyyy-MM-dd pattern formats the date on submit and when state is saved.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_modify_birth);
        setTitleResId(R.string.profile_birth);

        final ImageView modifyIv = findViewById(R.id.rl_right_wrapper);
        modifyIv.setVisibility(View.VISIBLE);
        int intExtra = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        // Only type 1, the default, loads watch info and binds the save action; any other type
        // just shows the wheels set to today.
        if (intExtra == 1) {
            // Saved state holds the wheel choice written by onSaveInstanceState, so it is read in
            // preference to the original intent extra.
            if (savedInstanceState != null) {
                // Activity重新创建，获得保存后的参数。
                watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
            } else {
                watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
            }
            if (watchInfo == null) {
                return;
            }
            birthDate = DateUtils.parseDate(watchInfo.getBirth());
            // If parseDate returns null, the wheels start at today instead.
            if (birthDate == null) {
                birthDate = new Date();
            }
            initWheels();
            modifyIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar calendar = Calendar.getInstance();
                    // Wheel items map back to a date as year item + 1900, month item as Calendar's
                    // 0-based month, and day item + 1; items 95, 6 and 13 give 1995-07-14.
                    calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
                    calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
                    calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem() + 1);
                    birthDate = calendar.getTime();

                    watchInfo.setBirth(DATE_FORMAT.format(birthDate));
                    saveBirth(watchInfo);
                }
            });
        }

        if (birthDate == null) {
            birthDate = new Date();
        }
        initWheels();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (watchInfo != null) {
            Calendar calendar = Calendar.getInstance();
            // Stores the choice the user has not yet saved, so a recreated activity shows it
            // rather than the stored birth date.
            calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
            calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
            calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem() + 1);
            birthDate = calendar.getTime();
            watchInfo.setBirth(DATE_FORMAT.format(birthDate));
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    private void initWheels() {
        yearWheel = (WheelView) findViewById(R.id.birth_year);
        monthWheel = (WheelView) findViewById(R.id.birth_month);
        dayWheel = (WheelView) findViewById(R.id.birth_day);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(birthDate);
        // Years run from 1900 to ten years after the current one, and the wheel index is the year
        // minus 1900.
        final int maxYear = Calendar.getInstance().get(Calendar.YEAR) + 10;
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(this, 1900, maxYear);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 1900);
        yearWheel.setVisibleItems(3);
        yearWheel.setCyclic(true);
        yearWheel.addChangingListener(this);
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(this, 1, 12);
        monthWheel.setViewAdapter(monthAdapter);
        // Calendar months are 0-based, which matches the adapter's first item being month 1.
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        monthWheel.setVisibleItems(3);
        monthWheel.setCyclic(true);
        monthWheel.addChangingListener(this);
        // Sizes the day wheel from the year and month just set, so the saved day index below fits
        // within it.
        updateDayWheel();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dayWheel.setVisibleItems(3);
        dayWheel.setCyclic(true);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Registered on the year and month wheels only, so the day count follows a change to
        // either.
        updateDayWheel();
    }

    private void updateDayWheel() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 1900
                + yearWheel.getCurrentItem());
        c.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // The day is set to 1 so the calendar holds a date inside the chosen month before its
        // length is read.
        c.set(Calendar.DAY_OF_MONTH, 1);
        int maxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        NumericWheelAdapter dayAdapter = new NumericWheelAdapter(this, 1, maxDays);
        dayWheel.setViewAdapter(dayAdapter);

        // Keeps the selected day inside the new month: day 31 moved to February 2023 becomes
        // min(28, 31) = 28, which is index 27.
        int current = Math.min(maxDays, dayWheel.getCurrentItem() + 1);
        dayWheel.setCurrentItem(current - 1, true);
    }

    private void saveBirth(final WatchInfo info) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback checks the request state: the loading dialog shows while the
                // request is in the Getting state and is dismissed once it has finished.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifyBirthActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Status 10000 counts as success: the edited info is returned to the caller
                    // and the activity closes; any other code shows an error and keeps the screen
                    // open.
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", info);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ModifyBirthActivity.this, R.string.request_fail, request.statusCode);
                    }
                }
            }
        });
        // Submits the edited info through the watch manager, and the outcome is delivered through
        // the callback registered above.
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, info);
    }

}

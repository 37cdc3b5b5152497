/*
 * Lets the user create or edit one schedule entry, then sends it to the schedule model to be saved
 * or deleted. The ScheduleInfo comes from saved state or the launching intent and is written back
 * on save-state. Every handler edits that same object in place. syncUserInfo must run before
 * initViews, because initViews fills the repeat summary from the weekday names that syncUserInfo
 * builds. Five numeric wheels hold year, month, day, hour and minute, and a change to year or
 * month rebuilds the day wheel's range. A save checks the content and the date or weekday rules,
 * stores the wheels as epoch seconds and finishes with RESULT_OK once the request reports status
 * code 10000.
 */
package com.obdalor.cn.UI.Schedule;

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
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.CustomView.WheelView.adapters.NumericWheelAdapter;
import com.obdalor.cn.UI.CustomView.WheelView.OnWheelChangedListener;
import com.obdalor.cn.UI.Shared.SelectActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ScheduleSetActivity extends BaseActivity implements View.OnClickListener,
		OnWheelChangedListener {
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private LinearLayout contentLayout;

	private Button weeklyButton;
	private Button dateButton;
	/**
	 * Seven labels for the selection screen, each the TimeSegment title joined to one weekday
	 * name; list position i matches stored weekday i + 1.
	 */
	private ArrayList<String> selectableItems;
	/**
	 * Weekday names alone, in the same order as selectableItems, indexed by stored weekday minus
	 * one when the repeat summary is built.
	 */
	private ArrayList<String> weekdayNames;
	/**
	 * Placed between weekday names in the repeat summary.
	 */
	private String separator;

	private LinearLayout weeklyLayout;
	private LinearLayout dateLayout;
	private TextView repeatText;
	private EditText contentEdit;

	/**
	 * The entry being edited; repeat 1 goes with the weekly layout and weekday list, repeat 0 with
	 * the date layout, and an id of "-1" is treated as a new entry.
	 */
	private ScheduleInfo scheduleInfo;

	/**
	 * Kept between request callbacks so the dialog shown in the Getting state is the one dismissed
	 * when the request finishes.
	 */
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_set);

		// Saved state is read first so edits made before the activity was recreated are not
		// replaced by the original intent extra.
		if (savedInstanceState != null) {
			scheduleInfo = savedInstanceState
					.getParcelable("INTENT_KEY_SCHEDULE_INFO");
		}
		else {
			scheduleInfo = getIntent().getParcelableExtra(
					"INTENT_KEY_SCHEDULE_INFO");
		}

		syncUserInfo();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SubscriptionManager.unsubscribeAll(this.toString());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("INTENT_KEY_SCHEDULE_INFO",
				scheduleInfo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Save action: content must be non-empty and at most 20 characters before any date checks
		// run.
		case R.id.id_activity_schedule_set_btn_left:
		{
			String content = contentEdit.getText().toString();
			if (TextUtils.isEmpty(content)) {
				ErrorDialogs.showErrorRes(this,
						R.string.Error_ScheduleContentNull);
				return;
			}
			if (content.length() > 20) {
				ErrorDialogs.showErrorRes(this, R.string.Error_ScheduleContentLength);
				return;
			}
			scheduleInfo.setContent(content);
			// The calendar starts at the current time and only year through minute are replaced.
			// Year index 0 is 1900, so index 124 gives 2024; the month index is already zero-based
			// as Calendar expects; day index 0 is day 1.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 1900);
			calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
			calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem() + 1);
			calendar.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
			calendar.set(Calendar.MINUTE, minuteWheel.getCurrentItem());
			// Only one-off entries (repeat 0) are rejected for a time already past; weekly entries
			// skip that check but need at least one weekday.
			if (scheduleInfo.getRepeat().intValue() == 0
					&& calendar.getTimeInMillis() < System.currentTimeMillis()) {
				ErrorDialogs.showErrorRes(this, R.string.Error_ScheduleDateTimeFallDue);
				return;
			}
			if (scheduleInfo.getRepeat().intValue() == 1 && scheduleInfo.getWeekdays().isEmpty())
			{
				ErrorDialogs.showErrorRes(this, R.string.Error_ScheduleRepeatInvalid);
				return;
			}
			// Stored in seconds; initViews multiplies by 1000 to read it back.
			scheduleInfo.setDateTime(calendar.getTimeInMillis() / 1000);
			saveSchedule(scheduleInfo);
			
			break;
		}

		case R.id.id_activity_schedule_set_btn_right:
			deleteSchedule();
			break;

		case R.id.id_layout_setting_right_btn_right:
			// The isSelected guard makes a second tap on the active tab a no-op; each switch swaps
			// the visible layout and writes the matching repeat value.
			if (!weeklyButton.isSelected()) {
				weeklyButton.setSelected(true);
				dateButton.setSelected(false);
				weeklyLayout.setVisibility(View.VISIBLE);
				dateLayout.setVisibility(View.GONE);
				scheduleInfo.setRepeat(1);
			}
			break;

		case R.id.id_layout_setting_right_btn_left:
			if (!dateButton.isSelected()) {
				dateButton.setSelected(true);
				weeklyLayout.setVisibility(View.GONE);
				dateLayout.setVisibility(View.VISIBLE);
				weeklyButton.setSelected(false);
				scheduleInfo.setRepeat(0);
			}
			break;

		case R.id.id_activity_schedule_set_layout_weekly:
			Intent intent = new Intent(this, SelectActivity.class);
			intent.putExtra("INTENT_KEY_TITLE_RES_ID",
					R.string.TimeSegment);
			intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", false);
			intent.putStringArrayListExtra(
					"INTENT_KEY_SELECTABLE_CONTENT_LIST",
					selectableItems);
			// Stored weekdays run 1..7 while SelectActivity positions run 0..6, so each value is
			// shifted down by one; stored [1, 3] is sent as [0, 2].
			List<Integer> positions = scheduleInfo.getWeekdays();
			if (positions != null && !positions.isEmpty()) {
				// Work on a copy so the stored weekdays stay unchanged if the selection is cancelled
				ArrayList<Integer> selected = new ArrayList<Integer>(positions);
				for (int i = 0; i < selected.size(); i++) {
					selected.set(i, selected.get(i) - 1);
				}
				intent.putIntegerArrayListExtra(
						"INTENT_KEY_SELECTED_POSITION_LIST",
						selected);
			}
			// Request code 0 is the one onActivityResult handles.
			startActivityForResult(intent, 0);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reverses the shift made before launching the selector; returned [0, 6] is stored as [1,
		// 7], replacing the previous weekday list entirely.
		if (resultCode == RESULT_OK && requestCode == 0) {
			ArrayList<Integer> positions = data
					.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
			for (int i = 0; i < positions.size(); i++) {
				positions.set(i, positions.get(i) + 1);
			}
			scheduleInfo.setWeekdays(positions);
			refreshRepeatText();
		}
	}

	/**
	 * Builds the label lists from TimeSegment0..6; both lists must keep the same order or stored
	 * weekdays map to the wrong names.
	 */
	private void syncUserInfo() {
		selectableItems = new ArrayList<String>();
		selectableItems
				.add(getString(R.string.TimeSegment).concat(
						getString(R.string.TimeSegment0)));
		selectableItems
				.add(getString(R.string.TimeSegment).concat(
						getString(R.string.TimeSegment1)));
		selectableItems
				.add(getString(R.string.TimeSegment).concat(
						getString(R.string.TimeSegment2)));
		selectableItems
				.add(getString(R.string.TimeSegment).concat(
						getString(R.string.TimeSegment3)));
		selectableItems
				.add(getString(R.string.TimeSegment).concat(
						getString(R.string.TimeSegment4)));
		selectableItems
				.add(getString(R.string.TimeSegment).concat(
						getString(R.string.TimeSegment5)));
		selectableItems
				.add(getString(R.string.TimeSegment).concat(
						getString(R.string.TimeSegment6)));

		weekdayNames = new ArrayList<String>();
		weekdayNames.add(getString(R.string.TimeSegment0));
		weekdayNames.add(getString(R.string.TimeSegment1));
		weekdayNames.add(getString(R.string.TimeSegment2));
		weekdayNames.add(getString(R.string.TimeSegment3));
		weekdayNames.add(getString(R.string.TimeSegment4));
		weekdayNames.add(getString(R.string.TimeSegment5));
		weekdayNames.add(getString(R.string.TimeSegment6));

		separator = getString(R.string.Comma);
	}

	private void initViews() {
		ImageView keyboardImage = (ImageView) findViewById(R.id.id_activity_schedule_set_image_keyboard);
		// Touching the keyboard image hides the soft keyboard; returning false leaves the touch
		// unconsumed.
		keyboardImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 2);
				return false;
			}
		});

		// The id "-1" selects the new-entry title here and keeps the delete button hidden further
		// down.
		if (scheduleInfo.getId().equals("-1")) {
			setTitleResId(R.string.ScheduleSetTitle);
		} else {
			setTitleResId(R.string.ScheduleSetEdit);
		}
		ImageView leftImage = (ImageView) findViewById(R.id.id_activity_schedule_set_btn_left);
		weeklyButton = (Button) findViewById(R.id.id_layout_setting_right_btn_right);
		dateButton = (Button) findViewById(R.id.id_layout_setting_right_btn_left);
		contentLayout = (LinearLayout) findViewById(R.id.id_activity_schedule_set_layout_content);
		weeklyLayout = (LinearLayout) findViewById(R.id.id_activity_schedule_set_layout_weekly);
		dateLayout = (LinearLayout) findViewById(R.id.id_activity_schedule_set_layout_date);
		yearWheel = (WheelView) findViewById(R.id.id_layout_schedule_set_wheel);
		monthWheel = (WheelView) findViewById(R.id.id_layout_setting_wheel);
		dayWheel = (WheelView) findViewById(R.id.id_layout_password_wheel);
		hourWheel = (WheelView) findViewById(R.id.id_layout_setting_name_wheel);
		minuteWheel = (WheelView) findViewById(R.id.id_layout_setting_gender_wheel);
		Button rightBtn = (Button) findViewById(R.id.id_activity_schedule_set_btn_right);
		repeatText = (TextView) weeklyLayout
				.findViewById(R.id.id_common_select_common_title_text);
		contentEdit = (EditText) findViewById(R.id.id_activity_schedule_set_edit_content);

		leftImage.setVisibility(View.VISIBLE);
		leftImage.setOnClickListener(this);
		weeklyButton.setOnClickListener(this);
		dateButton.setOnClickListener(this);
		// If the matching button is not yet selected, performClick runs the same branch as a tap:
		// it shows that button's layout and writes repeat back. In that case any repeat value
		// other than 1 ends up as 0.
		if (scheduleInfo.getRepeat().intValue() == 1)
		{
			weeklyButton.performClick();
		}
		else
		{
			dateButton.performClick();
		}
		((TextView) weeklyLayout
				.findViewById(R.id.id_common_select_common_text))
				.setText(R.string.TimeSegment);

		weeklyLayout.setOnClickListener(this);

		refreshRepeatText();
		refreshContent();
		// dateTime is in seconds; Date needs milliseconds.
		Date date = new Date(scheduleInfo.getDateTime() * 1000);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Calendar curCal = Calendar.getInstance();
		// Years from 1900 to ten years after the current one; wheel index equals year minus 1900.
		int maxYear = curCal.get(Calendar.YEAR) + 10;
		yearWheel.setViewAdapter(new NumericWheelAdapter(this, 1900, maxYear));
		yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 1900);
		yearWheel.setVisibleItems(3);
		yearWheel.setCyclic(true);
		// Only year and month get listeners, since only they change how many days the month has.
		yearWheel.addChangingListener(this);

		monthWheel.setViewAdapter(new NumericWheelAdapter(this, 1, 12));
		monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
		monthWheel.setVisibleItems(3);
		monthWheel.setCyclic(true);
		monthWheel.addChangingListener(this);

		// Must come before the day item is set, because it replaces the day adapter and clamps the
		// current day to the new range.
		updateDayWheel();
		dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		dayWheel.setVisibleItems(3);
		dayWheel.setCyclic(true);

		hourWheel
				.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
		hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		hourWheel.setVisibleItems(3);
		hourWheel.setCyclic(true);

		minuteWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
		minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
		minuteWheel.setVisibleItems(3);
		minuteWheel.setCyclic(true);

		// Deleting is offered only for entries that already have an id.
		if (!scheduleInfo.getId().equals("-1")) {
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setOnClickListener(this);
		}
		// Each emission of the current-watch subject shows the content layout again; the
		// subscription is keyed by this.toString() so onDestroy can release it.
		Subscription subscription = AppManager.getInstance().getWatchManagerModel()
				.getCurrentWatchSubject().subscribe(new Action1<Integer>() {
					@Override
					public void call(Integer integer) {
						showContent();
					}
				});
		SubscriptionManager.addSubscription(this.toString(), subscription);
		showContent();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		updateDayWheel();
	}

	private void showContent() {
		contentLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Joins the names of stored weekdays, skipping values outside 1..7. For example, [2, 5] gives
	 * weekdayNames[1], the separator, then weekdayNames[4]. A null or empty list gives an empty
	 * summary.
	 */
	private void refreshRepeatText() {
		String repeatTextStr = "";
		List<Integer> repeatList = scheduleInfo.getWeekdays();
		if (repeatList != null && !repeatList.isEmpty()) {
			repeatTextStr = "";
			for (Integer position : repeatList) {
				if (position > 0 && position <= 7) {
					if (!repeatTextStr.equals("")) {
						repeatTextStr = repeatTextStr.concat(separator);
					}
					repeatTextStr = repeatTextStr.concat(weekdayNames
							.get(position - 1));
				}
			}
		}
		repeatText.setText(repeatTextStr);
	}

	private void refreshContent() {
		contentEdit.setText(scheduleInfo.getContent());
		// Puts the cursor after the loaded text.
		contentEdit.setSelection(contentEdit.length());
	}

	/**
	 * Rebuilds the day wheel for the chosen year and month. DAY_OF_MONTH is set to 1 first, so
	 * that setting the month cannot roll over: on the 31st, choosing February would otherwise move
	 * to March. For February 2023 the maximum is 28, so a selected 31st (index 30) scrolls to
	 * index 27.
	 */
	private void updateDayWheel() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR,
				yearWheel.getCurrentItem() + 1900);
		calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int maxMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		dayWheel.setViewAdapter(new NumericWheelAdapter(this, 1, maxMonth));

		int curDay = dayWheel.getCurrentItem() + 1;
		int newDay = Math.min(maxMonth, curDay);
		dayWheel.scrollToItem(newDay - 1, true);
	}

	/**
	 * The callback runs as the request changes state: Getting shows the loading dialog, and a
	 * finished request dismisses it. Status code 10000 returns RESULT_OK to the caller and closes;
	 * any other code shows an error with that code.
	 */
	private void saveSchedule(ScheduleInfo scheduleInfo) {
		final LongTimeoutRequest request = new LongTimeoutRequest();
		request.listeners.add(new RequestCallback() {
			@Override
			public void onComplete() {
				if (request.state == OurRequest.ResRequestState.Getting) {
					loadingDialog = LoadingDialogHelper.show(ScheduleSetActivity.this, loadingDialog);
				} else if (request.isFinished()) {
					LoadingDialogHelper.dismiss(loadingDialog);
					if (request.statusCode == 10000) {
						Intent intent=new Intent();
						setResult(RESULT_OK, intent);
						finish();
					} else {
						ErrorDialogs.showErrorCode(ScheduleSetActivity.this,
								R.string.Error_SaveSchedule, request.statusCode);
					}
				}
			}
		});
		AppManager.getInstance().getScheduleModel()
				.saveSchedule(request, scheduleInfo);
	}

	/**
	 * Same state handling as saveSchedule, but success closes without setting a result.
	 */
	private void deleteSchedule() {
		final LongTimeoutRequest request = new LongTimeoutRequest();
		request.listeners.add(new RequestCallback() {
			@Override
			public void onComplete() {
				if (request.state == OurRequest.ResRequestState.Getting) {
					loadingDialog = LoadingDialogHelper.show(ScheduleSetActivity.this, loadingDialog);
				} else if (request.isFinished()) {
					LoadingDialogHelper.dismiss(loadingDialog);
					if (request.statusCode == 10000) {
						finish();
					} else {
						ErrorDialogs.showErrorCode(ScheduleSetActivity.this,
								R.string.Error_DeleteSchedule,
								request.statusCode);
					}
				}
			}
		});
		AppManager.getInstance().getScheduleModel()
				.deleteSchedule(request, scheduleInfo.getId());
	}
}

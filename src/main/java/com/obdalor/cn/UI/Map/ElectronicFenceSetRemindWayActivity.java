/*
 * Lets the user pick one of three reminder options, a daily trigger time and weekdays, editing the
 * ElectronicFenceInfo passed in the Intent. onCreate restores that object, then runs loadOptions
 * and setupView, which set selectedIndex, the wheels and the week summary, and only then builds
 * the list adapter with that index. List positions 0, 1 and 2 map to types 2, 3 and 0. Weekdays
 * are picked in SelectActivity by 0-based position and stored as 1..7. The title-bar button writes
 * the trigger time and returns the edited object as the activity result.
 */
package com.obdalor.cn.UI.Map;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.WheelView.WheelView;
import com.obdalor.cn.UI.CustomView.WheelView.adapters.NumericWheelAdapter;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.RecyclerItemAnimator;
import com.obdalor.cn.UI.Shared.SelectActivity;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ElectronicFenceSetRemindWayActivity extends BaseActivity {
    private ElectronicFenceInfo fenceInfo;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private CityListAdapter remindWayAdapter;
    private List<String> remindWays;
    /**
     * Row of the current type, set by setupView before the adapter is created: type 0 gives 2,
     * type 2 gives 0, type 3 gives 1, and other types leave it at 0.
     */
    private int selectedIndex;
    /**
     * Labels for SelectActivity (week prefix plus day name), while weekNames holds the bare names
     * for the summary; both lists start at Sunday.
     */
    private ArrayList<String> weekOptions;
    private ArrayList<String> weekNames;
    private String weekSeparator;
    private TextView weekText;
    private LinearLayout weekLayout;
    private LinearLayout timeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remind_way_set);
        setTitleResId(R.string.remind_way_setting);

        if (savedInstanceState != null) {
            // Saved state restores the edited copy instead of the original extra, so choices made
            // before recreation survive.
            fenceInfo = (ElectronicFenceInfo) savedInstanceState.getSerializable("INTENT_KEY_ELECTRONICFENCE_INFO");
        } else {
            fenceInfo = (ElectronicFenceInfo) getIntent().getSerializableExtra("INTENT_KEY_ELECTRONICFENCE_INFO");
        }
        weekText = (TextView) findViewById(R.id.tvLoopWeeksString);
        weekLayout = (LinearLayout) findViewById(R.id.ll_week);
        timeLayout = (LinearLayout) findViewById(R.id.ll_time);
        // loadOptions must run before setupView, which reads weekNames through refreshWeekText,
        // and setupView must run before the adapter is built, because the adapter takes
        // selectedIndex.
        loadOptions();
        setupView();

        RecyclerView cityPicker = (RecyclerView) findViewById(R.id.city_picker);
        if (cityPicker != null) {
            cityPicker.setHasFixedSize(true);
            cityPicker.setLayoutManager(new LinearLayoutManager(this));
            cityPicker.setItemAnimator(new RecyclerItemAnimator());
            remindWayAdapter = new CityListAdapter(this, remindWays, selectedIndex);
            remindWayAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Out-of-range taps and taps on the already selected row are ignored;
                    // otherwise both the old and the new row are redrawn.
                    if (position >= 0 && position < remindWayAdapter.getItemCount() && position != remindWayAdapter.getSelectedIndex()) {
                        int orgIndex = remindWayAdapter.getSelectedIndex();
                        remindWayAdapter.setSelectedIndex(position);
                        remindWayAdapter.notifyItemChanged(orgIndex);
                        remindWayAdapter.notifyItemChanged(position);
                        if (position == 0) {
                            weekLayout.setVisibility(View.GONE);
                            timeLayout.setVisibility(View.GONE);
                            weekText.setText(" ");
                            fenceInfo.setType(2);
                        } else if (position == 1) {
                            weekLayout.setVisibility(View.GONE);
                            timeLayout.setVisibility(View.GONE);
                            weekText.setText(" ");
                            fenceInfo.setType(3);
                        } else {
                            weekLayout.setVisibility(View.VISIBLE);
                            timeLayout.setVisibility(View.VISIBLE);
                            fenceInfo.setType(0);
                            // Weekly mode shows the time and week rows and rebuilds the week text
                            // from the days already stored.
                            refreshWeekText();
                        }
                    }
                }
            });
            cityPicker.setAdapter(remindWayAdapter);
        }
    }

    private void setupView() {
        if (fenceInfo != null) {
            if (fenceInfo.getType() == 0) {
                selectedIndex = 2;
                timeLayout.setVisibility(View.VISIBLE);
                weekLayout.setVisibility(View.VISIBLE);
                refreshWeekText();
            } else if (fenceInfo.getType() == 2) {
                selectedIndex = 0;
                timeLayout.setVisibility(View.GONE);
                weekLayout.setVisibility(View.GONE);
                weekText.setText("");
            } else if (fenceInfo.getType() == 3) {
                selectedIndex = 1;
                weekLayout.setVisibility(View.GONE);
                timeLayout.setVisibility(View.GONE);
                weekText.setText("");
            }
            Date timeSet;
            // An empty or "0" trigger time, which the confirm button stores for non-weekly types,
            // puts the wheels at 08:30.
            if (fenceInfo.getTriggerTime().equals("") || fenceInfo.getTriggerTime().equals("0")) {
                timeSet = DateUtils.parseDate("08:30");
            } else {
                timeSet = DateUtils.parseDate(fenceInfo.getTriggerTime());
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timeSet);
            hourWheel = (WheelView) findViewById(R.id.wheel_hour);
            minuteWheel = (WheelView) findViewById(R.id.wheel_minute);
            // The hour wheel covers 0..23 and the minute wheel 0..59, both wrapping, so the
            // Calendar fields serve directly as item indexes.
            hourWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
            hourWheel.setCurrentItem(calendar.get(calendar.HOUR_OF_DAY));
            hourWheel.setVisibleItems(3);
            hourWheel.setCyclic(true);
            minuteWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
            minuteWheel.setCurrentItem(calendar.get(calendar.MINUTE));
            minuteWheel.setVisibleItems(3);
            minuteWheel.setCyclic(true);
        }
        ImageView menuText = (ImageView) findViewById(R.id.imgTitleRightOperate);
        menuText.setVisibility(View.VISIBLE);
        menuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The weekly type takes hour and minute from the wheels on today's date and
                // formats them with TRIGGERTIME_SDF. It will not return while no weekday is set,
                // so the activity stays open behind the notice.
                if (fenceInfo.getType() == 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
                    cal.set(Calendar.MINUTE, minuteWheel.getCurrentItem());
                    fenceInfo.setTriggerTime(ElectronicFenceInfo.TRIGGERTIME_SDF.format(cal.getTime()));
                    if (TextUtils.isEmpty(fenceInfo.getWeek())) {
                        new CustomDialog.Builder(ElectronicFenceSetRemindWayActivity.this).setTitle(R.string.notice).setMessage(R.string.info_choose_week).setNegativeButton(R.string.engine_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                        return;
                    }
                } else {
                    // Other types set the time to "0", which setupView reads as unset.
                    fenceInfo.setTriggerTime("0");
                }
                Intent data = new Intent();
                data.putExtra("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
                // The whole edited object is returned, and the caller copies only its trigger
                // time, type and week.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    public void onClickLlWeek(View view) {
        // The wheel time is saved into fenceInfo before leaving, because onActivityResult calls
        // setupView, which resets the wheels from fenceInfo's trigger time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourWheel.getCurrentItem());
        cal.set(Calendar.MINUTE, minuteWheel.getCurrentItem());
        fenceInfo.setTriggerTime(ElectronicFenceInfo.TRIGGERTIME_SDF.format(cal.getTime()));
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.week);
        intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", false);
        intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", weekOptions);
        List<Integer> weekIntList = fenceInfo.getWeekIntList();
        if (weekIntList != null && !weekIntList.isEmpty()) {
            // week days are stored as 1..7, the selection list uses 0-based positions
            for (int i = 0; i < weekIntList.size(); ++i) {
                weekIntList.set(i, weekIntList.get(i) - 1);
            }
            // For example, stored days [1, 3] are sent as selected positions [0, 2], Sunday and
            // Tuesday.
            intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", (ArrayList<Integer>) weekIntList);
        }
        // Request code 0 is the one onActivityResult handles as a weekday selection.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited copy so onCreate can restore it instead of the Intent's original.
        outState.putSerializable("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning without a result Intent skips both the week update and the setupView refresh.
        if (data == null) {
            return;
        }
        if (requestCode == 0) {
            ArrayList<Integer> selectedIndexList = data.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
            // Positions come back 0-based and are shifted to 1..7 before storing; [1, 6] becomes
            // [2, 7], Monday and Saturday.
            for (int i = 0; i < selectedIndexList.size(); ++i) {
                selectedIndexList.set(i, selectedIndexList.get(i) + 1);
            }
            fenceInfo.setWeekByIntList(selectedIndexList);
            refreshWeekText();
        }
        // Reapplies the row visibility and reloads the wheels from the trigger time saved in
        // onClickLlWeek.
        setupView();
    }

    private void loadOptions() {
        remindWays = new ArrayList<>();
        // This order sets the list positions that the item click maps to types 2, 3 and 0.
        remindWays.add(getString(R.string.no_reminder));
        remindWays.add(getString(R.string.born_remind_once));
        remindWays.add(getString(R.string.born_remind_countinuous));
        weekOptions = new ArrayList<>();
        weekOptions.add(getString(R.string.week).concat(getString(R.string.sunday)));
        weekOptions.add(getString(R.string.week).concat(getString(R.string.monday)));
        weekOptions.add(getString(R.string.week).concat(getString(R.string.tuesday)));
        weekOptions.add(getString(R.string.week).concat(getString(R.string.wednesday)));
        weekOptions.add(getString(R.string.week).concat(getString(R.string.thursday)));
        weekOptions.add(getString(R.string.week).concat(getString(R.string.friday)));
        weekOptions.add(getString(R.string.week).concat(getString(R.string.saturday)));
        weekNames = new ArrayList<>();
        weekNames.add(getString(R.string.sunday));
        weekNames.add(getString(R.string.monday));
        weekNames.add(getString(R.string.tuesday));
        weekNames.add(getString(R.string.wednesday));
        weekNames.add(getString(R.string.thursday));
        weekNames.add(getString(R.string.friday));
        weekNames.add(getString(R.string.saturday));
        weekSeparator = getString(R.string.week_separator);
    }

    private void refreshWeekText() {
        // Joins the stored weekdays into names with weekSeparator, skipping values outside 1..7.
        // [2, 4] gives Monday, separator, Wednesday, and an empty or null list gives an empty
        // text.
        List<Integer> weekList = fenceInfo.getWeekIntList();
        String weekString = "";
        if (weekList != null && !weekList.isEmpty()) {
            for (Integer week : weekList) {
                if (week > 0 && week <= 7) {
                    if (!weekString.equals("")) {
                        weekString += weekSeparator;
                    }
                    weekString += weekNames.get(week - 1);
                }
            }
        }
        weekText.setText(weekString);
    }
}

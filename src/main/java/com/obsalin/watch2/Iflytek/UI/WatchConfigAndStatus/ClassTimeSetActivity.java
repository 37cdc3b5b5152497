/*
 * Edits one class time, or builds a new one when the id extra is "-1", by sending the user to
 * three sub-screens and writing their results back into the model object. The entry comes from the
 * class-time model by id in onCreate. The title, time and repeat rows start
 * ClassTimeSetTitleActivity, ClassTimeSetTimeActivity and SelectActivity with request codes 8, 7
 * and 0. onActivityResult writes each returned value into classTime and redraws the fields. The
 * toolbar's next button checks the title and weeks and asks the model to save, the delete button
 * asks it to delete by id, and either request closes the screen when it finishes with code 10000.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectActivity;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClassTimeSetActivity extends BaseActivity {
    /**
     * The entry being edited, taken from the model by id; every handler writes into this object
     * and the save request sends it as is.
     */
    private ClassTimeInfo classTime;
    /**
     * The id from the intent; "-1" means a new entry, and delete sends this id rather than
     * classTime.
     */
    private String classTimeId;

    private TextView titleView;
    private TextView timeView;
    private TextView repeatView;
    private LoadingDialog loadingDialog;

    /**
     * Seven labels for SelectActivity; their positions 0..6 line up with weeks 1..7.
     */
    private ArrayList<String> selectableWeeks;
    /**
     * Day names indexed by week minus one when building the repeat text.
     */
    private ArrayList<String> weekNames;
    /**
     * Placed between day names in the repeat text.
     */
    private String pauseMark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watch_classtime_set_activity);

        classTimeId = getIntent().getStringExtra("INTENT_KEY_CLASSTIME_ID");
        // Called with "-1" too, so the model decides what a new entry starts with; the click
        // handlers and saveClassTime use classTime without a null check.
        classTime = AppManager.getInstance().getClassTimeModel().getClassTime(classTimeId);

        Button btnDissolveGroup = (Button) findViewById(R.id.btn_dissolve_group);

        // "-1" marks a new class time
        if (classTimeId.equals("-1")) {
            setToolbarTitle(R.string.add_classtime);
        } else {
            setToolbarTitle(R.string.edit_classtime);
            // onCreate only makes the delete button visible for ids other than "-1".
            btnDissolveGroup.setVisibility(View.VISIBLE);
        }

        ImageView nextView = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        nextView.setVisibility(View.VISIBLE);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveClassTime();
            }
        });

        titleView = (TextView) findViewById(R.id.tv_classtime_title);
        timeView = (TextView) findViewById(R.id.tv_classtime_time);
        repeatView = (TextView) findViewById(R.id.tv_classtime_repeat);

        // Must run before refreshUserInfo, because updateRepeatText reads weekNames and pauseMark.
        initWeekLists();
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        if (classTime != null) {
            titleView.setText(classTime.getTitle());

            // Begin and end are stored in seconds; the long multiply by 1000 gives the
            // milliseconds Date expects.
            Date beginDate = new Date(classTime.getBeginTime() * 1000l);
            Date endDate = new Date(classTime.getEndTime() * 1000l);

            // The time row reads begin, then "-", then end, each formatted with
            // ClassTimeInfo.CLASSTIME_SDF.
            String timeText = ClassTimeInfo.CLASSTIME_SDF.format(beginDate);
            timeText += "-";
            timeText += ClassTimeInfo.CLASSTIME_SDF.format(endDate);

            timeView.setText(timeText);

            updateRepeatText();
        }
    }

    public void onClickLlTitle(View view) {
        Intent intent = new Intent(this, ClassTimeSetTitleActivity.class);
        intent.putExtra("INTENT_KEY_CLASSTIME_TITLE", classTime.getTitle());
        // Request code 8 is matched in onActivityResult to take the edited title back.
        startActivityForResult(intent, 8);
    }

    public void onClickLlTime(View view) {
        Intent intent = new Intent(this, ClassTimeSetTimeActivity.class);
        intent.putExtra("INTENT_KEY_CALSSTIME_BEGINTIME", classTime.getBeginTime());
        intent.putExtra("INTENT_KEY_CALSSTIME_ENDTIME", classTime.getEndTime());

        // Request code 7: the time screen returns both times in seconds under the same keys.
        startActivityForResult(intent, 7);
    }

    public void onClickLlRepeat(View view) {
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.week);
        // Multi-select, so several weeks can be returned at once.
        intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", false);
        intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", selectableWeeks);

        List<Integer> weekList = classTime.getWeekIntList();
        if (weekList != null && !weekList.isEmpty()) {
            // weeks are stored 1-based, the selection list uses 0-based positions
            for (int i = 0; i < weekList.size(); ++i) {
                weekList.set(i, weekList.get(i) - 1);
            }
            // Example: weeks [1, 3, 5] are sent as preselected positions [0, 2, 4]; the cast
            // requires getWeekIntList to return an ArrayList, and with no weeks nothing is
            // preselected.
            intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", (ArrayList<Integer>) weekList);
        }

        // Request code 0 marks the week selection in onActivityResult.
        startActivityForResult(intent, 0);
    }

    public void onClickBtnDeleteClassTime(View sender) {
        deleteClassTime();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or missing data leaves classTime unchanged.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                switch (requestCode) {
                    case 7:
                        // A missing extra falls back to 0 seconds.
                        classTime.setBeginTime(data.getLongExtra("INTENT_KEY_CALSSTIME_BEGINTIME", 0));
                        classTime.setEndTime(data.getLongExtra("INTENT_KEY_CALSSTIME_ENDTIME", 0));
                        break;
                    case 0:
                        ArrayList<Integer> positions = data.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
                        // back from 0-based positions to 1-based weeks
                        for (int i = 0; i < positions.size(); i++) {
                            // Example: positions [0, 2] come back as weeks [1, 3] before being
                            // stored.
                            positions.set(i, positions.get(i) + 1);
                        }
                        classTime.setWeekByIntList(positions);
                        updateRepeatText();
                        break;
                    case 8:
                        classTime.setTitle(data.getStringExtra("INTENT_KEY_CLASSTIME_TITLE"));
                        break;
                    default:
                        break;
                }

                // Redraws title, time and repeat from classTime, whichever request code came back.
                refreshUserInfo();
            }
        }
    }

    private void initWeekLists() {
        selectableWeeks = new ArrayList<>();
        selectableWeeks.add(getString(R.string.week).concat(getString(R.string.one)));
        selectableWeeks.add(getString(R.string.week).concat(getString(R.string.two)));
        selectableWeeks.add(getString(R.string.week).concat(getString(R.string.three)));
        selectableWeeks.add(getString(R.string.week).concat(getString(R.string.four)));
        selectableWeeks.add(getString(R.string.week).concat(getString(R.string.five)));
        selectableWeeks.add(getString(R.string.week).concat(getString(R.string.six)));
        selectableWeeks.add(getString(R.string.week).concat(getString(R.string.seven)));

        weekNames = new ArrayList<>();
        weekNames.add(getString(R.string.one));
        weekNames.add(getString(R.string.two));
        weekNames.add(getString(R.string.three));
        weekNames.add(getString(R.string.four));
        weekNames.add(getString(R.string.five));
        weekNames.add(getString(R.string.six));
        weekNames.add(getString(R.string.seven));

        pauseMark = getString(R.string.pause_mark);
    }

    private void updateRepeatText() {
        List<Integer> weekList = classTime.getWeekIntList();
        String repeatText = "";
        if (weekList != null && !weekList.isEmpty()) {
            for (Integer repeat : weekList) {
                // Values outside 1..7 are skipped; example: weeks [1, 3] give weekNames[0],
                // pauseMark, weekNames[2], and a null or empty list clears the row.
                if (repeat > 0 && repeat <= 7) {
                    // No separator goes before the first name.
                    if (!repeatText.equals("")) {
                        repeatText = repeatText.concat(pauseMark);
                    }

                    repeatText = repeatText.concat(weekNames.get(repeat - 1));
                }
            }
        }
        repeatView.setText(repeatText);
    }

    private void saveClassTime() {
        // The first failing check shows its toast and nothing is sent; the title rules match
        // ClassTimeSetTitleActivity, and at least one week is also required.
        if (TextUtils.isEmpty(classTime.getTitle())) {
            ToastUtils.show(this,R.string.class_time_title_cannot_be_empty);
        }else if(classTime.getTitle().length()>12) {
            ToastUtils.show(this,R.string.class_time_title_cannot_over_12);
        }else if(classTime.getWeekIntList().isEmpty()){
            ToastUtils.show(this, R.string.please_choose_week);
        } else {
            final RequestTask request = new RequestTask();
            request.callbacks.add(new RequestCallback() {
                @Override
                public void onResult() {
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogs.show(ClassTimeSetActivity.this, loadingDialog);
                    } else if (request.isFinished()) {
                        LoadingDialogs.dismiss(loadingDialog);
                        // 10000 is treated as success and closes the editor; any other code keeps
                        // the screen open with the entered values so the user can try again.
                        if (request.errorCode == 10000) {
                            finish();
                        } else {
                            ToastUtils.showError(ClassTimeSetActivity.this, R.string.save_class_time_fail, request.errorCode);
                        }
                    }
                }
            });
            AppManager.getInstance().getClassTimeModel().requestSaveClassTime(request, classTime);
        }
    }

    private void deleteClassTime() {
        final RequestTask request = new RequestTask();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onResult() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ClassTimeSetActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (request.errorCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(ClassTimeSetActivity.this, R.string.del_class_time_fail, request.errorCode);
                    }
                }
            }
        });
        // Uses the id from the intent, not a field of classTime.
        AppManager.getInstance().getClassTimeModel().requestDeleteClassTime(request, classTimeId);
    }
}

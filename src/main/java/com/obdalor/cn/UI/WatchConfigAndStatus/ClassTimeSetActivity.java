/*
 * Edits one class time, taken from the watch config model by the id in the launching intent; the
 * id "-1" opens the screen in add mode, and any other id shows the delete button. The title, the
 * time range and the repeat days are each edited in a child activity started for result with
 * request codes 8, 7 and 0. onActivityResult writes each returned value into the shared
 * classTimeInfo and then redraws every field through syncUserInfo. Saving checks the title and
 * repeat days, then sends the whole object through the model with a long-timeout request. That
 * request's callback drives a loading dialog and closes the screen on status 10000; deleting
 * follows the same pattern using only the id.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.SelectActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClassTimeSetActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    private TextView titleView;
    private TextView timeView;
    private TextView repeatView;
    /**
     * Seven picker labels, Monday first, each prefixed with the repeat title string; list position
     * 0 to 6 matches week value 1 to 7.
     */
    private ArrayList<String> weekDayOptions;
    /**
     * Bare day names indexed by week value minus one, used to build the repeat summary.
     */
    private ArrayList<String> weekDayNames;
    private String classTimeId;
    /**
     * Mutable object shared by all three editors on this screen; every result is written into it,
     * and it is saved as a whole.
     */
    private ClassTimeInfo classTimeInfo;
    private String separator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_time_set);
        // The id selects which class time to edit, and "-1" is treated below as a new entry.
        classTimeId = getIntent().getStringExtra("INTENT_KEY_CLASSTIME_ID");
        classTimeInfo = AppManager.getInstance().getWatchConfigModel().getClassTime(classTimeId);
        Button btnDelete = (Button) findViewById(R.id.btn_delete);
        if (classTimeId.equals("-1")) {
            setTitleResId(R.string.txt_title_add_class_time);
        } else {
            setTitleResId(R.string.txt_title_set_class_time);
            btnDelete.setVisibility(View.VISIBLE);
        }
        ImageView ivSave = (ImageView) findViewById(R.id.iv_send_message);
        ivSave.setVisibility(View.VISIBLE);
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClassTime();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        timeView = (TextView) findViewById(R.id.tv_time);
        repeatView = (TextView) findViewById(R.id.tv_repeat);
        // initData must run before syncUserInfo, because updateRepeatText reads weekDayNames and
        // separator.
        initData();
        syncUserInfo();
    }


    /**
     * 跟新 界面信息
     */
    private void syncUserInfo() {
        // With no class time for the id, nothing is drawn and the layout keeps its defaults.
        if (classTimeInfo != null) {
            titleView.setText(classTimeInfo.getTitle());
            // Begin and end are stored in seconds, so they are multiplied by 1000 to get
            // milliseconds for Date.
            Date startDate = new Date(classTimeInfo.getBeginTime() * 1000L);
            Date endDate = new Date(classTimeInfo.getEndTime() * 1000L);
            StringBuilder sb = new StringBuilder();
            // Shown as begin and end joined by a hyphen, both formatted with the shared
            // ClassTimeInfo pattern.
            sb.append(ClassTimeInfo.CLASSTIME_SDF.format(startDate)).append("-").append(ClassTimeInfo.CLASSTIME_SDF.format(endDate));
            timeView.setText(sb.toString());
            updateRepeatText();
        }
    }

    public void onClickLlTitle(View v) {
        Intent intent = new Intent(this, ClassTimeSetTitleActivity.class);
        intent.putExtra("INTENT_KEY_CLASSTIME_TITLE", classTimeInfo.getTitle());
        // Request code 8 routes the returned title to the matching case in onActivityResult.
        startActivityForResult(intent, 8);

    }


    public void onClickLlTime(View v) {
        Intent intent = new Intent(this, ClassTimeSetTimeActivity.class);
        intent.putExtra("INTENT_KEY_CALSSTIME_BEGINTIME", classTimeInfo.getBeginTime());
        intent.putExtra("INTENT_KEY_CALSSTIME_ENDTIME", classTimeInfo.getEndTime());
        // Request code 7 brings back both times, in seconds, under the same extra keys.
        startActivityForResult(intent, 7);

    }

    public void onClickLlRepeat(View v) {
        Intent intent = new Intent(ClassTimeSetActivity.this, SelectActivity.class);
        intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.txt_title_alarm_repeat);
        intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", false);
        intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", weekDayOptions);
        // Stored week values run from 1 to 7, but SelectActivity works with list positions 0 to 6,
        // so each value is shifted down by one; for example, Monday 1 becomes position 0.
        List<Integer> selectedPositionList = classTimeInfo.getWeekIntList();
        if (selectedPositionList != null && !selectedPositionList.isEmpty()) {
            for (int i = 0; i < selectedPositionList.size(); i++) {
                selectedPositionList.set(i, selectedPositionList.get(i) - 1);
            }
            // An empty selection passes no preset list, so the picker opens with nothing checked.
            intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", (ArrayList<Integer>) selectedPositionList);
        }

        // Request code 0 marks the repeat picker result.
        startActivityForResult(intent, 0);
    }


    public void onClickBtnDeleteClassTime(View v) {
        deleteClassTime();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results leave classTimeInfo untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 0: {
                // Positions come back 0-based and are shifted up to week values, so positions [0,
                // 4] become [1, 5], which is Monday and Friday.
                ArrayList<Integer> selectedPositionList = data.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
                for (int i = 0; i < selectedPositionList.size(); i++) {
                    selectedPositionList.set(i, selectedPositionList.get(i) + 1);
                }
                classTimeInfo.setWeekByIntList(selectedPositionList);
                updateRepeatText();

            }
            break;
            //时间
            case 7:
                classTimeInfo.setBeginTime(data.getLongExtra("INTENT_KEY_CALSSTIME_BEGINTIME", 0));
                classTimeInfo.setEndTime(data.getLongExtra("INTENT_KEY_CALSSTIME_ENDTIME", 0));
                break;
            //名称
            case 8:
                classTimeInfo.setTitle(data.getStringExtra("INTENT_KEY_CLASSTIME_TITLE"));
                break;
            default:
                break;
        }
        // Every accepted result ends with a redraw of title, time and repeat text from
        // classTimeInfo.
        syncUserInfo();
    }


    //初始化data 中的内容
    private void initData() {
        weekDayOptions = new ArrayList<>();
        // Each option label joins the repeat title with one day name, in Monday-to-Sunday order so
        // that the position plus one is the week value.
        weekDayOptions.add(getString(R.string.txt_title_alarm_repeat).concat(getString(R.string.txt_week_monday)));
        weekDayOptions.add(getString(R.string.txt_title_alarm_repeat).concat(getString(R.string.txt_week_tuesday)));
        weekDayOptions.add(getString(R.string.txt_title_alarm_repeat).concat(getString(R.string.txt_week_wednesday)));
        weekDayOptions.add(getString(R.string.txt_title_alarm_repeat).concat(getString(R.string.txt_week_thursday)));
        weekDayOptions.add(getString(R.string.txt_title_alarm_repeat).concat(getString(R.string.txt_week_friday)));
        weekDayOptions.add(getString(R.string.txt_title_alarm_repeat).concat(getString(R.string.txt_week_saturday)));
        weekDayOptions.add(getString(R.string.txt_title_alarm_repeat).concat(getString(R.string.txt_week_sunday)));

        weekDayNames = new ArrayList<>();
        weekDayNames.add(getString(R.string.txt_week_monday));
        weekDayNames.add(getString(R.string.txt_week_tuesday));
        weekDayNames.add(getString(R.string.txt_week_wednesday));
        weekDayNames.add(getString(R.string.txt_week_thursday));
        weekDayNames.add(getString(R.string.txt_week_friday));
        weekDayNames.add(getString(R.string.txt_week_saturday));
        weekDayNames.add(getString(R.string.txt_week_sunday));
        separator = getString(R.string.txt_punctuation_semi_angle_comma);
    }


    /**
     * Rebuilds the repeat summary by joining day names in list order with separator. Values
     * outside 1 to 7 are skipped, so [1, 3, 9] gives Monday, separator, Wednesday; a null or empty
     * list clears the text.
     */
    private void updateRepeatText() {
        String repeatText = "";
        List<Integer> selectedPositionList = classTimeInfo.getWeekIntList();
        if (selectedPositionList != null && !selectedPositionList.isEmpty()) {
            for (int selectedPosition : selectedPositionList) {
                if (selectedPosition <= 0 || selectedPosition > 7) {
                    continue;
                }

                // The separator goes only between names, never before the first one.
                if (!repeatText.equals("")) {
                    repeatText = repeatText.concat(separator);
                }
                repeatText = repeatText.concat(weekDayNames.get(selectedPosition - 1));
            }
        }
        repeatView.setText(repeatText);
    }

    //保存班级时间
    private void saveClassTime() {
        // Checks run in order and stop at the first failure: empty title, then a title over 12
        // characters, then no repeat days. The same title limits apply in
        // ClassTimeSetTitleActivity.
        if (TextUtils.isEmpty(classTimeInfo.getTitle())) {
            ErrorDialogs.showErrorRes(this, R.string.txt_error_alarm_title_should_not_be_empty);
        } else if (classTimeInfo.getTitle().length() > 12) {
            ErrorDialogs.showErrorRes(this, R.string.txt_error_alarm_title_too_long);
        } else if (classTimeInfo.getWeekIntList().isEmpty()) {
            ErrorDialogs.showErrorRes(this, R.string.txt_error_alarm_repeat_should_not_be_empty);
        } else {
            final LongTimeoutRequest request = new LongTimeoutRequest();
            // The callback looks at the request state. While the request is Getting, it shows the
            // loading dialog. Once the request has finished, it dismisses the dialog and either
            // closes the screen on status 10000 or shows the save error with the returned code.
            request.listeners.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        // The returned dialog is kept so that the later dismiss targets the same
                        // instance.
                        loadingDialog = LoadingDialogHelper.show(ClassTimeSetActivity.this, loadingDialog);
                    } else if (request.isFinished()) {
                        LoadingDialogHelper.dismiss(loadingDialog);
                        if (request.statusCode == 10000) {
                            finish();
                        } else {
                            ErrorDialogs.showErrorCode(ClassTimeSetActivity.this, R.string.txt_error_save_class_time_failed, request.statusCode);
                        }
                    }
                }
            });
            // The listener is registered before this call so that the model's updates to this
            // request can reach it.
            AppManager.getInstance().getWatchConfigModel().saveClassTime(request, classTimeInfo);
        }

    }

    /**
     * Removes the class time by id with the same loading and status handling as saving; only the
     * error message differs.
     */
    private void deleteClassTime() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ClassTimeSetActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ClassTimeSetActivity.this, R.string.txt_error_delete_class_time_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().deleteClassTime(request, classTimeId);
    }


}

/*
 * Shows one schedule passed in by intent, formatted as date, time and content, and saves it
 * through the schedule model when the next-step icon is tapped. The schedule is stored in the
 * saved-instance Bundle under the same key as the intent extra, so onCreate restores it after
 * recreation instead of rereading the intent. Saving uses a LongTimeoutRequest whose callback
 * shows and dismisses the progress dialog and closes the screen only on result code 10000.
 * onClickRlNewSchedule instead passes the schedule on to ScheduleSetActivity for editing.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.obdalor.cn.UI.Schedule.ScheduleSetActivity;

@Deprecated
public class ScheduleNewActivity extends BaseActivity
{
    /**
     * Null when neither the Bundle nor the intent carried a schedule; then no field is filled and
     * the next-step icon keeps its layout visibility with no click handler.
     */
    private ScheduleInfo schedule;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_new_activity);

        if (savedInstanceState != null)
        {
            schedule = savedInstanceState.getParcelable("INTENT_KEY_SCHEDULE_INFO");
        }
        else
        {
            schedule = getIntent().getParcelableExtra("INTENT_KEY_SCHEDULE_INFO");
        }

        ImageView ivNextStep = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        TextView tvTime = (TextView) findViewById(R.id.tv_time);
        TextView tvDate = (TextView) findViewById(R.id.tv_date);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);

        if (schedule != null)
        {
            if (ivNextStep != null)
            {
                ivNextStep.setVisibility(View.VISIBLE);
                ivNextStep.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        saveSchedule(schedule);
                    }
                });
            }

            // getDateTime is multiplied by 1000 because Date takes milliseconds, so the value is
            // read as seconds; e.g. 86400 gives 1970-01-02 00:00 UTC, shown in the device's time
            // zone.
            Date date = new Date(schedule.getDateTime() * 1000);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Both formats use the device's default locale and time zone, and HH gives 24-hour
            // time, e.g. 14:05 rather than 2:05.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (tvTime != null)
            {
                tvTime.setText(timeFormat.format(date));
            }
            if (tvDate != null)
            {
                tvDate.setText(dateFormat.format(date));
            }
            if (tvContent != null)
            {
                tvContent.setText(schedule.getContent());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("INTENT_KEY_SCHEDULE_INFO", schedule);
    }

    public void onClickRlNewSchedule(View view)
    {
        // Hands the same schedule, which may be null, to the editing screen; this activity stays
        // open behind it.
        Intent scheduleIntent = new Intent(this, ScheduleSetActivity.class);
        scheduleIntent.putExtra("INTENT_KEY_SCHEDULE_INFO", schedule);
        startActivity(scheduleIntent);
    }

    private void saveSchedule(ScheduleInfo schedule)
    {
        final LongTimeoutRequest task = new LongTimeoutRequest();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                if (task.state == OurRequest.ResRequestState.Getting)
                {
                    progressDialog = LoadingDialogHelper.show(ScheduleNewActivity.this, progressDialog);
                }
                else if (task.isFinished())
                {
                    LoadingDialogHelper.dismiss(progressDialog);
                    // Only code 10000 closes the screen; any other code leaves it open and shows
                    // an error toast with that code.
                    if (task.statusCode == 10000)
                    {
                        finish();
                    }
                    else
                    {
                        ToastUtils.showError(ScheduleNewActivity.this, R.string.set_fail, task.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().saveSchedule(task, schedule);
    }
}

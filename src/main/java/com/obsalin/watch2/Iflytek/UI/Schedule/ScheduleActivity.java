/*
 * Shows the current watch's schedule list and lets the user add, edit, enable or disable entries,
 * either by voice through ScheduleUnderstanderButton or by tapping the list and toolbar. onCreate
 * wires the voice button and the list, subscribes to the schedule model's change subject and the
 * watch-config subject, then starts a schedule fetch and a watch-config fetch. The list is redrawn
 * only by refreshSchedules, which runs when the change subject emits; the request callbacks
 * themselves only drive the progress dialog and error toasts. Both subscriptions are keyed by
 * toString() and released together in onDestroy. refreshUserInfo caps the voice and add-button
 * paths to ScheduleSetActivity at 20 loaded schedules.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemChildClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import com.obdalor.cn.UI.Schedule.ScheduleAdapter;
import com.obdalor.cn.UI.Schedule.ScheduleSetActivity;
import com.obdalor.cn.UI.Schedule.ScheduleUnderstanderButton;

public class ScheduleActivity extends BaseActivity
{
    private TextView emptyHint;
    /**
     * Its selected state mirrors the watch's auto-delete setting and is read back by
     * toggleAutoDelete to choose the value to send, so the two must stay in step.
     */
    private ImageView toolbarIcon;
    private ScheduleAdapter adapter;
    /**
     * Last list read from the schedule model; it stays null until the change subject first emits,
     * and refreshUserInfo treats that null as under the limit.
     */
    private List<ScheduleInfo> schedules;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_activity);
        setTitleResId(R.string.schedule_reminder);

        toolbarIcon = (ImageView) findViewById(R.id.iv_toolbar_schedule);

        final ScheduleUnderstanderButton btnRecord = (ScheduleUnderstanderButton) findViewById(R.id.btn_record);
        RecyclerView rvSchedule = (RecyclerView) findViewById(R.id.rv_schedule);
        emptyHint = (TextView) findViewById(R.id.tv_empty_hint);

        // 点击按钮启动录音进行语音识别
        if (btnRecord != null)
        {
            // The button reports each voice-recognition outcome through these four callbacks; a
            // failure and unrecognized speech both show the same hint dialog with a single dismiss
            // button.
            btnRecord.setScheduleUnderstandListener(new ScheduleUnderstanderButton.ResultListener()
            {
                @Override
                public void onFailure()
                {
                    new CustomDialog.Builder(ScheduleActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.understand_fail)
                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

                @Override
                public void onUnrecognized()
                {
                    new CustomDialog.Builder(ScheduleActivity.this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.understand_fail)
                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

                @Override
                public void onScheduled(ScheduleInfo schedule)
                {
                    // A recognized schedule is opened for editing only while fewer than 20
                    // schedules are loaded; when refreshUserInfo returns true it has already shown
                    // its own limit dialog, so nothing more is done here.
                    if (refreshUserInfo())
                    {
                        return;
                    }
                    Intent setIntent = new Intent(ScheduleActivity.this, ScheduleSetActivity.class);
                    setIntent.putExtra("INTENT_KEY_SCHEDULE_INFO", schedule);
                    startActivity(setIntent);
                }

                @Override
                public void onPermissionDenied()
                {
                    // Below Android 6.0 permissions cannot be requested at run time, so only an
                    // explanatory dialog is shown, with the app name formatted into the message
                    // string, and no request is made.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        String text = String.format(getString(R.string.record_no_permission_hint), getString(R.string.app_name));
                        new CustomDialog.Builder(ScheduleActivity.this)
                                .setTitle(R.string.record_fail)
                                .setMessage(text)
                                .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        return;
                    }

                    // 向用户说明为什么要使用该权限
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ScheduleActivity.this, Manifest.permission.RECORD_AUDIO))
                    {
                        // Here the permission request is sent only after the user acknowledges the
                        // rationale dialog; dismissing it any other way sends no request.
                        new CustomDialog.Builder(ScheduleActivity.this)
                                .setTitle(R.string.hint)
                                .setMessage(R.string.tour_permission_hint)
                                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        requestRecordPermission();
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    // 申请录音权限，其申请结果会在回调函数中进行处理
                    else
                    {
                        requestRecordPermission();
                    }
                }
            });
        }

        if (rvSchedule != null)
        {
            rvSchedule.setLayoutManager(new LinearLayoutManager(this));
            rvSchedule.setHasFixedSize(true);
            rvSchedule.addItemDecoration(new DividerItemDecoration(this, 1));

            // schedules is still null at this point; the adapter gets a real list later, when
            // refreshSchedules passes the model's list through setScheduleList.
            adapter = new ScheduleAdapter(this, schedules, R.layout.schedule_item);
            adapter.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    Intent setIntent = new Intent(ScheduleActivity.this, ScheduleSetActivity.class);
                    // Unlike adding, editing an existing entry does not go through the
                    // refreshUserInfo limit check, since it does not add to the count.
                    setIntent.putExtra("INTENT_KEY_SCHEDULE_INFO", new ScheduleInfo(adapter.getItem(position)));
                    startActivity(setIntent);
                }
            });
            adapter.setOnItemChildClickListener(new OnItemChildClickListener()
            {
                @Override
                public void onItemChildClick(View view, int position)
                {
                    // A copy of the adapter's item is changed before saving. Only status 1
                    // becomes 0; any other value becomes 1.
                    ScheduleInfo schedule = new ScheduleInfo(adapter.getItem(position));
                    if ((schedule.getStatus() == 1))
                    {
                        schedule.setStatus(0);
                    }
                    else
                    {
                        schedule.setStatus(1);
                    }
                    // Neither the adapter nor schedules is changed here; what the list shows
                    // changes only when refreshSchedules runs.
                    saveSchedule(schedule);
                }
            });

            rvSchedule.setAdapter(adapter);
        }

        // Subscribing before loadSchedules starts the fetch means a change emitted by that fetch
        // reaches refreshSchedules; each emission rereads the whole list from the model, and the
        // emitted integer is ignored.
        Subscription scheduleSubscription = AppManager.getInstance().getScheduleModel().getChangeSubject().subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer integer)
            {
                refreshSchedules();
            }
        });
        // Keyed by this activity's toString(), which onDestroy passes to unsubscribeAll so both
        // subscriptions added here are released together.
        SubscriptionManager.addSubscription(toString(), scheduleSubscription);

        loadSchedules();

        Subscription watchSubscription = AppManager.getInstance().getWatchConfigModel().getConfigSubject().subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer integer)
            {
                updateAutoDeleteSwitch();
            }
        });
        SubscriptionManager.addSubscription(toString(), watchSubscription);

        // Applies whatever config the model already holds without waiting for the config subject
        // to emit; it does nothing if no config is loaded yet.
        updateAutoDeleteSwitch();
        fetchWatchSettings();
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribing before super.onDestroy stops later model emissions from calling
        // refreshSchedules or updateAutoDeleteSwitch on this finished activity's views.
        SubscriptionManager.unsubscribeAll(toString());
        super.onDestroy();
    }

    public void onClickIvToolbarSchedule(View view)
    {
        // The icon's selected state is not changed here or in toggleAutoDelete; it only changes
        // when updateAutoDeleteSwitch runs after the config subject emits.
        toggleAutoDelete();
    }

    public void onClickIvAddSchedule(View view)
    {
        if (refreshUserInfo())
        {
            return;
        }

        // The result of findSchedule("-1") is passed to the edit screen unchanged; which schedule
        // that id maps to is decided by the schedule model.
        ScheduleInfo schedule = AppManager.getInstance().getScheduleModel().findSchedule("-1");
        Intent setIntent = new Intent(this, ScheduleSetActivity.class);
        setIntent.putExtra("INTENT_KEY_SCHEDULE_INFO", schedule);
        startActivity(setIntent);
    }

    private void refreshSchedules()
    {
        // Replaces the adapter's list with the model's current one and redraws every row; the
        // empty hint is shown exactly when that list has no entries, e.g. 0 entries shows it and 3
        // hides it.
        schedules = AppManager.getInstance().getScheduleModel().getSchedules();
        adapter.setScheduleList(schedules);
        adapter.notifyDataSetChanged();

        if (schedules.size() > 0)
        {
            emptyHint.setVisibility(View.GONE);
        }
        else
        {
            emptyHint.setVisibility(View.VISIBLE);
        }
    }

    private void updateAutoDeleteSwitch()
    {
        // Selected means auto-delete is on, value 1; any other value, including 0, leaves the icon
        // unselected. Nothing happens while the model has no config or the icon view was not
        // found.
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if ((info != null) && (toolbarIcon != null))
        {
            toolbarIcon.setSelected(info.getAutoDeleteTimeoutSchedule() == 1);
        }
    }

    private void loadSchedules()
    {
        // All requests on this screen share the one progressDialog field, which is passed back
        // into LoadingDialogHelper.show each time. 10000 is the only result code treated as success.
        final LongTimeoutRequest task  = new LongTimeoutRequest();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                // The same callback handles both the start and the end of the request: the Getting
                // state shows the progress dialog, a finished state dismisses it and reports a
                // failure code.
                if (task.state == OurRequest.ResRequestState.Getting)
                {
                    progressDialog = LoadingDialogHelper.show(ScheduleActivity.this, progressDialog);
                }
                else if (task.isFinished())
                {
                    LoadingDialogHelper.dismiss(progressDialog);
                    if (task.statusCode != 10000)
                    {
                        ToastUtils.showError(ScheduleActivity.this, R.string.get_schedule_fail, task.statusCode);
                    }
                }
            }
        });
        // This callback never touches the list; the fetched schedules reach the screen only
        // through refreshSchedules.
        AppManager.getInstance().getScheduleModel().fetchSchedules(task);
    }

    private void saveSchedule(ScheduleInfo schedule)
    {
        // Sends the changed copy to the model; on failure only an error toast is shown, so the row
        // keeps its old status until refreshSchedules runs again.
        final LongTimeoutRequest task  = new LongTimeoutRequest();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                if (task.state == OurRequest.ResRequestState.Getting)
                {
                    progressDialog = LoadingDialogHelper.show(ScheduleActivity.this, progressDialog);
                }
                else if (task.isFinished())
                {
                    LoadingDialogHelper.dismiss(progressDialog);
                    if (task.statusCode != 10000)
                    {
                        ToastUtils.showError(ScheduleActivity.this, R.string.save_schedule_fail, task.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getScheduleModel().saveSchedule(task, schedule);
    }

    private void toggleAutoDelete()
    {
        // The value sent is the opposite of what the icon shows: selected sends 0 to turn
        // auto-delete off, unselected sends 1 to turn it on.
        final int targetValue = toolbarIcon.isSelected() ? 0 : 1;

        final LongTimeoutRequest task  = new LongTimeoutRequest();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                if (task.state == OurRequest.ResRequestState.Getting)
                {
                    progressDialog = LoadingDialogHelper.show(ScheduleActivity.this, progressDialog);
                }
                else if (task.isFinished())
                {
                    LoadingDialogHelper.dismiss(progressDialog);
                    if (task.statusCode == 10000)
                    {
                        // After a successful change the schedule list is fetched again, then a
                        // dialog names the new state chosen from targetValue rather than from the
                        // icon, which may not have updated yet.
                        loadSchedules();

                        String text = (targetValue == 1) ? getString(R.string.auto_delete_schedule_on) : getString(R.string.auto_delete_schedule_off);
                        new CustomDialog.Builder(ScheduleActivity.this)
                                .setTitle(R.string.hint)
                                .setMessage(text)
                                .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    else
                    {
                        ToastUtils.showError(ScheduleActivity.this, R.string.set_fail, task.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setSwitch(task, targetValue, 7);
    }

    // 获取手表设置信息
    private void fetchWatchSettings()
    {
        // Skipped when no watch is selected, so in that case no request is sent and no progress
        // dialog appears.
        if (TextUtils.isEmpty(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId()))
        {
            return;
        }

        final LongTimeoutRequest task  = new LongTimeoutRequest();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                if (task.state == OurRequest.ResRequestState.Getting)
                {
                    progressDialog = LoadingDialogHelper.show(ScheduleActivity.this, progressDialog);
                }
                else if (task.isFinished())
                {
                    // This callback does nothing further with the result; the toolbar icon is
                    // updated only by updateAutoDeleteSwitch through the config subscription.
                    LoadingDialogHelper.dismiss(progressDialog);
                    if (task.statusCode == 10000)
                    {

                    }
                }
            }
        });

        AppManager.getInstance().getWatchConfigModel().loadWatchConfig(task);
    }

    // 请求应用录音权限
    private void requestRecordPermission()
    {
        // Request code 202 must match the check in onRequestPermissionsResult, which is the only
        // place the answer to this request is handled.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 202);
    }

    // 获取权限申请结果，此函数在主线程中执行
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 202)
        {
            // Only a refusal is acted on; an empty result array or a grant falls through with no
            // action, and recording is not started again here.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                // Both click listeners given to the permission dialog only write a debug log.
                PermissionHelper.showPermissionDialog(
                        this,
                        "录音",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d("test","!permissionAllGranted  return");
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d("test","!permissionAllGranted  return");
                            }
                        }
                );
            }
        }
    }

    // 当用户添加日程时，通过此方法，检查该用户是否超过最大限制
    public boolean refreshUserInfo()
    {
        boolean hasReachMax;

        // Returns true and shows a dialog once 20 or more schedules are loaded, e.g. 19 returns
        // false and 20 returns true; a null list, before the first refresh, counts as under the
        // limit.
        if (schedules != null && schedules.size() >= 20)
        {
            // 日程数已达到上限
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.hint))
                    .setMessage(getString(R.string.schedule_num_limit_msg))
                    .setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            hasReachMax = true;
        }
        else
        {
            //日程数未达到上限
            hasReachMax = false;
        }

        return hasReachMax;
    }
}

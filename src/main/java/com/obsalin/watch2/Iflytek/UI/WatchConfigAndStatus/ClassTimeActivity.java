/*
 * Shows the watch's class-time entries in a list. It lets the user flip an entry's on/off status
 * in place, and it opens ClassTimeSetActivity to edit an entry or to create a new one. On create
 * it subscribes to the class-time model's list-change stream and then asks the model to fetch the
 * list. The rows are filled only when that stream fires: refreshClassTimes then pulls the model's
 * current list into the adapter and sets the empty hint. Fetch and save requests share one
 * loading-dialog field, and a failure shows a toast carrying the error code.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ItemToggleListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ClassTimeActivity extends BaseActivity {

    private ClassTimeAdapter adapter;
    /**
     * The same list object is given to the adapter and indexed by the item-click handler, so both
     * must always see the same entries; it stays null until refreshClassTimes runs.
     */
    private List<ClassTimeInfo> classTimes;
    /**
     * Shared by fetch and save requests: each Getting state passes the current dialog to
     * LoadingDialogs.show and keeps whatever it returns.
     */
    private LoadingDialog loadingDialog;
    private TextView emptyHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watch_classtime_activity);
        setToolbarTitle(R.string.class_time);

        this.emptyHint = (TextView) findViewById(R.id.tv_empty_hint);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_classtime);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            // classTimes is still null at this point; the real list reaches the adapter through
            // setClassTimeList in refreshClassTimes.
            this.adapter = new ClassTimeAdapter(this, classTimes, R.layout.classtime_item);
            this.adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(ClassTimeActivity.this, ClassTimeSetActivity.class);
                    // Passes the entry's own id so the editor loads that entry from the model,
                    // unlike the "-1" used when adding.
                    intent.putExtra("INTENT_KEY_CLASSTIME_ID", classTimes.get(position).getId());
                    startActivity(intent);
                }
            });
            this.adapter.setOnItemToggleListener(new ItemToggleListener() {
                @Override
                public void onItemToggle(View view, int position) {
                    ClassTimeInfo classTime = adapter.getItem(position);
                    // 1 becomes 0, and any other value becomes 1; the adapter's item is changed
                    // before the save request is sent.
                    if (classTime.getStatus() == 1) {
                        classTime.setStatus(0);
                    } else {
                        classTime.setStatus(1);
                    }

                    saveClassTime(classTime);
                }
            });
            recyclerView.setAdapter(adapter);
        }

        // Each emission re-reads the whole list from the model, so any change the model announces
        // is redrawn here.
        Subscription uploadClassTegistrationid = AppManager.getInstance().getClassTimeModel().getClassTimeListChangeObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshClassTimes();
            }
        });
        // Keyed by this activity's toString(); onDestroy uses the same key to drop the
        // subscription, so both calls must use identical keys.
        SubscriptionManager.addSubscription(toString(), uploadClassTegistrationid);

        // The subscription is set up before this fetch starts, so a list change announced as a
        // result of the fetch reaches refreshClassTimes.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops the model's stream from calling
        // refreshClassTimes on a destroyed activity.
        SubscriptionManager.unsubscribe(toString());
        super.onDestroy();
    }

    private void refreshClassTimes() {
        // Replaces the field as well as the adapter's list, keeping click positions and shown rows
        // in step.
        classTimes = AppManager.getInstance().getClassTimeModel().getClassTimeList();
        adapter.setClassTimeList(classTimes);
        adapter.notifyDataSetChanged();
        // An empty list hides nothing and shows the hint; one or more entries hide it.
        if (classTimes.size() > 0) {
            emptyHint.setVisibility(View.GONE);
        }else {
            emptyHint.setVisibility(View.VISIBLE);
        }
    }

    public void onClickTvAddClassTime(View sender) {
        Intent intent = new Intent(this, ClassTimeSetActivity.class);
        // "-1" marks a new class time
        intent.putExtra("INTENT_KEY_CLASSTIME_ID", "-1");
        startActivity(intent);
    }

    public void refreshUserInfo() {
        final RequestTask request = new RequestTask();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onResult() {
                // Runs on each state change: Getting shows or reuses the loading dialog; once
                // finished the dialog is dismissed, and any code other than 10000, which is
                // treated as success, shows the fetch-failed toast.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ClassTimeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (request.errorCode != 10000) {
                        ToastUtils.showError(ClassTimeActivity.this, R.string.get_class_time_fail, request.errorCode);
                    }
                }
            }
        });
        AppManager.getInstance().getClassTimeModel().requestClassTimeList(request);
    }

    public void saveClassTime(ClassTimeInfo info) {
        final RequestTask request = new RequestTask();
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onResult() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ClassTimeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (request.errorCode != 10000) {
                        ToastUtils.showError(ClassTimeActivity.this, R.string.save_class_time_fail, request.errorCode);
                    }
                }
            }
        });
        // On success this screen stays as it is, since the row's item already carries the new
        // status.
        AppManager.getInstance().getClassTimeModel().requestSaveClassTime(request, info);
    }
}

/*
 * Lists the watch's class-time entries, opens one for editing or starts a new one, and switches an
 * entry's on/off status from the list. Only refreshClassTimes fills the list. onCreate subscribes
 * it to the watch config model's task subject, so each emission reloads the entries from the model
 * into the adapter. syncUserInfo asks the model to load class times, and updateClassTime saves one
 * entry; both only show loading state and errors themselves. The subscription is stored under this
 * activity's toString key and released in onDestroy.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemChildClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ClassTimeActivity extends BaseActivity {
    private TextView emptyView;
    /**
     * Null until the first refresh. The item-click listener reads it directly, so
     * refreshClassTimes always updates this field and the adapter together to keep positions
     * matching.
     */
    private List<ClassTimeInfo> classTimeList;
    private ClassTimeAdapter adapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131493144);
        setTitleResId(2131755182);

        emptyView = (TextView) findViewById(R.id.empty_view);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            // classTimeList is still null when the adapter is built; entries arrive later through
            // setClassTimes.
            adapter = new ClassTimeAdapter(this, classTimeList, 2131492938);
            adapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // A click can report NO_POSITION while the list is being laid out again, so
                    // such clicks are ignored instead of indexing with -1.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent = new Intent(ClassTimeActivity.this, ClassTimeSetActivity.class);
                    intent.putExtra("INTENT_KEY_CLASSTIME_ID", classTimeList.get(position).getId());
                    startActivity(intent);
                }
            });
            adapter.setItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(View view, int position) {
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ClassTimeInfo classTimeInfo = adapter.getItem(position);
                    // Status 1 becomes 0, and any other value becomes 1 (0 to 1, 2 to 1). The
                    // entry object is changed in place before it is passed to updateClassTime.
                    if (classTimeInfo.getStatus() == 1) {
                        classTimeInfo.setStatus(0);
                    } else {
                        classTimeInfo.setStatus(1);
                    }
                    updateClassTime(classTimeInfo);
                }
            });
            recyclerView.setAdapter(adapter);
        }

        // The Integer value is ignored; any emission triggers a full reload from the model.
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getTaskSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshClassTimes();
            }
        });
        // Keyed by this instance's toString, which onDestroy uses again to release exactly these
        // subscriptions.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        //同步信息
        syncUserInfo();
    }

    @Override
    protected void onDestroy() {
        // Releasing before super.onDestroy stops later emissions from refreshing views of a
        // finished activity.
        SubscriptionManager.unsubscribeAll(this.toString());
        super.onDestroy();
    }

    //刷新视图
    private void refreshClassTimes() {
        classTimeList = AppManager.getInstance().getWatchConfigModel().getClassTimes();
        adapter.setClassTimes(classTimeList);
        adapter.notifyDataSetChanged();

        // size() is called directly, so getClassTimes must return a list, not null. The empty view
        // shows only when that list has no entries.
        if (classTimeList.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void onClickTvAddClassTime(View view) {
        Intent intent = new Intent(this, ClassTimeSetActivity.class);
        // Passes "-1" instead of an existing entry id, under the same extra key that item clicks
        // use.
        intent.putExtra("INTENT_KEY_CLASSTIME_ID", "-1");
        startActivity(intent);
    }

    /**
     * Success is silent here. The list changes only when the task subject emits, not from this
     * callback.
     */
    public void syncUserInfo() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ClassTimeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(ClassTimeActivity.this, 2131755397, request.statusCode);
                    }
                }
            }
        });

        AppManager.getInstance().getWatchConfigModel().loadClassTimes(request);
    }


    /**
     * Sends the whole entry, including the status just toggled, and shows a save error with the
     * code when the result is not 10000.
     */
    public void updateClassTime(ClassTimeInfo info) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ClassTimeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(ClassTimeActivity.this, 2131755799, request.statusCode);
                    }
                }
            }
        });

        AppManager.getInstance().getWatchConfigModel().saveClassTime(request, info);
    }
}

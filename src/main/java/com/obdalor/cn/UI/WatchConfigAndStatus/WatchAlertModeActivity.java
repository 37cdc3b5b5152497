/*
 * Lets the user pick one of four watch alert modes from a single-choice list and sends the choice
 * to the current watch. List rows and mode codes are kept apart: toPosition turns a mode into a
 * row, and the save button's switch turns the selected row back into a mode, so the two must be
 * changed together. The selection shown comes from the cached watch config, read at start and
 * again whenever the config subject emits, while loadConfig asks for a fresh copy. Saving goes
 * through the config model and closes the screen only when the request finishes with status 10000.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.RecyclerItemAnimator;
import com.obdalor.cn.UI.Shared.SingleChoiceAdapter;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 *  Watch alert mode activity
 */
public class WatchAlertModeActivity extends BaseActivity {
    /**
     * Row labels in display order, filled by syncUserInfo; it must run before the adapter is
     * built, since this list is handed to the adapter.
     */
    List<String> alertModeNames;
    /**
     * User alert mode
     */
    private int alertMode = 4;
    private SingleChoiceAdapter adapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493140);
        setTitleResId(2131755811);
        //Initialization UI
        syncUserInfo();

        //show submit button
        final ImageView save = (ImageView) findViewById(R.id.iv_save);
        if (save != null) {
            save.setVisibility(View.VISIBLE);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row-to-mode mapping, the inverse of toPosition: row 0 sends 3, row 1 sends
                    // 2, row 2 sends 4 and row 3 sends 1. Any other position leaves alertMode as
                    // it was, so the last loaded mode is sent.
                    switch (adapter.getSelectedPosition()) {
                        case 0:
                            alertMode = 3;
                            break;
                        case 1:
                            alertMode = 2;
                            break;
                        case 2:
                            alertMode = 4;
                            break;
                        case 3:
                            alertMode = 1;
                            break;
                    }
                    saveAlertMode();
                }
            });
        }
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        if (recyclerView != null) {
            //Determining the size of the recyclerview change will not affect the content size of the recyclerview
            recyclerView.setHasFixedSize(true);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            recyclerView.setItemAnimator(new RecyclerItemAnimator());

            // alertMode still holds its initial 4 here, so row 2 is selected until refreshData
            // reads the config.
            adapter = new SingleChoiceAdapter(this, alertModeNames, toPosition(alertMode));
            recyclerView.setAdapter(adapter);
        }
        // Each emission re-reads the cached config into the selection; the subscription is stored
        // under this activity's toString key so onDestroy can drop it.
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigSubject().
                subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshData();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), subscription);
        refreshData();
        loadConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same toString key as addSubscription, so the config listener does not outlive
        // the screen.
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    private void syncUserInfo() {
        // Index order is the row order that toPosition and the save switch rely on; for example,
        // index 2 is mode 4.
        alertModeNames = new ArrayList<>();
        alertModeNames.add(getString(2131755070));
        alertModeNames.add(getString(2131755072));
        alertModeNames.add(getString(2131755071));
        alertModeNames.add(getString(2131755069));
    }

    private void refreshData() {
        // Only the cached config is read; with none yet, the selection stays as it was.
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (info != null) {
            alertMode = info.getAlertMode();
            adapter.setSelectedPosition(toPosition(alertMode));
            adapter.notifyDataSetChanged();
        }
    }

    private void loadConfig() {
        // With no current watch id, no request is made and no loading dialog appears.
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (TextUtils.isEmpty(watchId)) {
            return;
        }
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // One callback covers both states: while Getting it shows the loading dialog and keeps the
        // returned dialog so the later dismiss acts on it; once finished it dismisses, and any
        // status other than 10000 shows an error with that code.
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchAlertModeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(WatchAlertModeActivity.this,
                                2131755412,
                                request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWatchConfig(request);
    }

    private void saveAlertMode() {
        // Same callback pattern as loadConfig, but status 10000 finishes the activity, while a
        // failure keeps the screen open behind the error.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchAlertModeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(WatchAlertModeActivity.this,
                                2131755840,
                                request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setAlertMode(request, alertMode);
    }

    /**
     * Maps a mode code to its row: 4 gives 2, 3 gives 0, 2 gives 1, and 1 gives 3. Any other code,
     * such as 0 or 5, falls to row 0, so saving without a change would then send mode 3.
     */
    private int toPosition(int mode) {
        int position;
        switch (mode) {
            case 4:
                position = 2;
                break;
            case 3:
                position = 0;
                break;
            case 2:
                position = 1;
                break;
            case 1:
                position = 3;
                break;
            default:
                position = 0;
                break;
        }
        return position;
    }
}

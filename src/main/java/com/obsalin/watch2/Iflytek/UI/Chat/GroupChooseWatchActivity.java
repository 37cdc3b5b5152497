/*
 * Lets the user pick one of the watches for which the current user is admin, and returns that
 * watch's id to the caller as the activity result. onCreate reads a preselected id from the intent
 * and wires the toolbar next-step icon. refreshUserInfo then fills adminWatchList from the watch
 * manager, and setupRecyclerView shows that list with the preselected watch checked. The click
 * handler indexes adminWatchList through watchAdapter, so it relies on setupRecyclerView having
 * built the adapter.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.RecyclerItemAnimator;

import java.util.ArrayList;
import java.util.List;

public class GroupChooseWatchActivity extends BaseActivity {
    /**
     * Id sent by the caller, possibly null or empty; it only decides which row starts selected.
     */
    private String selectedWatchId;
    /**
     * Rebuilt from scratch on each refreshUserInfo call; the adapter is built over this same list,
     * so adapter positions index it directly.
     */
    private List<WatchInfo> adminWatchList;
    private WatchChooseAdapter watchAdapter;

    private ImageView nextStepView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_choose_watch_activity);
        setToolbarTitle(R.string.choose_connected_watch);
        selectedWatchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");

        // Must be looked up before refreshUserInfo, which may hide it.
        nextStepView=(ImageView) findViewById(R.id.iv_toolbar_next_step);

        nextStepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                // The result uses the same key as the incoming extra, so the caller reads the
                // chosen id back under the name it sent.
                intent.putExtra("INTENT_KEY_WATCH_ID",adminWatchList.get(watchAdapter.getSelectedPosition()).getId());
                GroupChooseWatchActivity.this.setResult(RESULT_OK,intent);
                GroupChooseWatchActivity.this.finish();
            }
        });

        refreshUserInfo();
        setupRecyclerView();
    }

    private void refreshUserInfo() {
        adminWatchList=new ArrayList<WatchInfo>();
        List<WatchInfo> watchInfoList=AppManager.getInstance().getWatchManager().getWatchInfoList();

        // A null or empty list from the watch manager hides the icon here; setupRecyclerView hides
        // it again when no watch is admin.
        if(watchInfoList!=null&&watchInfoList.size()>0) {
            for (WatchInfo watchInfo:watchInfoList) {
                if(watchInfo.isAdmin())
                    adminWatchList.add(watchInfo);
            }
        }else {
            nextStepView.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        // With no admin watch, the list is never set up and watchAdapter stays null.
        if(adminWatchList.size()>0) {
            nextStepView.setVisibility(View.VISIBLE);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_watch);
            if (recyclerView != null) {
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
                recyclerView.setItemAnimator(new RecyclerItemAnimator());

                // Falls back to the first row when no id was given or the id is not among the
                // admin watches. Example: ids A, B, C with selectedWatchId "B" gives 1; with "Z"
                // it gives 0.
                int defaultChoosePosition = 0;

                if (!TextUtils.isEmpty(selectedWatchId)) {
                    for (int i = 0; i < adminWatchList.size(); i++) {
                        if (selectedWatchId.equals(adminWatchList.get(i).getId())) {
                            defaultChoosePosition = i;
                            break;
                        }
                    }
                }

                watchAdapter = new WatchChooseAdapter(this, adminWatchList, defaultChoosePosition);
                recyclerView.setAdapter(watchAdapter);
            }
        }else {
            nextStepView.setVisibility(View.GONE);
        }
    }
}

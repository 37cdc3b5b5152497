/*
 * Lists the watches the user administers and returns the chosen watch's id to the caller. onCreate
 * filters the model's watch list into watchList, then builds the list view with the watch passed
 * as INTENT_KEY_WATCH_ID preselected. The confirm button sets RESULT_OK with the selected watch's
 * id and closes the screen.
 */
package com.obdalor.cn.UI.Chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.RecyclerItemAnimator;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupChooseWatchActivity extends BaseActivity {
    private ImageView confirmButton;

    private List<WatchInfo> watchList;
    private String watchId;
    private WatchAdapter watchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_choosewatch);
        setTitleResId(R.string.chat_choose_watch_title);

        // May be null or empty, in which case the first watch is preselected.
        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");

        confirmButton = (ImageView) findViewById(R.id.imageview_topright_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Indexes watchList with the adapter's position, so both must keep the same order;
                // the button is visible only when the list has entries.
                WatchInfo watchInfo = watchList.get(watchAdapter.getSelectedPosition());
                result.putExtra("INTENT_KEY_WATCH_ID", watchInfo.getId());
                GroupChooseWatchActivity.this.setResult(RESULT_OK, result);
                GroupChooseWatchActivity.this.finish();
            }
        });

        syncUserInfo();

        setupRecyclerView();
    }

    private void syncUserInfo() {
        watchList = new ArrayList<WatchInfo>();

        List<WatchInfo> watchInfos = AppManager.getInstance().getWatchManagerModel().getWatchList();
        // When watches exist but none is administered, setupRecyclerView hides the confirm button
        // instead.
        if (watchInfos != null && watchInfos.size() > 0) {
            for (WatchInfo watchInfo : watchInfos) {
                if (watchInfo.isAdmin()) {
                    watchList.add(watchInfo);
                }
            }
        } else {
            confirmButton.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        if (watchList.size() > 0) {
            confirmButton.setVisibility(View.VISIBLE);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview_watch);
            if (recyclerView != null) {
                recyclerView.setHasFixedSize(true); // recyclerView大小固定，适应刷新
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
                RecyclerView.ItemAnimator itemAnimator = new RecyclerItemAnimator();
                recyclerView.setItemAnimator(itemAnimator);

                // An index into watchList, not an id; it stays 0 when the passed id is not found.
                // Example: passing the id of the third administered watch selects index 2.
                int selectedId = 0;
                if (!TextUtils.isEmpty(watchId)) {
                    for (int i = 0; i < watchList.size(); i++) {
                        if (watchId.equals(watchList.get(i).getId())) {
                            selectedId = i;
                            break;
                        }
                    }
                }
                watchAdapter = new WatchAdapter(this, watchList, selectedId);
                recyclerView.setAdapter(watchAdapter);
            }
        } else {
            confirmButton.setVisibility(View.GONE);
        }
    }
}

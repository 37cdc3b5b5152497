/*
 * Shows a list of strings passed in the intent and lets the user pick one entry or several, then
 * returns the picked position or positions as the activity result. onCreate reads the extras,
 * wires the toolbar next-step icon, and finally builds the RecyclerView with one of two adapters.
 * The next-step click reads its answer from the adapter that matches singleSelect, so the mode
 * flag, the adapter and the result extra key must always agree. The caller sends and reads the
 * same key names, e.g. it sends INTENT_KEY_SELECTED_POSITION and receives the new value under that
 * key.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SelectActivity extends BaseActivity {

    /**
     * Set once from the intent in onCreate. It decides which adapter is built, which
     * initial-selection extra is read and which result extra is returned; true is the default when
     * the caller omits it.
     */
    private boolean                     singleSelect;
    /**
     * Only filled in single-select mode. It is -1 when the caller supplies no initial selection.
     */
    private int                         selectedPosition;
    /**
     * Only filled in multi-select mode, straight from the intent. It may be null if the caller
     * sent no list.
     */
    private List<Integer>               selectedPositions;

    private AlertModeAdapter singleSelectAdapter;

    private MultiSelectAdapter          multiSelectAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_period_select_activity);

        int titleResId = getIntent().getIntExtra("INTENT_KEY_TITLE_RES_ID", R.string.app_name);
        singleSelect = getIntent().getBooleanExtra("INTENT_KEY_IS_SINGLE_SELECT", true);
        ArrayList<String> selectableContentList = getIntent().getStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST");
        if (singleSelect) {
            selectedPosition = getIntent().getIntExtra("INTENT_KEY_SELECTED_POSITION", -1);
        }
        else {
            selectedPositions = getIntent().getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
        }

        setToolbarTitle(titleResId);
        ImageView ivNextStep = findViewById(R.id.iv_toolbar_next_step);
        if (ivNextStep != null) {
            ivNextStep.setVisibility(View.VISIBLE);
            ivNextStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (singleSelect) {
                        intent.putExtra("INTENT_KEY_SELECTED_POSITION", singleSelectAdapter.getSelectedPosition());
                    }
                    else {
                        // putIntegerArrayListExtra takes an ArrayList, so the adapter's List is
                        // cast. This requires getSelectedPositions to return an ArrayList
                        // instance.
                        intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", (ArrayList<Integer>)multiSelectAdapter.getSelectedPositions());
                    }
                    // RESULT_OK is sent only through this icon. Leaving any other way, such as
                    // back, returns no selection.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        RecyclerView rvSelect = findViewById(R.id.rv_select);
        if (rvSelect != null) {
            rvSelect.setHasFixedSize(true);
            rvSelect.setLayoutManager(new LinearLayoutManager(this));
            rvSelect.addItemDecoration(new DividerItemDecoration(this, 1));
            rvSelect.setItemAnimator(new com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.RecyclerItemAnimator());
            if (singleSelect) {
                singleSelectAdapter = new AlertModeAdapter(this, selectableContentList, selectedPosition);
                rvSelect.setAdapter(singleSelectAdapter);
            }
            else {
                multiSelectAdapter = new MultiSelectAdapter(this ,selectableContentList, selectedPositions);
                rvSelect.setAdapter(multiSelectAdapter);
            }
        }
    }
}

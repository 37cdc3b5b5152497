/*
 * Shows a list of strings for single or multiple choice and returns the selection as the activity
 * result. onCreate reads the title, mode, list and initial selection from intent extras and builds
 * the matching adapter. The back button returns RESULT_OK with either
 * "INTENT_KEY_SELECTED_POSITION" or "INTENT_KEY_SELECTED_POSITION_LIST", depending on
 * singleSelect.
 */
package com.obdalor.cn.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.RecyclerItemAnimator;

import java.util.ArrayList;
import java.util.List;

public class SelectActivity extends BaseActivity {

    private SingleChoiceAdapter singleAdapter;
    private MultiChoiceAdapter multiAdapter;
    /**
     * Read from the intent with a default of true; it decides which adapter exists and which
     * result key is written.
     */
    private boolean singleSelect;

    /**
     * Defaults to -1 when the extra is absent, and is only read in single-choice mode.
     */
    private int selectedPosition;
    private List<Integer> selectedPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select);

        int titleResId = getIntent().getIntExtra("INTENT_KEY_TITLE_RES_ID", R.string.app_name);
        singleSelect = getIntent().getBooleanExtra("INTENT_KEY_IS_SINGLE_SELECT", true);
        ArrayList<String> selectableContentList = getIntent().getStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST");
        if (singleSelect) {
            selectedPosition = getIntent().getIntExtra("INTENT_KEY_SELECTED_POSITION", -1);
        }
        else {
            selectedPositions = getIntent().getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
        }

        setTitleResId(titleResId);

        ImageView imageViewBack = findViewById(R.id.ivBack);
        if (imageViewBack != null) {
            imageViewBack.setVisibility(View.VISIBLE);
            imageViewBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (singleSelect) {
                        intent.putExtra("INTENT_KEY_SELECTED_POSITION", singleAdapter.getSelectedPosition());
                    }
                    else {
                        // The cast requires getCheckedPositions to return an ArrayList instance at
                        // run time.
                        intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", (ArrayList<Integer>) multiAdapter.getCheckedPositions());
                    }
                    // RESULT_OK is set on every back press, so callers receive a selection even
                    // when nothing was changed.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        RecyclerView recyclerView = findViewById(R.id.rv);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            recyclerView.setItemAnimator(new RecyclerItemAnimator());
            if (singleSelect) {
                // Only the adapter for the current mode is created; the other stays null, matching
                // the branch the back handler takes.
                singleAdapter = new SingleChoiceAdapter(this, selectableContentList, selectedPosition);
                recyclerView.setAdapter(singleAdapter);
            }
            else {
                multiAdapter = new MultiChoiceAdapter(this, selectableContentList, selectedPositions);
                recyclerView.setAdapter(multiAdapter);
            }
        }
    }
}

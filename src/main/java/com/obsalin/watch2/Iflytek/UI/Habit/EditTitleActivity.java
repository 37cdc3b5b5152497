/*
 * Lets the user pick a habit title from a preset list or type a custom one of at most 6
 * characters, and returns the choice to the caller as a RESULT_OK intent extra. onCreate reads any
 * current title from the intent, and refreshUserInfo builds the option list with that title marked
 * as selected. A preset tap returns at once; the add button checks the typed text first.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Habit.OptionAdapter;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class EditTitleActivity extends BaseActivity {

    /**
     * Stays empty when the intent carries no title.
     */
    private String currentTitle = "";
    private int maxLength;

    private OptionAdapter titleAdapter;
    private RecyclerView titleRecycler;
    private EditText titleInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_edit_title_activity);
        if (getIntent().hasExtra("INTENT_KEY_HABIT_TITLE")) {
            currentTitle = getIntent().getStringExtra("INTENT_KEY_HABIT_TITLE");
        }
        refreshUserInfo();
    }

    private void refreshUserInfo() {

        titleRecycler = (RecyclerView) findViewById(R.id.rv_titles);
        titleInput = (EditText) findViewById(R.id.et_custom_title);
        setTitleResId(R.string.reward);
        maxLength = 6;
        // The limit is placed into the hint's format string; for example, 6 fills its number.
        titleInput.setHint(String.format(getString(R.string.input_habit_title_limit), maxLength));

        if (titleRecycler != null) {
            titleRecycler.setLayoutManager(new LinearLayoutManager(this));
            titleRecycler.setHasFixedSize(true);
            titleRecycler.addItemDecoration(new DividerItemDecoration(this, 1));

            titleAdapter = new OptionAdapter(this, currentTitle);
            titleAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Selecting a preset returns it right away under the same key that the intent
                    // used to pass the title in.
                    currentTitle = titleAdapter.getOption(position);
                    titleAdapter.setSelectedOption(currentTitle);
                    titleAdapter.notifyDataSetChanged();

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_KEY_HABIT_TITLE", currentTitle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            titleRecycler.setAdapter(titleAdapter);

            // 当前标题不在预设列表中时，填入自定义输入框
            if (!titleAdapter.hasSelectedOption()) {
                titleInput.setText(currentTitle);
            }
        }
    }

    public void onClickBtnAddTitle(View view) {
        String title = titleInput.getText().toString();
        // Empty text and text over maxLength each show their own hint and keep the screen open;
        // for example, a 7-character entry is refused.
        if (TextUtils.isEmpty(title)) {
            ToastUtils.show(this, getString(R.string.reward_input_empty_hint));
        } else if (title.length() > maxLength) {
            ToastUtils.show(this, getString(R.string.reward_input_limit_hint));
        } else {
            Intent intent = new Intent();
            intent.putExtra("INTENT_KEY_HABIT_TITLE", title);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}

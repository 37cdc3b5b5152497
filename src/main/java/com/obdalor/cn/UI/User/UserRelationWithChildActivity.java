/*
 * Lets the user pick or type their relation to a child, then either saves it straight to the
 * current watch or hands it back to the calling screen. Tapping one of the eight preset relations
 * in the two-column grid fills the text field, and the field is the only source for the final
 * value. The int extra read at startup decides what the OK button does. In mode 1 the edited
 * WatchInfo goes through the watch model and the screen finishes on success; in mode 0 the text is
 * returned as an activity result. The request callback shows a loading dialog while the request
 * runs and dismisses it once it finishes.
 */
package com.obdalor.cn.UI.User;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.ListItem;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.SectionAdapter;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.ArrayList;
import java.util.List;

public class UserRelationWithChildActivity extends BaseActivity {

    /**
     * Holds the relation that is actually submitted; grid taps and typing both end up in this
     * field.
     */
    private EditText relationInput;
    /**
     * Built once by initRelationItems before the adapter is created; its indexes are the positions
     * the grid reports on click.
     */
    private List<ListItem> relationItems;
    /**
     * Kept between the in-progress and finished callbacks so the dialog that was shown is the same
     * one that is dismissed.
     */
    private LoadingDialog loadingDialog;
    /**
     * Updated on grid tap and on input focus, but the OK handler reads the text field rather than
     * this value.
     */
    private String relation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_relation_with_child);
        setTitleResId(R.string.UserRelationWithChild);
        ImageView okBtn = findViewById(R.id.okBtn);
        relationInput = findViewById(R.id.relationInput);
        // Must run before the adapter is built, because the adapter is given this list.
        initRelationItems();
        // 处理RecyclerView
        final RecyclerView relationList = findViewById(R.id.relationList);
        relationList.setHasFixedSize(true);
        relationList.setLayoutManager(new GridLayoutManager(this, 2));
        ((DefaultItemAnimator) relationList.getItemAnimator()).setSupportsChangeAnimations(false); // 禁用change动画
        final SectionAdapter adapter = new SectionAdapter(this, relationItems, 0, R.layout.cell_relation);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Moving focus to the list takes it away from the input, so the focus listener
                // hides the keyboard before the input's text is replaced below.
                relationList.requestFocus();
                // The tapped title is copied into the field, so tapping position 2 puts the third
                // preset's text into the input, where the user can still edit it.
                relation = relationItems.get(position).getTitle().toString();
                adapter.setSelectedPosition(position);
                relationInput.setText(relation);
            }
        });
        relationList.setAdapter(adapter);

        // Defaults to 0, so a caller that passes nothing gets the relation back as a result
        // instead of a server update.
        final int intExtra = getIntent().getIntExtra("INTENT_KEY_RELATION_TYPE", 0);  // 1 直接修改关系, 0 把关系返回给调用方

        okBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's text wins over any grid selection, so a preset that was edited
                // afterwards is submitted as edited.
                String nickname = relationInput.getText().toString();
                if (TextUtils.isEmpty(nickname)) {
                    ErrorDialogs.showErrorRes(UserRelationWithChildActivity.this, R.string.errorRelationMustInput);
                } else {
                    // Any mode value other than 0 or 1 makes OK do nothing once the empty check
                    // passes.
                    if (intExtra == 1) { // 1 直接修改关系
                        bindRelation(nickname);
                    } else if (intExtra == 0) {
                        // The caller reads the chosen text from this extra in its
                        // onActivityResult.
                        Intent data = new Intent();
                        data.putExtra("INTENT_KEY_BIND_RELATION", nickname);
                        setResult(RESULT_OK, data);
                        finish();

                    }
                }
            }
        });

        // 处理EditText获得焦点时,list不选中
        relationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {// 此处为得到焦点时的处理内容
                    // Passing -1 clears the grid highlight, so the typed text rather than a preset
                    // is the current choice.
                    adapter.setSelectedPosition(-1);
                    relation = relationInput.getText().toString();
                } else {// 此处为失去焦点时的处理内容
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Runs on focus loss, so tapping the grid after typing closes the keyboard.
                    imm.hideSoftInputFromWindow(relationInput.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Order matters: the list index is what the grid reports on tap, and each item pairs a string
     * resource with its drawable.
     */
    private void initRelationItems() {
        relationItems = new ArrayList<>();
        ListItem item = new ListItem();
        item.setTitle(getString(R.string.relation_1));
        item.setImageResId(R.drawable.relation_type_father);
        relationItems.add(item);
        item = new ListItem();
        item.setTitle(getString(R.string.relation_2));
        item.setImageResId(R.drawable.relation_type_grand_father);
        relationItems.add(item);
        item = new ListItem();
        item.setTitle(getString(R.string.relation_3));
        item.setImageResId(R.drawable.relation_type_mother);
        relationItems.add(item);
        item = new ListItem();
        item.setTitle(getString(R.string.relation_4));
        item.setImageResId(R.drawable.relation_type_grand_mother);
        relationItems.add(item);
        item = new ListItem();
        item.setTitle(getString(R.string.relation_5));
        item.setImageResId(R.drawable.relation_type_grand_mother1);
        relationItems.add(item);
        item = new ListItem();
        item.setTitle(getString(R.string.relation_6));
        item.setImageResId(R.drawable.relation_type_grand_father1);
        relationItems.add(item);
        item = new ListItem();
        item.setTitle(getString(R.string.relation_7));
        item.setImageResId(R.drawable.relation_type_auntie);
        relationItems.add(item);
        item = new ListItem();
        item.setTitle(getString(R.string.relation_8));
        item.setImageResId(R.drawable.relation_type_brother);
        relationItems.add(item);
    }


    /**
     * 修改与孩子的关系
     */
    private void bindRelation(final String newRelation) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // The WatchInfo is edited in place before the request is sent, so the model's current
        // watch already carries the new relation while the request runs.
        WatchInfo currentWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        currentWatch.setRelation(newRelation);
        // The callback fires more than once: first while the request is in the Getting state, then
        // again when it has finished.
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserRelationWithChildActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Status 10000 is treated as success and just closes the screen; any other
                    // code is shown together with the error text.
                    if (request.statusCode == 10000) { // 修改成功
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(UserRelationWithChildActivity.this, R.string.ModifyRelationTypeError, request.statusCode);
                    }
                }
            }
        });
        // The listener is added before the request is handed to the model, so it is in place for
        // every state change the model reports.
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, currentWatch);
    }

}

/*
 * Edits a watch's sex with two checkboxes that behave as a pair of exclusive options. The choice
 * changes only through onClickLlSexMan and onClickLlSexWomen, since the boxes themselves are made
 * non-clickable. The back button turns the checked box into a Sex value, stores it in the shared
 * watchInfo and sends it with saveWatchInfo, which returns the updated WatchInfo as the activity
 * result on status 10000. onSaveInstanceState writes the current choice back into watchInfo so it
 * survives recreation.
 */
package com.obdalor.cn.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

public class ModifySexActivity extends BaseActivity {

    private LoadingDialog loadingDialog;

    private WatchInfo watchInfo;

    private CheckBox manCheckBox;
    private CheckBox womanCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_sex);

        setTitleResId(R.string.WatchLocateResp_SEX);

        ImageView imageViewBack = findViewById(R.id.ivBack);
        imageViewBack.setVisibility(View.VISIBLE);

        manCheckBox = (CheckBox) findViewById(2131296412);
        womanCheckBox = (CheckBox) findViewById(2131296417);
        // Taps on the boxes are ignored, so their state changes only through the two onClick
        // methods, each of which sets one box true and the other false.
        manCheckBox.setClickable(false);
        womanCheckBox.setClickable(false);

        // The type defaults to 1, the only handled case; other values leave watchInfo null and set
        // no back listener.
        int type = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        Sex sex = Sex.Unknown;
        switch (type) {
            case 1:
                if (savedInstanceState != null) {
                    watchInfo = (WatchInfo)savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo)getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
                // Returning here also skips the code below that sets the boxes' initial state.
                if (watchInfo == null) {
                    return;
                }
                sex = watchInfo.getSex();

                imageViewBack.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Starts from Man and switches to Woman only when the man box is unchecked
                        // and the woman box is checked.
                        Sex sex = Sex.Man;
                        if (manCheckBox.isChecked()) {
                            sex = Sex.Man;
                        }
                        else if (womanCheckBox.isChecked()) {
                            sex = Sex.Woman;
                        }
                        watchInfo.setSex(sex);
                        saveWatchInfo(watchInfo);
                    }
                });
                break;
        }
        // Any value other than Woman, including Sex.Unknown, starts with the man box checked, so
        // one box is always checked after this.
        if (sex == Sex.Woman) {
            womanCheckBox.setChecked(true);
            manCheckBox.setChecked(false);
        }
        else {
            womanCheckBox.setChecked(false);
            manCheckBox.setChecked(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (watchInfo != null) {

            // Uses the same mapping as the back handler, so the restored object matches what the
            // screen shows.
            Sex sex = Sex.Man;
            if (manCheckBox.isChecked()) {
                sex = Sex.Man;
            }
            else if (womanCheckBox.isChecked()) {
                sex = Sex.Woman;
            }
            watchInfo.setSex(sex);

            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * Public with a single View parameter, the signature a layout's onClick attribute needs.
     */
    public void onClickLlSexMan(View v) {
        manCheckBox.setChecked(true);
        womanCheckBox.setChecked(false);
    }

    public void onClickLlSexWomen(View v) {
        manCheckBox.setChecked(false);
        womanCheckBox.setChecked(true);
    }

    /**
     * While the request is in the Getting state this shows or reuses the loading dialog. When it
     * finishes, it dismisses the dialog and either returns RESULT_OK with the watchInfo field or
     * shows the status code in an error dialog.
     */
    private void saveWatchInfo(final WatchInfo watchInfo) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifySexActivity.this, loadingDialog);
                }
                else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifySexActivity.this.watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ModifySexActivity.this, 2131755576, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }
}

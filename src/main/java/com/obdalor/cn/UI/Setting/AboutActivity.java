/*
 * Shows the about screen with its title and opens the software information screen when the
 * information row's handler runs.
 */
package com.obdalor.cn.UI.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;

/**
 * 关于页面
 */

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about);
        setTitleResId(R.string.title_about);
    }

    public void onClickLlInformation(View v) {
        startActivity(new Intent(this, InformationActivity.class));// 软件信息
    }
}

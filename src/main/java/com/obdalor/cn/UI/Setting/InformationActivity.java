/*
 * Sets the information screen's layout and title and keeps a reference to its WebView, without
 * loading any content into it.
 */
package com.obdalor.cn.UI.Setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;

public class InformationActivity extends BaseActivity {

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        setTitleResId(R.string.information);

        webView = (WebView) findViewById(R.id.webView);
    }
}

/*
 * Shows the information screen: sets its layout and toolbar title and keeps a reference to its
 * WebView.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.os.Bundle;
import android.webkit.WebView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class InformationActivity extends BaseActivity {
    private WebView webView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.information_activity);
        setToolbarTitle(R.string.information);

        webView = (WebView) findViewById(R.id.wv_information);
    }
}

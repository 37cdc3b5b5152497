/*
 * Displays the privacy terms in a WebView, choosing a Chinese or English page from the
 * application's isChinese flag. JavaScript is enabled and caching is disabled, so each visit
 * fetches the page again. Clicked links stay inside the WebView.
 */
package com.obdalor.cn.UI.Setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdalor.cn.R;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.UI.Base.BaseActivity;

public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        setTitleResId(R.string.privacy_clause_title);
        WebView webView = (WebView) findViewById(R.id.webView);
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the link here and returning true keeps navigation inside this
                    // WebView instead of opening another app.
                    view.loadUrl(url);
                    return true;
                }
            });
            // Only isChinese picks the page; every other locale gets the English version.
            if (WatchApplication.getInstance().isChinese()) {
                webView.loadUrl("https://oss.watchvendor.example/ota/H5/tqbb_clause.html");//中文
            } else {
                webView.loadUrl("http://www.watchvendor.example/watchproject/m30/L1en/clause.html");//英文
            }
        }
    }
}

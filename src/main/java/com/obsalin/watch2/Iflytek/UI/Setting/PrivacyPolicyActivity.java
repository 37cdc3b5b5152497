/*
 * Shows the privacy policy clause page in a WebView with JavaScript on and caching off. The URL
 * comes from the current product's clause URL; with no product, it is one of two built-in pages
 * chosen by whether the app's language is Chinese. Every link the page opens loads in the same
 * WebView.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

public class PrivacyPolicyActivity extends BaseActivity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy_activity);
        setToolbarTitle(R.string.privacy_policy);

        WebView webView = (WebView) findViewById(R.id.wv_privacy_policy);

        // If the layout has no WebView, nothing is set up or loaded.
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Unlike the help screen, there is no special case for tel: links; every URL
                    // loads in place.
                    view.loadUrl(url);
                    return true;
                }
            });
            ProductModel productModel = ProductManager.getCurrentProduct();
            // A current product's clause URL takes precedence over the language-based fallback
            // pages.
            if(productModel!=null){
                webView.loadUrl(productModel.getClauseUrl());
            }else {
                if (WatchApplication.getInstance().isChinese()) {
                    webView.loadUrl("http://www.vendor.example/watchproject/m30/L1/clause.html");
                }else{
                    webView.loadUrl("http://www.vendor.example/watchproject/m30/L1en/clause.html");
                }
            }
        }
    }
}

/*
 * Shows a help page in a WebView, using the current product model's help URL when a model exists
 * and a fixed default otherwise. Links stay inside the WebView, except tel: links, which are
 * handed to the system. Back first steps through the WebView history. A notice view is shown only
 * for certain product types.
 */
package com.obdalor.cn.UI.Setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;

public class HelpActivity extends BaseActivity {
    private TextView productNoticeView;
    /**
     * Used only when no current product model exists.
     */
    private String helpUrl = "http://www.watchvendor.example/watchproject/m30/L1/faq.html";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitleResId(R.string.help);

        WebView webView = (WebView) findViewById(R.id.webView);
        this.webView = webView;
        productNoticeView = (TextView) findViewById(R.id.productNotice);
        ProductModel productModel = ProductUtils.getCurrentProductModel();
        // A null model keeps the default URL; a non-null model always replaces it with whatever
        // getHelpUrl returns.
        if (productModel != null) {
            // 动态获取帮助页面
            helpUrl = productModel.getHelpUrl();
        }
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Opens tel: links with an ACTION_VIEW intent so a phone app handles them;
                    // every other link loads in this same WebView, and true stops the default
                    // handling.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }
            });
            webView.loadUrl(helpUrl);
            // 部分产品型号显示额外提示
            if (productModel != null && (productModel.getProductTypeMock().equals("F2") ||
                    productModel.getProductTypeMock().equals("Q1") || productModel.getProductTypeMock().equals("F3"))) {
                productNoticeView.setVisibility(View.VISIBLE);
            }else{
                productNoticeView.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Assigned in onCreate and read by onKeyDown to walk back through the page history.
     */
    WebView webView;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves back through web history; only when there is no history does the
        // default handling finish the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}

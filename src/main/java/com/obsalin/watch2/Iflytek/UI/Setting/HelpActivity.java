/*
 * Shows a help page in a WebView, using the current product's help URL when there is one and a
 * built-in URL otherwise. JavaScript and DOM storage are enabled and caching is off. Links load
 * inside the WebView, except tel: links, which are handed to another app. A note view is shown
 * only for product types F2, Q1 and F3. The Back key steps through web history before leaving the
 * screen.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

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
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

public class HelpActivity extends BaseActivity {
    WebView webView;
    private TextView psText;
    /**
     * Default page used when there is no current product.
     */
    private String helpUrl = "http://www.vendor.example/watchproject/m30/L1/faq.html";
    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_activity);
        setToolbarTitle(R.string.help);

        webView = (WebView) findViewById(R.id.wv_help);

        psText = (TextView)findViewById(R.id.ps_text);

        ProductModel productModel = ProductManager.getCurrentProduct();
        if(productModel != null){
            helpUrl = productModel.getHelpUrl();
        }
        // If the layout has no WebView, neither the page nor the note's visibility is set.
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // 在webView中响应电话请求
            webSettings.setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // tel: links open through ACTION_VIEW. Every other URL is loaded into this
                    // WebView, and returning true tells the WebView the load was handled here.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }


            });
            webView.loadUrl(helpUrl);

            // The note is hidden for every other product type and when there is no current
            // product.
            if(productModel != null && (productModel.getProductTypeMock().equals("F2")||productModel.getProductTypeMock().equals("Q1")||productModel.getProductTypeMock().equals("F3"))){
                psText.setVisibility(View.VISIBLE);
            }else{
                psText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only leaves the activity once the WebView has no page history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows the card charge page for the watch's SIM inside a WebView, building the page address from
 * the "imsi" intent extra. Links clicked in the page load in the same WebView with a Referer
 * header. Links using the weixin pay scheme are handed to an external app. The Back key walks back
 * through the page history before leaving the activity.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class CallChargeManagerActivity	extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_call_charge_activity);

		setTitleResId(R.string.get_current_call_charge);

		webView = (WebView) this.findViewById(R.id.webView);

		if (this.getIntent() != null) {
			imsi = this.getIntent().getStringExtra("imsi");
		}
		// The literal text "null" is turned into an empty string so it is not sent as the card id.
		if (imsi != null && imsi.equals("null")) {
			imsi = "";
		}

		if (webView != null) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setDomStorageEnabled(true);
			// 设置不用系统浏览器打开,直接显示在当前WebView
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					// 实现在微信内部打开微信支付页面
					if (url.startsWith("weixin://wap/pay?")) {
						// ACTION_VIEW goes to whichever app handles this scheme. If none is
						// installed, startActivity throws, and the catch shows a toast instead of
						// crashing.
						try {
							Intent weixin = new Intent();
							weixin.setAction(Intent.ACTION_VIEW);
							weixin.setData(Uri.parse(url));
							startActivity(weixin);
						} catch (Exception e2) {
							e2.printStackTrace();
							Toast.makeText(CallChargeManagerActivity.this, "需要安装微信app完成支付", Toast.LENGTH_SHORT).show();
						}
					} else {
						Map<String, String> header = new HashMap<String, String>();
						header.put("Referer", "http://iot.pukely.cn");
						webView.loadUrl(url, header);
					}
					// Returning true stops the WebView from loading the URL on its own, since both
					// branches already handle it.
					return true;
				}
			});

			// The imsi value is sent as the iccid query parameter, empty when the extra was
			// missing or "null".
			String url = String.format("http://iot.pukely.cn/wechat/card?appid=%s&iccid=%s",
				"YOUR_WECHAT_APP_ID", imsi);
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// 按下的如果是BACK，且网页可以后退
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private WebView webView;
	private String imsi = "";
}

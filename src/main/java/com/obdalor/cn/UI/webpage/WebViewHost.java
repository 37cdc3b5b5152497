package com.obdalor.cn.UI.webpage;

/**
 * 用于eventbus的载体， 用户切换当前watch后刷新webview
 */

public class WebViewHost {

}

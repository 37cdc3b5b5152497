/*
 * Hosts a web page for the current watch. When the view is created it asks BindPresenter for the
 * bind status, and the presenter's messages drive messageHandler: show loading, bind if unbound,
 * then load the page with the watch id, or show the error layout on any failure. Both the retry
 * button and a WebViewHost event on the event bus restart the status check. Back presses step back
 * through the web history, and attach and detach are reported to a host activity that implements
 * FragmentListener.
 */
package com.obdalor.cn.UI.webpage;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.smtt.utils.TbsLog;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用于将插件服务第三方包装的h5
 */

public class WebFragment extends BaseFragment implements BackPressHandler{
    private WebView webView;
    /**
     * Created in onCreate, so it exists before onCreateView starts the first status check.
     */
    private BindPresenter presenter;
    private ProgressBar progressBar = null;
    private LinearLayout errorLayout;
    private TextView retryButton;
    private boolean loaded = false;
    /**
     * Passed back into LoadingDialogHelper.show, which returns the dialog to keep, and dismissed
     * in hideLoading.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These calls change the host activity's window, so they affect the whole activity, not
        // only this fragment.
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Hardware-accelerated
        try {
            // Build.VERSION.SDK is a string; any parse or flag failure is swallowed, and the page
            // still opens.
            if (Integer.parseInt(Build.VERSION.SDK) >= 11)
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception ex) {
        }

        // messageHandler is a field initializer, so it already exists when onCreate runs.
        presenter = new BindPresenter(messageHandler);


    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        // Paired with unregister in onDestroyView, so events arrive only while the view exists.
        EventBus.getDefault().register(this);
        webView = (WebView) view.findViewById(R.id.tuling_webview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        errorLayout = (LinearLayout) view.findViewById(R.id.error_linear);
        retryButton = (TextView) view.findViewById(R.id.retry_button);
        initProgressBar();
        configureWebView();
        // Starts the flow in messageHandler; message 1 arrives first and shows the loading dialog.
        presenter.checkBindStatus();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.checkBindStatus();
            }
        });
        return view;
    }

    /**
     * Stops loading, clears the cache and hides the WebView without destroying it. In this class
     * only onPageFinished, for a URL containing '#', makes it visible again.
     */
    public void releaseWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.setVisibility(View.GONE);
        }
    }

    //拦截按键后退事件
    @Override
    public boolean handleBackPress(){
        // Returns false when the WebView took the press by going back one page, and true when
        // there is no history and the caller should handle it.
        if(webView != null && webView.canGoBack()){
            webView.goBack();
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities that don't implement FragmentListener are not notified.
        if(getActivity() instanceof  FragmentListener){
            ((FragmentListener) getActivity()).onFragmentAttached(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(getActivity() instanceof  FragmentListener){
            ((FragmentListener) getActivity()).onFragmentDetached(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void initProgressBar() {
        // A max of 100 matches the 0 to 100 values that onProgressChanged passes in.
        progressBar.setMax(100);
        if(getActivity() != null){
            Drawable drawable = getActivity().getResources().getDrawable(
                    R.drawable.color_progressbar);
            progressBar.setProgressDrawable(drawable);
        }
    }

    /**
     * Needs the WebView found in onCreateView. The storage paths are set only while an activity is
     * attached.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);// 设置允许访问文件数据

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);// 支持缩放
        // 设置内置的缩放控件。若为false，则该WebView不可缩放
        settings.setBuiltInZoomControls(true);
        // 设置此属性，可任意比例缩放。大视图模式
        settings.setUseWideViewPort(true);
        // 不支持多窗口
        settings.setSupportMultipleWindows(false);
        settings.setAppCacheEnabled(true);// 应用可以有缓存
        settings.setDomStorageEnabled(true);// 启用DOM存储
        settings.setJavaScriptEnabled(true);// 支持js
        settings.setGeolocationEnabled(true);// 启用地理定位
        settings.setAppCacheMaxSize(Long.MAX_VALUE);// 设置缓冲大小
        if(getActivity() != null){
            // Mode 0 is Context.MODE_PRIVATE, so the cache, database and geolocation data go into
            // app-private directories.
            settings.setAppCachePath(getActivity().getDir("appcache", 0).getPath());
            settings.setDatabasePath(getActivity().getDir("databases", 0).getPath());
            settings.setGeolocationDatabasePath(getActivity().getDir("geolocation",0).getPath());
        }

        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Pages always load from the network, whatever the app cache settings above allow.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //url中带#号时隐藏网络错误界面并显示网页
                if(url != null && url.contains("#")) {
                    errorLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // Any load error hides the WebView and shows the error layout. Retry restarts from
                // the bind-status check, not from the failing URL.
                showError();
                Log.e("error", "errorCode:" + errorCode + "  description:" + description + "  failingUrl:" + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Returning false lets the WebView load every navigated URL inside this fragment.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; a lower value such as 40 shows it filled to 40 of its max
                // of 100.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);// 加载完网页进度条消失
                } else {
                    progressBar.setVisibility(View.VISIBLE);// 开始加载网页时显示进度条
                    progressBar.setProgress(newProgress);// 设置进度值
                }
                super.onProgressChanged(view, newProgress);

            }
        });

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * presenter posts to it from worker threads.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Code 3 keeps the loading dialog up because a bind request follows and ends in 5, 6
            // or 7, each of which hides it.
            switch (msg.what) {
                case 2: //已绑定，加载网页
                    hideLoading();
                    //这里使用msg.obj对象来传递当前手表信息，请注意其id可能与AppManager.getInstance().getWatchManagerModel().getCurrentWatchId()返回的值不一样
                    //所以在下面应该使用msg.obj中的id来作为后续操作的值
                    WatchInfo boundWatch = (WatchInfo) msg.obj;
                    if (null != boundWatch) {
                        loadTulinUrl(boundWatch.getId());
                    }
                    break;
                case 3: //未绑定，请求绑定
                    WatchInfo watchInfo = (WatchInfo) msg.obj;
                    if (null != watchInfo) {
                        presenter.requestBindDevice(watchInfo.getId(), watchInfo.getName(), watchInfo.getHeadImageUrl());
                    }
                    break;
                case 4: //查询绑定状态失败
                    hideLoading();
                    showError();
                    break;
                case 5: //绑定成功
                    hideLoading();
                    String watchId = (String) msg.obj;
                    loadTulinUrl(watchId);
                    break;
                case 1: //显示加载框
                    showLoading();
                    break;
                case 6: //绑定不成功
                    hideLoading();
                    showError();
                    break;
                case 7: //绑定请求出错
                    hideLoading();
                    showError();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private void loadTulinUrl(String watchId) {
        // A mismatch with the current watch id is only logged; the page still loads for the given
        // id.
        if (!AppManager.getInstance().getWatchManagerModel().getCurrentWatchId().equals(watchId)) {
            Log.d("MQTTPresenter", "loadTulinUrl: currentWatchId==" + watchId);
        }
        Log.d("MQTTPresenter", "loadTulinUrl: watchId==" + watchId);
        //使用接口的域名、渠道apikey和手表的唯一标识来拼接url
        String url = String.format("http://iot-ai.tuling123.com/jump/app/source?apiKey=%s&uid=%s&client=android",
                "YOUR_TULING_API_KEY", watchId);
        // Only the loadUrl call itself is timed; the page goes on loading after it returns.
        long t1 = System.currentTimeMillis();
        if (null != url) {
            webView.loadUrl(url);
        }
        long t2 = System.currentTimeMillis();
        TbsLog.d("time-cost", "cost time: " + (t2 - t1));
        // Cookies are synced only while the activity is alive and not finishing, since
        // createInstance needs a context.
        if (getActivity() != null && !getActivity().isFinishing()) {
            CookieSyncManager.createInstance(getActivity());
            CookieSyncManager.getInstance().sync();
        }
    }

    public void showLoading(){
        if(getActivity() != null && !getActivity().isFinishing()){
            // Posting to the UI thread lets this be called from any thread; nothing happens once
            // the activity is gone or finishing.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The returned dialog replaces the field, so hideLoading dismisses the one now
                    // showing.
                    loadingDialog = LoadingDialogHelper.show(getActivity(), loadingDialog);
                }
            });
        }
    }

    public void hideLoading(){
        if(getActivity() != null && !getActivity().isFinishing()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogHelper.dismiss(loadingDialog);
                }
            });
        }
    }


    /**
     * Touches errorLayout directly, so onCreateView must have run first.
     */
    private void showError() {
        releaseWebView();
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebViewHost event) {
        Log.d("MQTTPresenter", "onEvent: DeviceIdChangeEvent");
        ProductModel productModel = ProductUtils.getCurrentProductModel();
        // Rechecks only when the current product uses this H5 page and the fragment is visible to
        // the user, so hidden pages send no requests.
        if(productModel != null && productModel.isTuringH5() && getUserVisibleHint()) {
            presenter.checkBindStatus();
        }
    }
}

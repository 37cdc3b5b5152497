/*
 * Checks that tab 1 shows the Turing H5 page for a newly bound watch whose product offers it. It
 * also checks that the watch is bound at Turing only when the status check finds it unbound. After
 * login, MainActivity is built and w1003 is bound through the model. The test then finds
 * HomeFragment4 among the activity's fragments and waits until its container holds a WebFragment.
 * It waits for the WebView to reach the watch's URL and reads the server's recorded calls to
 * bind_status and bind. A retry tap then repeats the status check, and the call counts show that
 * no second bind happens.
 */
package com.obdalor.cn.UI.webpage;

import static com.obdalor.cn.AppTestSupport.calls;
import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.HomeFragment4;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;


import standin.StandInServer;

/** Tab 1's Turing H5 page: the watch is bound at Turing (if it isn't yet) and its page loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class TuringWebPageTest {

    @Test
    public void tab1ShowsTheTuringPageOfAWatchWhoseProductHasIt() {
        // As the launcher does behind its gate, login, main screen (frames paused: tab 1 animates).
        Intent toMain = AppTestSupport.loginWithProducts();
        ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // The startup requests are answered before the bind, so their replies cannot be mixed with
        // the bind's.
        AppTestSupport.waitForReplies();

        // The free watch w1003 (product T1, turingH5) is bound and so becomes the current watch.
        AppManager.getInstance().getWatchManagerModel().bindWatch(new LongTimeoutRequest(), "862000000000003", "", "Max", "Dad");
        // Polls until the model reports w1003 as the current watch.
        waitFor(() -> "w1003".equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId()));
        HomeFragment4 tab1 = null;
        // The loop keeps the last HomeFragment4 found; if none exists, tab1 stays null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment4) tab1 = (HomeFragment4) f;
        }
        // The lambda below needs an effectively final variable, so tab1 is copied into container.
        HomeFragment4 container = tab1;
        // The WebFragment is added to the container later, so this polls for it instead of reading
        // it at once.
        waitFor(() -> container.getChildFragmentManager().findFragmentById(R.id.container) instanceof WebFragment);
        WebFragment page = (WebFragment) container.getChildFragmentManager().findFragmentById(R.id.container);
        // The page uses the Tencent X5 WebView class, not android.webkit.WebView.
        com.tencent.smtt.sdk.WebView web = page.getView().findViewById(R.id.tuling_webview);

        // Not bound at Turing yet: the status check, then the bind, then the page of the watch.
        String url = "http://iot-ai.tuling123.com/jump/app/source?apiKey=YOUR_TULING_API_KEY&uid=w1003&client=android";
        // The URL is set only once the bind_status and bind replies have come in.
        waitFor(() -> url.equals(web.getUrl()));
        assertEquals(url, web.getUrl());
        StandInServer.Call status = server.lastCall("/app-author/bind_status");
        assertEquals("w1003", status.params.get("uid"));
        assertEquals("w1003", status.params.get("deviceId"));
        StandInServer.Call bind = server.lastCall("/app-author/bind");
        assertEquals("w1003", bind.params.get("uid"));
        assertEquals("w1003", bind.params.get("deviceId"));
        assertEquals("Max", bind.params.get("name"));
        // At this point there is exactly one status check.
        assertEquals(1, calls("/app-author/bind_status"));

        // Retry checks again: the watch is bound now, so its page loads without a second bind.
        web.loadUrl("about:blank");
        // Loading about:blank first clears the URL, so the waitFor below passes only once the
        // retry has loaded the page again.
        page.getView().findViewById(R.id.retry_button).performClick();
        waitFor(() -> url.equals(web.getUrl()));
        assertEquals(url, web.getUrl());
        assertEquals(2, calls("/app-author/bind_status"));
        // The bind count stays at one after the second status check.
        assertEquals(1, calls("/app-author/bind"));
        AppTestSupport.waitForReplies(); // the app's own requests answered too
    }
}

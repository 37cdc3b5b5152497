package com.obdalor.cn.UI.NetworkCommunication;

import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Setting the watch's Wi-Fi over its own hotspot. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class HotspotWifiTest {

    @Test
    public void theWatchHotspotIsJoinedAndTheWifiEnteredReachesTheWatch() {
        Application app = RuntimeEnvironment.getApplication();
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = "watch-1002";
        hotspot.BSSID = "02:11:22:33:44:55";
        hotspot.capabilities = "[WPA2-PSK]";
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(hotspot));
        HotspotSetWifiActivity activity = Robolectric.buildActivity(HotspotSetWifiActivity.class).setup().get();
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppTestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_empty_wifi_list_hint).getVisibility()); // a hotspot is found
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the lone hotspot opens the form
        waitFor(activity::isConnected);

        ((EditText) activity.findViewById(R.id.edit_ssid)).setText("Home");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("pass1234");
        activity.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> server.lastCall("/api/setwifi") != null);
        assertEquals("Home", server.lastCall("/api/setwifi").params.get("ssid"));
        assertEquals("pass1234", server.lastCall("/api/setwifi").params.get("password"));
        assertEquals("1", server.lastCall("/api/setwifi").params.get("enable"));
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiOffOffersToTurnItOnAndOnceOnTheScanShows() {
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
        HotspotSetWifiActivity activity = Robolectric.buildActivity(HotspotSetWifiActivity.class).setup().get();
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_disabled).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_scan).getVisibility());

        activity.findViewById(R.id.btn_enable_wifi).performClick();
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        AppTestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_disabled).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_scan).getVisibility());
    }
}

/*
 * Two Robolectric tests of how the watch is brought online. The first feeds one 5 GHz scan result
 * to NetworkTypeActivity, checks that WatchApplication keeps it as a scan-results bean, and checks
 * that the two buttons start the sound-wave page and the hotspot page. The second starts the React
 * Native host, takes SoundWavesModule from the current React context and calls it the way script
 * code would. Its callbacks are collected into a thread-safe list that the test polls.
 */
package com.obdalor.cn.UI.NetworkCommunication;

import static com.obdalor.cn.AppTestSupport.server;
import static com.obdalor.cn.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.facebook.react.bridge.Callback;
import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.voice.RNPageActivity;
import com.obdalor.cn.UI.voice.ReactManagerHolder;
import com.obdalor.cn.UI.voice.SoundWavesModule;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Choosing how the watch goes online, sound-wave Wi-Fi through the RN host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class NetworkTypeAndSoundWavesTest {

    @Test
    public void theNetworkChoiceKeepsTheScannedWifiAndOpensSoundWavesOrHotspot() {
        Application app = RuntimeEnvironment.getApplication();
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.BSSID = "00:11:22:33:44:55";
        // 5180 MHz lies in the 5 GHz band, so the stored bean must report getIs5GHz as true.
        home.frequency = 5180;
        home.capabilities = "[WPA2-PSK]";
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(home));
        NetworkTypeActivity choice = Robolectric.buildActivity(NetworkTypeActivity.class).setup().get();
        choice.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppTestSupport.idle();
        // The scan result is kept on WatchApplication rather than on the activity, so it is still
        // there after this screen goes away.
        assertEquals("Home", WatchApplication.getInstance().getScanResultsBean().get(0).getSsid());
        assertEquals(true, WatchApplication.getInstance().getScanResultsBean().get(0).getIs5GHz());

        // The start-setting button leads to the React Native page and the hotspot button to
        // HotspotSetWifiActivity.
        choice.findViewById(R.id.btn_start_setting).performClick();
        assertEquals(RNPageActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
        choice.findViewById(R.id.btn_set_hotspot).performClick();
        assertEquals(HotspotSetWifiActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundWavesFetchTheToneForTheWifiEnteredAndOpenTheHotspotPage() {
        AppTestSupport.login();
        // ReactManagerHolder is initialised before RNPageActivity is built, because the module is
        // looked up through the holder's current React context.
        ReactManagerHolder.init(RuntimeEnvironment.getApplication());
        RNPageActivity page = Robolectric.buildActivity(RNPageActivity.class).setup().get();
        SoundWavesModule module = ReactManagerHolder.getReactManager().getCurrentReactContext()
                .getNativeModule(SoundWavesModule.class);
        // A CopyOnWriteArrayList lets the callbacks add entries from whatever thread runs them
        // while waitFor reads the list.
        List<String> results = new CopyOnWriteArrayList<>();
        Callback ok = args -> results.add("ok");
        Callback fail = args -> results.add("fail");
        // The name and password contain a space and an ampersand, so the checks below show both
        // reach the server's parameters unchanged.
        module.startNetWork("My Wifi&1", "pass word", ok, fail);
        waitFor(() -> !results.isEmpty());
        // Exactly one callback, the success one, must have run.
        assertEquals("[ok]", results.toString());
        assertEquals("My Wifi&1", server.lastCall("/v2/sinvoice.gz").params.get("wifiname"));
        assertEquals("pass word", server.lastCall("/v2/sinvoice.gz").params.get("wifipassword"));

        // pushToHotspot starts the hotspot page from the RN page activity.
        module.pushToHotspot();
        assertEquals(HotspotSetWifiActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}

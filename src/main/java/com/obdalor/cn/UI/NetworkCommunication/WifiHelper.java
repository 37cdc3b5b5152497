/*
 * Keeps the application context and its WifiManager for the helper's whole life. State queries go
 * straight to the system services. Scanning is split in two: startScan only requests a scan, and
 * getScanResultsFiltered reads whatever results the system last delivered. Joining builds a WPA
 * configuration, adds it, and enables it.
 */
package com.obdalor.cn.UI.NetworkCommunication;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps WifiManager for the Wi-Fi setup screens: connection state, scans and joining the watch's
 * hotspot.
 */
public class WifiHelper {
    private final Context context;
    private final WifiManager wifiManager;

    public WifiHelper(Context context) {
        // The application context is held, so the helper never keeps an Activity alive.
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /** True while the phone is connected to a Wi-Fi network. */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or missing Wi-Fi NetworkInfo counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public boolean isGpsEnabled(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /** Scan results without hidden networks, one per SSID (the strongest), in scan order. */
    public List<ScanResult> getScanResultsFiltered() {
        // LinkedHashMap keeps each SSID at its first position even when a stronger entry later
        // replaces its value.
        Map<String, ScanResult> bySsid = new LinkedHashMap<>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (TextUtils.isEmpty(result.SSID)) {
                    continue;
                }
                ScanResult known = bySsid.get(result.SSID);
                // The level is in dBm, so a higher value is stronger. For A at -70, B at -60 and A
                // at -50, the result is [A at -50, B at -60].
                if (known == null || result.level > known.level) {
                    bySsid.put(result.SSID, result);
                }
            }
        }
        return new ArrayList<>(bySsid.values());
    }

    /** Joins a WPA network; false when the system refuses the network or its enabling. */
    public boolean connectToWifi(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and passphrase wrapped in double quotes for
        // plain-text values.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 when the system rejects the configuration.
        if (networkId == -1) {
            return false;
        }
        // With attemptConnect set to true, the system tries to connect to this network and
        // disables the other configured ones.
        return wifiManager.enableNetwork(networkId, true);
    }
}

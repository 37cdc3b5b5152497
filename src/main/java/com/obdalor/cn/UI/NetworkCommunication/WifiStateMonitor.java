/*
 * Turns Wi-Fi system broadcasts into stored state plus RxJava signals. The constructor registers a
 * receiver for Wi-Fi state, scan results and network state. Each broadcast updates one field
 * through its setter, and the setter emits 0 on the matching PublishSubject so subscribers re-read
 * the field through its getter. Scan results are kept whole and also filtered into a device list
 * of entries whose SSID contains "watch-". unregisterReceiver must be called with the same Context
 * to stop the broadcasts.
 */
package com.obdalor.cn.UI.NetworkCommunication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiStateMonitor {
    WifiStateReceiver receiver;
    private WifiHelper wifiHelper;
    private rx.subjects.PublishSubject<Integer> wifiStateSubject = rx.subjects.PublishSubject.create();
    private rx.subjects.PublishSubject<Integer> scanResultsSubject = rx.subjects.PublishSubject.create();
    private NetworkInfo.State networkState;
    private rx.subjects.PublishSubject<Integer> networkStateSubject = rx.subjects.PublishSubject.create();
    /**
     * Scan results are republished only when their count differs from this, so a new scan with 5
     * entries after one with 5 emits nothing, even if the networks changed.
     */
    int lastScanCount;//上次扫描结果大小
    private List<ScanResult> allWifiList = new ArrayList<>();
    /**
     * BSSID from the latest NETWORK_STATE_CHANGED broadcast, compared in isSameWifi.
     */
    private String connectedBssid;

    //只包含了watch-设备
    private List<ScanResult> watchWifiList = new ArrayList<>();
    /**
     * Stays UNKNOWN until the first WIFI_STATE_CHANGED broadcast arrives.
     */
    private int wifiState = WifiManager.WIFI_STATE_UNKNOWN;

    public WifiStateMonitor(Context context) {
        wifiHelper = new WifiHelper(context);
        registerReceiver(context);
    }

    public void registerReceiver(Context context) {
        receiver = new WifiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered without a Handler, so onReceive, and with it every subject emission, runs on
        // the main thread.
        context.registerReceiver(receiver, intentFilter);
    }

    public void unregisterReceiver(Context context) {

        // After this, getScanResults and getWatchWifiList return null until setScanResults runs
        // again.
        if (allWifiList != null) {
            allWifiList.clear();
            allWifiList = null;
        }
        if (watchWifiList != null) {
            watchWifiList.clear();
            watchWifiList = null;
        }
        if (receiver != null) {
            Log.d("HotspotSetWifiActivity", "unregisterWifiListenerReceiver: 注销广播");
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered; setting receiver to null makes a second call skip this step.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public boolean isSameWifi(String connectedBssid) {
        // Returns false when either BSSID is null or empty; otherwise it is an exact,
        // case-sensitive string match.
        if (!TextUtils.isEmpty(this.connectedBssid) && !TextUtils.isEmpty(connectedBssid)) {
            if (this.connectedBssid.equals(connectedBssid)) {
                Log.d("HotspotSetWifiActivity", "isTheSameWifiInfo: true");
                return true;
            }
            Log.d("HotspotSetWifiActivity", "isTheSameWifiInfo: true");
        }
        return false;
    }

    public int getWifiState2() {
        return wifiState;
    }

    public void setWifiState(int wifiState) {
        this.wifiState = wifiState;
        // The 0 is only a signal; subscribers read the value back through getWifiState2.
        wifiStateSubject.onNext(0);
    }

    public List<ScanResult> getScanResults() {
        return allWifiList;
    }

    public void setScanResults(List<ScanResult> scanResults) {
        // scanResults must be non-null. When the device list exists it is refilled in place rather
        // than replaced, so adapters holding it see the new entries.
        this.allWifiList = scanResults;
        if (watchWifiList == null) {
            watchWifiList = new ArrayList<>();
        } else {
            watchWifiList.clear();
        }

        for (int i = 0; i < scanResults.size(); i++) {
            Log.d("HotspotSetWifiActivity", "setAllWifiList: allWifiList==" + scanResults.get(i));
            // The match is a case-sensitive substring test anywhere in the SSID.
            if (scanResults.get(i).SSID.contains("watch-")) {
                watchWifiList.add(scanResults.get(i));
            }
        }
        setWatchWifiList(watchWifiList);
        // Subscribers are signalled only after both lists are updated, so they never read a
        // half-built device list.
        scanResultsSubject.onNext(0);
    }

    public WifiHelper getWifiHelper() {
        return wifiHelper;
    }

    public rx.subjects.PublishSubject<Integer> getWifiStateSubject() {
        return wifiStateSubject;
    }

    public rx.subjects.PublishSubject<Integer> getScanResultsSubject() {
        return scanResultsSubject;
    }

    public List<ScanResult> getWatchWifiList() {
        return watchWifiList;
    }

    public void setWatchWifiList(List<ScanResult> watchWifiList) {
        this.watchWifiList = watchWifiList;
    }

    public NetworkInfo.State getNetworkState() {
        return networkState;
    }

    public void setNetworkState(NetworkInfo.State networkState) {
        this.networkState = networkState;
        networkStateSubject.onNext(0);
    }

    public rx.subjects.PublishSubject<Integer> getNetworkStateSubject() {
        return networkStateSubject;
    }

    class WifiStateReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // The state is read from WifiManager when the broadcast arrives, not from the
                // intent's extra.
                int wifiState = wifiHelper.getWifiManager().getWifiState();
                String wifiStateText;
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiStateText = "Wifi ON,Discovering...";
                        break;
                    default:
                        wifiStateText = "Wifi state Unknown";
                        break;
                }
                Log.d("HotspotSetWifiActivity", "onReceive: wifiStateText==" + wifiStateText);
                setWifiState(wifiState);
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                if (allWifiList == null) {
                    allWifiList = new ArrayList<>();
                } else {
                    allWifiList.clear();
                }
                // The filtered results replace allWifiList; the branch above only ensures a list
                // existed and empties the previous one.
                allWifiList = wifiHelper.getScanResultsFiltered();
                // Null results are ignored. lastScanCount is updated after publishing, so the next
                // scan is compared with this one's size.
                if (allWifiList != null && allWifiList.size() != lastScanCount) {
                    setScanResults(allWifiList);
                    lastScanCount = allWifiList.size();
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // The BSSID is stored for every network-state broadcast, even when networkInfo is
                // null, and may itself be null.
                connectedBssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                if (networkInfo != null) {
                    // The text is built only for the log; setNetworkState stores the raw state and
                    // signals subscribers.
                    NetworkInfo.State state = networkInfo.getState();
                    String networkStateText;
                    switch (state) {
                        case CONNECTING:
                            networkStateText = connectedBssid + "wifi连接中";
                            break;
                        case CONNECTED:
                            networkStateText = connectedBssid + "wifi已连接";
                            break;
                        case DISCONNECTING:
                            networkStateText = connectedBssid + "wifi正在断开";
                            break;
                        case DISCONNECTED:
                            networkStateText = connectedBssid + "wifi已断开";
                            break;
                        default:
                            networkStateText = connectedBssid + "wifi状态未知";
                            break;
                    }
                    Log.d("HotspotSetWifiActivity", "onReceive: networkState==" + networkStateText);
                    setNetworkState(state);
                }
            }
        }
    }
}

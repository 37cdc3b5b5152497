/*
 * Hosts the React Native screen and supplies it with nearby Wi-Fi networks. onCreate registers the
 * activity with the application object, registers a receiver for scan results and notes the
 * connected SSID. It then mounts the React root view and starts a scan; on API 23 and above it
 * first requires location services to be on. Each scan-results broadcast is turned into
 * ScanResultBean entries and stored on the application object, where SoundWavesModule.getWifilist
 * reads it. Lifecycle calls are forwarded to the shared ReactInstanceManager, and onDestroy undoes
 * the mounting and the receiver registration.
 */
package com.obsalin.watch2.Iflytek.UI.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.UI.NetworkCommunication.WifiHelper2;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class RNPageActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {
    /**
     * Registered in onCreate and unregistered in onDestroy; each delivery replaces the stored scan
     * list.
     */
    WifiScanReceiver scanReceiver;
    private WifiHelper2 wifiHelper;
    private ReactRootView reactRootView;
    private ReactInstanceManager reactInstanceManager;
    /**
     * SSID of the network connected at creation, with its quotes removed so it can be compared
     * with ScanResult.SSID. It stays empty when Wi-Fi is not connected, and then no result is
     * moved to the front.
     */
    String currentSsid = "";
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WatchApplication.getInstance().addRNActivity(this);

        scanReceiver = new WifiScanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(scanReceiver, filter);
        wifiHelper = new WifiHelper2(RNPageActivity.this);

        if (wifiHelper.isWifiConnected()){
            // getSSID wraps the name in double quotes, so "Home" with quotes becomes Home here.
            currentSsid = wifiHelper.getConnectionInfo().getSSID().replace("\"","");
        }
        // Starts the JS app registered under this name with no initial props, using the instance
        // manager that VoiceAssistant holds.
        if (reactRootView == null){
            reactRootView = new ReactRootView(this);
            reactInstanceManager = VoiceAssistant.getReactInstanceManager();
            reactRootView.startReactApplication(reactInstanceManager,"taoqibeibei_RN",null);
        }
        setContentView(reactRootView);
        // Runs after the receiver is registered, so the first results broadcast is caught.
        checkLocationAndScan();
    }

    /**
     * React Native calls this when the JS side does not handle a back press; it falls back to the
     * normal activity behaviour.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        super.onPause();
         if (reactInstanceManager != null){
             reactInstanceManager.onHostPause(this);
         }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reactInstanceManager != null){
            reactInstanceManager.onHostResume(this,this);
        }
        // Records this activity as the foreground one; SoundWavesModule opens native screens only
        // when that record is an RNPageActivity.
        WatchApplication.getInstance().setForegroundShowActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to React first; without an instance manager the activity handles them
        // directly.
        if (reactInstanceManager != null){
            reactInstanceManager.onBackPressed();
        }else {
            super.onBackPressed();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onDestroy() {
        // Releases what onCreate set up: the React host, the mounted app and the scan receiver.
        super.onDestroy();
        if (reactInstanceManager != null){
            reactInstanceManager.onHostDestroy(this);
        }
        if (reactRootView != null){
            reactRootView.unmountReactApplication();
        }
        if (scanReceiver != null){
            unregisterReceiver(scanReceiver);
        }
    }

    /**
     * From API 23 a scan starts only when location services are on. Otherwise a dialog offers the
     * location settings screen under request code 101; cancelling starts no scan.
     */
    public void checkLocationAndScan(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (WifiHelper2.isLocationEnabled(RNPageActivity.this)) {
                wifiHelper.startScan();
            } else {
                new CommonDialog.AlertDialogBuilder(RNPageActivity.this)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.gpsNotifyMsg)
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 101);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }else {
            wifiHelper.startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the settings screen runs the check again, so the dialog reappears if
        // location is still off.
        if (requestCode == 101) {
            checkLocationAndScan();
        }
    }

    class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Each delivery with this action rebuilds the whole list; an empty scan leaves the
            // stored list untouched.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                List<ScanResult> scanWifiResult = wifiHelper.getScanResults();
                if (scanWifiResult.size()>0){
                    Log.d("RNPageActivity", "onReceive: scanWifiResult.size()=="+scanWifiResult.size());
                    List<ScanResultBean> scanResultsBeanList = new ArrayList<>();
                    for (int i = 0; i < scanWifiResult.size(); i++) {
                        ScanResult scanResult = scanWifiResult.get(i);
                        ScanResultBean scanResultBean = new ScanResultBean();
                        scanResultBean.setSsid(scanResult.SSID);
                        scanResultBean.setBssid(scanResult.BSSID);
                        scanResultBean.setLevel(String.valueOf(scanResult.level));
                        String frequency = String.valueOf(scanResult.frequency);
                        // The first digit of the frequency in MHz picks the band. For example,
                        // 5180 gives "5" and is marked 5 GHz, while 2412 gives "2" and is not.
                        String substring = frequency.substring(0, 1);
                        if (substring.equals("5")) {
                            scanResultBean.set5GHz(true);
                        } else {
                            scanResultBean.set5GHz(false);
                        }
                        scanResultBean.setCapabilities(scanResult.capabilities);
                        // the currently connected network goes first
                        if (currentSsid.equals(scanResult.SSID)){
                            // Inserting at index 0 puts the connected network first; the other
                            // networks keep their scan order.
                            scanResultsBeanList.add(0,scanResultBean);
                        }else {
                            scanResultsBeanList.add(scanResultBean);
                        }
                    }
                    // Replaces the list on the application object that getWifilist reads.
                    WatchApplication.getInstance().setScanResultsBean(scanResultsBeanList);
                }
            }
        }
    }

}

/*
 * Lets the user pick a network setup method: one button opens RNPageActivity and the other opens
 * HotspotSetWifiActivity. Meanwhile it records the currently connected SSID and starts a WiFi scan
 * on each resume. A receiver, registered from onCreate until onDestroy, converts each batch of
 * scan results into ScanResultBean objects and stores the list in the WatchApplication instance,
 * with the connected network first. RnBridge is initialised at the end of onCreate.
 */
package com.obsalin.watch2.Iflytek.UI.NetworkCommunication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.voice.RNPageActivity;
import com.obsalin.watch2.Iflytek.UI.voice.RnBridge;
import com.obsalin.watch2.Iflytek.UI.voice.ScanResultBean;

import java.util.ArrayList;
import java.util.List;

public class NetworkTypeActivity extends BaseActivity {
    private Button acousticTypeButton;
    private Button hotspotTypeButton;
    /**
     * Registered in onCreate and unregistered in onDestroy, so scan results are handled only while
     * this activity exists.
     */
    NetworkTypeActivity.ScanResultReceiver scanReceiver;
    private WifiHelper2 wifiScanner;
    /**
     * Quote-stripped SSID of the network connected when the activity was created, used to move
     * that network to the front of the list. It is not updated afterwards.
     */
    String connectedSsid = "";
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_type);
        setToolbarTitle(R.string.network_conifig);
        scanReceiver = new NetworkTypeActivity.ScanResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(scanReceiver, intentFilter);
        wifiScanner = new WifiHelper2(this);
        if(wifiScanner.isWifiConnected()){
            connectedSsid= wifiScanner.getConnectionInfo().getSSID().replace("\"", "");
        }

         acousticTypeButton = (Button) findViewById(R.id.btn_acoustic_type);
         hotspotTypeButton = (Button) findViewById(R.id.btn_hotspot_type);

        acousticTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NetworkTypeActivity.this, RNPageActivity.class);
                startActivity(intent);
            }
        });

        hotspotTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NetworkTypeActivity.this, HotspotSetWifiActivity.class);
                startActivity(intent);
            }
        });

        RnBridge.init(NetworkTypeActivity.this, "taoqibeibei_RN");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning on each resume refreshes the stored list after returning from the setup screens
        // or from the settings screen.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scanReceiver);
    }

    /**
     * On Android M and above, the scan starts only when location services are on. Otherwise a
     * dialog offers location settings with request code 101, and onActivityResult answers that
     * code by running this check again. Below M the scan starts straight away.
     */
    public void refreshUserInfo() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(wifiScanner.isLocationEnabled(this)){
                wifiScanner.startScan();
            }else{
                new CommonDialog.AlertDialogBuilder(this)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.gpsNotifyMsg)
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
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
        }else{
            wifiScanner.startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            refreshUserInfo();
        }
    }
    class ScanResultReceiver extends BroadcastReceiver {



        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles only the scan-results broadcast named in the filter. An empty result list
            // leaves the previously stored list in place.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> scanWifiResult = wifiScanner.getScanResults();
                if (scanWifiResult.size() > 0) {
                    ScanResult scanResult;
                    Log.d(logTag, "onReceive: scanWifiResult.size()" + "==" + scanWifiResult.size());
                    List<ScanResultBean> results =new ArrayList<>();
                    for (int i = 0; i < scanWifiResult.size(); i++) {
                        scanResult = scanWifiResult.get(i);
                        ScanResultBean scanResultBean =new ScanResultBean();
                        scanResultBean.setSsid(scanResult.SSID);
                        scanResultBean.setBssid(scanResult.BSSID);
                        // The signal level is stored as a string.
                        scanResultBean.setLevel(String.valueOf(scanResult.level));
                        String frequency = String.valueOf(scanResult.frequency);
                        frequency.substring(0,1);
                        // A network counts as 5G when its frequency in MHz starts with the digit
                        // 5. For example, 5180 gives true and 2437 gives false.
                        boolean isDualBand =  frequency.substring(0,1).equals("5");
                        scanResultBean.setIs5G(isDualBand);
                        scanResultBean.setCapabilities(scanResult.capabilities);
                        // the currently connected network goes first
                        if (connectedSsid.equals(scanResult.SSID)) {
                            // Inserting at index 0 keeps it first even if it appears late in the
                            // scan. If several entries share that SSID, the last one seen ends up
                            // first.
                            results.add(0,scanResultBean );
                        } else {
                            results.add(scanResultBean);
                        }


                    }
                    // The new list replaces whatever the application instance held before.
                    WatchApplication.getInstance().setScanResultsBean(results);
                }
            }
        }
    }

}

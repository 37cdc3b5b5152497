/*
 * Hosts the shared React Native screen and supplies it with Wi-Fi scan results. onCreate registers
 * a scan receiver and notes the SSID of the current connection. It then mounts the
 * "taoqibeibei_RN" app on the manager from ReactManagerHolder and asks for a scan, which on API 23
 * and newer first requires location to be switched on. Each scan-results broadcast is turned into
 * WifiScanBean entries, with the connected network first, and stored in WatchApplication, where
 * SoundWavesModule.getWifilist reads them. Lifecycle and back-button events are passed on to the
 * React manager.
 */
package com.obdalor.cn.UI.voice;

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
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.NetworkCommunication.WifiHelper;
import com.obdalor.cn.UI.Shared.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class RNPageActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {

    private ReactRootView reactRootView;
    private ReactInstanceManager reactInstanceManager;
    private WifiHelper wifiHelper;
    ScanResultReceiver scanReceiver;
    /**
     * SSID of the network connected at creation, without the quotes that WifiInfo.getSSID wraps
     * around it. It stays empty when there is no connection; the receiver uses it to put that
     * network first.
     */
    String currentSsid = "";

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WatchApplication.getInstance().addRNActivity(this);
        scanReceiver = new ScanResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before any scan is requested, so the first results broadcast
        // is not missed; onDestroy unregisters it.
        registerReceiver(scanReceiver, intentFilter);
        wifiHelper = new WifiHelper(this);

        if (wifiHelper.isNetworkConnected()) {
            currentSsid = wifiHelper.getConnectionInfo().getSSID().replace("\"", "");
        }
        if (reactRootView == null) {
            reactRootView = new ReactRootView(this);
            reactInstanceManager = ReactManagerHolder.getReactManager();
            reactRootView.startReactApplication(reactInstanceManager, "taoqibeibei_RN", null);
        }
        setContentView(reactRootView);
        checkLocationPermission();
    }

    /**
     * React Native calls this when the JavaScript side does not handle a back press, which falls
     * through to the normal activity back behaviour.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (reactInstanceManager != null) {
            // 重新退回到前台时
            reactInstanceManager.onHostResume(this, this);
        }
        WatchApplication.getInstance().setForegroundShowActivity(this);
    }


    /**
     * Back presses go to React first, which either handles them in JavaScript or calls
     * invokeDefaultOnBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (reactInstanceManager != null) {
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy(this);
        }
        if (null != reactRootView) {
            reactRootView.unmountReactApplication();
        }
        if (scanReceiver != null) unregisterReceiver(scanReceiver);
    }

    /**
     * On API 23 and newer a scan starts only if location is on. Otherwise a dialog offers the
     * location settings screen under request code 101, and onActivityResult runs this check again
     * on return, so the user is asked again if location is still off. Cancel closes the dialog
     * without scanning. Older versions scan straight away.
     */
    public void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (wifiHelper.isGpsEnabled(this)) {
                wifiHelper.startScan();
            } else {
                new CustomDialog.Builder(this)
                        .setTitle(R.string.common_prompt_message)
                        .setMessage(R.string.watch_wifi_locationrequired)
                        .setPositiveButton(R.string.watch_gotoposition,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(intent, 101);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.common_btn_cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).show();
            }
        } else {
            wifiHelper.startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            // 判断是否打开了定位开关
            checkLocationPermission();
        }
    }


    /**
     * Runs on each scan-results broadcast. Results become beans in scan order, except that any
     * result whose SSID matches the one saved in onCreate is inserted at index 0; with several
     * matches, the last one seen ends up first. An empty filtered list stores nothing, so
     * WatchApplication keeps its previous list.
     */
    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> wifiScanResult = wifiHelper.getScanResultsFiltered();
                if (wifiScanResult.size() > 0) {
                    Log.d("RNPageActivity", "onReceive: scanWifiResult.size()==" + wifiScanResult.size());
                    List<WifiScanBean> scanResultsBeanList = new ArrayList<>();
                    for (int i = 0; i < wifiScanResult.size(); i++) {
                        ScanResult wifiDevice = wifiScanResult.get(i);
                        WifiScanBean scanBean = new WifiScanBean();
                        scanBean.setSsid(wifiDevice.SSID);
                        scanBean.setBssid(wifiDevice.BSSID);
                        scanBean.setLevel(String.valueOf(wifiDevice.level));
                        // The band is judged by the first digit of the frequency in MHz: 5180
                        // gives "5", so 5 GHz, while 2412 gives "2", so not.
                        boolean is5GHz = false;
                        String frequency = String.valueOf(wifiDevice.frequency);
                        frequency.substring(0, 1);
                        if (frequency.substring(0, 1).equals("5")) {
                            is5GHz = true;
                        }
                        scanBean.setIs5GHz(is5GHz);
                        scanBean.setCapabilities(wifiDevice.capabilities);
                        if (currentSsid.equals(wifiDevice.SSID)) {
                            scanResultsBeanList.add(0, scanBean);
                        } else {
                            scanResultsBeanList.add(scanBean);
                        }
                    }
                    WatchApplication.getInstance().setScanResultsBean(scanResultsBeanList);
                }

            }
        }
    }


}

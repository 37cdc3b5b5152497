/*
 * Lets the user choose between a React Native settings page and the hotspot Wi-Fi setup while
 * Wi-Fi is scanned in the background. onCreate records the connected SSID, registers a
 * scan-results receiver and preloads a React Native bundle. Each onResume checks location and
 * starts a scan. When results arrive, the receiver turns each ScanResult into a WifiScanBean, puts
 * the connected network first and hands the list to the application object.
 */
package com.obdalor.cn.UI.NetworkCommunication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.voice.ReactInstanceCache;
import com.obdalor.cn.UI.voice.RNPageActivity;
import com.obdalor.cn.UI.voice.WifiScanBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择网络设置方式：RN设置页面或者手机热点设置
 */
public class NetworkTypeActivity extends BaseActivity {

    private Button rnButton;
    private Button hotspotButton;
    private WifiHelper wifiHelper;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole activity.
     */
    ScanResultReceiver scanResultReceiver;

    // 已经连接的ssid
    String connectedSsid = "";

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_network_type);
        setTitleResId(R.string.network_type_title);
        scanResultReceiver = new ScanResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(scanResultReceiver, intentFilter);
        wifiHelper = new WifiHelper(this);
        boolean isNetworkConnected = wifiHelper.isNetworkConnected();
        if (isNetworkConnected) {
            WifiInfo connectionInfo = wifiHelper.getConnectionInfo();
            // Quotes are stripped so this compares equal to the raw SSID in scan results. It stays
            // empty when there is no connection.
            this.connectedSsid = connectionInfo.getSSID().replace("\"", "");
        }
        rnButton = findViewById(R.id.btn_start_setting);
        hotspotButton = findViewById(R.id.btn_set_hotspot);
        rnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(NetworkTypeActivity.this, RNPageActivity.class);
                startActivity(intent);
            }
        });
        hotspotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NetworkTypeActivity.this, HotspotSetWifiActivity.class);
                startActivity(intent);
            }
        });
        // Loaded at creation, before either button is pressed.
        ReactInstanceCache.loadBundle(this, "taoqibeibei_RN");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the scan list is refreshed each time the
        // activity resumes.
        checkLocationAndScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scanResultReceiver);
    }

    /**
     * Same location gating as the hotspot screen, but here a scan starts without checking that
     * Wi-Fi is on. Request code 101 ties the settings screen back to onActivityResult.
     */
    public void checkLocationAndScan() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (wifiHelper.isGpsEnabled(this)) {
                wifiHelper.startScan();
            } else {
                new CustomDialog.Builder(this)
                        .setTitle(R.string.dialog_border_tips_title)
                        .setMessage(R.string.msg_location_service)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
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
                        }).show();
            }
        } else {
            wifiHelper.startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 打开手机的位置信息
        if (requestCode == 101) {
            checkLocationAndScan();
        }
    }


    /**
     * 接受扫描结果的广播类
     */
    class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                // When the filtered list is empty, the list held by the application is left as it
                // was.
                List<ScanResult> scanWifiResult = wifiHelper.getScanResultsFiltered();
                if (scanWifiResult.size() > 0) {
                    Log.d(logTag, "onReceive: scanWifiResult.size()==" + scanWifiResult.size());
                    final List<WifiScanBean> scanBeans = new ArrayList<>();
                    for (int i = 0; i < scanWifiResult.size(); i++) {
                        ScanResult result = scanWifiResult.get(i);
                        WifiScanBean bean = new WifiScanBean();
                        bean.setSsid(result.SSID);
                        bean.setBssid(result.BSSID);
                        // Signal level is stored as text, so -55 becomes "-55".
                        bean.setLevel(String.valueOf(result.level));
                        String frequency = String.valueOf(result.frequency);
                        // The band is judged from the first digit of the frequency in MHz: 5180
                        // gives "5" and is marked 5 GHz, while 2412 gives "2" and is not.
                        String substring = frequency.substring(0, 1);
                        boolean is5G = false;
                        substring = frequency.substring(0, 1);
                        if ("5".equals(substring)) {
                            is5G = true;
                        }
                        bean.setIs5GHz(is5G);
                        bean.setCapabilities(result.capabilities);
                        // 已连接的wifi排在最前面
                        if (connectedSsid.equals(result.SSID)) {
                           scanBeans.add(0,bean);
                        } else {
                            scanBeans.add(bean);
                        }
                    }
                    // Replaces the list held by the application singleton with the list built
                    // fresh for this broadcast.
                    WatchApplication.getInstance().setScanResultsBean(scanBeans);
                }
            }
        }
    }
}

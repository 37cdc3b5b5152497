/*
 * Runs the hotspot Wi-Fi setup flow by swapping a scan fragment and a config fragment in one
 * container. On creation it compares the live Wi-Fi connection with the SSID and network id
 * remembered in private preferences. On a match it opens the config view for that SSID; otherwise
 * it opens the scan list. It then checks location and starts a scan. The selected SSID, selected
 * ScanResult and connected flag are shared state that the public getters, setters, selectWifi and
 * connectToSelectedWifi read and write. The state monitor built in onCreate is unregistered in
 * onDestroy.
 */
package com.obdalor.cn.UI.NetworkCommunication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;

public class HotspotSetWifiActivity extends BaseActivity {

    // 成功连接wifi了
    private boolean connected;
    /**
     * Set only by createFragment when the fragment is first added, so it stays null until that
     * fragment has been shown once.
     */
    private WifiScanFragment scanFragment;
    private WifiConfigFragment setWifiFragment;
    /**
     * Starts empty and is filled from the live connection in showSetWifi or from a ScanResult in
     * selectWifi.
     */
    String selectedSsid = "";
    // 在ScanFragment选择的 wifi的scanResult
    private ScanResult selectedResult;
    /**
     * Taken from wifiService in onCreate, so scans and connection queries go through the monitor's
     * helper.
     */
    private WifiHelper wifiHelper;


    /**
     * Built in onCreate with this activity and released in onDestroy through the same activity.
     */
    WifiStateMonitor wifiService;
    // 自己的Preferences的name
    private String prefsName = "wifi_connect_preferences";
    // 存储wifi连接信息的preferences
    SharedPreferences prefs;

    public  String getSelectedSsid() {
        return this.selectedSsid;
    }

    public void setSelectedSsid(String ssid) {
        this.selectedSsid = ssid;
    }
    public ScanResult getSelectedResult() {
        return selectedResult;
    }

    public void setSelectedResult(ScanResult selectedResult) {
        this.selectedResult = selectedResult;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public WifiStateMonitor getWifiService() {
        return wifiService;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_set_wifi);
        // 设置标题
        setTitleResId(R.string.activity_title_hotspot_set_wifi);
        wifiService = new WifiStateMonitor(this);
        // Keys read here are SSID (string, default empty) and networkId (int, default 0), both
        // written by selectWifi.
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        wifiHelper = wifiService.getWifiHelper();
        // 如果wifi已连接，获取已经连接的ssid
        boolean isNetworkConnected = wifiHelper.isNetworkConnected();
        if (isNetworkConnected) {
            // Android returns a UTF-8 SSID wrapped in double quotes, so the quotes are stripped
            // before comparing with saved and scanned SSIDs.
            String connectedSSID = wifiHelper.getConnectionInfo().getSSID().replace("\"", "");
            String bssid = wifiHelper.getConnectionInfo().getBSSID();
            String savedSSID = prefs.getString("SSID", "");
            int networkId = prefs.getInt("networkId", 0);
            // 判断存储的ssid与连接的ssid一样，那就显示他们的设置信息
            if (connectedSSID.equals(savedSSID) && wifiHelper.getConnectionInfo().getNetworkId() == networkId) {
                showSetWifi(true, connectedSSID);
            } else {
                showScanFragment(true);
            }
        } else {
            showScanFragment(true);
        }
        // Runs after a fragment is chosen, so a scan can start whichever view is showing.
        checkLocationAndScan();
    }


    /**
     * On API 23 and up, scan results need location enabled, so a scan starts only when GPS and
     * Wi-Fi are both on. Otherwise a dialog offers the location settings screen, and returning
     * from it retries this method. Below 23, only Wi-Fi must be on.
     */
    public void checkLocationAndScan() {
        // 显示一个小型的提示框，提醒用户开启定位信息，如果同意，就开启android 定位界面，否则直接关闭弹框。
        if (Build.VERSION.SDK_INT >= 23) {
            if (wifiHelper.isGpsEnabled(this)) {
                if (wifiHelper.isWifiEnabled()) {
                    wifiHelper.startScan();
                }
            } else {
                new CustomDialog.Builder(this)
                        .setTitle(R.string.dialog_border_tips_title)
                        .setMessage(R.string.msg_location_service)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Request code 10 is what onActivityResult matches to run the
                                // check again, whatever the result code.
                                startActivityForResult(intent, 10);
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
            if (wifiHelper.isWifiEnabled()) {
                wifiHelper.startScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 打开手机的位置信息
        if (requestCode == 10) {
            checkLocationAndScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("HotspotSetWifiActivity", "onDestroy: ");
        // Clears the flag and unregisters the monitor through the same activity it was built with
        // in onCreate.
        setConnected(false);
        wifiService.unregisterReceiver(this);
    }


    /**
     * Opens the config view for an SSID that is already connected. It stores the SSID, sets
     * connected true and hides the scan list first. With show false it only hides the config
     * fragment, and does nothing if that fragment was never added.
     */
    public void showSetWifi(boolean show, String selectedSsid) {
        if (show) {
            setSelectedSsid(selectedSsid);
            this.setConnected(true);
            showScanFragment(false);
        }
        switchFragment("tag_set_wifi_fragment", show, true);
    }


    /**
     * Same switch for a scanned network not yet joined, so connected is set false and the
     * ScanResult is stored instead of the SSID.
     */
    public void showSetWifi(boolean show, ScanResult result) {
        if (show) {
            setSelectedResult(result);
            this.setConnected(false);
            showScanFragment(false);
        }
        switchFragment("tag_set_wifi_fragment", show, true);
    }

    /**
     * Showing the scan list first hides the config view. The nested calls both pass false, so
     * showSetWifi and showScanFragment recurse into each other at most one level.
     */
    public void showScanFragment(boolean show) {
        if (show) {
            showSetWifi(false, "");
        }
        switchFragment("tag_wifi_hotspot_scan_fragment", show, true);
    }

    /**
     * Adds the fragment under its tag on first show and afterwards only shows or hides it, so each
     * fragment keeps its state while hidden. commitAllowingStateLoss lets this run even after
     * state is saved. With flexible true, executePendingTransactions applies the change at once,
     * so a following findFragmentByTag already sees the added fragment.
     */
    private void switchFragment(String tag, boolean show, boolean flexible) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            Log.w("HotspotSetWifiActivity", "Fragment manager is null for : " + tag);
            return;
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        if (!show && fragment == null) {
            return;
        }
        FragmentTransaction trans = fm.beginTransaction();
        if (show) {
            if (fragment == null) {
                trans.add(R.id.fragment_container, createFragment(tag), tag);
            } else {
                trans.show(fragment);
            }
        } else {
            trans.hide(fragment);
        }
        trans.commitAllowingStateLoss();
        if (flexible) {
            fm.executePendingTransactions();
        }
    }


    /**
     * Keeps a field reference to each new fragment; any tag matching neither branch throws
     * IllegalStateException.
     */
    private Fragment createFragment(String tag) {
        if ("tag_wifi_hotspot_scan_fragment".contains(tag)) {
            scanFragment = new WifiScanFragment();
            return scanFragment;
        } else if ("tag_set_wifi_fragment".equals(tag)) {
            setWifiFragment = new WifiConfigFragment();
            return setWifiFragment;
        }
        throw new IllegalStateException("Unexpected fragment: " + tag);
    }


    /**
     * 选中了wifi
     */
    public void selectWifi(ScanResult result) {
        // A null selection leaves all state unchanged.
        if (null == result) {
            return;
        }
        // The flag is set true before the live connection is checked at all.
        setConnected(true);
        setSelectedResult(result);
        setSelectedSsid(result.SSID);
        boolean networkConnected = wifiHelper.isNetworkConnected();
        if (networkConnected) {
            WifiInfo connectionInfo = wifiHelper.getConnectionInfo();
            if (null != connectionInfo) {
                String connectedSsid = connectionInfo.getSSID().replace("\"", "");
                // Only when the picked network is the one currently joined are its SSID and
                // network id saved, which lets onCreate reopen the config view next time.
                if (connectedSsid.equals(result.SSID)) {
                    //  如果选中的wifi与连接的wifi相符合，就存储选中wifi的信息
                    int networkId = connectionInfo.getNetworkId();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("SSID", result.SSID);
                    editor.putInt("networkId", networkId);
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();

                }
            }

        }
    }

    /**
     * 连接选中的wifi
     */
    public void connectToSelectedWifi() {
        // Connecting runs on a new thread so the UI thread is not blocked. The thread reads the
        // selected result and writes connected itself once connectToWifi returns.
        Thread connectWifiThread = new Thread() {
            @Override
            public void run() {
                if (null != getSelectedResult()) {
                    connected = wifiHelper.connectToWifi(getSelectedResult().SSID, "12345678");
                }
            }
        };
        connectWifiThread.start();
    }

}

/*
 * Hosts the hotspot WiFi setup flow as two fragments in the hotspot_main container, a scan list
 * and a set-WiFi screen. It holds the state that those fragments read and write through the public
 * accessors: the chosen SSID, the chosen ScanResult, the connecting flag and the shared
 * preferences. On start it opens the set-WiFi screen directly when the phone is already on the
 * network whose SSID and network id saveConnectedNetwork last stored; otherwise it shows the scan
 * list. It then checks location services and starts a WiFi scan, and releases the WifiHelper in
 * onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.NetworkCommunication;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

public class HotspotSetWifiActivity extends BaseActivity {

    /**
     * Created in onCreate; it supplies the WifiHelper2 scanner used for connection info, scanning
     * and connecting.
     */
    WifiHelper wifiHelper;
    private ScanWifiFragment scanFragment;

    SharedPreferences preferences;
    /**
     * Preferences file holding the SSID and networkId that saveConnectedNetwork last wrote.
     */
    private String prefsName = "wifi_connect_preferences";

    /**
     * Written by setTranslucentStatusBar and by the worker thread in connectSelectedWifi, which
     * stores the result of connect.
     */
    private boolean connecting;
    private SetWifiFragment setWifiFragment;
    String selectedSsid = "";
    private ScanResult selectedScanResult;
    private WifiHelper2 wifiScanner;

    private static final String FRAGMENT_TAG_SCAN = "tag_wifi_hotspot_scan_fragment";
    private static final String FRAGMENT_TAG_SET_WIFI = "tag_set_wifi_fragment";
    /**
     * Returns the currently selected SSID.
     */
    public String refreshUserInfo() {
        return selectedSsid;
    }

    public void setSelectedSsid(String selectedSsid) {
        this.selectedSsid = selectedSsid;
    }

    public ScanResult getSelectedScanResult() {
        return selectedScanResult;
    }

    public void setSelectedScanResult(ScanResult selectedScanResult) {
        this.selectedScanResult = selectedScanResult;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Only sets the connecting flag.
     */
    public void setTranslucentStatusBar(boolean connecting) {
        this.connecting = connecting;
    }

    public WifiHelper getWifiHelper() {
        return wifiHelper;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_watch_set_wifi_activity);
        setToolbarTitle(R.string.wifi_setting);
        wifiHelper = new WifiHelper(HotspotSetWifiActivity.this);
        preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        wifiScanner = wifiHelper.getWifiScanner();
        if (wifiScanner.isWifiConnected()) {
            // SSIDs from WifiInfo are wrapped in double quotes, so the quotes are stripped before
            // comparing with the stored plain SSID.
            String connectedSSID = wifiScanner.getConnectionInfo().getSSID().replace("\"", "");
            wifiScanner.getConnectionInfo().getBSSID();
            String preSetSsid = preferences.getString("SSID", "");
            // Falls back to 0 when nothing was saved. The set-WiFi screen opens only when both the
            // SSID and the network id match.
            int preSetNetworkId = preferences.getInt("networkId", 0);

            if (connectedSSID.equals(preSetSsid) && wifiScanner.getConnectionInfo().getNetworkId() == preSetNetworkId) {
                showSetWifiFragment(true, connectedSSID);
            } else
                showScanFragment(true);

        } else {
            showScanFragment(true);
        }

        // Runs after the first fragment is in place, so the location dialog or the scan starts on
        // top of it.
        checkLocationEnabled();
    }


    /**
     * From Android M on, the scan waits for location services. If they are off, a dialog offers
     * the location settings screen with request code 10, and onActivityResult checks again.
     * Otherwise, and below M, a scan starts only when WiFi is enabled.
     */
    public void checkLocationEnabled() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!wifiScanner.isLocationEnabled(HotspotSetWifiActivity.this)) {

                new CommonDialog.AlertDialogBuilder(HotspotSetWifiActivity.this)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.gpsNotifyMsg)
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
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
            } else {
                if (wifiScanner.isWifiEnabled()) {
                    wifiScanner.startScan();
                }
            }
        }else{
            if(wifiScanner.isWifiEnabled()){
                wifiScanner.startScan();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the location settings screen opened by checkLocationEnabled. Any
        // result runs the check again, whether or not location was turned on.
        if(requestCode == 10){
            checkLocationEnabled();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("HotspotSetWifiActivity", "onDestroy: ");
        // Clears the connecting flag before the helper is released.
        setTranslucentStatusBar(false);
        wifiHelper.release(this);
    }

    /**
     * Showing the set-WiFi screen records the SSID, sets connecting to true and hides the scan
     * list first. Passing false only hides the set-WiFi fragment.
     */
    public void showSetWifiFragment(boolean shown, String selectedSsid) {
        if (shown) {
            setSelectedSsid(selectedSsid);
            setTranslucentStatusBar(true);
            showScanFragment(false);
        }
        switchFragment(FRAGMENT_TAG_SET_WIFI, shown, true);

    }


    /**
     * Same switch as showSetWifiFragment, but it records a ScanResult instead of an SSID and sets
     * connecting to false.
     */
    public void showWifiSettingsForResult(boolean shown, ScanResult selectedScanResult) {
        if (shown) {
            setSelectedScanResult(selectedScanResult);
            setTranslucentStatusBar(false);
            showScanFragment(false);
        }
        switchFragment(FRAGMENT_TAG_SET_WIFI, shown, true);

    }

    /**
     * Showing the scan list first hides the set-WiFi fragment. That hide call stores nothing,
     * because shown is false.
     */
    public void showScanFragment(boolean shown) {
        if (shown) {
            showSetWifiFragment(false, "");
        }
        switchFragment(FRAGMENT_TAG_SCAN, shown, true);

    }

    /**
     * Adds the fragment the first time it is shown, shows it if it already exists, or hides it.
     * Hiding a fragment that was never added does nothing. commitAllowingStateLoss lets the switch
     * run even after state has been saved, and executePendingTransactions applies it at once so
     * that a following findFragmentByTag sees the change.
     */
    private void switchFragment(String tag, boolean shown, boolean immediately) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager == null) {
            Log.w("HotspotSetWifiActivity", "Fragment manager is null for : " + tag);
            return;
        }
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null || shown) {
            FragmentTransaction transaction = manager.beginTransaction();

            if (shown) {
                if (fragment == null) {
                    transaction.add(R.id.hotspot_main, createFragment(tag), tag);
                } else {
                    transaction.show(fragment);
                }
            } else {
                transaction.hide(fragment);
            }

            transaction.commitAllowingStateLoss();
            if (immediately) {
                manager.executePendingTransactions();
            }
        }
    }

    /**
     * Builds the fragment for a tag and keeps a reference to it in the matching field. An unknown
     * tag throws IllegalStateException.
     */
    private Fragment createFragment(String tag) {
        if (FRAGMENT_TAG_SCAN.contains(tag)) {
            scanFragment = new ScanWifiFragment();
            return scanFragment;
        } else if (FRAGMENT_TAG_SET_WIFI.equals(tag)) {
            setWifiFragment = new SetWifiFragment();
            return setWifiFragment;
        } else {
            throw new IllegalStateException("Unexpected fragment: " + tag);
        }
    }


    /**
     * Records the chosen network and sets connecting to true; a null result does nothing. The SSID
     * and networkId go to preferences only when the phone is currently connected to that same
     * SSID, which is what later lets onCreate skip the scan list.
     */
    public void saveConnectedNetwork(ScanResult selectedScanResult) {
        SharedPreferences.Editor editor;
        if (selectedScanResult != null) {
            setTranslucentStatusBar(true);
            setSelectedScanResult(selectedScanResult);
            setSelectedSsid(selectedScanResult.SSID);
            if (wifiScanner.isWifiConnected()) {
                WifiInfo wifiInfo = wifiScanner.getConnectionInfo();
                if (wifiInfo != null && wifiInfo.getSSID().replace("\"", "").equals(selectedScanResult.SSID)) {
                    int wifiNetworkId = wifiInfo.getNetworkId();
                    editor = preferences.edit();
                    editor.putString("SSID", selectedScanResult.SSID);
                    editor.putInt("networkId", wifiNetworkId);
                    editor.commit();
                }
            }
        }
    }


    // wifi配网
    public void connectSelectedWifi() {
        // Connects on a background thread and stores the boolean result in connecting. Nothing
        // happens when no ScanResult is selected.
        new Thread() {
            public void run() {
                if (getSelectedScanResult() != null) {
                    connecting = wifiScanner.connect(getSelectedScanResult().SSID, "12345678");
                }
            }
        }.start();
    }

    /**
     * Callback for a tap on a scanned network row, passing its ScanResult and the row view.
     */
    public interface OnWifiItemClickListener {
        void onWifiItemClick(ScanResult scanResult, View view);
    }

}

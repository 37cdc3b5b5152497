/*
 * Manages the watch's Wi-Fi. It shows the current network from the cached WatchConfigInfo, lets
 * the user scan for hotspots and pick one from a list, and sends either the chosen network with
 * the typed password or an on/off change to the watch config model. currentWifi holds the network
 * setWifi will send. refreshUserInfo replaces it with the config's current Wi-Fi, and a list
 * selection replaces it with a new WifiInfo built from the tapped entry. refreshUserInfo runs on
 * creation and on every config-changed emission, whose subscription lives until onDestroy. Each
 * request's callback shows the shared loading dialog while Getting, dismisses it when finished,
 * and treats only code 10000 as success.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class SetWifiActivity extends BaseActivity {

    private EditText ssidEdit, passwordEdit;
    private ImageView wifiSwitchIcon, watchScanIcon, phoneScanIcon;
    /**
     * Null until the config or the list supplies a network; setWifi and the send button stop with
     * a hint while it is null.
     */
    private WifiInfo currentWifi;
    private LoadingDialog loadingDialog;
    private WifiListAdapter wifiListAdapter;
    /**
     * Each successful scan replaces this list reference instead of adding to it.
     */
    private List<WifiInfo> wifiList = new ArrayList<>();
    /**
     * Phone scan starts selected and watch scan unselected; the scan button needs at least one of
     * them on.
     */
    private boolean phoneScanEnabled = true;
    private boolean watchScanEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_set_wifi_activity);
        setToolbarTitle(R.string.wifi_setting);

        ssidEdit = (EditText) findViewById(R.id.et_wifi_ssid);
        passwordEdit = (EditText) findViewById(R.id.et_wifi_password);
        wifiSwitchIcon = (ImageView) findViewById(R.id.iv_wifi_switch);
        phoneScanIcon = (ImageView) findViewById(R.id.iv_scan_phone_wifi);
        watchScanIcon = (ImageView) findViewById(R.id.iv_scan_watch_wifi);
        phoneScanIcon.setSelected(phoneScanEnabled);
        watchScanIcon.setSelected(watchScanEnabled);

        RecyclerView wifiListRv = (RecyclerView) findViewById(R.id.rv_wifi_list);
        if (wifiListRv != null) {
            wifiListRv.setLayoutManager(new LinearLayoutManager(this));
            wifiListRv.setHasFixedSize(true);
            wifiListRv.addItemDecoration(new DividerItemDecoration(this, 1));
            wifiListAdapter = new WifiListAdapter(wifiList, new WifiSelectListener() {
                @Override
                public void onWifiSelected(WifiInfo wifiInfo) {
                    // currentWifi becomes a new WifiInfo built from the tapped entry, so the later
                    // setPwd in setWifi acts on that new object. The password field is cleared for
                    // the new network.
                    currentWifi = new WifiInfo(wifiInfo);
                    ssidEdit.setText(wifiInfo.getSsid());
                    ssidEdit.setSelection(ssidEdit.length());
                    passwordEdit.setText("");
                }
            });
            wifiListRv.setAdapter(wifiListAdapter);
        }

        // add rx listener
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigChangedObservable()
                .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer watchId) {
                refreshUserInfo();
            }
        });
        SubscriptionManager.add(this.toString(), subscription);

        // Cached values appear first; fetchWifiSettings then requests fresh config.
        refreshUserInfo();
        fetchWifiSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SubscriptionManager.remove(this.toString());
    }

    private void refreshUserInfo() {
        WatchConfigInfo watchInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        if (watchInfo != null) {
            // Overwritten on every refresh, even with null, which discards a network picked from
            // the list. The fields change only when a current Wi-Fi exists; otherwise they keep
            // their old text.
            currentWifi = watchInfo.getCurrentWifiInfo();
            if (currentWifi != null) {
                // The switch is shown selected only when getWifiEnable() is 1.
                wifiSwitchIcon.setSelected(watchInfo.getWifiEnable() == 1);
                ssidEdit.setText(currentWifi.getSsid());
                ssidEdit.setSelection(ssidEdit.length());
                passwordEdit.setText(currentWifi.getPwd());
                passwordEdit.setSelection(passwordEdit.length());
            }
        }
    }

    public void onClickIvWifiSwitch(View view) {
        // Requests the opposite of the icon's state: selected sends 0, unselected sends 1. Turning
        // on also starts a scan, so two requests run at once and share the loadingDialog field.
        // The icon is not toggled here; only refreshUserInfo sets it.
        int wifiStatus = wifiSwitchIcon.isSelected() ? 0 : 1;
        if (!wifiSwitchIcon.isSelected()) {
            scanWifi();
        }

        setWifi(wifiStatus);
    }

    public void onClickBtnSetWifiToWatch(View view) {
        // The SSID comes from currentWifi, so a network must have come from the config or the
        // list; the SSID field's text is not read here.
        if (currentWifi == null || TextUtils.isEmpty(currentWifi.getSsid())) {
            ToastUtils.show(this, R.string.wifi_ssid_null_hint);
            return;
        }

        // Any space in the password opens a confirm dialog. Re-input returns to the password
        // field, and confirm sends the password as typed.
        if (passwordEdit.getText().toString().contains(" ")) {
            // prompt a dialog
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(R.string.hint)
                    .setMessage(getString(R.string.wifi_pass_contains_space))
                    .setNegativeButton(R.string.re_input, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            passwordEdit.requestFocus();
                            // Posting defers the keyboard request to a later main-thread message,
                            // after this click and the dialog dismissal have been handled and the
                            // field holds focus.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) passwordEdit.getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(passwordEdit, 0);
                                }
                            });
                        }
                    })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Sends status 1 with the password exactly as typed, spaces included.
                            setWifi(1);
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            setWifi(1);
        }

    }

    public void onClickBtnScanWifiHotspot(View view) {
        // With both sources off a hint is shown and nothing is sent. Neither flag is passed to
        // requestWifiScan.
        if (!watchScanEnabled && !phoneScanEnabled) {
            ToastUtils.show(this, R.string.scan_wifi_not_choose_type_hint);
            return;
        }

        scanWifi();
    }

    public void onClickLlScanPhoneWifi(View view) {
        // Flips the phone-scan flag and mirrors it on the icon.
        phoneScanEnabled = !phoneScanEnabled;
        phoneScanIcon.setSelected(phoneScanEnabled);
    }

    public void onClickLlScanWatchWifi(View view) {
        // Flips the watch-scan flag and mirrors it on the icon.
        watchScanEnabled = !watchScanEnabled;
        watchScanIcon.setSelected(watchScanEnabled);
    }

    private void fetchWifiSettings() {
        String wid = AppManager.getInstance().getWatchModel().getCurrentWatchId();
        // Without a current watch id no config request is made.
        if (!TextUtils.isEmpty(wid)) {
            final RequestTask task  = new RequestTask();
            task.callbacks.add(new RequestCallback() {
                @Override
                public void onStateChanged() {
                    if (task.state == OurRequest.ResRequestState.Getting)
                        loadingDialog = LoadingDialogs.show(SetWifiActivity.this, loadingDialog);
                    else if (task.isFinished()) {
                        LoadingDialogs.dismiss(loadingDialog);
                        if (task.responseCode != 10000) {
                            ToastUtils.showError(SetWifiActivity.this, R.string.get_sets_fail, task.responseCode);
                        }
                    }
                }
            });

            AppManager.getInstance().getWatchConfigModel().requestWatchConfig(task);
        }
    }

    private void setWifi(int status) {
        if (currentWifi == null) {
            ToastUtils.show(this, R.string.wifi_ssid_null_hint);
            return;
        }
        final RequestTask task = new RequestTask();
        // The password field's text is written into currentWifi before sending, so the object
        // still holds it afterwards.
        currentWifi.setPwd(passwordEdit.getText().toString());
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting)
                    loadingDialog = LoadingDialogs.show(SetWifiActivity.this, loadingDialog);
                else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.responseCode == 10000) {
                        // Success shows a long toast and keeps the screen open.
                        Toast.makeText(SetWifiActivity.this, getString(R.string.set_wifi_success),
                                Toast.LENGTH_LONG).show();
                    } else {
                        ToastUtils.showError(SetWifiActivity.this, R.string.set_wifi_fail, task.responseCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setWifi(task, status, currentWifi);
    }

    private void scanWifi() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(SetWifiActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.responseCode == 10000) {
                        // Reads the list from the results map under "wifiInfoList"; the unchecked
                        // cast relies on that entry being a List<WifiInfo>. The field and the
                        // adapter both take the new list, then the whole list is redrawn.
                        wifiList = (List<WifiInfo>) task.results.get("wifiInfoList");
                        wifiListAdapter.setWifiList(wifiList);
                        wifiListAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtils.showError(SetWifiActivity.this, R.string.scan_wifi_fail, task.responseCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().requestWifiScan(task);
    }

    /**
     * Callback the list adapter is built with. onCreate's implementation makes the tapped entry
     * the network to send.
     */
    protected interface WifiSelectListener {
        void onWifiSelected(WifiInfo wifiInfo);
    }
}

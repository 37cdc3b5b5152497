/*
 * Lets the user pick a Wi‑Fi network and send its name, password and an on/off flag to the current
 * watch through the watch config model. onCreate wires the views and the list adapter. It
 * subscribes to the model's config subject so that syncUserInfo refills the form from the cached
 * config on every emission, and then fetches the config from the watch. A tapped list row or the
 * stored config sets selectedWifi, which setWifiEnable sends together with the password field's
 * text. Each network call uses its own LongTimeoutRequest, whose callback shows the shared loading
 * dialog while Getting and, when finished, dismisses it and treats status 10000 as success.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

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
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.util.ArrayList;
import java.util.List;

public class SetWifiActivity extends BaseActivity {

    /**
     * loadWifiStatus, setWifiEnable and scanWifi all share this one reference. Each stores what
     * LoadingDialogHelper.show returns here, so the finished branch of the same callback can
     * dismiss it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Starts empty and is handed to the adapter. scanWifi later points this field at the scan
     * result and must also call setWifiList, because reassigning the field alone leaves the
     * adapter holding the old list.
     */
    private List<WifiInfo> wifiList = new ArrayList<WifiInfo>();

    /**
     * The network that setWifiEnable sends. It is set from the stored config in syncUserInfo or
     * from a tapped list row, and it can be null, which is why the click handlers check it first.
     */
    private WifiInfo selectedWifi;
    private EditText ssidEdit;
    private EditText pwdEdit;

    private ImageView wifiSwitch;

    private WifiListAdapter wifiAdapter;

    /**
     * Scan source toggles, with phone on and watch off by default; the two check images mirror
     * them through setSelected.
     */
    private boolean phoneScanEnabled = true;
    private boolean watchScanEnabled = false;

    private ImageView phoneScanCheck;
    private ImageView watchScanCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_set_wifi);
        setTitleResId(R.string.wifi_setting);

        ssidEdit = (EditText) findViewById(R.id.et_ap_name);
        pwdEdit = (EditText) findViewById(R.id.et_ap_pwd);

        wifiSwitch = (ImageView) findViewById(R.id.iv_wifi_switch);
        phoneScanCheck = (ImageView) findViewById(R.id.iv_phone_wifi_selected);
        watchScanCheck = (ImageView) findViewById(R.id.iv_watch_wifi_selected);

        phoneScanCheck.setSelected(phoneScanEnabled);
        watchScanCheck.setSelected(watchScanEnabled);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_wifi_list);
        // The adapter, and with it row selection, exists only when the layout contains the list
        // view.
        if (null != recyclerView) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            wifiAdapter = new WifiListAdapter(wifiList, new WifiItemListener() {
                @Override
                public void onWifiSelected(WifiInfo wifiInfo) {
                    // The selection becomes a new WifiInfo built from the tapped row. The password
                    // field is emptied so the user types one for this network.
                    selectedWifi = new WifiInfo(wifiInfo);
                    ssidEdit.setText(wifiInfo.getSsid());
                    ssidEdit.setSelection(ssidEdit.length());
                    pwdEdit.setText("");
                }
            });
            recyclerView.setAdapter(wifiAdapter);
        }

        // Every emission of the config subject re-runs syncUserInfo, so the form follows the
        // config the model holds. The subscription is registered under this activity's toString()
        // key so onDestroy can release it.
        rx.Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigSubject().subscribe(new rx.functions.Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                syncUserInfo();
            }
        });
        SubscriptionManager.addSubscription(toString(), subscription);

        // Fills the form once from whatever config is already cached, then asks the watch for a
        // fresh one.
        syncUserInfo();
        loadWifiStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the subscriptions registered under the same toString() key in onCreate, so the
        // model stops calling into this destroyed screen.
        SubscriptionManager.unsubscribeAll(toString());
    }

    /**
     * When the config is null nothing changes. When the config has no current network,
     * selectedWifi becomes null but the fields and the switch image keep their contents.
     */
    private void syncUserInfo() {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (watchConfigInfo != null) {
            selectedWifi = watchConfigInfo.getCurrentWifiInfo();
            if (null != selectedWifi) {
                // The switch image shows on only when the config's wifiEnable equals 1.
                wifiSwitch.setSelected(watchConfigInfo.getWifiEnable() == 1);
                ssidEdit.setText(selectedWifi.getSsid());
                ssidEdit.setSelection(ssidEdit.length());
                pwdEdit.setText(selectedWifi.getPwd());
                pwdEdit.setSelection(pwdEdit.length());
            }
        }
    }

    public void onClickIvWifiSwitch(View view) {
        // The value sent is the opposite of what the image shows: a selected (on) image sends 0,
        // an unselected one sends 1.
        int newValue = wifiSwitch.isSelected() ? 0 : 1;
        // Turning the switch on also starts a scan, and that scan still runs if the check below
        // stops the send because no network is selected.
        if (!wifiSwitch.isSelected()) scanWifi();
        if (null == selectedWifi) {
            ErrorDialogs.showErrorRes(this, R.string.choose_a_wifi);
            return;
        }
        setWifiEnable(newValue);
    }

    /**
     * Sends the selected network with enable 1. A password containing a space first asks the user
     * whether to edit it or send it as it is.
     */
    public void onClickBtnSetWifiToWatch(View view) {
        if (null == selectedWifi || TextUtils.isEmpty(selectedWifi.getSsid())) {
            ErrorDialogs.showErrorRes(this, R.string.choose_a_wifi);
            return;
        }

        // Example: "ab cd" contains a space and opens the dialog, while "abcd" goes straight to
        // setWifiEnable(1).
        if (!pwdEdit.getText().toString().contains(" ")) {
            setWifiEnable(1);
            return;
        }
        new CustomDialog.Builder(this).setTitle(R.string.tip).setMessage(getString(R.string.wifi_pwd_contain_space)).setPositiveButton(R.string.edit_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pwdEdit.requestFocus();
                // Posting defers the keyboard request to a later pass of the main looper, after
                // the dismissal and focus change above have been handled.
                new Handler().post(new Runnable() {
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager) pwdEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(pwdEdit, 0);
                    }
                });
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing no sends the password unchanged, space included.
                setWifiEnable(1);
                dialog.dismiss();
            }
        }).show();
    }

    public void onClickBtnScanWifiHotspot(View view) {
        // At least one source must be ticked before a scan starts, although scanWifi itself reads
        // neither flag.
        if (!watchScanEnabled && !phoneScanEnabled) {
            ErrorDialogs.showErrorRes(this, R.string.please_select_wifi_for_scan);
            return;
        }
        scanWifi();
    }

    public void onClickLlScanPhoneWifi(View view) {
        phoneScanEnabled = !phoneScanEnabled;
        phoneScanCheck.setSelected(phoneScanEnabled);
    }

    public void onClickLlScanWatchWifi(View view) {
        watchScanEnabled = !watchScanEnabled;
        watchScanCheck.setSelected(watchScanEnabled);
    }

    private void loadWifiStatus() {
        // Without a current watch ID, no request is made and no dialog is shown.
        if (TextUtils.isEmpty(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) return;
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(SetWifiActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Success needs no handling here, because the form is filled only by
                    // syncUserInfo.
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(SetWifiActivity.this, R.string.get_watch_info_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWatchConfig(request);
    }

    private void setWifiEnable(final int wifiEnable) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // The password field's text, even an empty one, is written into selectedWifi just before
        // sending. The caller must therefore make sure selectedWifi is not null.
        selectedWifi.setPwd(pwdEdit.getText().toString());
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(SetWifiActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);

                    if (request.statusCode == 10000) {
                        Toast.makeText(SetWifiActivity.this, getString(R.string.wifi_setting_success), Toast.LENGTH_LONG).show();
                    } else {
                        ErrorDialogs.showErrorCode(SetWifiActivity.this, R.string.wifi_setting_failed, request.statusCode);
                    }
                }
            }
        });
        // Sends the enable flag (0 or 1) together with the network and the password set above.
        AppManager.getInstance().getWatchConfigModel().setWifi(request, wifiEnable, selectedWifi);
    }

    private void scanWifi() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(SetWifiActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        // The scan result arrives in the request's extras under "wifiInfoList".
                        // Both the field and the adapter are pointed at it before the list is
                        // redrawn.
                        wifiList = (List<WifiInfo>) request.extras.get("wifiInfoList");
                        wifiAdapter.setWifiList(wifiList);
                        wifiAdapter.notifyDataSetChanged();
                    } else {
                        ErrorDialogs.showErrorCode(SetWifiActivity.this, R.string.scan_wifi_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWifiList(request);
    }

    /**
     * Callback given to WifiListAdapter in onCreate. The implementation there turns a tapped row
     * into selectedWifi and fills the name field.
     */
    protected interface WifiItemListener {
        void onWifiSelected(WifiInfo wifiInfo);
    }
}

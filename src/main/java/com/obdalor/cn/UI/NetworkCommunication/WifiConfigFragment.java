/*
 * Lets the user send a Wi-Fi name and password to a device once the phone is on the device's
 * hotspot. On creation it takes the activity's WifiStateMonitor and lists the scan results that
 * are not in the monitor's device list. It subscribes to the monitor's scan, Wi-Fi-state and
 * network-state subjects, so the list, the status text and the return to the scan screen follow
 * the system broadcasts. Tapping a row copies its SSID into the form. Submit is refused until the
 * activity reports a connection; it then sends both values as query parameters of an asynchronous
 * HTTP GET and reports the JSON "result" field with toasts.
 */
package com.obdalor.cn.UI.NetworkCommunication;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.ScanResultAdapter;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Subscription;

public class WifiConfigFragment extends BaseFragment {

    WifiStateMonitor stateMonitor;
    private HotspotSetWifiActivity activity;
    private TextView statusText;
    private TextView tipText;
    private RecyclerView recyclerView;
    private ScanResultAdapter adapter;
    /**
     * Shared with the adapter: computeCanSetList and diffLists clear and refill this one instance
     * and return it on every path, so notifyDataSetChanged shows new contents without a new
     * adapter.
     */
    private List<ScanResult> canSetWifiList = new ArrayList<>();
    private EditText ssidEdit;
    private EditText passwordEdit;
    private Button submitButton;
    /**
     * Reused across submits: LoadingDialogHelper.show receives the previous instance and its
     * return replaces it, and every network callback path ends by dismissing it.
     */
    private LoadingDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HotspotSetWifiActivity or this cast throws ClassCastException; the
        // monitor is fetched here because onCreateView dereferences it straight away.
        activity = (HotspotSetWifiActivity) getActivity();
        stateMonitor = activity.getWifiService();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_set_wifi, container, false);
        bindViews(view);

        // set up the recycler view
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            // The adapter is handed canSetWifiList itself, because computeCanSetList returns that
            // instance, and the later in-place refreshes depend on this.
            adapter = new ScanResultAdapter(computeCanSetList(stateMonitor.getScanResults()), new ScanResultClickListener() {
                @Override
                public void onItemClick(ScanResult item, View itemView) {
                    // The tapped SSID goes into the form and focus moves to the password, so only
                    // the password still needs typing.
                    if (item != null) {
                        ssidEdit.setText(item.SSID);
                        passwordEdit.requestFocus();
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        }

        /**
         * 订阅搜索到wifi列表
         */
        Subscription scanResulstSubscription = stateMonitor.getScanResultsSubject().
                subscribe(new rx.functions.Action1<Integer>() {
                      @Override
                      public void call(Integer integer) {
                          // The emitted value is ignored (the monitor always sends 0); each signal
                          // recomputes the list from the monitor's current scan results.
                          refreshAdapterView();
                      }
                  }
                );
        // All three subscriptions are stored under this fragment's toString() key, so they are
        // grouped under one key in SubscriptionManager.
        SubscriptionManager.addSubscription(this.toString(), scanResulstSubscription);

        /**
         * 订阅wifi状态改变
         */
        Subscription wifiStateSubscription = stateMonitor.getWifiStateSubject().
                subscribe(new rx.functions.Action1<Integer>() {
                              @Override
                              public void call(Integer integer) {
                                  // Wi-Fi state changes go to handleWifiState, which only reacts
                                  // when Wi-Fi is disabled.
                                  handleWifiState();
                              }
                          }
                );
        SubscriptionManager.addSubscription(this.toString(), wifiStateSubscription);

        /**
         * 订阅wifi连接状态
         */
        Subscription networkStateChangeSubscription = stateMonitor.getNetworkStateSubject().
                subscribe(new rx.functions.Action1<Integer>() {
                      @Override
                      public void call(Integer integer) {
                          Log.d("HotspotSetWifiActivity", "call: getWifiNetworkStateChangeEvent");
                          // Each network-state signal re-reads the monitor's stored state and
                          // BSSID and rewrites the status and tip text.
                          refreshConnectStatus();
                      }
                  }
                );
        SubscriptionManager.addSubscription(this.toString(), networkStateChangeSubscription);

        // If the activity already reports a connection, success is shown at once. Otherwise
        // joining the selected hotspot starts here, and refreshConnectStatus updates the text when
        // the network-state subject fires.
        if (activity.isConnected()) {
            Log.d("HotspotSetWifiActivity", "onCreateView: " + activity.getSelectedSsid());
            statusText.setText("成功连接" + activity.getSelectedSsid());
            tipText.setText("已连接设备通信，可以设置wifi了");
            tipText.setVisibility(View.VISIBLE);
        } else {
            activity.connectToSelectedWifi();
        }
        refreshAdapterView();

        return view;
    }

    private void bindViews(View view) {
        statusText = (TextView) view.findViewById(R.id.txt_status);
        tipText = (TextView) view.findViewById(R.id.txt_tip);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        ssidEdit = (EditText) view.findViewById(R.id.edit_ssid);
        passwordEdit = (EditText) view.findViewById(R.id.edit_password);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connected flag is set or cleared by refreshConnectStatus as network-state
                // broadcasts arrive, so submit is only possible while on the device's network.
                if (!activity.isConnected()) {
                    Toast.makeText(getActivity(), "成功连接设备通信后,再进行WIFI设置", Toast.LENGTH_SHORT).show();
                    return;
                }
                String ssid = ssidEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // The password is passed even when empty; submitWifiSettings only checks the SSID.
                submitWifiSettings(ssid, password);
            }
        });
    }

    private void refreshAdapterView() {

        // Skipped while hidden or detached. onHiddenChanged refreshes only the connect status, so
        // the list catches up at the next scan signal.
        if (isVisible()) {
            // The return value is not needed because the adapter already holds canSetWifiList,
            // which this call refills in place.
            computeCanSetList(stateMonitor.getScanResults());
            for (int i = 0; i < canSetWifiList.size(); i++) {
                Log.d("HotspotSetWifiActivity", "refreshAdapterView: canSetWifiList==" + canSetWifiList.get(i).SSID);
            }
            adapter.notifyDataSetChanged();
        }

    }

    private void handleWifiState() {
        int wifi_state = stateMonitor.getWifiState2();
        switch (wifi_state) {
            case WifiManager.WIFI_STATE_DISABLED:
                // Wi-Fi being switched off sends the user back to the scan screen; every other
                // state leaves this screen unchanged.
                activity.showScanFragment(true);
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                //wifi enabled,do nothing
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
                break;
        }

    }

    private void refreshConnectStatus() {
        Log.d("HotspotSetWifiActivity", "refreshWifiConectStatus: " + stateMonitor.getNetworkState());
        ScanResult selectedResult = activity.getSelectedResult();
        // No text is set until the first NETWORK_STATE_CHANGED broadcast has stored a state in the
        // monitor.
        if (stateMonitor.getNetworkState() == null) {
            return;
        }
        switch (stateMonitor.getNetworkState()) {
            case UNKNOWN:
            case SUSPENDED:
                statusText.setText("等待连接");
                tipText.setVisibility(View.INVISIBLE);
                break;
            case CONNECTING:
                // CONNECTING is only reported when the broadcast BSSID matches the selected
                // hotspot, so joining another network does not relabel the status.
                if (selectedResult != null && stateMonitor.isSameWifi(selectedResult.BSSID)) {
                    Log.d("HotspotSetWifiActivity", "refreshWifiConectStatus: CONNECTING");
                    // 网络尚未连通时才显示正在连接
                    if (!stateMonitor.getWifiHelper().isNetworkConnected()) {
                        statusText.setText("正在连接" + selectedResult.SSID);
                        tipText.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case CONNECTED:
                // A matching BSSID counts as connected to the device, and the selected result is
                // handed back to the activity through selectWifi.
                if (selectedResult != null && stateMonitor.isSameWifi(selectedResult.BSSID)) {
                    statusText.setText("成功连接" + selectedResult.SSID);
                    tipText.setText("已连接设备通信，可以设置wifi了");
                    tipText.setVisibility(View.VISIBLE);
                    activity.selectWifi(selectedResult);
                } else {
                    // 比较当前连接的SSID与选中的热点或保存的SSID
                    String SSID = stateMonitor.getWifiHelper().getConnectionInfo().getSSID().replace("\"", "");
                    String ssidSp = activity.getPrefs().getString("SSID", "");
                    // A match on either the selected result's SSID or the stored "SSID" preference
                    // is treated as connected to the device.
                    if ((selectedResult != null && SSID.equals(selectedResult.SSID)) || SSID.equals(ssidSp)) {
                        statusText.setText("成功连接" + SSID);
                        tipText.setText("已连接设备通信，可以设置wifi了");
                        tipText.setVisibility(View.VISIBLE);
                        // Unlike the BSSID branch, this branch sets the connected flag and the
                        // remembered SSID directly; the submit check and the disconnect text read
                        // them.
                        activity.setConnected(true);
                        activity.setSelectedSsid(SSID);
                    } else if (!stateMonitor.getWifiHelper().isNetworkConnected()) {
                        statusText.setText("断开连接" + activity.getSelectedSsid());
                        tipText.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case DISCONNECTING:
            case DISCONNECTED:
                // Clearing the flag blocks submit until a later CONNECTED event is recognised as
                // the device.
                activity.setConnected(false);
                statusText.setText("断开连接" + activity.getSelectedSsid());
                tipText.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("HotspotSetWifiActivity", "onHiddenChanged: hidden==" + hidden);
        if (!hidden) {
            // When shown again, the status text is rebuilt from the last network state stored in
            // the monitor.
            refreshConnectStatus();
        }
    }

    private List<ScanResult> computeCanSetList(List<ScanResult> beforeList) {

        // The list is cleared first so both return paths start empty; with null or empty scan
        // results the adapter shows no rows.
        canSetWifiList.clear();
        if (beforeList != null && beforeList.size() > 0) {
            // The device list holds the same ScanResult objects that setScanResults picked out of
            // the scan results. The difference is therefore the scanned networks without "watch-"
            // in their SSID; for example, scans {A, watch-1, B} give {A, B}.
            return diffLists(beforeList, stateMonitor.getWatchWifiList());
        }
        return canSetWifiList;
    }

    /**
     * Appends the symmetric difference to canSetWifiList and returns it; the list is not cleared
     * here, so callers clear it first. Example: bigger {A, B, C} and smaller {B, D} give D first,
     * then A and C in HashMap order. Duplicates in bigger collapse into one map key. A duplicate
     * in smaller that is missing from bigger is added once per occurrence.
     */
    private List<ScanResult> diffLists(List<ScanResult> bigger, List<ScanResult> smaller) {
        long start = System.nanoTime();
        // Determine which list is bigger and swap them if necessary.
        if (smaller.size() > bigger.size()) {
            List<ScanResult> temp = bigger;
            bigger = smaller;
            smaller = temp;
        }

        // The key will be the item from the lists and the value will be the
        // number of seen items (1 or 2)
        Map<ScanResult, Integer> map = new HashMap<>(bigger.size());

        // Iterate over the bigger first
        for (ScanResult val : bigger) {
            // Add it the map with a default seen count of 1
            map.put(val, 1);
        }
        // Iterate over the smaller
        for (ScanResult val : smaller) {
            Integer count = map.get(val); // Get the count from the map
            if (count != null) {
                // Item was already in the map, mark it as seen in both lists
                map.put(val, 2);
            } else {
                // The smaller list contains an item the bigger list did not
                canSetWifiList.add(val);
            }
        }
        // Now iterate over the map to extract the items seen only once
        for (Map.Entry<ScanResult, Integer> entry : map.entrySet()) {
            // The Integer is unboxed for the comparison with 1, so it compares values, not
            // references.
            if (entry.getValue() == 1) {
                canSetWifiList.add(entry.getKey()); // Add to the returned list
            }
        }

        // Logs the elapsed time of the diff in nanoseconds.
        Log.d("HotspotSetWifiActivity", "getDiffrent: total times " + (System.nanoTime() - start));
        return canSetWifiList;
    }

    private void submitWifiSettings(String ssid, String password) {
        // Only an empty SSID is rejected, with a toast; an empty password is still sent.
        if (TextUtils.isEmpty(ssid)) {
            Toast.makeText(getActivity(), "请填写wifi名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // addQueryParameter percent-encodes the values, so names or passwords containing spaces or
        // '&' arrive intact; enable is always sent as 1.
        HttpUrl url = HttpUrl.parse(OurHttpClient.resolveUrl("http://192.168.43.1:7000/api/setwifi")).newBuilder()
                .addQueryParameter("ssid", ssid)
                .addQueryParameter("password", password)
                .addQueryParameter("enable", "1")
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // The dialog is shown before enqueue so that any callback can dismiss it.
        progressDialog = LoadingDialogHelper.show(getActivity(), progressDialog);
        // enqueue returns at once and the callbacks run on an OkHttp background thread, which is
        // why each toast is posted through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                LoadingDialogHelper.dismiss(progressDialog);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "设置失败", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string; an empty body only dismisses the dialog,
                // with no toast.
                String responseString = response.body().string();
                if (TextUtils.isEmpty(responseString)) {
                    LoadingDialogHelper.dismiss(progressDialog);
                    return;
                }
                String result = null;
                // A body that is not a JSON object makes parseObject throw. The exception is
                // logged and result stays null, which leads to the failure toast below.
                try {
                    JSONObject jsonObject = JSON.parseObject(responseString);
                    result = jsonObject == null ? null : jsonObject.getString("result");
                } catch (RuntimeException e) {
                    Log.w("HotspotSetWifiActivity", "onResponse: unexpected response " + responseString, e);
                }
                if (result == null) {
                    LoadingDialogHelper.dismiss(progressDialog);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "设置失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Any result containing 1000 shows the success toast; any other non-null result
                // only dismisses the dialog, with no message.
                if (result.contains("1000")) {
                    //切换到UI线程提示
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Log.d("HotspotSetWifiActivity", "onResponse: responseString==" + responseString);
                LoadingDialogHelper.dismiss(progressDialog);
            }
        });


    }
}

/*
 * Shows Wi-Fi hotspots found by the host activity's Wi-Fi monitor in a list, and switches between
 * a scanning panel and a "Wi-Fi disabled" panel. On view creation the fragment subscribes to two
 * monitor subjects. Scan-result events re-read the hotspot list through refreshHotspotList, and
 * Wi-Fi state events toggle the panels through refreshView. Tapping a row, or finding exactly one
 * hotspot, hands that ScanResult to the activity's showSetWifi. A looping Lottie animation plays
 * while the scan panel is shown and pauses while the fragment is hidden.
 */
package com.obdalor.cn.UI.NetworkCommunication;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class WifiScanFragment extends BaseFragment {

    /**
     * Host activity, kept so list rows and the single-hotspot path can call showSetWifi on it.
     */
    HotspotSetWifiActivity activity;
    private LinearLayout scanLayout;
    private LinearLayout disabledLayout;
    private Button enableWifiButton;
    private TextView emptyHint;
    private RecyclerView recyclerView;
    private HotspotAdapter adapter;
    private List<ScanResult> deviceHotspots = new ArrayList<>();
    /**
     * Source of scan results, Wi-Fi state and the Wi-Fi helper; every refresh method dereferences
     * it, so it must be set before they run.
     */
    private WifiStateMonitor stateMonitor;
    LottieAnimationView animationView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the fragment is hosted by
        // HotspotSetWifiActivity.
        activity = (HotspotSetWifiActivity) getActivity();
        stateMonitor = activity.getWifiService();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("HotspotSetWifiActivity", "WifiHospotScanFragment onCreateView: ");
        View fragmentView = inflater.inflate(R.layout.fragment_hotspot_scan, container, false);
        bindViews(fragmentView);
        if (stateMonitor == null) {
            // Fetched again here because onCreateView can run when onAttach's lookup returned
            // null.
            stateMonitor = ((HotspotSetWifiActivity) getActivity()).getWifiService();
        }

        // set up the recycler view
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            if (stateMonitor != null) {
                // The adapter is built on this list, so it begins with whatever results the
                // monitor already holds.
                deviceHotspots = stateMonitor.getWatchWifiList();
            }
            adapter = new HotspotAdapter(deviceHotspots, getActivity());
            recyclerView.setAdapter(adapter);
        }

        enableWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the system to turn Wi-Fi on; a scan starts at once only if the helper
                // already reports Wi-Fi as enabled.
                stateMonitor.getWifiHelper().getWifiManager().setWifiEnabled(true);
                if (stateMonitor.getWifiHelper().isWifiEnabled()) {
                    stateMonitor.getWifiHelper().startScan();
                }
            }
        });

        // refresh the hotspot list when the scan results change
        Subscription wifiListChangeEventSubscription = stateMonitor.getScanResultsSubject().
                subscribe(new rx.functions.Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        Log.d("HotspotSetWifiActivity", "call: WifiDeviceListChangeEvent :integer" + integer);
                        refreshHotspotList();
                    }
                }
        );
        // Each subscription is registered under this fragment's toString() key, so both
        // subscriptions share one key.
        SubscriptionManager.addSubscription(this.toString(), wifiListChangeEventSubscription);

        // refresh the layout when the wifi state changes
        Subscription wifiStateChangeEventSubscription = stateMonitor.getWifiStateSubject().
                subscribe(new rx.functions.Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        Log.d("HotspotSetWifiActivity", "call: WifiStateChangeEvent :integer" + integer);
                        refreshView();
                    }
                }
        );
        SubscriptionManager.addSubscription(this.toString(), wifiStateChangeEventSubscription);

        // Called once directly so the correct panel shows before the first state event arrives.
        refreshView();
        return fragmentView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
        Log.d("HotspotSetWifiActivity", "WifiHospotScanFragment onViewStateRestored: ");

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("HotspotSetWifiActivity", "WifiHospotScanFragment onResume: ");

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("HotspotSetWifiActivity", "WifiHospotScanFragment setUserVisibleHint: " + isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("HotspotSetWifiActivity", "WifiHospotScanFragment onHiddenChanged: hidden==" + hidden);
        // Pausing rather than cancelling keeps the animation's progress, so showing the fragment
        // again resumes where it stopped.
        if (hidden) {
            if (animationView != null) {
                animationView.pauseAnimation();
            }
        } else {
            // The isAnimating check avoids restarting an animation that is already running.
            if (animationView != null && !animationView.isAnimating()) {
                animationView.playAnimation();
            }
        }
    }

    private void bindViews(View fragmentView) {
        scanLayout = (LinearLayout) fragmentView.findViewById(R.id.layout_scan);
        disabledLayout = (LinearLayout) fragmentView.findViewById(R.id.layout_disabled);
        enableWifiButton = (Button) fragmentView.findViewById(R.id.btn_enable_wifi);
        emptyHint = (TextView) fragmentView.findViewById(R.id.txt_empty_wifi_list_hint);

        // The animation is loaded from the assets file data.json, with images from the lottie_anim
        // folder, and loops from the moment the view is bound.
        animationView = (LottieAnimationView) fragmentView.findViewById(R.id.animation_view);
        animationView.setImageAssetsFolder("lottie_anim");
        animationView.setAnimation("data.json");
        animationView.loop(true);
        animationView.playAnimation();

        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view_hotspot);

    }

    /**
     * Only the two settled states change the layout. DISABLED shows the disabled panel and ENABLED
     * shows the scan panel. DISABLING, ENABLING and UNKNOWN leave the current panel in place, so
     * while Wi-Fi turns off the scan panel stays until DISABLED arrives.
     */
    public void refreshView() {
        int wifi_state = stateMonitor.getWifiState2();
        Log.d("HotspotSetWifiActivity", "WifiHospotScanFragment refreshView: wifi_state==" + wifi_state);
        switch (wifi_state) {
            case WifiManager.WIFI_STATE_DISABLED:
                scanLayout.setVisibility(View.GONE);
                disabledLayout.setVisibility(View.VISIBLE);
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                disabledLayout.setVisibility(View.GONE);
                scanLayout.setVisibility(View.VISIBLE);
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                break;
        }
    }

    /**
     * 监听Wifi列表信息
     */
    public void refreshHotspotList() {

        // Scan events that arrive while the fragment is not visible are ignored; the list is not
        // re-read until a later event comes while it is visible.
        if (isVisible()) {
            deviceHotspots = stateMonitor.getWatchWifiList();
            for (int i = 0; i < deviceHotspots.size(); i++) {
                Log.d("HotspotSetWifiActivity", "refreshDeviceHotspotList: deviceHotspotList==" + deviceHotspots.get(i).SSID);

            }
            adapter.notifyDataSetChanged();
            // Three outcomes: no results shows the empty hint, more than one lists them for the
            // user to pick, and exactly one also opens the Wi-Fi setup automatically.
            if (deviceHotspots != null && deviceHotspots.size() > 0) {
                if (deviceHotspots != null && deviceHotspots.size() == 1) {
                    //当热点列表只有一个的时候,延迟显示连接wifi
                    emptyHint.setVisibility(View.GONE);
                    // A Handler created with no arguments posts to the calling thread's looper;
                    // the 500 ms delay lets the single row appear before the setup opens.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads index 0 when the runnable fires, 500 ms after the check, not
                            // at the time of the check.
                            activity.showSetWifi(true, deviceHotspots.get(0));
                        }
                    }, 500);
                } else {
                    emptyHint.setVisibility(View.GONE);
                }
            } else {
                emptyHint.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * 用于处理设备热点列表
     */
    class HotspotAdapter extends RecyclerView.Adapter<HotspotAdapter.HotspotViewHolder> {
        List<ScanResult> hotspots = null;
        Context context;

        /**
         * Keeps the list reference it is given; getItemCount and bindItemView read from that
         * reference.
         */
        public HotspotAdapter(List<ScanResult> hotspotList, Context context) {
            this.hotspots = hotspotList;
            this.context = context;
        }

        @Override
        public HotspotViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemView(viewGroup, i);
        }

        public HotspotViewHolder createItemView(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_hotspot, parent, false);
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's selectableItemBackground so each row shows the standard touch
            // ripple or highlight.
            parent.getContext().getTheme().resolveAttribute(
                    android.support.design.R.attr.selectableItemBackground, typedValue, true);
            view.setBackgroundResource(typedValue.resourceId);

            return new HotspotViewHolder(view);

        }

        @Override
        public void onBindViewHolder(HotspotViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        public void bindItemView(HotspotViewHolder holder, int position) {

            final ScanResult scanResult = hotspots.get(position);
            holder.ssidText.setText(scanResult.SSID);
            // ARGB hex with alpha b2 (178 of 255, about 70% opacity) over black, which gives a
            // dark grey SSID text.
            holder.ssidText.setTextColor(Color.parseColor("#b2000000"));

            // Lock and signal icons are shown for every row whatever the scan result contains.
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.signalIcon.setVisibility(View.VISIBLE);


            //listener
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showSetWifi(true, scanResult);

                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty, so the RecyclerView shows no rows instead of
            // failing.
            return hotspots == null ? 0 : hotspots.size();
        }

        public class HotspotViewHolder extends RecyclerView.ViewHolder {

            private final TextView ssidText;
            private ImageView signalIcon;
            private ImageView lockIcon;


            /**
             * Looks up the SSID text and the two icons once per holder, so binding does not repeat
             * the findViewById calls.
             */
            public HotspotViewHolder(View itemView) {
                super(itemView);

                ssidText = (TextView) itemView.findViewById(R.id.txt_hotspot_ssid);
                signalIcon = (ImageView) itemView.findViewById(R.id.icon_signal);
                lockIcon = (ImageView) itemView.findViewById(R.id.icon_lock);


            }
        }

    }
}

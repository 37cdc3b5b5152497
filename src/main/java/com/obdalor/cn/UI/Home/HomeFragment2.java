/*
 * Shows the selected watch on an embedded map, polls the watch's status through a main-thread
 * Handler, and offers buttons for track, geofence, navigation, calling and pushing the phone's
 * location to the watch. A RefreshTask posted on the handler calls requestLocation, which starts
 * one LongTimeoutRequest per watch id. That request's completion callback decides whether to enter
 * or leave a faster GPS polling mode, then reposts RefreshTask with the next delay. Status changes
 * arrive through Rx subjects and are drawn by refreshStatus, which places a marker and asks
 * MapController to reverse-geocode; the address comes back to the listener set in initMap. Tab
 * visibility and lifecycle callbacks start and stop the polling, and the inner LoadingAnimator
 * plays a 100-frame countdown on the refresh button while a request is pending.
 */
package com.obdalor.cn.UI.Home;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.JCCall.VideoCallPresenter;
import com.obdalor.cn.UI.Map.ElectronicFenceActivity;
import com.obdalor.cn.UI.Map.TrackActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.ListItem;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Framework.constants.ErrorMessages;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapController;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 主页标签
 */
public class HomeFragment2 extends BaseFragment implements View.OnClickListener {

    //    查询设备信息定时器间隔时长（默认是1分钟）
    private static long defaultRefreshInterval = 60000;

    /**
     * Polling period while inGpsMode is set; startGpsMode copies it into currentRefreshInterval,
     * so non-4G models poll every 10 s instead of at the default minute.
     */
    private static long gpsRefreshInterval = 10000;

    //4G定位次数上限
    private static long retryLimit = 2;

    //4G查定位时长
    private static long locationTimeout = 40000;

    /**
     * Coordinates drawn by the previous refreshStatus; the pair 0, 0 counts as no earlier
     * position, which forces a reverse-geocode in GPS mode.
     */
    private double lastLatitude = 0;
    private double lastLongitude = 0;

    private FrameLayout mapContainer;
    private MapController mapController;
    /**
     * A single Runnable reused for every scheduled poll, so handler.removeCallbacks(refreshTask)
     * cancels any pending poll before a new one is posted.
     */
    private RefreshTask refreshTask = new RefreshTask();

    //    圆形刷新按钮
    private ImageView loadingImage;
    /**
     * Created in onCreateView only after loadingImage has been looked up, because its constructor
     * reads and configures that view.
     */
    private LoadingAnimator loadingAnimator;
    private TextView statusText;
    private TextView secondaryText;
    private ImageView statusIcon;
    //    图层模式按钮
    private ImageView mapTypeButton;
    //    电子围栏按钮
    private ImageView fenceButton;
    //    轨迹按钮
    private ImageView trackButton;
    //    呼叫按钮
    private ImageView callButton;
    //    推送我的位置
    private ImageView myLocationButton;
    //    导航按钮
    private ImageView navigateButton;

    /**
     * Holds at most one LongTimeoutRequest per watch id; requestLocation sends nothing new while
     * the stored one is still Getting, and the completion callback removes the entry.
     */
    private HashMap<String, LongTimeoutRequest> requestMap = new HashMap<>();
    /**
     * True from the moment startGpsMode's posted runnable runs until stopGpsMode. While it is set,
     * the poll period is gpsRefreshInterval, the marker popup stays closed and the loading
     * animation loops.
     */
    private boolean inGpsMode = false;
    /**
     * Guards startGpsMode so GPS mode is scheduled only once; stopRefresh and the refresh button
     * clear it so a later GPS fix can start the mode again.
     */
    private boolean gpsRequestStarted = false;
    //    GPS模式开始时间
    private long gpsModeStartTime = 0;
    /**
     * Last status read from the watch config model; reloaded in initMap and refreshStatus and read
     * by the address callback, the markers and navigation.
     */
    private WatchStatusInfo watchStatus;
    /**
     * When set, the next refreshStatus only updates the buttons, clears the map and shows the
     * requesting text instead of a stale position; refreshStatus clears the flag itself.
     */
    private boolean needsRefresh;
    private ImageView loadingOverlay;
    //    文本显示的地址位置信息
    private String displayText;
    /**
     * Last reverse-geocoded address; placed into the navigation URL and checked in GPS mode to
     * decide whether another geocode is needed.
     */
    private String currentAddress;

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the fragment,
     * normally the main thread. Polls, GPS-mode switches, the delayed marker and the text rotator
     * are all posted here, so stopRefresh can clear them in one call.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Messages 101 and 102 both just restart polling through startRefresh; any other code
            // only reaches the superclass.
            switch (msg.what) {
                case 101:
                    //开始刷新
                    startRefresh();
                    break;

                case 102:
                    //开始刷新 老wifi模式
                    startRefresh();

                    break;

            }


            super.handleMessage(msg);
        }
    };

    private String locationDescription;
    //    刷新标志
    private boolean refreshLocTimerStoped = true;
    /**
     * Frame animation on loadingOverlay; assigned in LoadingAnimator.startAnimation and stopped by
     * FrameTicker when the countdown ends.
     */
    private AnimationDrawable loadingDrawable;

    /**
     * Inflates the layout, wires the buttons to this listener, builds the map and subscribes to
     * status, current-watch, watch-list and map-type changes, then prunes stale requests and
     * fetches fences. The view lookups must come before new LoadingAnimator(), whose constructor
     * uses loadingImage.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_2, container, false);
        statusText = (TextView) view.findViewById(R.id.text);
        secondaryText = (TextView) view.findViewById(R.id.text2);
        mapTypeButton = (ImageView) view.findViewById(R.id.toggle_map_type);
        fenceButton = (ImageView) view.findViewById(R.id.toggle_geofence);
        trackButton = (ImageView) view.findViewById(R.id.toggle_track_watch);
        callButton = (ImageView) view.findViewById(R.id.call_watch);
        loadingImage = (ImageView) view.findViewById(R.id.loading);
        statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        loadingOverlay = (ImageView) view.findViewById(R.id.loading_overlay);
        myLocationButton = (ImageView) view.findViewById(R.id.my_location);
        navigateButton = (ImageView) view.findViewById(R.id.navigate);

        mapTypeButton.setOnClickListener(this);
        navigateButton.setOnClickListener(this);
        fenceButton.setOnClickListener(this);
        trackButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        loadingImage.setOnClickListener(this);
        //加载动画
        loadingAnimator = new LoadingAnimator();

        mapContainer = (FrameLayout) view.findViewById(R.id.map_container);

//    推送我的位置
        myLocationButton.setOnClickListener(this);

//        切换地图供应商
        ImageView imageView = (ImageView) view.findViewById(R.id.map_supplier);
        // Flips the map model between types 0 and 1; any other stored type is left as it is.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mapModel = AppManager.getInstance().getMapModel().getMapType();
                switch (mapModel) {
                    case 0:
                        AppManager.getInstance().getMapModel().setMapType(1);
                        break;
                    case 1:
                        AppManager.getInstance().getMapModel().setMapType(0);
                        break;
                }
            }
        });

        // init needs the activity, the saved state and the container before initMap can set the
        // type, zoom and centre.
        mapController = new MapController();
        mapController.init(getActivity(), savedInstanceState, mapContainer);
        initMap();

//        获取当前机型
        ProductModel productModel = ProductUtils.getCurrentProductModel();
        // A null product model leaves the fence button visible; only a model that reports no fence
        // support hides it.
        if (productModel != null && !productModel.isFence()) {
//            电子围栏
            fenceButton.setVisibility(View.GONE);
        } else {
            fenceButton.setVisibility(View.VISIBLE);
        }
        // Unlike the fence button, a null model hides the push-my-location button; it appears only
        // when isPositionNavi is true.
        if (productModel != null && productModel.isPositionNavi()) {
            myLocationButton.setVisibility(View.VISIBLE);
        } else {
            myLocationButton.setVisibility(View.GONE);
        }

        //绑定监听
        //手表状态变化
        Subscription sub = AppManager.getInstance().getWatchConfigModel().getStatusSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer o) {
                refreshStatus();
            }
        });
        // Every subscription is stored under this fragment's toString key, so onDestroyView can
        // drop them all with one unsubscribeAll call.
        SubscriptionManager.addSubscription(this.toString(), sub);
        //成功切换手表
        sub = AppManager.getInstance().getWatchManagerModel().getCurrentWatchSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer o) {
                // Switching watches first cancels polling and GPS mode for the old watch.
                // needsRefresh then makes refreshStatus show the requesting state. If the tab is
                // visible, a poll starts with a 600000 ms delay value, which only 4G models keep
                // as their next repeat interval.
                stopRefresh();
                needsRefresh = true;
                refreshStatus();
                if (getUserVisibleHint()) {
                    refreshLocTimerStoped = false;
                    requestLocation(Long.valueOf(600000), false);
                }
            }
        });
        SubscriptionManager.addSubscription(this.toString(), sub);
        sub = AppManager.getInstance().getWatchManagerModel().getWatchListSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // Drops stored requests for watches that are no longer in the list.
                pruneRequests();
            }
        });
        SubscriptionManager.addSubscription(this.toString(), sub);

        // A change of map provider rebuilds the map view, then repeats the same reset and poll
        // restart as a watch switch.
        sub = AppManager.getInstance().getMapModel().mapTypeSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
//                更新地图显示
                initMap();
                stopRefresh();
                needsRefresh = true;
                refreshStatus();
                if (getUserVisibleHint()) {
                    refreshLocTimerStoped = false;
                    requestLocation(Long.valueOf(600000), false);
                }
            }
        });
        SubscriptionManager.addSubscription(this.toString(), sub);
        // pruneRequests keeps requestMap limited to watches in the current list;
        // requestCurrentState loads the fence list that isFenceEnabled later reads from the map
        // model.
        pruneRequests();
        requestCurrentState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts here only when the fragment is the visible tab; setUserVisibleHint
        // handles tab switches.
        if (getUserVisibleHint()) {

            needsRefresh = true;
            refreshStatus();
            startRefresh();

        }

        // The map view follows the fragment lifecycle through resume, pause and destroy.
        mapController.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapController.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a visible tab has polling running, so only then does onStop stop it.
        if (getUserVisibleHint()) {
            stopRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Subscriptions are removed before the map is destroyed and polling is stopped.
        SubscriptionManager.unsubscribeAll(this.toString());
//        计时器停止
        mapController.destroy();
        stopRefresh();
    }

    @Override
    public void onAttach(Context context) {
        // Only logs under the refreshLocation tag, as onDetach does.
        Log.d("refreshLocation", "onAttach");
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        Log.d("refreshLocation", "onDetach");
        super.onDetach();
    }

    //    初始化地图并使地图居中显示
    private void initMap() {

//        地图类型
        mapController.setVisibility(AppManager.getInstance().getMapModel().getMapType());
//        缩放级别设为最大值减2
        mapController.setZoom(mapController.getMaxZoom() - 2.0f);
        // Receives the results of the reverseGeocode calls made in refreshStatus; the listener is
        // set again each time initMap runs, for example after a map type change.
        mapController.setAddressListener(new MapController.AddressCallback() {
            @Override
            public void onAddressResult(int errorCode, String address) {
                String text;
                // Codes 12, 16 and 17 show the code and the raw address in brackets, followed by
                // an error text: 12 uses a fixed string, while 16 and 17 look theirs up in
                // ErrorMessages.
                if (errorCode == 12) {
                    text = String.format("[%1$s][%2$s]", String.valueOf(errorCode), String.valueOf(address))
                            + getString(R.string.address_request_error);
                } else if (errorCode == 16 || errorCode == 17) {
                    text = String.format("[%1$s][%2$s]", String.valueOf(errorCode), String.valueOf(address))
                            + ErrorMessages.getErrorMessage(getActivity(), errorCode);
                } else {
                    // Any other code counts as a result: the address is kept and joined with the
                    // watch's fix time, which is formatted from seconds.
                    currentAddress = address;
                    String gpstime = DateUtils.formatSecondsString(String.valueOf(watchStatus.getGpsTime()), DateUtils.DATE_TIME_FORMAT);
                    displayText = "";
                    // gpsTime is in seconds, so the current time is divided by 1000. A fix taken
                    // 1000 s ago gives 1000 > 300 and is wrapped in location_old_text; one taken
                    // 120 s ago is shown plainly.
                    if ((System.currentTimeMillis() / 1000 - watchStatus.getGpsTime()) > 300) {
                        displayText = String.format(getActivity().getString(R.string.location_old_text), gpstime + " " + currentAddress);
                    } else {
                        displayText = gpstime + " " + currentAddress;
                    }
                    text = displayText;
                }
                statusText.setText(text);
            }
        });
        // Shows the icon for the current layer; map types other than 20 and 21 keep whatever icon
        // is already set.
        int currentMapType = mapController.getMapType();
        if (currentMapType == 20) {
            mapTypeButton.setImageResource(R.drawable.ic_amap);
        } else if (currentMapType == 21) {
            mapTypeButton.setImageResource(R.drawable.ic_bmap);
        }
        watchStatus = AppManager.getInstance().getWatchConfigModel().getWatchStatus();
        // Centres on the watch (coordinate type 11) when its status is known, otherwise on the
        // phone's last location in the map model's coordinate system.
        if (watchStatus != null) {
            mapController.moveTo(watchStatus.getFormatLat(), watchStatus.getFormatLng(), 11);
        } else {
            mapController.moveTo(AppManager.getInstance().getMapModel().latitude, AppManager.getInstance().getMapModel().longitude, AppManager.getInstance().getMapModel().coordSystem);
        }
        // Applies the zoom level set at the top once the centre has been chosen.
        mapController.applyZoom();
    }

    /**
     * 刷新1分钟轮询接口
     * 更新手表信息，获取定位地址
     */
    private void refreshStatus() {
//        从本地配置读取轮询间隔
        defaultRefreshInterval = PrefsHelper.getLong("APP_SP_KEY_REFRESH_CURRENT_STATE_TIMER_PERIOD", defaultRefreshInterval);
        // defaultRefreshInterval is reloaded from preferences on every call and takes effect the
        // next time stopGpsMode or a completion resets currentRefreshInterval. With needsRefresh
        // set, this call only re-checks which buttons the product model allows, clears the map and
        // shows the requesting text, then returns before any stored status is drawn.
        if (needsRefresh) {
            needsRefresh = false;
            ProductModel currentProductModel = ProductUtils.getCurrentProductModel();
            if (currentProductModel != null && !currentProductModel.isFence()) {
                //            电子围栏
                fenceButton.setVisibility(View.GONE);
            } else {
                fenceButton.setVisibility(View.VISIBLE);
            }
            // A null model keeps the track button visible, as with the fence button; only a model
            // without track support hides it.
            if (currentProductModel != null && !currentProductModel.isTrack()) {
                //            运动轨迹
                trackButton.setVisibility(View.GONE);
            } else {
                trackButton.setVisibility(View.VISIBLE);
            }
            if (currentProductModel != null && currentProductModel.isPositionNavi()) {
                //            推送我的位置
                myLocationButton.setVisibility(View.VISIBLE);
            } else {
                myLocationButton.setVisibility(View.GONE);
            }
            mapController.clearMap();
            statusIcon.setVisibility(View.GONE);
            statusText.setText(getString(R.string.requesting_current_location));
            mapController.applyZoom();
            return;
        }

        // Reads the latest status; null means no fix is known yet, so the map is cleared and the
        // unavailable text shown.
        watchStatus = AppManager.getInstance().getWatchConfigModel().getWatchStatus();
        if (watchStatus == null) {
            mapController.clearMap();
            statusIcon.setVisibility(View.GONE);
            statusText.setText(getString(R.string.location_not_available));
            mapController.applyZoom();
            return;
        } else {
            int locationType = watchStatus.getLocationType();
            // Location type 0 clears the map without re-applying the zoom. Types 1, 2 and 5 set
            // locationDescription; any other type leaves its previous value.
            if (locationType == 0) {
                mapController.clearMap();
                statusIcon.setVisibility(View.GONE);
                statusText.setText(getString(R.string.location_not_available));
                return;
            }
            switch (locationType) {
                case 1:
                    locationDescription = getActivity().getString(R.string.wifi_location);
                    break;
                case 2:
                    locationDescription = getActivity().getString(R.string.gps_location);
                    break;
                case 5:
                    locationDescription = getActivity().getString(R.string.lbs_location);
                    break;
            }
            Double latitude = watchStatus.getFormatLat();
            Double longitude = watchStatus.getFormatLng();
            // showLocationMarker reads watchStatus for the accuracy, so watchStatus must be
            // assigned above before this call.
            showLocationMarker(latitude, longitude);
            // In GPS mode, polls arrive every 10 s, so a geocode is requested only when there is
            // no previous point, the point moved, or no address is held. For example, last 30.1,
            // 120.2 and new 30.1, 120.2 with an address stored skips the request and keeps the
            // current text. Outside GPS mode every refresh geocodes.
            if (inGpsMode) {
                if ((lastLatitude == 0 && lastLongitude == 0) || (lastLatitude != latitude || lastLongitude != longitude || TextUtils.isEmpty(currentAddress))) {
                    mapController.reverseGeocode(latitude, longitude, 11);
                    statusText.setText(getActivity().getString(R.string.requesting_address));
                }
            } else {
                mapController.reverseGeocode(latitude, longitude, 11);
                statusText.setText(getActivity().getString(R.string.requesting_address));
            }

            // Stored after the comparison so that the next call compares against this fix.
            lastLatitude = latitude;
            lastLongitude = longitude;

        }
    }

    /**
     * 停止应用界面刷新
     */
    private void stopRefresh() {
        // Clears the GPS guard and leaves GPS mode for the last known watch. When no status is
        // held it passes an empty id, so updateFrameDelay only changes the speed if the current
        // watch id is also empty.
        gpsRequestStarted = false;
        if (watchStatus != null) {
            stopGpsMode(watchStatus.getWatchId());
        } else {
            stopGpsMode("");
        }
        // The removeCallbacksAndMessages(null) call below also drops pending GPS-mode starts, the
        // delayed marker, the text rotator and messages 101 and 102, not only the poll.
        hideLoadingAnimation();
//        关闭定时器
        stopRefreshTimer();
//        清除定时器消息
        handler.removeCallbacksAndMessages(null);
    }

    //    显示手表位置信息
    private void showLocationMarker(double latitude, double longitude) {
        // Clears the map first so only one watch marker exists; the marker shows the accuracy from
        // watchStatus, which must be non-null here.
        mapController.clearMap();
        View markerView = getActivity().getLayoutInflater().inflate(R.layout.location_source_map_marker, null);
        TextView accuracyText = (TextView) markerView.findViewById(R.id.accuracy_view);
        accuracyText.setText(String.format(getString(R.string.accuracy_text), watchStatus.getAccuracy()));
        accuracyText.setHorizontallyScrolling(false);
        // The marker's popup opens only when the tab is visible and GPS mode is off.
        boolean showPopup = false;
        if (getUserVisibleHint() && !inGpsMode) {
            showPopup = true;
        }
        // Coordinate type 11 is the same one used to centre on the watch in initMap.
        mapController.addViewMarker(latitude, longitude, 11, markerView, 0.5f, 0.6f, showPopup, 0);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id; the map supplier button has its own listener and is
        // not handled here.
        switch (v.getId()) {
//            轨迹
            case R.id.toggle_track_watch:
                // In the watch's power-save mode a notice is shown first, but its button still
                // opens TrackActivity; otherwise isFenceEnabled decides whether the no-fence tip
                // is shown first.
                if (isPowerSaveMode()) {
                    String format = String.format(getActivity().getString(R.string.powersave_without_funcation2), getActivity().getString(R.string.track2));
                    new CustomDialog.Builder(getActivity())
                            .setTitle(R.string.tip_title)
                            .setMessage(format)
                            .setNegativeButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), TrackActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // isFenceEnabled is true when a product model exists and no fence in the map
                    // model has enable 1, so this tip appears only in that case.
                    if (isFenceEnabled()) {
                        new CustomDialog.Builder(getActivity())
                                .setTitle(R.string.tip_title)
                                .setMessage(getActivity().getString(R.string.not_set_fence_tip))
                                .setNegativeButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getActivity(), TrackActivity.class);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        startActivity(new Intent(getActivity(), TrackActivity.class));
                    }

                }
                break;
//            导航
            case R.id.navigate:
                // Navigation needs a known watch position; the watch latitude, the longitude and
                // the last geocoded address fill the navigation_url pattern in that order.
                if (watchStatus != null) {
                    Double lat = watchStatus.getFormatLat();
                    Double lng = watchStatus.getFormatLng();
                    Uri uri = Uri.parse(String.format(getActivity().getString(R.string.navigation_url), String.valueOf(lat),
                            String.valueOf(lng), currentAddress));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // ACTION_VIEW throws ActivityNotFoundException when no installed app handles
                    // the URI; the no-map-app dialog is shown instead.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        new CustomDialog.Builder(getActivity())
                                .setTitle(R.string.no_map_app_title)
                                .setMessage(R.string.no_map_app_message)
                                .setNegativeButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    new CustomDialog.Builder(getActivity())
                            .setTitle(R.string.tip_title)
                            .setMessage(R.string.location_not_available)
                            .setNegativeButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
//            手表通话
            case R.id.call_watch:
                // When there is no current watch, the button does nothing.
                WatchInfo currentWatchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                if (currentWatchInfo != null) {
                    // Collects up to three numbers, each only if non-empty: the main number, the
                    // short number and the second number, in that order.
                    final List<ListItem> items = new ArrayList<>();
                    if (!TextUtils.isEmpty(currentWatchInfo.getWatchPhoneNum())) {
                        ListItem item = new ListItem();
                        item.setTitle(getString(R.string.call_watch));
                        item.setSubtitle(currentWatchInfo.getWatchPhoneNum());
                        items.add(item);
                    }
                    if (!TextUtils.isEmpty(currentWatchInfo.getShortPhoneNum())) {
                        ListItem item = new ListItem();
                        item.setTitle(getString(R.string.short_phone));
                        item.setSubtitle(currentWatchInfo.getShortPhoneNum());
                        items.add(item);
                    }
                    if (!TextUtils.isEmpty(currentWatchInfo.getSecondPhoneNum())) {
                        ListItem item = new ListItem();
                        item.setTitle(getString(R.string.call_watch2));
                        item.setSubtitle(currentWatchInfo.getSecondPhoneNum());
                        items.add(item);
                    }

                    // With no numbers, MainActivity's prompt is opened for this watch id so one
                    // can be set.
                    if (items.size() == 0) {
                        // 提示设置手表号码
                        ((MainActivity) getActivity()).promptSetPhoneNum(currentWatchInfo.getId());
                    } else if (items.size() == 1) {
//                  只要一个号码直接拨打
                        final String phone = items.get(0).getSubtitle().toString();
                        // ACTION_CALL dials directly and needs CALL_PHONE; from Android M onwards
                        // the runtime permission is checked first.
                        Uri uri = Uri.parse("tel:" + items.get(0).getSubtitle());
                        final Intent intent = new Intent(Intent.ACTION_CALL, uri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Without the permission, either a rationale dialog is shown first or
                            // the request goes straight to MainActivity.requestCallPermission,
                            // which receives the number.
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                                    new CustomDialog.Builder(getActivity())
                                            .setTitle(R.string.tip_title)
                                            .setMessage(R.string.request_call_permission_message)
                                            .setPositiveButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (getActivity() instanceof MainActivity) {
                                                        ((MainActivity) getActivity()).requestCallPermission(phone);
                                                    }
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).requestCallPermission(phone);
                                    }
                                }
                            } else {
                                // If the call is still refused, ACTION_VIEW on the tel URI opens
                                // the dialler with the number filled in rather than dialling.
                                try {
                                    startActivity(intent);
                                } catch (SecurityException e) {
//                                    没权限直接给拨号界面
                                    Uri data = Uri.parse("tel:" + phone);
                                    Intent intentCall = new Intent(Intent.ACTION_VIEW, data);
                                    startActivity(intentCall);

                                }
                            }
                        } else {
                            try {
                                startActivity(intent);
                            } catch (SecurityException e) {
//                                没权限直接给拨号界面
                                Uri data = Uri.parse("tel:" + phone);
                                Intent intentCall = new Intent(Intent.ACTION_VIEW, data);
                                startActivity(intentCall);

                            }
                        }
                    } else if (items.size() <= 3) {
//                        两个以上号码 选择窗口选择要拨号的号码
                        new CallChooserDialog(getActivity(), items).show();
                    }
                }
                break;
//            电子栅栏
            case R.id.toggle_geofence:
                // Shows the same power-save notice as the track button; ElectronicFenceActivity
                // opens either way.
                if (isPowerSaveMode()) {

                    String format = String.format(getActivity().getString(R.string.powersave_without_funcation2), getActivity().getString(R.string.electronic_fence));
                    new CustomDialog.Builder(getActivity())
                            .setTitle(R.string.tip_title)
                            .setMessage(format)
                            .setNegativeButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), ElectronicFenceActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    startActivity(new Intent(getActivity(), ElectronicFenceActivity.class));
                }
                break;
//            图层切换
            case R.id.toggle_map_type:
                //切换地图图层
                int currentMapType = mapController.getMapType();
                // Toggles between layers 20 and 21 and swaps the icon to match; any other type is
                // left unchanged.
                if (currentMapType == 20) {
                    mapController.setMapType(21);
                    mapTypeButton.setImageResource(R.drawable.ic_bmap);
                } else if (currentMapType == 21) {
                    mapController.setMapType(20);
                    mapTypeButton.setImageResource(R.drawable.ic_amap);
                }
                break;
//            圆形更新按钮
            case R.id.loading:
//                刷新手表当前位置
                gpsRequestStarted = false;
                // gpsRequestStarted is cleared just above so a GPS fix can start GPS mode again.
                // Passing locationTimeout marks this as a manual query that 4G models count toward
                // retryLimit, and true makes a failure show an error dialog.
                requestLocation(Long.valueOf(locationTimeout), true);
                break;
//            定位推送
            case R.id.my_location:
                // Uses the phone's own position held in the map model, not the watch's.
                double myLocationLatitude = AppManager.getInstance().getMapModel().latitude;
                double myLocationLongitude = AppManager.getInstance().getMapModel().longitude;
                Log.d("devlog", "onClick: " + "myLocationLatitude==" + myLocationLatitude + "\n" + "myLocationLongitude==" + myLocationLongitude);
                pushLocationToWatch(myLocationLatitude, myLocationLongitude);
                break;
        }

    }

    //    清除已不存在的手表对应的请求
    private void pruneRequests() {
        // Rebuilds the map from the current watch list so that requests for removed watches are
        // dropped; a null list leaves it empty.
        List<WatchInfo> allWatches = AppManager.getInstance().getWatchManagerModel().getWatchList();
        HashMap<String, LongTimeoutRequest> newRequests = new HashMap<>();
        if (allWatches != null) {
            for (WatchInfo wi : allWatches) {
                String watchId = wi.getId();
//                拷贝watchId与对应的request
                if (requestMap.containsKey(watchId)) {
                    newRequests.put(watchId, requestMap.get(watchId));
                }
            }
        }
        requestMap = newRequests;
    }

    /**
     * Counts finished 4G polls that were started with locationTimeout; reset to 0 on reaching
     * retryLimit, or after any 4G poll that used another delay.
     */
    int locationCount = 0;

    /**
     * Starts one status query for the current watch and schedules the next one when it completes.
     * delayTime is stored as refreshDelay only for 4G models, where it becomes the next repeat
     * interval; other models repeat at currentRefreshInterval. is4GFlag does not select the model
     * type; it only decides whether a failure shows an error dialog.
     */
    public void requestLocation(final Long delayTime, final boolean is4GFlag) {
//        获取手表机型
        ProductModel currentProductModel = ProductUtils.getCurrentProductModel();
        boolean is4G;
        // Only a product model whose network type equals 4G takes the 4G path; a null model takes
        // the other path.
        if (currentProductModel != null && currentProductModel.getNetworkType().equals("4G")) {
            refreshDelay = delayTime;
            is4G = true;
        } else {
            is4G = false;
        }
        // Removing refreshTask first keeps at most one poll queued. Every early return below
        // reposts it for non-4G models only, so a 4G model that hits one of these returns stops
        // polling until something calls requestLocation again.
        handler.removeCallbacks(refreshTask);
//        页面退出或锁屏时不进行查询
        if (getActivity() == null) {
            if (!is4G) {
                handler.postDelayed(refreshTask, currentRefreshInterval);
            }
            return;
        }
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        //如果手机处于锁屏界面，不刷新位置。
        if (!pm.isScreenOn()) {
            if (!is4G) {
                handler.postDelayed(refreshTask, currentRefreshInterval);
            }
            return;
        }

        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (TextUtils.isEmpty(watchId)) {
//         没有手表ID
            Log.d("refreshLocation", "requestGetCurrentState: ");
            if (!is4G) {
                handler.postDelayed(refreshTask, currentRefreshInterval);
            }
            return;
        }
        //        有对应手表的请求
        if (requestMap.containsKey(watchId)) {
//            取出对应请求
            LongTimeoutRequest r = requestMap.get(watchId);
//            手表在请求状态
            if (r != null && r.state == OurRequest.ResRequestState.Getting) {
                // A stored request that is still Getting means a query for this watch is already
                // running, so only the animation restarts and no new request is sent; a finished
                // or null request is removed below and replaced.
                loadingAnimator.resetAnimation();
                Log.d("refreshLocation", "requestGetCurrentState: ");
                if (!is4G) {
                    handler.postDelayed(refreshTask, currentRefreshInterval);
                }
                return;
            }
//            移除对应手表的请求
            requestMap.remove(watchId);
        }
        Log.d("refreshLocation", "refreshLocation");
        // Registered in requestMap before loadWatchStatus, so later calls for the same watch find
        // it.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        requestMap.put(watchId, request);
        final boolean finalIs4G = is4G;
        final boolean showError = is4GFlag;
        // Each time the callback runs while the request is still Getting, it only restarts the
        // animation and, if the label is empty or shows the unavailable text, shows the requesting
        // text. The remaining work happens once isFinished is true.
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
//                    不在GPS模式下
                    if (!inGpsMode) {
//                        重新开始加载动画
                        loadingAnimator.resetAnimation();
                    }
                    if (TextUtils.isEmpty(statusText.getText().toString()) || statusText.getText().toString().equals(getString(R.string.location_not_available))) {
                        statusText.setText(R.string.requesting_current_location);
                    }
                    return;
                }
                // Once finished, a poll outside GPS mode speeds up the remaining countdown. A poll
                // in GPS mode ends GPS mode if the mode began more than 60 s ago, for example
                // started at t and finishing at t + 65 s.
                if (request.isFinished()) {
                    if (!inGpsMode) {
                        //请求完成后更新加载动画的速度
                        loadingAnimator.updateFrameDelay(watchId);
                    } else if (System.currentTimeMillis() - gpsModeStartTime > 60 * 1000) {
                        //一分钟后关闭GPS模式
                        stopGpsMode(watchId);
                    }
                    //                    请求成功
                    if (request.statusCode == 10000 || request.statusCode == 10008) {
                        // Codes 10000 and 10008 take this branch, which needs the status stored in
                        // extras under watch_currentstate; all other codes go to the failure
                        // branch below.
                        if (request.extras.containsKey("watch_currentstate")) {
                            WatchStatusInfo watchStatusInfo = (WatchStatusInfo) request.extras.get("watch_currentstate");
//                             查询成功
                            if (request.statusCode == 10000) {
                                // Only 10000 switches modes: location type 2 starts GPS mode on
                                // non-4G models, and type 1 ends it. Code 10008 just resets the
                                // interval to the default.
                                Log.d("refreshLocation", "onRequestStateChange: " + "SERVER_REQUEST_SUCCESS");
                                Log.d("refreshLocation", "onRequestStateChange: isInGetGPSLocationMode==" + inGpsMode);
                                if (watchStatusInfo.getLocationType() == 2) {
//                                    GPS定位
                                    if (!inGpsMode) {
//                                        非4G机型才开启GPS模式查询
                                        if (!finalIs4G) {
                                            startGpsMode();
                                        }
                                    }
                                } else if (watchStatusInfo.getLocationType() == 1) {
//                                    wifi定位
                                    if (inGpsMode) {
//                                        结束GPS模式
                                        stopGpsMode(watchId);
                                    }
                                }
                            } else {
                                //                        刷新间隔
                                currentRefreshInterval = defaultRefreshInterval;
                            }
                        }
                    } else {
                        // Failures are reported only outside GPS mode. The label changes only if
                        // it still shows the requesting text. An error dialog appears for manual
                        // refreshes or code 10002, and 10002 also logs out of the video call
                        // service.
                        if (!inGpsMode) {
//                            不在gps模式状态下提示定位失败
                            if (getActivity() != null) {
                                if (statusText.getText().toString().equals(getString(R.string.requesting_current_location))) {
                                    statusText.setText(R.string.tip_location_failure);
                                }
                            }
                            if (showError || request.statusCode == 10002) {
                                ErrorDialogs.showErrorCode(getActivity(), R.string.tip_query_error2, request.statusCode);
                                if (request.statusCode == 10002) {
//                                    退出视频通话登录
                                    VideoCallPresenter.getInstance().logoutFromJuphoon();
                                }
                            }
                            currentRefreshInterval = defaultRefreshInterval;
                        }

                    }


                    // The finished request is removed so the next call creates a fresh one.
                    if (requestMap.containsKey(watchId)) {
//                        移除已完成的请求
                        requestMap.remove(watchId);
                    }

                    Log.d("refreshLocation", "refreshLocation finish" + request.statusCode);
                    Log.d("refreshLocation", "onRequestStateChange: refreshLocTimerStoped==" + refreshLocTimerStoped);
                    // Nothing is reposted once stopRefreshTimer has set refreshLocTimerStoped.
                    if (!refreshLocTimerStoped) {
                        Log.d("refreshLocation", "onRequestStateChange: 4G--" + refreshDelay);
                        // delayTime is a Long, so the check compares its unboxed value with
                        // locationTimeout. Example: a manual refresh passes 40000, so refreshDelay
                        // is 40000. The first finish makes locationCount 1 and reposts after 40 s.
                        // That poll passes refreshDelay 40000 again, and its finish makes the
                        // count 2, equal to retryLimit, so the count resets and the next poll
                        // waits 600000 ms. Any other delay resets the count and ends GPS mode.
                        if (finalIs4G) {
                            if (delayTime == locationTimeout) {
                                locationCount++;
                                Log.d("refreshLocation", "onRequestStateChange: location_count==" + locationCount);
                                if (locationCount == retryLimit) {
                                    Log.d("refreshLocation", "onRequestStateChange: location_count==" + "222222");
                                    locationCount = 0;
                                    refreshDelay = 600000;
                                    if (inGpsMode) {
                                        stopGpsMode(watchId);
                                    }
                                    handler.postDelayed(refreshTask, refreshDelay);
                                    return;
                                }
                            } else {
                                locationCount = 0;
                                if (inGpsMode) {
                                    stopGpsMode(watchId);
                                }
                            }
                            handler.postDelayed(refreshTask, refreshDelay);

                        } else {
//                           按当前间隔重新刷新 request
                            handler.postDelayed(refreshTask, currentRefreshInterval);
                        }
                    }

                }
            }
        });
        // loadWatchStatus carries out the request and invokes the callback above as its state
        // changes.
        AppManager.getInstance().getWatchConfigModel().loadWatchStatus(request);
    }

    /**
     * The switch is posted with delay 0, so it runs on a later pass of the handler, after the
     * completion callback that called this has returned.
     */
    private void startGpsMode() {
        if (gpsRequestStarted) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Switches the poll period to 10 s and records the start time that requestLocation
                // checks for its 60 s cut-off.
                currentRefreshInterval = gpsRefreshInterval;
                inGpsMode = true;
                gpsRequestStarted = true;
                gpsModeStartTime = System.currentTimeMillis();
                loadingAnimator.resetAnimation();
                showLoadingAnimation();
            }
        }, 0);
        Log.d("refreshLocation", "startGetGPSLocation");
    }

    /**
     * Leaving GPS mode speeds up the countdown for that watch and shows the normal label again.
     * The interval is reset to the default even when GPS mode was not active.
     */
    private void stopGpsMode(String watchId) {
        if (inGpsMode) {
            inGpsMode = false;
            loadingAnimator.updateFrameDelay(watchId);
            hideLoadingAnimation();

            // If the last fix was GPS, a second marker is added after 1500 ms, provided that when
            // the runnable runs the fix is still within 300 s and still GPS. It passes 3000 as the
            // last argument, where the main marker passes 0.
            if (watchStatus != null && watchStatus.getLocationType() == 2) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() / 1000 - watchStatus.getGpsTime() <= 300 &&
                                watchStatus.getLocationType() == 2) {
                            View markerView = getActivity().getLayoutInflater().inflate(R.layout.power_location_source_map_marker, null);
                            Double lat = watchStatus.getFormatLat();
                            Double lng = watchStatus.getFormatLng();
                            mapController.addViewMarker(lat, lng, 11, markerView, 0.25f, 0.73f, false, 3000);
                        }
                    }
                }, 1500);
            }
        }
        currentRefreshInterval = defaultRefreshInterval;
        Log.d("refreshLocation", "stopGetGPSLocation");
    }

    private long currentRefreshInterval = defaultRefreshInterval;
    //    轮询时间间隔
    private long refreshDelay = 10 * 60 * 1000;


    /**
     * Tab visibility drives polling: becoming visible resets the view and starts an immediate
     * poll, while becoming hidden stops polling and GPS mode.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            needsRefresh = true;
            refreshStatus();
            startRefresh();
        } else {
            stopRefresh();
        }
    }

    //    开启定时器进行轮询
    private void startRefresh() {
//        关闭定时器
        stopRefreshTimer();
        // Posting refreshTask runs a poll on the next handler pass. The flag is cleared right
        // after posting, before that poll completes, so its completion can reschedule.
        handler.post(refreshTask);
        refreshLocTimerStoped = false;
    }

    /**
     * Cancels only the queued poll and sets the flag that stops completions from reposting; a
     * request already sent still finishes.
     */
    private void stopRefreshTimer() {
        handler.removeCallbacks(refreshTask);
        refreshLocTimerStoped = true;
    }

    /**
     * Hides the main label and starts rotating the secondary one; calling hideLoadingAnimation
     * first removes any earlier rotator so only one runs.
     */
    private void showLoadingAnimation() {
        hideLoadingAnimation();
        statusText.setVisibility(View.GONE);
        secondaryText.setVisibility(View.VISIBLE);
        handler.post(textRefresher);
    }

    /**
     * The null checks cover calls made before onCreateView has assigned the views, such as through
     * setUserVisibleHint and stopRefresh.
     */
    private void hideLoadingAnimation() {
        handler.removeCallbacks(textRefresher);
        if (secondaryText != null) {
            secondaryText.setVisibility(View.GONE);
        }
        if (statusText != null) {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Filled with requesting_current_location2 on the first run while the fragment is attached.
     */
    private String defaultText = "";
    private long textRefreshInterval = 5000;
    private TextRefresher textRefresher = new TextRefresher();

    /**
     * Every 5 s, swaps the secondary label between the requesting text and displayText; while
     * displayText is empty it keeps showing the requesting text. When the fragment is not added,
     * it only reschedules itself.
     */
    private class TextRefresher implements Runnable {
        @Override
        public void run() {
            if (!isAdded()) {
                handler.postDelayed(textRefresher, textRefreshInterval);
                return;
            }
            if (TextUtils.isEmpty(defaultText)) {
                defaultText = getString(R.string.requesting_current_location2);
            }
            if (TextUtils.equals(secondaryText.getText().toString(), defaultText) && !TextUtils.isEmpty(displayText)) {
                secondaryText.setText(displayText);
            } else {
                secondaryText.setText(defaultText);
            }
            handler.postDelayed(textRefresher, textRefreshInterval);
        }
    }

    /**
     * 手表是否处于省电模式
     */
    private boolean isPowerSaveMode() {
        // True only when a config exists and its power-save value is exactly 1.
        if (AppManager.getInstance().getWatchConfigModel().getWatchConfig() == null) {
            return false;
        } else if (AppManager.getInstance().getWatchConfigModel().getWatchConfig().getPowerSaveMode() != 1) {
//            非省电模式
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each run polls with the current refreshDelay, so 4G models keep whatever delay the last call
     * stored.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
//            重新刷新
            requestLocation(refreshDelay, false);
        }
    }

    /**
     * One hundred countdown frames for the refresh button; the array length sets both the
     * per-frame delay in LoadingAnimator and the index at which the countdown ends.
     */
    private int[] frameIds = new int[]{
            R.drawable.fc_1, R.drawable.fc_2, R.drawable.fc_3, R.drawable.fc_4,
            R.drawable.fc_5, R.drawable.fc_6, R.drawable.fc_7, R.drawable.fc_8, R.drawable.fc_9,
            R.drawable.fc_10, R.drawable.fc_11, R.drawable.fc_12, R.drawable.fc_13, R.drawable.fc_14, R.drawable.fc_15,
            R.drawable.fc_16, R.drawable.fc_17, R.drawable.fc_18, R.drawable.fc_19, R.drawable.fc_20, R.drawable.fc_21, R.drawable.fc_22,
            R.drawable.fc_23, R.drawable.fc_24, R.drawable.fc_25, R.drawable.fc_26, R.drawable.fc_27, R.drawable.fc_28, R.drawable.fc_29,
            R.drawable.fc_30, R.drawable.fc_31, R.drawable.fc_32, R.drawable.fc_33, R.drawable.fc_34, R.drawable.fc_35, R.drawable.fc_36,
            R.drawable.fc_37, R.drawable.fc_38, R.drawable.fc_39, R.drawable.fc_40, R.drawable.fc_41, R.drawable.fc_42, R.drawable.fc_43,
            R.drawable.fc_44, R.drawable.fc_45, R.drawable.fc_46, R.drawable.fc_47, R.drawable.fc_48, R.drawable.fc_49, R.drawable.fc_50,
            R.drawable.fc_51, R.drawable.fc_52, R.drawable.fc_53, R.drawable.fc_54, R.drawable.fc_55, R.drawable.fc_56, R.drawable.fc_57,
            R.drawable.fc_58, R.drawable.fc_59, R.drawable.fc_60, R.drawable.fc_61, R.drawable.fc_62, R.drawable.fc_63, R.drawable.fc_64,
            R.drawable.fc_65, R.drawable.fc_66, R.drawable.fc_67, R.drawable.fc_68, R.drawable.fc_69, R.drawable.fc_70, R.drawable.fc_71,
            R.drawable.fc_72, R.drawable.fc_73, R.drawable.fc_74, R.drawable.fc_75, R.drawable.fc_76, R.drawable.fc_77, R.drawable.fc_78,
            R.drawable.fc_79, R.drawable.fc_80, R.drawable.fc_81, R.drawable.fc_82, R.drawable.fc_83, R.drawable.fc_84, R.drawable.fc_85,
            R.drawable.fc_86, R.drawable.fc_87, R.drawable.fc_88, R.drawable.fc_89, R.drawable.fc_90, R.drawable.fc_91, R.drawable.fc_92,
            R.drawable.fc_93, R.drawable.fc_94, R.drawable.fc_95, R.drawable.fc_96, R.drawable.fc_97, R.drawable.fc_98, R.drawable.fc_99,
            R.drawable.fc_100
    };

    /**
     * Plays frameIds on loadingImage using its own Handler, while an AnimationDrawable runs on
     * loadingOverlay. resetAnimation restarts from frame 0 at the slow rate, and updateFrameDelay
     * makes the remaining frames play within about a second once a result arrives.
     */
    public class LoadingAnimator {
        /**
         * frameCount holds the slow per-frame delay in ms; frameDelay is the delay currently in
         * use between ticks.
         */
        private int frameIndex = 0, frameDelay, frameCount;
        private Handler animationHandler;
        private FrameTicker frameTicker;
        private boolean running = false;
        /**
         * A soft reference to the refresh button; if it has been cleared, FrameTicker ends the
         * animation.
         */
        private SoftReference<ImageView> imageRef;
        private Bitmap frameBitmap = null;
        private BitmapFactory.Options decodeOptions;

        public LoadingAnimator() {
            imageRef = new SoftReference<>(loadingImage);
            // Spreads the network timeout over the frames: with the default 20000 ms and 100
            // frames, 20000 / 100 - 1 = 199 ms per frame, so 99 ticks take about 19.7 s.
            int timeout = (int) PrefsHelper.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 20 * 1000L);
//            每帧间隔
            frameCount = timeout / frameIds.length - 1;
            frameTicker = new FrameTicker();
            animationHandler = new Handler();
            // The transparent image is set first so that its bitmap can size the reusable frame
            // buffer; getDrawable is cast to BitmapDrawable, so that resource must be a bitmap.
            loadingImage.setImageResource(R.drawable.transparent);
            loadingImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // inBitmap lets each decode write into frameBitmap instead of allocating a new bitmap;
            // it exists from API 11, and inSampleSize 1 keeps frames at full size so they match
            // the buffer.
            if (Build.VERSION.SDK_INT >= 11) {
//               API>=11可复用Bitmap解码帧
                Drawable drawable = loadingImage.getDrawable();
                BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                Bitmap bmp = bmpDrawable.getBitmap();
                frameBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                decodeOptions = new BitmapFactory.Options();
                decodeOptions.inBitmap = frameBitmap;
                decodeOptions.inMutable = true;
                decodeOptions.inSampleSize = 1;
            }
        }

        /**
         * Posts a ticker only when FrameTicker is not already marked running, and starts the
         * overlay's AnimationDrawable from the ld_10 resource.
         */
        public synchronized void startAnimation() {
            if (!running) {
                animationHandler.post(frameTicker);
                loadingOverlay.setImageResource(R.drawable.ld_10);
                loadingOverlay.setVisibility(View.VISIBLE);
                loadingDrawable = (AnimationDrawable) loadingOverlay.getDrawable();
                loadingDrawable.start();
            }
        }

        /**
         * Restarts from the first frame at the slow rate; startAnimation posts no second ticker if
         * one is already marked running.
         */
        public synchronized void resetAnimation() {
            frameIndex = 0;
            frameDelay = frameCount;
            startAnimation();
        }

        /**
         * Results for another watch leave the speed unchanged. For example, at frameIndex 40 the
         * delay becomes 1000 / 60 = 16 ms with integer division, so the remaining frames finish in
         * about one second. The divisor never reaches 0 because FrameTicker stops at index 99.
         */
        public synchronized void updateFrameDelay(String watchId) {
            if (watchId.equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
//                更新加载动画的速度
                frameDelay = 1000 / (frameIds.length - frameIndex);
            }
        }

        private class FrameTicker implements Runnable {
            @Override
            public void run() {
                // Ends at the last index or when the soft reference has been cleared: the button
                // goes transparent, the overlay stops and hides, and in GPS mode the cycle
                // restarts at once.
                ImageView imageView = imageRef.get();
//                 动画执行结束,被终止,或者图片加载丢失 都回置默认图标
                if (frameIndex == frameIds.length - 1 || imageView == null) {
                    running = false;
                    loadingImage.setImageResource(R.drawable.transparent);
                    if (loadingDrawable != null) {
                        loadingDrawable.stop();
                        loadingOverlay.setVisibility(View.GONE);
                    }

                    if (inGpsMode) {
                        //GPS刷新时一直循环动画。
                        resetAnimation();
                    }
                    return;
                }

                // The next tick is scheduled before this frame is drawn; while the button is not
                // shown, the tick runs without advancing frameIndex, so frames 0 to 98 are drawn
                // only while visible.
                running = true;
                animationHandler.postDelayed(this, frameDelay);
                //不可见时空转，不切换帧
                if (imageView.isShown()) {
                    int frameId = frameIds[frameIndex];
                    frameIndex++;

                    // A null decode result falls back to setImageResource and recycles the shared
                    // bitmap, so every later frame takes the plain resource path.
                    if (frameBitmap != null) {
                        //复用Bitmap解码
                        Bitmap bmp = null;
                        try {
                            bmp = BitmapFactory.decodeResource(imageView.getResources(), frameId, decodeOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (bmp != null) {
                            imageView.setImageBitmap(bmp);
                        } else {
                            imageView.setImageResource(frameId);
                            frameBitmap.recycle();
                            frameBitmap = null;
                        }

                    } else {
                        //无可复用的Bitmap，直接设置资源
                        imageView.setImageResource(frameId);
                    }
                }
            }
        }
    }

    /**
     * Returns true when a product model exists and none of the map model's fences has enable 1;
     * with no model, or with at least one enabled fence, it returns false. The fence list comes
     * from the fetch in requestCurrentState.
     */
    public boolean isFenceEnabled() {
        ProductModel currentProductModel = ProductUtils.getCurrentProductModel();
        boolean fenceEnable = false;
        if (currentProductModel != null) {
            String productTypeMock = currentProductModel.getProductTypeMock();
            if (!productTypeMock.equals("HBX") || !productTypeMock.equals("HBXEN") || !productTypeMock.equals("FD1")) {
                boolean fenceFlag = false;
                List<ElectronicFenceInfo> electronicFenceList = AppManager.getInstance().getMapModel().getFences();
                if (electronicFenceList != null && electronicFenceList.size() > 0) {
                    for (int i = 0; i < electronicFenceList.size(); i++) {
                        ElectronicFenceInfo info = electronicFenceList.get(i);
                        if (info.getEnable() == 1) {
                            fenceFlag = true;
                            break;
                        }
                    }
                }
                if (!fenceFlag) {
                    fenceEnable = true;
                }
            }

        }
        return fenceEnable;
    }

    /**
     * Fetches the fence list into the map model when the view is created; the callback only waits
     * for a state other than Getting and ignores the result of isFinished.
     */
    private void requestCurrentState() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                request.isFinished();
            }
        });
        AppManager.getInstance().getMapModel().fetchFences(request);
    }

    /**
     * 请求手表导航
     */
    private void pushLocationToWatch(Double myLocationLatitude, Double myLocationLongitude) {

        // Sends the phone's coordinates to the current watch as a JSON text command, using a new
        // OkHttpClient and the user token as a header.
        String latitude = String.valueOf(myLocationLatitude);
        String longitude = String.valueOf(myLocationLongitude);

        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude))
        {
            long time = System.currentTimeMillis();
            String watchod = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            // getCurrentWatchInfo is called on directly here, so a current watch must be selected.
            String relation = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().getRelation();

            OkHttpClient okHttpClient = new OkHttpClient();

            JSONObject json = null;
            try {
                // The JSON carries the send time in ms, the platform, the command name, the
                // relation, and the coordinates under log and lat, all as strings.
                json = new JSONObject();
                json.put("time", String.valueOf(time));
                json.put("platform", "android");
                json.put("decs", "address_decs");
                json.put("cmd", "positionNavi");
                json.put("relation", relation);
                json.put("log", longitude);
                json.put("lat", latitude);
                json.put("watchid", watchod);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The form body sends the JSON text plus the watch id again as a separate field.
            FormBody formBody = new FormBody.Builder().add("text", json.toString()).add("watchid",watchod).build();
            // enqueue runs the call off the main thread, and OkHttp invokes the callbacks on a
            // worker thread, so each result moves to the UI thread with runOnUiThread and checks
            // isAdded before building a dialog.
            okHttpClient.newCall(new Request.Builder().addHeader("token",AppManager.getInstance().getUserModel().getUserInfo().getToken()).url(OurHttpClient.resolveUrl("https://watch-api.example/watch/PushCommonText")).post(formBody).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // getActivity returns null once the fragment is detached, in which case the
                    // failure is dropped without a dialog.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            new CustomDialog.Builder(getActivity())
                                    .setTitle(R.string.tip_title)
                                    .setMessage(R.string.push_location_error_tip)
                                    .setPositiveButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once; success is judged only by whether the raw
                    // text contains 10000 anywhere.
                    String res = response.body().string();
                    Log.d("devlog", "pushLocationToWatch"+res);
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty(res) && res.contains("10000")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                new CustomDialog.Builder(getActivity())
                                        .setTitle(R.string.push_location_success_title)
                                        .setMessage(R.string.push_location_success_tip)
                                        .setPositiveButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                new CustomDialog.Builder(getActivity())
                                        .setTitle(R.string.tip_title)
                                        .setMessage(R.string.push_location_error_tip)
                                        .setPositiveButton(R.string.tip_ok2, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                    }
                }
            });
        }
    }
}

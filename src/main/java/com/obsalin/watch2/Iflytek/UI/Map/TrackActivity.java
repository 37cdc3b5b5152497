/*
 * Shows one day's location track on a map and lets the user step through its points. requestTrack
 * asks the app's map model for the chosen day's time range. Whenever the model's
 * trackUpdateSubject emits, loadTrack reads the stored locations, clears the map and starts a
 * timer that draws markers and line segments a few points at a time, from the last index down to
 * index 0. Tapping a marker or an arrow selects a point, swaps in the selected icon, centres the
 * map and shows the point's time and address; the map controller resolves the address
 * asynchronously into the address listener. Picking another date stops the animation and requests
 * again.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.error.ErrorMessageHelper;
import com.obsalin.watch2.Iflytek.Model.Map.LocationInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapController;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.DateCodec;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 功能：步迹-页面功能的管理者
 */

public class TrackActivity extends BaseActivity {
    private LoadingDialog progressDialog;
    private TextView dateText;                  //日期时间标签
    private TextView addressText;               //位置标签
    private RelativeLayout addressLayout;       //位置布局
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); //日期格式-年月日
    /**
     * Non-null only while the track animation runs; each UI-thread tick checks it to learn whether
     * the animation was stopped.
     */
    private Timer timer = null;                 // 计时器
    private MapController mapController;        // 地图控制器
    private List<LocationInfo> locations;       // 定位列表
    /**
     * Markers drawn so far, keyed by location; drawTrackSegment fills it and the marker listener
     * searches it, so lookups depend on LocationInfo's equals and hashCode.
     */
    private Map<LocationInfo, Object> markers = new HashMap<>();    // 标记列表
    private Bitmap pointBitmap;                 // 中间个点
    private Bitmap startPointBitmap;            // 起始点
    private Bitmap endPointBitmap;              // 终点
    private Bitmap selectedPointBitmap;         // 选中点
    private Bitmap selectedStartBitmap;         // 选中起始点
    private Bitmap selectedEndBitmap;           // 选中终点
    private int pointCount;                     // 点的个数
    /**
     * Next location index the animation will draw. It starts at pointCount - 1 and drops by one
     * per newly added marker, so a negative value ends the animation.
     */
    private int currentPointIndex;              // 当前点的索引
    /**
     * Index of the selected point; the arrow buttons move it by one within 0 to pointCount - 1.
     */
    private int currentIndex = 0;               // 当前索引
    /**
     * Day being shown, formatted with dateFormat; it is passed to the date picker and replaced by
     * the picker's result.
     */
    private String currentDate;                 // 当前日期
    private MapController.MarkerSelectedListener markerSelector;// 标记选择器
    /**
     * Set by showLocation just before each address query, so the address listener can append the
     * positioning type.
     */
    private String locationTypeText;            //位置方式，GPS、基站或北斗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_activity);
        setToolbarTitle(R.string.track);        // 标头
        addressLayout = (RelativeLayout) findViewById(R.id.rl_track_address);
        dateText = (TextView) findViewById(R.id.tv_date);
        addressText = (TextView) findViewById(R.id.tv_address);

        FrameLayout mapContainer = (FrameLayout) findViewById(R.id.fl_map_container);
        mapController = new MapController();
        mapController.init(this, savedInstanceState, mapContainer);   //绑定地图控制器

        refreshUserInfo();

        pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.track_point);
        startPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.track_start_point);
        endPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.track_end_point);
        selectedPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.track_point_selected);
        selectedStartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.track_start_point_selected);
        selectedEndBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.track_end_point_selected);

        currentDate = dateFormat.format(new Date());
        // The marker bitmaps are used whenever a track is drawn, so they are decoded before the
        // first request.
        requestTrack(currentDate);

        //收到通知后重新加载轨迹
        Subscription subscription = AppManager.getInstance().getMapModel().trackUpdateSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                loadTrack();
            }
        });
        // The key is this.toString(), so onDestroy can remove the same subscription and stop
        // reloads once the screen is gone.
        SubscriptionManager.add(this.toString(), subscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapController.onPause();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.remove(this.toString());
        // The timer is stopped before the bitmaps are recycled, so later ticks cannot draw with
        // recycled icons.
        stopTrackAnimation();
        super.onDestroy();
        mapController.onDestroy();
        pointBitmap.recycle();
        selectedPointBitmap.recycle();
        endPointBitmap.recycle();
        selectedEndBitmap.recycle();
        startPointBitmap.recycle();
        selectedStartBitmap.recycle();
    }

    /**
     * 初始化地图
     */
    private void refreshUserInfo() {
        mapController.setMapType(AppManager.getInstance().getMapModel().getMapType());              // 地图类型
        // The view starts six zoom levels out from the controller's current level, centred on the
        // point held in the map model.
        mapController.setZoomLevel(mapController.getZoomLevel() - 6);                  // 地图缩放级别
        mapController.setCenter(AppManager.getInstance().getMapModel().centerLatitude, AppManager.getInstance().getMapModel().centerLongitude, AppManager.getInstance().getMapModel().centerCoordType); // 地图中心点位
        mapController.refresh();

        // 地址回调
        mapController.setAddressListener(new MapController.AddressListener() {
            @Override
            public void onAddressResult(int errorCode, String address) {
                String strAddress = address;
                // Code 12 gets the network-error text and codes 16 or 17 get a helper message,
                // each after the code and address in brackets. Any other code keeps the address
                // and appends the positioning type of the point shown last.
                if (errorCode == 12) {
                    strAddress = String.format("[%1$s][%2$s]", String.valueOf(errorCode), String.valueOf(address)) + getString(R.string.amap_error_network_error);
                } else if (errorCode == 16 || errorCode == 17) {
                    strAddress = String.format("[%1$s][%2$s]", String.valueOf(errorCode), String.valueOf(address)) + ErrorMessageHelper.getErrorMessage(TrackActivity.this, errorCode);
                } else {
                    strAddress += locationTypeText;
                }

                addressText.setText(strAddress);
            }
        });
    }

    /**
     * 函数概要：选择日期弹窗触发函数
     */
    public void onClickIvChooseDate(View view) {
        Intent intent = new Intent(this, TrackChooseDateActivity.class);
        intent.putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", currentDate);
        // Request code 11 is matched in onActivityResult; the current date is sent so the picker
        // can start from it.
        startActivityForResult(intent, 11);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that carries no intent leaves the current date and track unchanged.
        if (data == null)
            return;

        switch (requestCode) {
            case 11:
                // The running animation works on the old locations, so it is stopped before the
                // new day is requested.
                stopTrackAnimation();
                currentDate = data.getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE");
                requestTrack(currentDate);
                break;
            default:
                break;
        }
    }

    /**
     * 函数概要：关闭地址触发函数
     */
    public void onClickIvCloseAddress(View view) {
        addressLayout.setVisibility(View.GONE);
    }

    /**
     * Left moves toward higher indices, where the start marker sits; right moves toward index 0,
     * the end marker. If the target point's marker has not been drawn yet, markers.get gives null
     * and the listener only restores the default icons.
     */
    public void onClickIvArrowLeft(View view) {
        if (currentIndex < pointCount - 1) {
            currentIndex++;
            markerSelector.onMarkerSelected(markers.get(locations.get(currentIndex)));
        }
    }

    public void onClickIvArrowRight(View view) {
        if (currentIndex > 0) {
            currentIndex--;
            markerSelector.onMarkerSelected(markers.get(locations.get(currentIndex)));
        }
    }

    /**
     * 描述：加载日期轨迹信息
     */
    private void loadTrack() {
        // Old markers are cleared together with the map, so stale keys cannot match entries in the
        // new list.
        locations = AppManager.getInstance().getMapModel().getTrackLocations();
        mapController.clearMap();     //清除地图信息
        markers.clear();
        if (locations == null || locations.size() == 0) {
            // 步迹信息为空，提示用户
            new CommonDialog
                    .AlertDialogBuilder(this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.no_track_information)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            // The address panel is hidden because there is no point to describe.
            addressLayout.setVisibility(View.GONE);
        } else {
            // 步迹信息不为空，展示轨迹摘要
            addressLayout.setVisibility(View.VISIBLE);
            pointCount = locations.size();
            currentPointIndex = pointCount - 1;
            // Only lists of 1 to 10000 points are animated. A longer list gets no markers or line,
            // but its first point is still shown below.
            if (locations.size() >= 1 && locations.size() <= 10000) {
                // 按照逆序显示轨迹
                startTrackAnimation();
            }

            markerSelector = new MapController.MarkerSelectedListener() {
                @Override
                public void onMarkerSelected(Object marker) {
                    // 恢复所有标记的默认图标
                    for (int i = 0; locations != null && i < locations.size(); i++) {
                        LocationInfo info = locations.get(i);
                        if (info != null && markers.get(info) != null) {
                            // Index pointCount - 1 gets the start icon and index 0 the end icon.
                            // With a single point, index 0 fails the first test and matches the
                            // second, so it gets the start icon.
                            if (i != 0 && i != pointCount - 1)
                                mapController.setMarkerIcon(pointBitmap, markers.get(info));
                            else if (i == pointCount - 1)
                                mapController.setMarkerIcon(startPointBitmap, markers.get(info));
                            else if (i == 0)
                                mapController.setMarkerIcon(endPointBitmap, markers.get(info));
                        }
                    }

                    // 标记当前选中的图标
                    for (int i = 0; locations != null && i < locations.size(); i++) {
                        LocationInfo info = locations.get(i);
                        if (info != null && markers.get(info) != null && markers.get(info).equals(marker)) {
                            // The selection is recorded so the arrow buttons continue from this
                            // marker.
                            currentIndex = i;

                            if (i != 0 && i != pointCount - 1)
                                mapController.setMarkerIcon(selectedPointBitmap, marker);
                            else if (i == pointCount - 1)
                                mapController.setMarkerIcon(selectedStartBitmap, marker);
                            else if (i == 0)
                                mapController.setMarkerIcon(selectedEndBitmap, marker);
                            mapController.focusMarker(marker);
                            mapController.setCenter(info.getFormatLat(), info.getFormatLng(), 11);
                            addressLayout.setVisibility(View.VISIBLE);
                            showLocation(locations.get(currentIndex));
                        }
                    }
                }
            };
            mapController.setMarkerSelectedListener(markerSelector);

            // Index 0 is selected at first; drawTrackSegment draws its marker with the selected
            // end icon.
            currentIndex = 0;
            showLocation(locations.get(currentIndex));
            addressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 描述：为地图添加标记，并缓存标记
     */
    private void drawTrackSegment(int index, int count) {
        Log.d("track", "currPointIndex start:" + currentPointIndex);
        // Adding the point drawn last joins this tick's line to the previous one. The first tick,
        // at pointCount - 1, has no earlier point to add.
        if (index < pointCount - 1)
            mapController.addLinePoint(locations.get(index + 1).getFormatLat(), locations.get(index + 1).getFormatLng(), 11);


        for (int i = 0; i < count; i++) {
            if (index < 0 || index >= pointCount)
                break;

            Log.d("track", "index:" + index);
            LocationInfo info = locations.get(index);
            if (info != null) {
                double lat = info.getFormatLat();
                double lng = info.getFormatLng();
                mapController.addLinePoint(lat, lng, 11);

                if (!markers.containsKey(info)) {
                    Log.d("track", "add marker index:" + index);

                    float pointAnchorsV = 0.5f;
                    Object marker;
                    if (index == pointCount - 1) {
                        pointAnchorsV = 0.9f;
                        marker = mapController.addMarker(lat, lng, 11, startPointBitmap, 0.5f, pointAnchorsV, false, 0);
                    } else if (index == 0) {
                        pointAnchorsV = 0.9f;
                        marker = mapController.addMarker(lat, lng, 11, selectedEndBitmap, 0.5f, pointAnchorsV, false, 0);
                    } else
                        marker = mapController.addMarker(lat, lng, 11, pointBitmap, 0.5f, pointAnchorsV, false, 0);
                    markers.put(info, marker);

                    // Only newly added markers are counted, so the next tick starts just below the
                    // last point drawn.
                    currentPointIndex--;
                }
            }

            index--;
        }

        int color = getResources().getColor(R.color.color_line_8);
        mapController.drawLine(6f, color, 2f);
        // The line points are cleared after each draw, so every tick starts its line from an empty
        // point list.
        mapController.clearLinePoints();
        // After the loop, index is one below the last point handled, so index + 1 centres the map
        // on the newest drawn point. With 250 points and a step of 2, the first tick draws 249 and
        // 248, leaves both index and currentPointIndex at 247, and centres on 248; the next tick
        // starts its line at 248.
        mapController.setCenter(locations.get(index + 1).getFormatLat(), locations.get(index + 1).getFormatLng(), 11);
        mapController.refresh();

        Log.d("track", "currPointIndex end:" + currentPointIndex);
    }

    /**
     * 描述：点动画
     */
    private void startTrackAnimation() {
        // About a hundredth of the points are drawn per tick. Fewer than 100 points go one at a
        // time, and 250 points go two at a time, taking 125 ticks.
        int stepSize = pointCount < 100 ? 1 : pointCount / 100;

        stopTrackAnimation();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so each tick draws on the UI thread. A
                // tick queued before stopTrackAnimation, such as one left at destroy, draws nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timer == null)
                            return;
                        if (currentPointIndex >= 0)
                            drawTrackSegment(currentPointIndex, stepSize);
                        else
                            stopTrackAnimation();
                    }
                });
            }
        };
        // 1000 / 3 is integer division, so ticks fire every 333 ms after a 333 ms delay; 125 ticks
        // take about 42 s.
        timer.schedule(timerTask, 1000 / 3, 1000 / 3);
    }

    /**
     * 描述：停止点动画
     */
    private void stopTrackAnimation() {
        // This does nothing when no timer exists, so it can be called at every date change and
        // again at destroy.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 描述：展示定位
     */
    private void showLocation(LocationInfo object) {
        // 根据不同的类型设置位置方式文字
        switch (object.getType()) {
            // Types 1, 2 and 5 select the GPS, base-station and Beidou text; any other type shows
            // no positioning text.
            case 1:
                locationTypeText = getString(R.string.location_type_gps);
                break;
            case 2:
                locationTypeText = getString(R.string.location_type_lbs);
                break;
            case 5:
                locationTypeText = getString(R.string.location_type_beidou);
                break;
            default:
                locationTypeText = "";
                break;
        }
        mapController.queryAddress(object.getFormatLat(), object.getFormatLng(), 11);  // 解析该点的地址，结果由地址回调返回
        String date = object.getCalcTime();
        // 若日期是今天，则加上让今天两个字
        if (currentDate.equals(dateFormat.format(new Date())))
            date = getString(R.string.track_today) + date;
        dateText.setText(date);
        // This placeholder stays until the address listener replaces it with the resolved address
        // or an error.
        addressText.setText(getString(R.string.parsing_address));
    }

    /**
     * 描述：请求的轨迹
     */
    private void requestTrack(String date) {
        final RequestTask requestTask = new RequestTask();
        // If DateCodec throws, both times stay empty and the request is still sent with them.
        String beginTime = "";
        String finalTime = "";
        try {
            beginTime = DateCodec.getDayBeginTime(date);
            finalTime = DateCodec.getDayEndTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                // The loading dialog is shown while the task is in the Getting state and dismissed
                // once it finishes. Any result code other than 10000 then shows an error toast and
                // hides the address panel.
                if (requestTask.requestState == OurRequest.ResRequestState.Getting)
                    progressDialog = LoadingDialogs.show(TrackActivity.this, progressDialog);
                else if (requestTask.isFinished()) {
                    LoadingDialogs.dismiss(progressDialog);
                    if (requestTask.resultCode != 10000) {
                        ToastUtils.showError(TrackActivity.this, R.string.get_track_fail, requestTask.resultCode);
                        addressLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().requestTrack(requestTask, beginTime, finalTime);
    }
}

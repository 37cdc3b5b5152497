/*
 * Shows one day of a watch's location track on a Google map and lets the user step through its
 * points. onCreate requests the day's track from the location model and subscribes to its
 * trackChangedSubject. Each emission runs refreshUserInfo, which reloads the points and starts a
 * Timer that calls drawTrack in batches, from the last index down to 0. drawTrack extends the
 * polyline and adds a marker per point. Marker clicks and the arrow buttons find a point through
 * markerMap, swap icons and show its time and a geocoded address. A date picked in
 * TrackChooseDateActivity stops the drawing and requests that day.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Map.LocationInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.common.util.SubscriptionManager;
import com.obsalin.watch2.Iflytek.utils.LanguageUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

public class TrackActivity_G extends BaseActivity {

    /**
     * Uses the same yyyy-MM-dd pattern the date chooser parses and returns, so currentDate passes
     * between the two screens unchanged.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private LoadingDialog loadingDialog;

    //新地图
    private GoogleMap googleMap;
    private MapView mapView;
    private UiSettings uiSettings;

    private RelativeLayout addressLayout;
    private TextView dateText;//日期
    private TextView addressText;//地址
    private List<LocationInfo> locations;//地址结果
    private List<LatLng> latLngs;//经纬度
    private int locationCount;//轨迹点的数量
    /**
     * Counts down from locationCount - 1 to -1 as markers are stored, and the timer stops once it
     * drops below 0.
     */
    private int lastIndex;//下一个待绘制的点

    private String currentDate;

    private final static int CHOOSE_DATA_REQUEST_CODE = 11;

    private BitmapDescriptor trackPointIcon;
    private BitmapDescriptor startPointIcon;
    private BitmapDescriptor endPointIcon;
    private BitmapDescriptor selectedTrackPointIcon;
    private BitmapDescriptor selectedStartPointIcon;
    private BitmapDescriptor endPointSelectedIcon;

    private String locationType;
    /**
     * Index into locations of the highlighted point; every reload resets it to 0, the point drawn
     * with the end-point icon.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapsInitializer.initialize(getApplicationContext());
        setContentView(R.layout.track_activity_g);
        setToolbarTitle(R.string.track);

        if (mapView == null) {
            mapView = (MapView) findViewById(R.id.google_map);
        }

        addressLayout = (RelativeLayout) findViewById(R.id.rl_track_address);
        dateText = (TextView) findViewById(R.id.tv_date);
        addressText = (TextView) findViewById(R.id.tv_address);

        // Each icon is decoded once here, so selection changes swap icons on existing markers
        // instead of creating new markers.
        trackPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.track_point));
        startPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.track_start_point));
        endPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.track_end_point));

        selectedTrackPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.track_point_selected));
        selectedStartPointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.track_start_point_selected));
        endPointSelectedIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.track_end_point_selected));

        // The screen opens on today's track; the map may not be ready yet, which is why the
        // drawing code checks googleMap for null.
        currentDate = DATE_FORMAT.format(new Date());
        requestTrack(currentDate);

        // Drawing is driven by this subject rather than by the request callback: every emission
        // reloads the model's track and redraws it.
        Subscription subscription = AppManager.getInstance().getLocationModel().trackChangedSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer eventType) {
                refreshUserInfo();
            }
        });
        // Keyed by this.toString() so that onDestroy removes exactly this activity's subscription.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        initMap(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.a();
    }

    @Override
    protected void onDestroy() {
        // The subscription is dropped and the timer stopped before teardown, so no reload or batch
        // touches the map or views after destruction.
        SubscriptionManager.unsubscribe(this.toString());

        stopTimer();
        super.onDestroy();

        selectedTrackPointIcon = null;
        selectedStartPointIcon = null;
        endPointSelectedIcon = null;
        trackPointIcon = null;
        startPointIcon = null;
        endPointIcon = null;
        mapView.c();
    }

    private void initMap(Bundle savedInstanceState) {
        mapView.a(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map arrives asynchronously; until this runs, googleMap is null and drawTrack
                // and clearMap do nothing.
                TrackActivity_G.this.googleMap = googleMap;
                uiSettings = TrackActivity_G.this.googleMap.c();
                TrackActivity_G.this.googleMap.a(CameraUpdateFactory.a(TrackActivity_G.this.googleMap.a() - 6));
                // Centers on the model's latitude and longitude as read at this moment, before any
                // track point is known.
                TrackActivity_G.this.googleMap.a(CameraUpdateFactory.newLatLng(new LatLng(AppManager.getInstance().getLocationModel().latitude, AppManager.getInstance().getLocationModel().longitude)));
                uiSettings.a(true);
                uiSettings.b(false);

                // Returning true consumes the click, so the map skips its default marker handling
                // and onMarkerClick alone sets the icons and camera.
                TrackActivity_G.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        TrackActivity_G.this.onMarkerClick(marker);
                        return true;
                    }
                });

            }
        });
    }

    public void onClickIvChooseDate(View view) {
        Intent intent = new Intent(this, TrackChooseDateActivity.class);
        // Passes the shown date so the chooser opens on it; the chosen date comes back in
        // onActivityResult under the same key.
        intent.putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", currentDate);
        startActivityForResult(intent, CHOOSE_DATA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null result gates this, not resultCode. Stopping the timer first keeps
        // batches for the old day from continuing.
        if (data != null && requestCode == CHOOSE_DATA_REQUEST_CODE) {
            stopTimer();
            currentDate = data.getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE");
            requestTrack(currentDate);
        }
    }

    public void onClickIvCloseAddress(View view) {
        addressLayout.setVisibility(View.GONE);
    }

    /**
     * Moves the selection toward the higher indexes, where the start-point icon sits, by replaying
     * a click on that point's stored marker.
     */
    public void onClickIvArrowLeft(View view) {
        if (selectedIndex < locationCount - 1) {
            selectedIndex++;
            onMarkerClick(markerMap.get(locations.get(selectedIndex)));
        }
    }

    /**
     * Moves the selection toward index 0, the end-point marker, in the same way.
     */
    public void onClickIvArrowRight(View view) {
        if (selectedIndex > 0) {
            selectedIndex--;
            onMarkerClick(markerMap.get(locations.get(selectedIndex)));
        }
    }

    /**
     * Reverse-geocodes one point through the Google geocoding web service and puts the first
     * result's formatted_address into addressText. OkHttp runs the callbacks on a background
     * thread, so each view update is posted with runOnUiThread.
     */
    private void updateAddress(LocationInfo location) {
        LatLng latLng = toLatLng(location);
        String url = String.format("https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&language=%s&sensor=false",
                latLng.latitude, latLng.longitude, LanguageUtil.getLanguage(this));
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                // On a network failure, the exception message is shown where the address would be.
                TrackActivity_G.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addressText.setText(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                // An empty body leaves the previous address on screen. A body without results or
                // formatted_address ends in a JSONException, so null is shown.
                if (!TextUtils.isEmpty(data)) {
                    String result = null;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONArray results = jsonObject.getJSONArray("results");
                        JSONObject jsonObject1 = results.getJSONObject(0);
                        result = jsonObject1.getString("formatted_address");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String address = result;
                    TrackActivity_G.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addressText.setText(address);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reloads the track from the location model and clears the map. With no points, it shows a
     * no-track dialog and hides the address panel; otherwise it resets the drawing counters and
     * starts animated drawing. Example: 250 points give locationCount 250 and lastIndex 249, so
     * the first batch starts at the last point.
     */
    private void refreshUserInfo() {
        locations = AppManager.getInstance().getLocationModel().getTrackLocations();
        clearMap();
        if (locations == null || locations.size() == 0) {
            new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hint).setMessage(R.string.no_track_information)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            addressLayout.setVisibility(View.GONE);
        } else {
            addressLayout.setVisibility(View.VISIBLE);
            locationCount = locations.size();
            lastIndex = locationCount - 1;
            latLngs = new ArrayList<>();
            // Tracks with more than 10000 points are not drawn, though their first point is still
            // shown in the panel.
            if (locations.size() >= 1 && locations.size() <= 10000) {
                startTimer();
            }
            selectedIndex = 0;
            showLocation(locations.get(selectedIndex));
            addressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 清空地图
     */
    private void clearMap() {
        if (googleMap != null) {
            googleMap.b();
        }
    }

    /**
     * 绘画轨迹
     *
     * @param currPointIndex 本次开始绘制的点的索引（向前绘制）
     * @param pointSize      本次最多绘制的点数
     */
    private void drawTrack(int currPointIndex, final int pointSize) {
        // Adds one batch, posting the map calls to the UI thread: a polyline over up to pointSize
        // points going down from currPointIndex, plus markers for points not yet in markerMap.
        if (googleMap != null) {
            Log.d("track", "currPointIndex start:" + lastIndex);
            final List<LatLng> latLngList = new ArrayList<>();
            final List<MarkerOptions> markerOptionsList = new ArrayList<>();

            // Prepending the point just above this batch joins the new segment to the previous
            // one. Example with step 2: the batch at 249 draws 249 and 248, then the batch at 247
            // draws 248, 247 and 246.
            if (currPointIndex < locationCount - 1) {
                latLngList.add(toLatLng(locations.get(currPointIndex + 1)));
            }

            // Ends after pointSize points or after index 0, whichever comes first. A null location
            // is left out of the line but still uses a slot.
            for (int i = 0; i < pointSize && currPointIndex >= 0 && currPointIndex < locationCount; i++) {
                Log.d("track", "index:" + currPointIndex);
                LocationInfo location = locations.get(currPointIndex);
                if (location != null) {
                    final LatLng latLng = toLatLng(location);
                    latLngList.add(latLng);

                    if (markerMap.get(location) == null) {
                        Log.d("track", "add marker index:" + currPointIndex);
                        // The highest index gets the start icon and index 0 the selected end icon,
                        // which matches selectedIndex 0. Middle points use a centered anchor.
                        if (currPointIndex == locationCount - 1) {
                            markerOptionsList.add(new MarkerOptions().position(latLng).a(0.5f, 0.9f).icon(startPointIcon));
                        } else if (currPointIndex == 0) {
                            markerOptionsList.add(new MarkerOptions().position(latLng).a(0.5f, 0.9f).icon(endPointSelectedIcon));
                        } else {
                            markerOptionsList.add(new MarkerOptions().a(0.5f, 0.5f).position(latLng).icon(trackPointIcon));
                        }
                    }
                }
                currPointIndex--;
            }

            final PolylineOptions polylineOptions = new PolylineOptions().a(6f).a(getResources().getColor(R.color.color_line_8)).a(latLngList).b(2f);
            // After the loop, currPointIndex sits one below the lowest point drawn, so
            // finalCurrPointIndex + 1 is that point. When drawing reached index 0, it is -1 and
            // the camera goes to index 0.
            final int finalCurrPointIndex = currPointIndex;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    googleMap.addPolyline(polylineOptions);
                    if (!markerOptionsList.isEmpty()) {
                        List<Marker> markers = new ArrayList<>();
                        for (int i = 0; i < markerOptionsList.size(); i++) {
                            markers.add(googleMap.addMarker(markerOptionsList.get(i)));
                        }
                        // Markers were built in falling index order, so each one is stored under
                        // lastIndex as lastIndex counts down with them. This leaves lastIndex at
                        // the next undrawn point for the timer.
                        for (Marker marker : markers) {
                            markerMap.put(locations.get(TrackActivity_G.this.lastIndex), marker);
                            TrackActivity_G.this.lastIndex--;
                        }
                    }

                    // The camera follows the newest drawn point as the track grows.
                    googleMap.a(CameraUpdateFactory.newLatLng(toLatLng(locations.get(finalCurrPointIndex +1))));
                    Log.d("track", "currPointIndex end:" + TrackActivity_G.this.lastIndex);
                }
            });
        }
    }

    /**
     * Maps each drawn location to its marker. drawTrack fills it, and onMarkerClick and the arrow
     * buttons read it to find a point's marker.
     */
    private Map<LocationInfo, Marker> markerMap = new HashMap<>();

    /**
     * Scans locations for the one whose stored marker equals the clicked marker, highlights it and
     * shows its details. Returns false only for a null marker, which the arrows pass when their
     * point has no marker yet.
     */
    public boolean onMarkerClick(Marker marker) {
        boolean isEventConsumed = false;
        if (marker != null) {
            // The first pass resets every drawn marker to its unselected icon, so only one point
            // stays highlighted.
            for (int i = 0; locations != null && i < locations.size(); i++) {
                LocationInfo location = locations.get(i);
                if (location != null) {
                    if (i == 0 || i == locationCount - 1) {
                        if (i == locationCount - 1) {
                            if (markerMap.get(location) != null) {
                                markerMap.get(location).setIcon(startPointIcon);
                            }
                        } else if (i == 0) {
                            if (markerMap.get(location) != null) {
                                markerMap.get(location).setIcon(endPointIcon);
                            }
                        }
                    } else {
                        if (markerMap.get(location) != null) {
                            markerMap.get(location).setIcon(trackPointIcon);
                        }
                    }
                }
            }

            // The second pass finds the clicked point, records its index, sets its selected icon,
            // centers the camera on it and shows its address.
            for (int i = 0; locations != null && i < locations.size(); i++) {
                LocationInfo location = locations.get(i);
                if (location != null) {
                    if (markerMap.get(location) != null && markerMap.get(location).equals(marker)) {
                        selectedIndex = i;
                        if (i == 0 || i == locationCount - 1) {
                            if (i == locationCount - 1) {
                                marker.setIcon(selectedStartPointIcon);
                            } else if (i == 0) {
                                marker.setIcon(endPointSelectedIcon);
                            }
                        } else {
                            marker.setIcon(selectedTrackPointIcon);
                        }
                        if (googleMap != null) {
                            googleMap.a(CameraUpdateFactory.newLatLng(toLatLng(location)));
                        }
                        addressLayout.setVisibility(View.VISIBLE);
                        showLocation(locations.get(selectedIndex));
                    }
                }
            }
            isEventConsumed = true;
        }
        return isEventConsumed;
    }

    private Timer timer = null;

    /**
     * Animates the drawing by running one drawTrack batch every 333 ms after a 333 ms delay. The
     * batch size keeps the run near 100 batches: 250 points give step 2, so 125 batches, about 42
     * seconds. Under 100 points, each batch draws one point.
     */
    private void startTimer() {
        int step = locationCount < 100 ? 1 : locationCount / 100;
        // Any earlier timer is cancelled first, so two timers never draw from the same lastIndex.
        stopTimer();
        timer = new Timer();
        final int drawStep = step;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each batch runs on the UI thread, so lastIndex is updated before the next batch
                // reads it; cancelling the timer from its own callback is allowed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lastIndex >= 0) {
                            drawTrack(lastIndex, drawStep);
                        } else {
                            stopTimer();
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 333, 333);
    }

    private void stopTimer() {
        // Does nothing when no timer is running, so callers can call it at any point.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Fills the panel for one point: maps its type code to a location-type label, starts the
     * address lookup and shows its time. The time gets the today label in front when the shown
     * date is today.
     */
    private void showLocation(LocationInfo locationInfo) {
        switch (locationInfo.getType()) {
            case 1:
                locationType = getString(R.string.location_type_gps);
                break;
            case 2:
                locationType = getString(R.string.location_type_lbs);
                break;
            case 5:
                locationType = getString(R.string.location_type_beidou);
                break;
            // Unknown type codes give an empty label.
            default:
                locationType = "";
        }
        updateAddress(locationInfo);

        String result = currentDate.equals(DATE_FORMAT.format(new Date())) ?
                getString(R.string.track_today) + locationInfo.getCalcTime() : locationInfo.getCalcTime();
        dateText.setText(result);
    }

    /**
     * Turns the yyyy-MM-dd date into day start and end strings through DateCodec and asks the
     * location model for that range; if parsing throws, empty strings are sent. The callback only
     * drives the loading dialog and the error toast.
     */
    private void requestTrack(String date) {
        RequestTask task = new RequestTask();
        String startTime = "";
        String endTime = "";
        try {
            startTime = com.obsalin.watch2.Iflytek.common.util.DateCodec.getDayStartTime(date);
            endTime = com.obsalin.watch2.Iflytek.common.util.DateCodec.getDayEndTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(TrackActivity_G.this, loadingDialog);
                } else if (task.isDone()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // 10000 counts as success; any other code shows the error with that code and
                    // hides the address panel.
                    if (task.errorCode != 10000) {
                        ToastUtils.showError(TrackActivity_G.this, R.string.get_track_fail, task.errorCode);
                        addressLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        AppManager.getInstance().getLocationModel().requestTrack(task, startTime, endTime);
    }

    private LatLng toLatLng(LocationInfo locationInfo) {
        return new LatLng(locationInfo.getFormatLat(), locationInfo.getFormatLng());
    }
}

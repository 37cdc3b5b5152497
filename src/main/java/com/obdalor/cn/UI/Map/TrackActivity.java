/*
 * Shows one day's location track on a map: it asks the map model for the history between the day's
 * start and end, and rebuilds the map whenever the model's locationSubject emits. loadTrackData
 * clears the map and starts a timer that every 333 ms runs animateMarkers on the UI thread,
 * drawing path and markers from the last point back to the first. Tapping a marker or using the
 * arrow buttons selects a point, highlights its icon and fills the panel with its time and a
 * reverse-geocoded address. Picking another date goes through TrackChooseDateActivity and repeats
 * the request.
 */
package com.obdalor.cn.UI.Map;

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
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.Location.AMapLocationErrorHelper;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Map.LocationInfo;
import com.obsalin.watch2.Iflytek.Model.Map.MapController;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscription;
import rx.functions.Action1;

public class TrackActivity extends BaseActivity
{
    /**
     * Formats both today's date and the chosen date, so showPoint can tell whether the track shown
     * is today's by comparing strings.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private RelativeLayout addressLayout;
    private TextView timeText;
    private TextView addressText;

    private LoadingDialog loadingDialog;

    private MapController mapController;
    /**
     * Built by loadTrackData for the current track; the arrow buttons reuse it to select a point
     * the same way a marker tap does.
     */
    private MapController.MarkerClickCallback selectListener;

    private String typeLabel;
    private List<LocationInfo> locations;
    private String dateString;
    /**
     * pointCount is the size of the loaded list; currentIndex is the next index animateMarkers
     * draws, counting down from pointCount - 1 and falling below 0 once every point has a marker,
     * which stops the timer.
     */
    private int pointCount;
    private int currentIndex;

    /**
     * Decoded once in onCreate and recycled in onDestroy after the map is destroyed; start and end
     * points have their own plain and selected icons.
     */
    private Bitmap markerNormal;
    private Bitmap markerSelected;
    private Bitmap markerStart;
    private Bitmap markerEnd;
    private Bitmap markerSelectedEnd;
    private Bitmap markerSelectedStart;

    // 记录点击的位置
    private int position = 0;

    private Timer timer = null;
    /**
     * Maps each drawn LocationInfo to the marker object the map controller returned, so a point's
     * marker can be found and a tapped marker matched back to its index.
     */
    private Map<LocationInfo, Object> markers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);

        setTitleResId(R.string.str_track);

        addressLayout = (RelativeLayout) findViewById(R.id.rlt_location);
        timeText = (TextView) findViewById(R.id.tv_time);
        addressText = (TextView) findViewById(R.id.tv_address);

        FrameLayout mapLayout = (FrameLayout) findViewById(R.id.map_track);
        mapController = new MapController();
        // The map must be initialised before syncUserInfo, which sets its type, zoom, centre and
        // address listener.
        mapController.init(this, savedInstanceState, mapLayout);
        syncUserInfo();

        markerNormal = BitmapFactory.decodeResource(getResources(), R.drawable.track_stop_normal);
        markerEnd = BitmapFactory.decodeResource(getResources(), R.drawable.track_end);
        markerStart = BitmapFactory.decodeResource(getResources(), R.drawable.track_start);
        markerSelected = BitmapFactory.decodeResource(getResources(), R.drawable.track_stop_select);
        markerSelectedEnd = BitmapFactory.decodeResource(getResources(), R.drawable.track_end_select);
        markerSelectedStart = BitmapFactory.decodeResource(getResources(), R.drawable.track_start_select);

        // The screen opens on today's track; the data reaches loadTrackData through
        // locationSubject, not through the request callback.
        dateString = dateFormat.format(new Date());
        requestTrack(dateString);

        Subscription subscription = AppManager.getInstance().getMapModel().locationSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer)
            {
                loadTrackData();
            }
        });

        // Keyed by this activity's string form so onDestroy can unsubscribe the subscriptions
        // added here.
        SubscriptionManager.addSubscription(this.toString(), subscription);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mapController.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mapController.pause();
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribing first keeps a late emission from rebuilding the track on a destroyed map,
        // and stopping the timer ends animation frames before the bitmaps are recycled.
        SubscriptionManager.unsubscribeAll(this.toString());

        stopTimer();
        super.onDestroy();
        mapController.destroy();
        markerNormal.recycle();
        markerSelected.recycle();
        markerStart.recycle();
        markerSelectedStart.recycle();
        markerEnd.recycle();
        markerSelectedEnd.recycle();
    }

    private void syncUserInfo()
    {
        mapController.setVisibility(AppManager.getInstance().getMapModel().getMapType());
        // Starts six levels below the maximum zoom, centred on the model's last known position in
        // its coordinate system.
        mapController.setZoom(mapController.getMaxZoom() - 6);
        mapController.moveTo(AppManager.getInstance().getMapModel().latitude, AppManager.getInstance().getMapModel().longitude, AppManager.getInstance().getMapModel().coordSystem);
        mapController.applyZoom();

        mapController.setAddressListener(new MapController.AddressCallback()
        {
            @Override
            public void onAddressResult(int code, String text)
            {
                String address = text;
                // Codes 12, 16 and 17 show the code and raw text in brackets followed by a hint: a
                // permission string for 12 and AMapLocationErrorHelper's message for the other
                // two; other codes show the text unchanged.
                if (code == 12)
                {
                    address = String.format("[%1$s][%2$s]", code, text) + getString(R.string.str_camera_permission);
                }
                else if (code == 16 || code == 17)
                {
                    address = String.format("[%1$s][%2$s]", code, text) + AMapLocationErrorHelper.getLocationError(TrackActivity.this, code);
                }

                addressText.setText(address);
            }
        });
    }

    public void onClickIvChooseDate(View view)
    {
        Intent intent = new Intent(this, TrackChooseDateActivity.class);
        intent.putExtra("INTENT_KEY_TRACK_CHOOSE_DATE", dateString);
        // Request code 11 is the one onActivityResult matches; the current date is passed so the
        // wheels open on it.
        startActivityForResult(intent, 11);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The picker sets a result intent only from its OK button, so closing it any other way
        // leaves data null and keeps the current track.
        if (data == null)
        {
            return;
        }

        switch (requestCode)
        {
            case 11:
            {
                // The old animation stops before the new request so its frames do not draw over
                // the track loadTrackData will rebuild.
                stopTimer();
                dateString = data.getStringExtra("INTENT_KEY_TRACK_CHOOSE_DATE");
                requestTrack(dateString);
            }
            break;

            default:
                break;
        }
    }

    public void onClickIvCloseAddress(View v)
    {
        addressLayout.setVisibility(View.GONE);
    }

    public void onClickIvArrowLeft(View v)
    {
        // Left moves toward the last index and right toward index 0; both stay within 0 to
        // pointCount - 1 and select through selectListener, so icons, camera and panel update
        // together.
        if (position < pointCount - 1)
        {
            position++;
            selectListener.onMarkerClicked(markers.get(locations.get(position)));
        }
    }

    public void onClickIvArrowRight(View v)
    {
        if (position > 0)
        {
            position--;
            selectListener.onMarkerClicked(markers.get(locations.get(position)));
        }
    }

    private void loadTrackData()
    {
        // Runs on every locationSubject emission, clearing the map and rebuilding from the model's
        // current list.
        locations = AppManager.getInstance().getMapModel().getLocations();

        // clear path
        mapController.clearMap();
        // Markers are dropped with the map so animateMarkers adds every point of the new list
        // again.
        markers.clear();
        // An empty or missing track only shows a prompt and hides the panel; no timer is started.
        if (locations == null || locations.size() == 0)
        {
            new CustomDialog.Builder(this)
                    .setTitle(R.string.str_all_prompt)
                    .setMessage(R.string.str_no_track)
                    .setNegativeButton(R.string.str_all_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
            addressLayout.setVisibility(View.GONE);
            return;
        }

        addressLayout.setVisibility(View.VISIBLE);
        pointCount = locations.size();
        currentIndex = pointCount - 1;
        // Tracks over 10000 points are not animated, so none of their markers or path are drawn.
        if (locations.size() >= 1 && locations.size() <= 10000)
        {
            startTimer();
        }
        // First resets every drawn marker to its plain icon, keeping the start and end icons at
        // index 0 and the last index, then finds the tapped marker, stores its index in position,
        // gives it the matching selected icon, raises it and centres the map on it.
        selectListener = new MapController.MarkerClickCallback()
        {
            @Override
            public void onMarkerClicked(Object marker)
            {
                for (int i = 0; locations != null && i < locations.size(); i++)
                {
                    LocationInfo locationInfo = locations.get(i);
                    if (locationInfo != null && markers.get(locationInfo) != null)
                    {
                        if (i == 0 || i == pointCount - 1)
                        {
                            if (i == pointCount - 1)
                            {
                                mapController.setMarkerIcon(markerEnd, markers.get(locationInfo));
                            }
                            else if (i == 0)
                            {
                                mapController.setMarkerIcon(markerStart, markers.get(locationInfo));
                            }
                        }
                        else
                        {
                            mapController.setMarkerIcon(markerNormal, markers.get(locationInfo));
                        }
                    }
                }

                for (int i = 0; locations != null && i < locations.size(); i++)
                {
                    LocationInfo locationInfo = locations.get(i);
                    if (locationInfo != null && markers.get(locationInfo) != null && markers.get(locationInfo).equals(marker))
                    {
                        position = i;
                        if (i == 0 || i == pointCount - 1)
                        {
                            if (i == pointCount - 1)
                            {
                                mapController.setMarkerIcon(markerSelectedEnd, marker);
                            }
                            else if (i == 0)
                            {
                                mapController.setMarkerIcon(markerSelectedStart, marker);
                            }
                        }
                        else
                        {
                            mapController.setMarkerIcon(markerSelected, marker);
                        }

                        mapController.bringMarkerToTop(marker);
                        mapController.moveTo(locationInfo.getFormatLat(), locationInfo.getFormatLng(), 11);
                        addressLayout.setVisibility(View.VISIBLE);
                        showPoint(locations.get(position));
                    }
                }
            }
        };

        mapController.setMarkerClickListener(selectListener);
        // The panel opens on index 0, the first point, while the animation draws from the last
        // index backwards.
        position = 0;
        showPoint(locations.get(position));
        addressLayout.setVisibility(View.VISIBLE);
    }

    // set text of time and address
    private void showPoint(LocationInfo locationInfo)
    {
        // Sets typeLabel for point types 1, 2 and 5 and clears it for others. The address arrives
        // later through the AddressCallback set in syncUserInfo; until then the panel shows the
        // getting-address string set below.
        switch (locationInfo.getType())
        {
            case 1:
                typeLabel = getString(2131755533);
                break;
            case 2:
                typeLabel = getString(2131755534);
                break;
            case 5:
                typeLabel = getString(2131755532);
                break;
            default:
                typeLabel = "";
                break;
        }

        mapController.reverseGeocode(locationInfo.getFormatLat(), locationInfo.getFormatLng(), 11);
        String time;
        // The latest-time prefix is added only when the chosen date is today.
        if (dateString.equals(dateFormat.format(new Date())))
        {
            time = getString(R.string.str_latest_last_date_time) + locationInfo.getCalcTime();
        }
        else
        {
            time = locationInfo.getCalcTime();
        }
        timeText.setText(time);
        addressText.setText(getString(R.string.str_address_getting));
    }

    /**
     * Draws one animation frame: up to step points from pos downward, adding each to the path and
     * giving it a marker if it has none. The point at pos + 1, drawn by the previous frame, is
     * added first so the new segment joins the old one. Example: with 250 points the step is 2;
     * the first frame draws 249 and 248, the next adds 249 to the path and then draws 247 and 246.
     */
    private void animateMarkers(int pos, int step)
    {
        Log.d("track", "currPointIndex start:" + currentIndex);

        if (pos < pointCount - 1)
        {
            mapController.addPathPoint(locations.get(pos + 1).getFormatLat(), locations.get(pos + 1).getFormatLng(), 11);
        }

        for (int i = 0; i < step && pos >= 0 && pos < pointCount; pos--, i++)
        {
            Log.d("track", "index:" + pos);

            LocationInfo locationInfo = locations.get(pos);
            if (locationInfo != null)
            {
                double lat = locationInfo.getFormatLat();
                double lng = locationInfo.getFormatLng();
                mapController.addPathPoint(lat, lng, 11);

                if (!markers.containsKey(locationInfo))
                {
                    Log.d("track", "add marker index:" + pos);
                    Object markerOptions;
                    // The last index gets the end icon and index 0 the selected start icon,
                    // matching the first point that loadTrackData shows in the panel.
                    if (pos == pointCount - 1)
                    {
                        markerOptions = mapController.addBitmapMarker(lat, lng, 11, markerEnd, 0.5f, 0.9f, false, 0);
                    }
                    else if (pos == 0)
                    {
                        markerOptions = mapController.addBitmapMarker(lat, lng, 11, markerSelectedStart, 0.5f, 0.9f, false, 0);
                    }
                    else
                    {
                        markerOptions = mapController.addBitmapMarker(lat, lng, 11, markerNormal, 0.5f, 0.5f, false, 0);
                    }

                    markers.put(locationInfo, markerOptions);
                    // currentIndex drops only when a marker is added, which moves the next frame's
                    // start below the points drawn here.
                    currentIndex--;
                }
            }
        }

        // draw new path
        mapController.drawPath(6, getResources().getColor(R.color.red), 2);

        mapController.clearPath();
        // After the loop pos is one below the last point handled, so pos + 1 centres the camera on
        // the newest drawn point.
        mapController.moveTo(locations.get(pos + 1).getFormatLat(), locations.get(pos + 1).getFormatLng(), 11);
        mapController.applyZoom();

        Log.d("track", "currPointIndex end:" + currentIndex);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////
    private void startTimer()
    {
        // 计算轨迹动画一帧所包含的点数。
        final int stepSize = pointCount < 100 ? 1 : pointCount / 100;

        // 启动定时器
        stopTimer();
        // Example: 50 points give a step of 1 and 50 frames; 1000 points give 10 per frame, so
        // about 100 frames, roughly 33 seconds at one frame per 333 ms. stopTimer runs first so a
        // reload never leaves two timers drawing.
        timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The map and the markers are only touched on the UI thread. A tick queued before
                // stopTimer, such as one left at destroy, draws nothing.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (timer == null)
                        {
                            return;
                        }
                        // Once currentIndex is below 0 every point has a marker and the timer
                        // cancels itself.
                        if (currentIndex >= 0)
                        {
                            animateMarkers(currentIndex, stepSize);
                        }
                        else
                        {
                            stopTimer();
                        }
                    }
                });
            }
        };
        // First frame after 333 ms, then one every 333 ms on the timer's own thread; the drawing
        // is posted to the UI thread above.
        timer.schedule(timerTask, 333L, 333L);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////
    private void stopTimer()
    {
        // Can be called when no timer runs; the null field is what already posted frames check to
        // skip drawing.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 请求查询一段时间的轨迹数据
    ///////////////////////////////////////////////////////////////////////////
    private void requestTrack(String date)
    {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        String start = "";
        String end = "";
        try
        {
            // If the date cannot be normalised the failure is only logged and the request goes out
            // with empty start and end strings.
            start = DateUtils.normalizeStartDate(date);
            end = DateUtils.normalizeEndDate(date);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Fires on each state change: it shows the loading dialog while the state is Getting and
        // dismisses it when finished. Status 10000 counts as success; any other code shows an
        // error and hides the address panel. The track itself arrives through locationSubject.
        request.listeners.add(new RequestCallback()
        {
            @Override
            public void onComplete()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.show(TrackActivity.this, loadingDialog);
                }
                else if (request.isFinished())
                {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000)
                    {
                        ErrorDialogs.showErrorCode(TrackActivity.this, R.string.str_load_track_fail, request.statusCode);
                        addressLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The request is handed to the model, which drives the state changes reported to the
        // callback above.
        AppManager.getInstance().getMapModel().queryLocationHistory(request, start, end);
    }
}

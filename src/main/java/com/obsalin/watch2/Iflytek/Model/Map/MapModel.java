/*
 * Holds the map screen's shared state (the watch's location history, the watch's electronic fences
 * and the phone's own latest fix) and exchanges it with the server. setLocations and setFences
 * store the new list and push 0 on a matching PublishSubject, so subscribers get a bare change
 * signal and read the data back through the getters; map-type changes signal mapTypeSubject the
 * same way. The network methods fill a caller-supplied LongTimeoutRequest and attach a callback
 * that runs applyResult and acts only on statusCode 10000, then enqueue the request with the app's
 * request manager. startLocating takes one AMap fix when the stored map type is 0. The fix
 * listener copies it into the public fields and calls shareLocation, which uploads the position
 * with nearby Wi-Fi and cell data once enough time and distance have passed since the last
 * successful share.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.CoordinateConverter2;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapModel extends ResponseParser {
    /**
     * Map type value for which startLocating runs and the AMap distance branch is used; getMapType
     * also falls back to 0.
     */
    private final int AMAP_TYPE = 0;
    /**
     * Emits 0 whenever setLocations replaces the list; the value carries no data, so subscribers
     * must call getLocations.
     */
    public rx.subjects.PublishSubject<Integer> locationSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> fenceSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> refreshSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> mapTypeSubject = rx.subjects.PublishSubject.create();
    private List<LocationInfo> locations;
    private List<ElectronicFenceInfo> fences;

    /**
     * Starting coordinates, overwritten by each successful AMap fix; shareLocation reads these
     * fields, not lastLocation.
     */
    public double latitude = 39.90403;
    public double longitude = 116.407525;
    /**
     * Set to 10 when the fix's country matches the Chinese name for China, which makes
     * shareLocation convert from GCJ-02 to WGS-84 before upload; otherwise 11, and coordinates are
     * sent unconverted.
     */
    public int coordSystem = 10;
    public AMapLocationClient locationClient;//声明定位对象
    public int accuracy;
    public AMapLocation lastLocation;
    private boolean useRawDistance = false;

    /**
     * The value is persisted before the signal so subscribers that call getMapType see the new
     * type.
     */
    public void setMapType(int type) {
        PrefsHelper.putInt("APP_SP_KEY_MAP_TYPE", type);
        this.mapTypeSubject.onNext(0);
    }

    public int getMapType() {
        return PrefsHelper.getInt("APP_SP_KEY_MAP_TYPE", 0);//默认为高德地图类型
    }

    /**
     * For maps that only show a position (the message detail): a tap there selects nothing.
     */
    public MapController.PointCallback getMapClickListener() {
        return new MapController.PointCallback() {
            @Override
            public void onPointSelected(double wgs84Latitude, double wgs84Longitude) {
            }
        };
    }

    public void setLocations(List<LocationInfo> locs) {
        this.locations = locs;
        this.locationSubject.onNext(0);
    }

    public List<LocationInfo> getLocations() {
        return locations;
    }

    public void setFences(List<ElectronicFenceInfo> fences) {
        this.fences = fences;
        this.fenceSubject.onNext(0);
    }

    public List<ElectronicFenceInfo> getFences() {
        return fences;
    }

    //id为-1时，返回新建的围栏,其他返回已存在的围栏
    public ElectronicFenceInfo getFence(String id) {
        // Id -1 yields a fresh template with range 400, empty name, week and trigger time, repeat
        // 1, enable 1 and type 2; it is not added to the fence list.
        if ("-1".equals(id)) {
            //新建的围栏信息
            ElectronicFenceInfo newFence = new ElectronicFenceInfo();
            newFence.setId(id);
            newFence.setRange(400);
            newFence.setName("");
            newFence.setWeek("");
            newFence.setRepeat(1);
            newFence.setEnable(1);
            newFence.setType(2);
            newFence.setTriggerTime("");
            return newFence;
        }
        // Returns null when no fences have been fetched yet or no id matches; id must be non-null
        // past this point because equals is called on it.
        if (this.getFences() == null) return null;
        for (ElectronicFenceInfo fence : this.getFences()) {
            if (id.equals(fence.getId())) {
                //返回一个新对象
                return new ElectronicFenceInfo(fence);
            }
        }
        return null;
    }

    /**
     * beginTime and endTime go to the server unchanged, together with the current watch id.
     */
    public void queryLocationHistory(final LongTimeoutRequest request, String beginTime, String endTime) {
        final Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("beginTime", beginTime);
        params.put("endTime", endTime);
        request.url = "https://api.example/watch/getlocation";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                // A successful reply with a missing or empty list still calls setLocations with an
                // empty list, so subscribers are told to clear old tracks.
                if (request.statusCode == 10000) {
                    List<LocationInfo> locations = new ArrayList<>();
                    JSONObject respObj = JSON.parseObject(request.response);
                    JSONArray locationArray = respObj.getJSONArray("list");
                    if (locationArray != null && !locationArray.isEmpty()) {
                        for (int i = 0; i < locationArray.size(); i++) {
                            JSONObject locationObj = locationArray.getJSONObject(i);
                            LocationInfo newLocation = new LocationInfo(locationObj);
                            locations.add(newLocation);
                        }
                    }
                    setLocations(locations);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Downloads the full fence list for the current watch and replaces the local list through
     * setFences.
     */
    public void fetchFences(final LongTimeoutRequest request) {
        final Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.url = "https://api.example/watch/getfences";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    List<ElectronicFenceInfo> fences = new ArrayList<>();
                    JSONObject respObj = JSON.parseObject(request.response);
                    JSONArray fenceArray = respObj.getJSONArray("list");
                    if (fenceArray != null && !fenceArray.isEmpty()) {
                        for (int i = 0; i < fenceArray.size(); i++) {
                            JSONObject fenceObj = fenceArray.getJSONObject(i);
                            ElectronicFenceInfo fence = new ElectronicFenceInfo(fenceObj);
                            fences.add(fence);
                        }
                    }
                    setFences(fences);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The local list changes only after the server confirms the delete, so a failed request leaves
     * the displayed fences as they were.
     */
    public void deleteFence(final LongTimeoutRequest request, final String fenceId) {
        final Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("fenceid", fenceId);
        request.url = "https://api.example/watch/delfence";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    if (fences == null || fences.isEmpty()) return;
                    for (ElectronicFenceInfo fence : fences) {
                        if (fence.getId().equals(fenceId)) {
                            // Returning right after remove stops the for-each loop from stepping
                            // over the modified list, which an ArrayList such as the one the fetch
                            // callbacks build would reject with ConcurrentModificationException.
                            fences.remove(fence);
                            // Passing the same list back re-emits fenceSubject so the map redraws
                            // without the deleted fence.
                            setFences(fences);
                            return;
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void saveFence(final LongTimeoutRequest request, ElectronicFenceInfo fence) {
        final Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        // The fence's own id is sent as fenceid, so a template from getFence("-1") goes up with
        // -1.
        params.put("fenceid", fence.getId());
        params.put("lat", fence.getLat());
        params.put("lon", fence.getLon());
        params.put("range", String.valueOf(fence.getRange()));
        params.put("type", String.valueOf(fence.getType()));
        // Types 0 and 1 send triggertime as Unix time parsed with TRIGGERTIME_SDF, and an empty
        // string if parsing throws; every other type, including the default 2 from getFence("-1"),
        // sends "0".
        if (fence.getType() == 0 || fence.getType() == 1) {
            String triggertime = "";
            try {
                triggertime = DateUtils.toUnixTimeString(fence.getTriggerTime(), ElectronicFenceInfo.TRIGGERTIME_SDF);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("triggertime", triggertime);
        } else {
            params.put("triggertime", String.valueOf(0));
        }
        params.put("week", fence.getWeek());
        params.put("name", fence.getName());
        params.put("enable", String.valueOf(fence.getEnable()));
        request.url = "https://api.example/watch/savefence";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                // The save reply carries a fence list that replaces the local one, so no separate
                // fetch is needed after saving.
                if (request.statusCode == 10000) {
                    List<ElectronicFenceInfo> fences = new ArrayList<>();
                    JSONObject respObj = JSON.parseObject(request.response);
                    JSONArray fenceArray = respObj.getJSONArray("list");
                    if (fenceArray != null && !fenceArray.isEmpty()) {
                        for (int i = 0; i < fenceArray.size(); i++) {
                            JSONObject fenceObj = fenceArray.getJSONObject(i);
                            ElectronicFenceInfo fence = new ElectronicFenceInfo(fenceObj);
                            fences.add(fence);
                        }
                    }
                    setFences(fences);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Does nothing unless the map type is 0; otherwise it builds a new client for a single
     * high-accuracy fix with address lookup and mock locations refused, and results arrive in
     * LocationChangeListener.
     */
    public void startLocating(Context mContext) {
        //获取手表地图类型为高德地图再定位
        if (getMapType() == AMAP_TYPE) {
            //初始化AMapLocationClientOption对象
            AMapLocationClientOption option = new AMapLocationClientOption();
            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //获取地址描述
            option.setNeedAddress(true);
            //只定位一次
            option.setOnceLocation(true);
            //设置强制刷新WIFI
            option.setWifiActiveScan(true);
            //设置是否允许模拟位置
            option.setMockEnable(false);
            //设置定位间隔
            option.setInterval(60000);

            try {
                //初始化定位
                locationClient = new AMapLocationClient(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //设置定位回调监听
            locationClient.setLocationListener(new LocationChangeListener());
            //给定位客户端对象设置定位参数
            locationClient.setLocationOption(option);
            //启动定位
            locationClient.startLocation();
        }
    }

    /**
     * Uploads at most once per 5 minutes (300,000 ms) and only after a move of 50 m or more.
     * Example: with the last success at T, a call at T + 200,000 ms returns at once, while one at
     * T + 400,000 ms goes on to the distance check.
     */
    public void shareLocation(final LongTimeoutRequest request) {
        //5 分钟分享一次位置到服务器
        if (System.currentTimeMillis() - getLastShareTime() <= 1000 * 60 * 5) {
            return;
        }

        //国内定位结果需转换坐标系
        final double lat;
        // lat and lon are final so the completion callback saves exactly the coordinates that were
        // uploaded.
        final double lon;
        if (coordSystem == 10) {
            Map<String, Double> converted = CoordinateConverter2.gcj02ToWgs84(latitude, longitude);
            lat = converted.get("lat").doubleValue();
            lon = converted.get("lon").doubleValue();
        } else {
            lat = latitude;
            lon = longitude;
        }

        double lastLat = 0.0d;
        double lastLon = 0.0d;
        double distance = 0.0d;
        //读取本地保存的上一次分享的位置
        try {
            // If a stored value does not parse, the exception is printed and that coordinate stays
            // 0.0, so distance is measured from 0.0 for it.
            lastLat = Double.parseDouble(PrefsHelper.getString("APP_SP_KEY_LAST_SHARE_LOCATION_LATITUDE", ""));
            lastLon = Double.parseDouble(PrefsHelper.getString("APP_SP_KEY_LAST_SHARE_LOCATION_LONGITUDE", ""));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        // When the flag is set, Location.distanceBetween is used once and the flag is cleared, so
        // later calls return to the map-type branch.
        if (useRawDistance) {
            float[] results = new float[1];
            Location.distanceBetween(lat, lon, lastLat, lastLon, results);
            distance = results[0];

            useRawDistance = false;
        } else {
            // With any map type other than 0, distance stays 0.0 and the 50 m check below ends the
            // call without uploading.
            if (getMapType() == AMAP_TYPE) {
                //获取两点间直线距离
                LatLng startLatLng = new LatLng(lat, lon);
                LatLng lastLatLng = new LatLng(lastLat, lastLon);
                distance = AMapUtils.calculateLineDistance(startLatLng, lastLatLng);
            }
        }

        //若与上次分享位移，小于50米，则不重新分享
        if (distance < 50) {
            return;
        }

        JSONObject locationJson = new JSONObject();
        locationJson.put("lat", String.valueOf(lat));
        locationJson.put("lon", String.valueOf(lon));
        locationJson.put("accuracy", String.valueOf(accuracy));
        List<PhoneWifiInfo> wifiList = new ArrayList<>();
        //扫描周围的wifi
        WifiManager mWifiManager = (WifiManager) AppManager.getInstance().getContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getScanResults returns the last completed scan; entries with an empty SSID or a level of
        // -150 or below are skipped, and collection stops at 20 entries.
        if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            // 通过WifiManager得到周围wifi列表
            if (scanResults != null) {
                wifiList.clear();
                for (int i = 0; i < scanResults.size(); i++) {
                    if (!TextUtils.isEmpty(scanResults.get(i).SSID)) {
                        if (scanResults.get(i).level > -150) {
                            wifiList.add(new PhoneWifiInfo(scanResults.get(i).BSSID,
                                    scanResults.get(i).SSID, scanResults.get(i).level));
                            if (wifiList.size() >= 20)//前20个即可
                                break;
                        }
                    }
                }
            }
        }
        JSONArray wifiArray = new JSONArray();
        // PhoneWifiInfo objects go into the array as they are; fastjson serializes them when
        // locationJson.toString() runs below.
        if (wifiList.size() > 0) {
            for (PhoneWifiInfo phoneWifi : wifiList) {
                wifiArray.add(phoneWifi);
            }
        }
        locationJson.put("wifis", wifiArray);
        //扫描基站
        String mcc = "-1";
        String mnc = "-1";
        String cellid = "-1";
        String lac = "-1";
        TelephonyManager telManager = (TelephonyManager) AppManager.getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telManager.getSubscriberId();
        telManager.getDeviceId();
        // MCC and MNC are cut from the subscriber id: 123456789 gives mcc 123 and mnc 45, while a
        // null or shorter id keeps -1 for both.
        if (imsi != null && imsi.length() >= 5) {
            mcc = imsi.substring(0, 3);
            mnc = imsi.substring(3, 5);
        }
        int phoneType = telManager.getPhoneType();

        CellLocation cellLocation = telManager.getCellLocation();
        // Cell id and LAC are filled only for a GSM phone reporting a GsmCellLocation whose cid is
        // positive and not 65535; otherwise both stay -1.
        if (null != cellLocation && phoneType == TelephonyManager.PHONE_TYPE_GSM
                && cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            int cid = gsmCellLocation.getCid();// 获取基站ID
            if (cid > 0 && cid != 65535) {
                cellid = Integer.toString(cid);
                lac = Integer.toString(gsmCellLocation.getLac());
            }
        }

        locationJson.put("mcc", mcc);
        locationJson.put("mnc", mnc);
        locationJson.put("cellid", cellid);
        locationJson.put("lac", lac);

        //组装参数
        request.params = new HashMap<>();
        // The whole payload travels as one string under json_string, sent with the PostWithJson
        // method.
        request.params.put("json_string", locationJson.toString());
        //发送请求
        request.url = "https://api.example/user/share_location_to_server";
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                // Time and position are saved only on success, so after a failed upload both gates
                // still refer to the last good share and the next call tries again.
                if (request.statusCode == 10000) {
                    saveLastShareLocation(lat, lon);
                    saveLastShareTime(System.currentTimeMillis());
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Stored as strings to match the Double.parseDouble read in shareLocation.
     */
    public void saveLastShareLocation(double latitude, double longitude) {
        //保存最近一次上传服务器的位置信息
        PrefsHelper.putString("APP_SP_KEY_LAST_SHARE_LOCATION_LATITUDE", String.valueOf(latitude));
        PrefsHelper.putString("APP_SP_KEY_LAST_SHARE_LOCATION_LONGITUDE", String.valueOf(longitude));
    }

    public void saveLastShareTime(long time) {
        //保存最近一次上传服务器的时间
        PrefsHelper.putLong("APP_SP_KEY_LAST_SHARE_LOCATION_TIME", time);
    }

    /**
     * Defaults to 0 before any successful share, so the first call always passes the 5-minute
     * gate.
     */
    public long getLastShareTime() {
        //获取最近一次上传服务器的时间
        return PrefsHelper.getLong("APP_SP_KEY_LAST_SHARE_LOCATION_TIME", 0);
    }

    /**
     * Receives fixes from the client created in startLocating and writes into the enclosing
     * MapModel's public fields.
     */
    public class LocationChangeListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                // Error code 0 is handled as a successful fix; any other code is only logged and
                // leaves the previous coordinates in place.
                if (amapLocation.getErrorCode() == 0) {
                    lastLocation = amapLocation;
                    //经纬度替换
                    latitude = amapLocation.getLatitude(); //获取纬度
                    longitude = amapLocation.getLongitude(); //获取经度
                    accuracy = (int) amapLocation.getAccuracy();//获取精度信息
                    //坐标系纠正
                    if (amapLocation.getCountry() != null && amapLocation.getCountry().equals("中国")) {
                        coordSystem = 10;
                    } else {
                        coordSystem = 11;
                    }
                    // The fields are assigned before shareLocation runs because it reads latitude,
                    // longitude, accuracy and coordSystem rather than the fix itself; a fix with a
                    // zero latitude or longitude neither stops the client nor shares.
                    if (latitude != 0.0 && longitude != 0.0) {
                        //关闭定位
                        locationClient.stopLocation();
                        //分享位置
                        shareLocation(new LongTimeoutRequest());
                    }
                } else {
                    //定位失败
                    //显示错误信息ErrCode是错误码，errInfo是错误信息
                    Log.e("location AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode()
                            + ", errInfo:" + amapLocation.getErrorInfo());
                }
            }
        }
    }
}

/*
 * Holds one watch's last reported status: electricity, position, accuracy, location type, GPS
 * time, network type, walk count, online flag and last-active time. It is built empty, copied from
 * another instance, or read from a fastjson object. Coordinates are kept as the raw strings
 * received, possibly with hemisphere letters, and getFormatLat and getFormatLng turn them into
 * signed doubles on demand.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

//手表状态信息
public class WatchStatusInfo implements Serializable {

    /**
     * locationType takes its value straight from the "type" key, and nothing checks that a
     * received code is one of these constants.
     */
    public static final int LOCATION_TYPE_INVALID = 0;
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_BEIDOU= 5;

    public static final int LOCATION_TYPE_LBS = 2;

    private static final long serialVersionUID = -27807807478091430L;

    private String watchId; //手表id
    private int electricity; //手表电量
    private String lat; //纬度
    private String lon; //经度
    private int accuracy; //精度
    private int locationType; //定位方式 0：无效 1：GPS定位 2：LBS定位 5：北斗定位
    private long gpsTime; //GPS信号时间
    private String netType; //网络类型
    private int walkNum; //步数
    private boolean isOnline; //是否在线 0：离线 1：在线
    //手表上一次活跃时间
    private long time;

    public WatchStatusInfo() {}

    /**
     * Every field is a primitive or an immutable String, so the copy shares no mutable state with
     * the source.
     */
    public WatchStatusInfo(WatchStatusInfo watchStatusInfo) {
        this.watchId = watchStatusInfo.getWatchId();
        this.electricity = watchStatusInfo.getElectricity();
        this.lat = watchStatusInfo.getLat();
        this.lon = watchStatusInfo.getLon();
        this.accuracy = watchStatusInfo.getAccuracy();
        this.locationType = watchStatusInfo.getLocationType();
        this.gpsTime = watchStatusInfo.getGpsTime();
        this.netType = watchStatusInfo.getNetType();
        this.walkNum = watchStatusInfo.getWalkNum();
        this.isOnline = watchStatusInfo.isOnline();
        this.time = watchStatusInfo.getTime();
    }

    /**
     * Takes the watch id as a separate argument rather than from the JSON. The numeric fields
     * other than electricity use getIntValue or getLongValue, which give 0 for an absent key.
     * electricity goes through getInteger and auto-unboxing, so an absent or null "electricity"
     * throws NullPointerException. lat, lon and nettype stay null when absent.
     */
    public WatchStatusInfo(JSONObject jsonObject, String watchKey) {

        watchId = watchKey;
        electricity = jsonObject.getInteger("electricity");
        // Any nonzero number counts as online, e.g. 2 would also give true.
        isOnline = jsonObject.getIntValue("isonline") != 0;
        lat = jsonObject.getString("lat");
        lon = jsonObject.getString("lon");
        accuracy = jsonObject.getIntValue("accuracy");
        locationType = jsonObject.getIntValue("type");
        gpsTime = jsonObject.getLongValue("gpstime");
        netType = jsonObject.getString("nettype");
        walkNum = jsonObject.getIntValue("walknum");
        time = jsonObject.getLongValue("time");
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public int getElectricity() {
        return electricity;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public long getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public String getNetType() {
        return netType;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public int getWalkNum() {
        return walkNum;
    }

    public void setWalkNum(int walkNum) {
        this.walkNum = walkNum;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean online) {
        isOnline = online;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Strips the N/S hemisphere letter before parsing, negated for S, e.g. "N31.82" gives 31.82. Non-numeric text
     * gives 0. Only NumberFormatException is caught, so a null lat still throws.
     */
    public double getFormatLat(){
        // The 0 default is what an unparseable string returns, so a failed parse can't be told
        // apart from a real latitude of 0.
        double lat = 0;
        try {
            // Every N and S anywhere in the text is removed, and only uppercase letters are
            // handled. For example, "S23.5" becomes "23.5" and is then negated to -23.5, while
            // "s23.5" fails to parse and gives 0.
            lat = Double.parseDouble(getLat().replace("N", "").replace("S", ""));
            if (getLat().contains("S")) {
                lat = -lat;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return lat;
    }

    /**
     * Strips the W/E hemisphere letter before parsing, negated for W, e.g. "E117.2" gives 117.2. Non-numeric text
     * gives 0, and a null lon throws.
     */
    public double getFormatLng(){
        double lng = 0;
        try {
            // "W74.0" becomes "74.0" and is then negated to -74.0. As with latitude, a lowercase
            // hemisphere letter makes the parse fail and gives 0.
            lng = Double.parseDouble(getLon().replace("W", "").replace("E", ""));
            if (getLon().contains("W")) {
                lng = -lng;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return lng;
    }
}

/*
 * Holds a location report attached to a message: latitude and longitude as text, an accuracy
 * value, a location type and a reformatted time. It is filled from a JSON object or copied from
 * another instance. getFormatLat and getFormatLng turn the hemisphere-lettered text into signed
 * doubles, returning 0 whenever the text is null or cannot be parsed.
 */
package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MsgLocationInfo implements Serializable {

    private static final long serialVersionUID = 2350133260192759316L;

    /**
     * These are the values read into type by the JSON constructor; the default 0 of an unfilled
     * instance equals LOCATION_TYPE_INVALID.
     */
    public static final int LOCATION_TYPE_INVALID = 0;
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_LBS = 2;
    public static final int LOCATION_TYPE_BEIDOU = 5;

    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


    private String lat;

    private String lon;

    // 精度
    private int accuracy;

    private int type;

    private String time;


    public MsgLocationInfo() {
    }

    /**
     * All five fields are strings or ints, so the copy shares no mutable state with the source.
     */
    public MsgLocationInfo(MsgLocationInfo info) {
        setLat(info.getLat());
        setLon(info.getLon());
        setAccuracy(info.getAccuracy());
        setTime(info.getTime());
        setType(info.getType());
    }

    public MsgLocationInfo(JSONObject jsonObject) {
        // A null or empty object leaves every field at its default: null strings, accuracy 0 and
        // type 0, so getFormatLat and getFormatLng then return 0.
        if (jsonObject == null || jsonObject.isEmpty()) {
            return;
        }

        setLat(jsonObject.getString("lat"));
        setLon(jsonObject.getString("lon"));
        setAccuracy(jsonObject.getIntValue("accuracy"));
        // 这里设置一下时间戳格式问题
        setTime(DateUtils.formatSecondsString(jsonObject.getString("calctime"), TIME_SDF));
        setType(jsonObject.getIntValue("type"));
    }


    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLat() {
        return lat;
    }


    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getLon() {
        return lon;
    }


    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getAccuracy() {
        return accuracy;
    }


    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }


    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }


    /* ============================================================================================ */

    // 这里作一下纬度转换
    public double getFormatLat() {

        double formatLat = 0;

        try {
            // The hemisphere letter is removed, so "N31.82" becomes 31.82 and "S31.82" becomes
            // -31.82. Text that still fails to parse is logged, and 0 is returned.
            if (getLat() == null) {
                return formatLat;
            }
            // The sign is decided before the letters are stripped, and an unlettered value such as
            // "31.82" parses as 31.82. Only uppercase N and S are removed, so "s31.82" fails to
            // parse and yields 0.
            boolean south = getLat().contains("S");
            String tempLat = getLat()
                    .replace("N", "")
                    .replace("S", "");

            formatLat = Double.parseDouble(tempLat);
            if (south) {
                formatLat = -formatLat;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return formatLat;
    }

    // 这里作一下经度转换
    public double getFormatLng() {

        double formatLng = 0;

        try {
            // "E117.22" becomes 117.22 and "W117.22" becomes -117.22 once the letter is removed.
            // Text that still fails to parse is logged, and 0 is returned.
            if (getLon() == null) {
                return formatLng;
            }
            // Uses the same scheme as getFormatLat, with W marking a negative value. Because the
            // letter may appear anywhere, "117.22W" is also negated to -117.22.
            boolean west = getLon().contains("W");
            String tempLng = getLon()
                    .replace("W", "")
                    .replace("E", "");

            formatLng = Double.parseDouble(tempLng);
            if (west) {
                formatLng = -formatLng;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return formatLng;
    }

}

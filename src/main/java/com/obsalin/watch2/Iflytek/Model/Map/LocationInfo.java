/*
 * A Serializable snapshot of one watch location report: battery level, fix type, computed time,
 * coordinates and accuracy. It can be built empty, copied from another instance, or read from a
 * fastjson object. Coordinates are kept as text and converted to signed doubles on demand by the
 * two format getters.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationInfo implements Serializable {
  private static final long serialVersionUID = 7426245956595091054L;

  public static final int LOCATION_TYPE_INVALID = 0;
  public static final int LOCATION_TYPE_GPS = 1;
  public static final int LOCATION_TYPE_LBS = 2;
  public static final int LOCATION_TYPE_BEIDOU = 5;

  /**
   * Passed to DateUtils.formatSecondsString for the JSON calctime, so calcTime is stored as text
   * at minute precision in the default locale.
   */
  public static final SimpleDateFormat LOCATION_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

  private int electricity;
  private int type;
  private String calcTime;
  private String lon;
  private String lat;
  private int accuracy;

  public LocationInfo() {
  }

  /**
   * Copies all six fields; the String fields are immutable, so the copy can be changed
   * independently.
   */
  public LocationInfo(LocationInfo source) {
    setElectricity(source.getElectricity());
    setType(source.getType());
    setCalcTime(source.getCalcTime());
    setLon(source.getLon());
    setLat(source.getLat());
    setAccuracy(source.getAccuracy());
  }

  /**
   * Missing electricity, type or accuracy keys read as 0 through getIntValue, so a report without
   * a type counts as LOCATION_TYPE_INVALID.
   */
  public LocationInfo(JSONObject json) {
    setElectricity(json.getIntValue("electricity"));
    setType(json.getIntValue("type"));
    setCalcTime(DateUtils.formatSecondsString(json.getString("calctime"), LOCATION_SDF));
    setLon(json.getString("lon"));
    setLat(json.getString("lat"));
    setAccuracy(json.getIntValue("accuracy"));
  }

  public void setElectricity(int electricity) {
    this.electricity = electricity;
  }

  public int getElectricity() {
    return electricity;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public void setCalcTime(String calcTime) {
    this.calcTime = calcTime;
  }

  public String getCalcTime() {
    return calcTime;
  }

  public void setLon(String lon) {
    this.lon = lon;
  }

  public String getLon() {
    return lon;
  }

  public void setLat(String lat) {
    this.lat = lat;
  }

  public String getLat() {
    return lat;
  }

  public void setAccuracy(int accuracy) {
    this.accuracy = accuracy;
  }

  public int getAccuracy() {
    return accuracy;
  }

  /**
   * Drops N or S and parses the rest, negated for S, so "N31.2" gives 31.2. Bad text gives 0, and a null lat
   * throws.
   */
  public double getFormatLat() {
    double latNum;

    try {
      String lat = getLat().replace("N", "").replace("S", "");
      // The sign check uses the untouched text, so the letter can appear anywhere: "31.2S" and
      // "S31.2" both give -31.2.
      latNum = getLat().contains("S") ? -Double.parseDouble(lat) : Double.parseDouble(lat);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      latNum = 0;
    }

    return latNum;
  }

  /**
   * Drops W or E and parses the rest, negated for W, with the same fallback of 0 on unparseable text.
   */
  public double getFormatLng() {
    double lngNum;

    try {
      String lng = getLon().replace("W", "").replace("E", "");
      // "E" and "W" are both removed before parsing, so "121.5E" parses as 121.5.
      lngNum = getLon().contains("W") ? -Double.parseDouble(lng) : Double.parseDouble(lng);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      lngNum = 0;
    }

    return lngNum;
  }
}

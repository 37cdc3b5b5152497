/*
 * A Serializable value object for a watch geofence. It can be built empty, copied field by field
 * from another instance, or read from a fastjson object using server keys such as fenceid and
 * triggertime. Enable, type and repeat are stored as plain ints that match the constants below.
 * Besides accessors, it converts the week string to and from a list of day numbers 1–7, and turns
 * hemisphere-lettered latitude and longitude text into signed degrees.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ElectronicFenceInfo implements Serializable {

  private static final long serialVersionUID = -8726148417934958641L;

  public static final int NOT_ENABLE = 0;
  public static final int ENABLE = 1;

  public static final int TYPE_NOT_ENTER_AT_TIME = 0;
  public static final int TYPE_NOT_LEAVE_AT_TIME = 1;
  public static final int TYPE_ENTER = 2;
  public static final int TYPE_LEAVE = 3;

  public static final int NOT_REPEAT = 0;
  public static final int REPEAT = 1;

  private String watchId;
  private String id;
  public static final String ELECTRONICFENCE_ID_NEW = "-1";
  private String lat;
  private String lon;
  private int range;
  private String name;
  private String triggerTime;
  /**
   * A single static HH:mm formatter passed to DateUtils.formatSecondsString when reading
   * triggertime from JSON, so every instance shares it.
   */
  public static final SimpleDateFormat TRIGGERTIME_SDF = new SimpleDateFormat("HH:mm", Locale.getDefault());
  private String week;
  private int repeat;
  private int enable;
  private int type;

  public ElectronicFenceInfo() {
  }

  /**
   * Copies every field. The String fields share references, which is harmless because Strings are
   * immutable.
   */
  public ElectronicFenceInfo(ElectronicFenceInfo source) {
    setWatchId(source.getWatchId());
    setId(source.getId());
    setLat(source.getLat());
    setLon(source.getLon());
    setRange(source.getRange());
    setName(source.getName());
    setTriggerTime(source.getTriggerTime());
    setWeek(source.getWeek());
    setRepeat(source.getRepeat());
    setEnable(source.getEnable());
    setType(source.getType());
  }

  /**
   * fastjson's getIntValue yields 0 for a missing key, so absent range, repeat, enable and type
   * read as 0, which means NOT_REPEAT, NOT_ENABLE and TYPE_NOT_ENTER_AT_TIME.
   */
  public ElectronicFenceInfo(JSONObject json) {
    setWatchId(json.getString("watchid"));
    setId(json.getString("fenceid"));
    setLat(json.getString("lat"));
    setLon(json.getString("lon"));
    setRange(json.getIntValue("range"));
    setName(json.getString("name"));
    setTriggerTime(DateUtils.formatSecondsString(json.getString("triggertime"), TRIGGERTIME_SDF));
    setWeek(json.getString("week"));
    setRepeat(json.getIntValue("repeat"));
    setEnable(json.getIntValue("enable"));
    setType(json.getIntValue("type"));
  }

  public void setWatchId(String watchId) {
    this.watchId = watchId;
  }

  public String getWatchId() {
    return watchId;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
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

  public void setRange(int range) {
    this.range = range;
  }

  public int getRange() {
    return range;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setTriggerTime(String triggerTime) {
    this.triggerTime = triggerTime;
  }

  public String getTriggerTime() {
    return triggerTime;
  }

  public void setWeek(String week) {
    this.week = week;
  }

  public String getWeek() {
    return week;
  }

  public void setRepeat(int repeat) {
    this.repeat = repeat;
  }

  public int getRepeat() {
    return repeat;
  }

  public void setEnable(int enable) {
    this.enable = enable;
  }

  public int getEnable() {
    return enable;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  /**
   * Checks whether each digit 1 to 7 appears anywhere in the week text, so separators don't
   * matter: "1,3,7" gives [1, 3, 7]. Results are always ascending and without duplicates. A null
   * week throws.
   */
  public List<Integer> getWeekIntList() {
    List<Integer> weekIntList = new ArrayList<Integer>();
    for (int i = 1; i <= 7; i++) {
      if (getWeek().contains(String.valueOf(i))) {
        weekIntList.add(i);
      }
    }
    return weekIntList;
  }

  /**
   * Rebuilds week as ascending comma-joined day numbers regardless of list order or duplicates:
   * [7, 1, 1] gives "1,7". Values outside 1–7 are dropped, and an empty list gives an empty
   * string.
   */
  public void setWeekByIntList(List<Integer> weekIntList) {
    String weekString = "";
    for (int i = 1; i <= 7; i++) {
      if (weekIntList.contains(i)) {
        if (!weekString.equals("")) {
          weekString = weekString.concat(",");
        }
        weekString = weekString.concat(String.valueOf(i));
      }
    }
    setWeek(weekString);
  }

  /**
   * Removes every N and S, parses the remainder, and negates it if the raw text contains S:
   * "S22.5" gives -22.5 and "31.2N" gives 31.2. Unparseable text returns 0. A null lat throws
   * NullPointerException, which the NumberFormatException catch does not handle.
   */
  public double getFormatLat() {
    double latNum;

    try {
      String lat = getLat().replace("N", "").replace("S", "");
      latNum = Double.parseDouble(lat);
      if (getLat().contains("S")) {
        latNum = -latNum;
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
      latNum = 0;
    }

    return latNum;
  }

  /**
   * The longitude counterpart with W and E: "W73.9" gives -73.9 and "E116.4" gives 116.4. Bad text
   * falls back to 0, as for latitude.
   */
  public double getFormatLng() {
    double lngNum;

    try {
      String lng = getLon().replace("W", "").replace("E", "");
      lngNum = Double.parseDouble(lng);
      if (getLon().contains("W")) {
        lngNum = -lngNum;
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
      lngNum = 0;
    }

    return lngNum;
  }
}

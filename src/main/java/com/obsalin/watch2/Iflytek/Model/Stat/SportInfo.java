/*
 * Holds per-watch step, distance and calorie counts parsed from the report's "sport" object or
 * copied. A null source leaves watchId "" and every count 0.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class SportInfo implements Serializable {
    private static final long serialVersionUID = 7772894205949015655L;
    private String watchId = "";
    private int walkNum = 0;
    private int distance = 0;
    private int calories = 0;

    public SportInfo() {
        super();
    }

    public SportInfo(JSONObject jsonSport, String watchId) {
        // Missing keys give 0 through getIntValue, and the step count is read from the key
        // "walknum".
        if (watchId != null) {
            this.watchId = watchId;
        }
        if (jsonSport != null) {
            walkNum = jsonSport.getIntValue("walknum");
            distance = jsonSport.getIntValue("distance");
            calories = jsonSport.getIntValue("calories");
        }
    }

    /**
     * DeviceStatModel.setSportInfo uses this copy. watchId is carried over so getSportInfo can
     * still match the current watch.
     */
    public SportInfo(SportInfo sportInfo) {
        if (sportInfo != null) {
            watchId = sportInfo.getWatchId();
            walkNum = sportInfo.getWalkNum();
            distance = sportInfo.getDistance();
            calories = sportInfo.getCalories();
        }
    }

    public String getWatchId() {
        return watchId;
    }

    public int getWalkNum() {
        return walkNum;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }
}

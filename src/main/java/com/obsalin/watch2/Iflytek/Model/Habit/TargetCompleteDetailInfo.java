/*
 * Holds one target slice parsed from a fastjson object; only the colour can change afterwards,
 * through setColor.
 */
package com.obsalin.watch2.Iflytek.Model.Habit;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * One slice of a finished habit target: what earned the points, how many, and the colour the pie
 * chart draws it in (set by HabitModel, not sent by the server).
 */
public class TargetCompleteDetailInfo implements Serializable {
    private static final long serialVersionUID = -6119466226154640918L;
    private String content;
    private int points;
    /**
     * Stays null until setColor is called, since the constructor never sets it.
     */
    private String color;

    public TargetCompleteDetailInfo(JSONObject json) {
        content = json.getString("content");
        // A missing points key gives 0.
        points = json.getIntValue("points");
    }

    public String getContent() { return content; }

    public int getPoints() { return points; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }
}

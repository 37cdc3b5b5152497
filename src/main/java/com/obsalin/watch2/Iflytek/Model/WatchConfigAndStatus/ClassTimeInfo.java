/*
 * Holds one class period, parsed from a task JSON object or copied from another instance, and
 * converts its week string to and from a list of day numbers. The shared formatter turns its
 * second-of-day times into clock text.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One class period (a watch task of type 1). Begin and end are seconds of the day, sent to the
 * server as taskdatetime "begin,end"; week is the comma-joined days 1..7.
 */
public class ClassTimeInfo implements Serializable {
    private static final long serialVersionUID = 4120938847719021473L;
    /** Formats seconds of the day (times 1000) as a clock time, so it works in UTC */
    public static final SimpleDateFormat CLASSTIME_SDF = new SimpleDateFormat("HH:mm", Locale.getDefault());

    static {
        // Set once at class load: 28800 seconds times 1000 is 28800000 ms, which prints 08:00 only
        // because the zone is UTC and not the device's.
        CLASSTIME_SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private String id;
    private String title;
    private long beginTime;
    private long endTime;
    private String week;
    private int status;

    public ClassTimeInfo() {
    }

    public ClassTimeInfo(JSONObject json) {
        setId(json.getString("id"));
        setTitle(json.getString("content"));
        // The value must hold at least two comma-separated numbers. Fewer throws
        // ArrayIndexOutOfBoundsException, a missing key throws NullPointerException and non-digits
        // throw NumberFormatException. trim allows spaces, so "28800, 31500" gives begin 28800 and
        // end 31500.
        String[] times = json.getString("taskdatetime").split(",");
        setBeginTime(Long.parseLong(times[0].trim()));
        setEndTime(Long.parseLong(times[1].trim()));
        setWeek(json.getString("week"));
        setStatus(json.getIntValue("status"));
    }

    public ClassTimeInfo(ClassTimeInfo info) {
        setId(info.getId());
        setTitle(info.getTitle());
        setBeginTime(info.getBeginTime());
        setEndTime(info.getEndTime());
        setWeek(info.getWeek());
        setStatus(info.getStatus());
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public long getBeginTime() { return beginTime; }

    public void setBeginTime(long beginTime) { this.beginTime = beginTime; }

    public long getEndTime() { return endTime; }

    public void setEndTime(long endTime) { this.endTime = endTime; }

    public String getWeek() { return week; }

    public void setWeek(String week) { this.week = week; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    /** Days 1..7 found in week, ascending; a null week gives an empty list */
    public List<Integer> getWeekIntList() {
        List<Integer> weekList = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            // Matches each day by its character, so "1,3,5" gives [1, 3, 5] whatever the
            // separators.
            if (week != null && week.contains(String.valueOf(i))) {
                weekList.add(i);
            }
        }
        return weekList;
    }

    /**
     * Rebuilds week in ascending order whatever the list order, dropping duplicates and values
     * outside 1..7. For example, [5, 1, 5] gives "1,5", an empty list gives an empty string, and a
     * null list throws NullPointerException.
     */
    public void setWeekByIntList(List<Integer> weekIntList) {
        String weekString = "";
        for (int i = 1; i <= 7; i++) {
            if (weekIntList.contains(i)) {
                // A comma goes only before the second and later days.
                if (!weekString.equals("")) {
                    weekString = weekString.concat(",");
                }
                weekString = weekString.concat(String.valueOf(i));
            }
        }
        setWeek(weekString);
    }
}

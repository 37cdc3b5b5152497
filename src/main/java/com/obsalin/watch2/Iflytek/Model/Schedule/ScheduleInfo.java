/*
 * Holds one reminder entry that is exchanged with the server and passed between Android
 * components. The default constructor fills in a new entry, the JSON constructor reads a server
 * task, and the copy constructor clones an entry field by field. Parcelable writes and reads the
 * seven fields in one fixed order. The week field is a comma-separated string of day numbers 1 to
 * 7, and getWeekdays and setWeekdays convert it to and from a list of integers. An id of "-1"
 * marks an entry the server has not stored yet.
 */
package com.obsalin.watch2.Iflytek.Model.Schedule;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScheduleInfo implements Parcelable {

    // Constants
    public static final String SCHEDULE_ID_NEW_SCHEDULE = "-1";

    public static final int TYPE_SCHEDULE = 0;

    public static final int NOT_REPEAT = 0;
    public static final int REPEAT = 1;

    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;

    /**
     * Formats to minute precision in the device's default locale. SimpleDateFormat works on Date
     * values in milliseconds, while dateTime here is kept in seconds.
     */
    public static final SimpleDateFormat SCHEDULE_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * 提醒ID, "-1"表示新增
     */
    private String id;

    /**
     * 0: 非重复提醒
     * 1: 重复提醒
     */
    private Integer repeat;

    /**
     * 提醒内容
     */
    private String content;

    /**
     * 提醒时间
     */
    private Long dateTime;

    /**
     * 选中的星期, 以逗号分隔的1-7
     */
    private String week;

    /**
     * 0: 关闭该提醒
     * 1: 开启该提醒
     */
    private Integer status;

    /**
     * 创建者
     */
    private String creator;

    // Getters and Setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getRepeat() {
        return repeat;
    }

    public void setRepeat(Integer repeat) {
        this.repeat = repeat;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getDateTime() {
        return dateTime;
    }

    public void setDateTime(Long dateTime) {
        this.dateTime = dateTime;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Tests each day number 1 to 7 against the week string with a substring match, so "1,3,5"
     * yields [1, 3, 5]. The result is always ascending, and week must be non-null.
     */
    public List<Integer> getWeekdays() {
        List<Integer> weekdays = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            if (getWeek().contains(String.valueOf(i)))
                weekdays.add(i);
        }
        return weekdays;
    }

    /**
     * Rebuilds the week string in ascending order with commas only between entries, so [5, 1, 3]
     * becomes "1,3,5". Duplicates collapse, numbers outside 1 to 7 are dropped, and an empty list
     * yields an empty string.
     */
    public void setWeekdays(List<Integer> weekdays) {
        String selectedWeekdays = "";
        for (int i = 1; i <= 7; i++) {
            if (weekdays.contains(i)) {
                if (!selectedWeekdays.equals(""))
                    selectedWeekdays = selectedWeekdays.concat(",");
                selectedWeekdays = selectedWeekdays.concat(String.valueOf(i));
            }
        }
        setWeek(selectedWeekdays);
    }

    // Constructors

    public ScheduleInfo() {
        setId(ScheduleInfo.SCHEDULE_ID_NEW_SCHEDULE);
        setRepeat(ScheduleInfo.REPEAT);
        setContent("");

        // 默认为5分钟后
        setDateTime(System.currentTimeMillis() / 1000 + 5 * 60);

        // The time set above is in seconds since the epoch plus 300, so a clock reading of
        // 1,000,000,000,000 ms gives 1,000,000,300. A new entry repeats on day 1 only and starts
        // switched on.
        setWeek("1");
        setStatus(ScheduleInfo.STATUS_ON);
        setCreator("");
    }

    public ScheduleInfo(JSONObject json) {
        // An object whose type is not TYPE_SCHEDULE returns here, leaving every field null.
        if (json.getInteger("type") != ScheduleInfo.TYPE_SCHEDULE)
            return;

        setId(json.getString("id"));
        setRepeat(json.getInteger("repeat"));
        setContent(json.getString("content"));
        // taskdatetime is read as the same value that saveSchedule sends under that key.
        setDateTime(json.getLong("taskdatetime"));
        setWeek(json.getString("week"));
        setStatus(json.getInteger("status"));
        setCreator(json.getString("creator"));
    }

    /**
     * Copies the field references. String, Integer and Long are immutable, so changing the copy
     * through its setters never alters the source.
     */
    public ScheduleInfo(ScheduleInfo info) {
        setId(info.getId());
        setRepeat(info.getRepeat());
        setContent(info.getContent());
        setDateTime(info.getDateTime());
        setWeek(info.getWeek());
        setStatus(info.getStatus());
        setCreator(info.getCreator());
    }

    // Parcelable Protocol
    public static final Creator<ScheduleInfo> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return createInfo(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return createArray(i);
        }

        // Unpacks by building a default entry and then overwriting every field from the parcel, so
        // none of the defaults survive in the result.
        public ScheduleInfo createInfo(Parcel in) {
            ScheduleInfo info = new ScheduleInfo();
            info.readFromParcel(in);
            return info;
        }

        public ScheduleInfo[] createArray(int size) {
            return new ScheduleInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order id, repeat, content, dateTime, week, status, creator must match
     * readFromParcel exactly. repeat, dateTime and status are unboxed here, so they must be
     * non-null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeInt(repeat);
        parcel.writeString(content);
        parcel.writeLong(dateTime);
        parcel.writeString(week);
        parcel.writeInt(status);
        parcel.writeString(creator);
    }

    /**
     * Reads in the same order writeToParcel wrote and assigns the fields directly rather than
     * through the setters.
     */
    public void readFromParcel(Parcel parcel) {
        id = parcel.readString();
        repeat = parcel.readInt();
        content = parcel.readString();
        dateTime = parcel.readLong();
        week = parcel.readString();
        status = parcel.readInt();
        creator = parcel.readString();
    }
}

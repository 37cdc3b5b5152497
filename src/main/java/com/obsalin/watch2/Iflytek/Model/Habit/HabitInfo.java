/*
 * Holds one habit entry: id, content, time, repeat flag, week days, on/off status and creator,
 * matching the server fields in the header comment. An instance is built as a default new habit,
 * parsed from a server JSON item that also carries a type, or copied from a ScheduleInfo. Week
 * days are stored as a comma string, and getWeekIntList and setWeekByIntList convert between that
 * string and an ascending list of day numbers from 1 to 7.
 */
package com.obsalin.watch2.Iflytek.Model.Habit;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
id	string	习惯id
content	string	习惯内容
taskdatetime	Long	习惯时间
status	int	0(默认)：已关闭， 1：开启
repeat	int	是否重复，1为重复，0为不重复
week	String	重复星期，以逗号分隔，1,2,3,4…
 */

public class HabitInfo implements Serializable{

    private static final long serialVersionUID = 1582066153170797841L;

    public static final String HABIT_ID_NEW_HABIT = "-1";
    public static final int NOT_REPEAT = 0;
    public static final int REPEAT = 1;
    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;
    /**
     * Only JSON items whose "type" equals this value fill the fields.
     */
    public static final int TYPE_HABIT = 2;

    public static final SimpleDateFormat HABIT_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());


    private String id;
    private Integer repeat;     //重复
    private String content;     //内容
    private Long dateTime;
    private String week;
    private Integer status;     //状态：开启或关闭
    private String creator;     //创建者

    /**
     * Defaults are id "-1", repeating, the time 08:00 parsed with an HH:mm pattern through
     * DateUtils.toUnixTime, days "1,2,3,4,5", and status 0, which the constants name STATUS_OFF.
     */
    public HabitInfo() {
        super();
        setId(HABIT_ID_NEW_HABIT);
        setRepeat(1);
        setContent("");
        String time = "08:00";
        setDateTime(DateUtils.toUnixTime(time, new SimpleDateFormat("HH:mm", Locale.getDefault())));
        setWeek("1,2,3,4,5");
        setStatus(0);
        setCreator("");
    }

    public HabitInfo(JSONObject json){
        super();


        // Any other type returns early, leaving every field null. A missing "type" key yields
        // null, and unboxing it throws NullPointerException.
        if (json.getInteger("type") != TYPE_HABIT){
            //不是习惯无视
            return;
        }

        setId(json.getString("id"));
        setRepeat(json.getInteger("repeat"));
        setContent(json.getString("content"));
        setDateTime(json.getLong("taskdatetime"));
        setWeek(json.getString("week"));
        setStatus(json.getInteger("status"));
        setCreator(json.getString("creator"));
    }

    /**
     * Copies the same seven fields through ScheduleInfo's getters; no type check is done.
     */
    public HabitInfo(ScheduleInfo scheduleInfo){
        super();

        setId(scheduleInfo.getId());
        setRepeat(scheduleInfo.getRepeat());
        setContent(scheduleInfo.getContent());
        setDateTime(scheduleInfo.getDateTime());
        setWeek(scheduleInfo.getWeek());
        setStatus(scheduleInfo.getStatus());
        setCreator(scheduleInfo.getCreator());
    }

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
     * Tests each digit from 1 to 7 as a substring, so the result is always ascending. For example,
     * "3,1" gives [1, 3]. A null week throws NullPointerException.
     */
    public List<Integer> getWeekIntList() {
        List<Integer> weekList = new ArrayList<>();
        for (int i = 1; i<=7; i++){
            if (getWeek().contains(String.valueOf(i))){
                weekList.add(i);
            }
        }
        return weekList;
    }

    /**
     * Rebuilds the string in ascending order with commas only between days. [5, 1] gives "1,5",
     * values outside 1 to 7 are dropped, and an empty list gives "".
     */
    public void setWeekByIntList(List<Integer> weekIntList){
        String weekString = "";
        for (int i = 1; i<=7; i++){
            if (weekIntList.contains(i)){
                if(!weekString.equals("")){
                    weekString = weekString.concat(",");
                }
                weekString = weekString.concat(String.valueOf(i));
            }
        }
        setWeek(weekString);
    }
}

/*
 * Holds one habit record parsed from a fastjson object; the constructor fills every field and the
 * getters only return them.
 */
package com.obsalin.watch2.Iflytek.Model.Habit;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * One entry of the habit record list: type 1 is a habit done (goodhabit_name names it), type 11
 * a target event; time is in Unix seconds.
 */
public class HabitRecordInfo implements Serializable {
    private static final long serialVersionUID = 3016952807742158873L;
    private long id;
    private int type;
    private String goodHabitName;
    private String content;
    private Long createTime;

    public HabitRecordInfo(JSONObject json) {
        id = json.getLongValue("id");
        type = json.getIntValue("type");
        goodHabitName = json.getString("goodhabit_name");
        content = json.getString("content");
        // getLong keeps a missing time as null, while getLongValue and getIntValue above give 0
        // for a missing id or type. The value stays in seconds and is not converted.
        createTime = json.getLong("time");
    }

    public long getId() { return id; }

    public int getType() { return type; }

    public String getGoodHabitName() { return goodHabitName; }

    public String getContent() { return content; }

    public Long getCreateTime() { return createTime; }
}

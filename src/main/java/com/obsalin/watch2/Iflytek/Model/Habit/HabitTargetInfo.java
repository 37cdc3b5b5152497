/*
 * Holds one habit target from the server: name, points needed, icon, creation time, points gained
 * today and in total, and a finish state checked by isFinished. An instance is built from JSON or
 * copied from another instance. Numbers are read with getIntValue and getLongValue, so missing
 * numeric keys become 0. Both constructors start the completion-detail list empty; only
 * setCompleteDetailInfoList fills it.
 */
package com.obsalin.watch2.Iflytek.Model.Habit;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HabitTargetInfo implements Serializable{

    private static final long serialVersionUID = -1531394200784844451L;

    /**
     * Values of the "state" field: 0 means unfinished, 1 means finished.
     */
    public static final int TARGET_STATE_UNFINISH = 0;
    public static final int TARGET_STATE_FINISH = 1;

//name	string	目标名称
//points	int	所需完成的习惯点数
//points_got_today	int	今日获取对该习惯目标的点数
//points_got	int	目前获取对该习惯目标的点数
//state	int	为0时，目标未完成；为1时，目标已完成。
//icon	string	icon标识符

    private String title;
    private int points;
    private String icon;
    /**
     * Boxed, but the JSON constructor always sets it from getLongValue and the copy constructor
     * copies it, so it is non-null after construction.
     */
    private Long createTime;
    private int pointGotToday;
    private int pointGot;
    private int state;
    private List<TargetCompleteDetailInfo> completeDetailInfoList;

    /**
     * Title and icon are preset to "", but getString then overwrites them and yields null if a key
     * is absent.
     */
    public HabitTargetInfo(JSONObject json) {
        title = "";
        icon = "";
        completeDetailInfoList = new ArrayList<>();

        setTitle(json.getString("name"));
        setPoints(json.getIntValue("points"));
        setIcon(json.getString("icon"));
        setCreateTime(json.getLongValue("create_time"));
        setPointGotToday(json.getIntValue("points_got_today"));
        setPointGot(json.getIntValue("points_got"));
        setState(json.getIntValue("state"));
    }

    /**
     * Copies only the scalar fields; the copy's detail list starts empty instead of sharing the
     * source's list.
     */
    public HabitTargetInfo(HabitTargetInfo habitTargetInfo){
        title = "";
        icon = "";
        completeDetailInfoList = new ArrayList<>();

        setTitle(habitTargetInfo.getTitle());
        setPoints(habitTargetInfo.getPoints());
        setIcon(habitTargetInfo.getIcon());
        setCreateTime(habitTargetInfo.getCreateTime());
        setPointGotToday(habitTargetInfo.getPointGotToday());
        setPointGot(habitTargetInfo.getPointGot());
        setState(habitTargetInfo.getState());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public int getPointGotToday() {
        return pointGotToday;
    }

    public void setPointGotToday(int pointGotToday) {
        this.pointGotToday = pointGotToday;
    }

    public int getPointGot() {
        return pointGot;
    }

    public void setPointGot(int pointGot) {
        this.pointGot = pointGot;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Only state 1 counts as finished; 0 or any other value reads as unfinished.
     */
    public boolean isFinished(){
        return this.getState() == TARGET_STATE_FINISH;
    }

    public List<TargetCompleteDetailInfo> getCompleteDetailInfoList() {
        return completeDetailInfoList;
    }

    /**
     * Stores the list reference as given, so later changes to that list show through the getter.
     */
    public void setCompleteDetailInfoList(List<TargetCompleteDetailInfo> completeDetailInfoList) {
        this.completeDetailInfoList = completeDetailInfoList;
    }
}

/*
 * Represents one notification message from the watch backend, built from a server JSON object or
 * copied from another instance. The JSON constructor stores the raw type, reformats the time
 * through DateUtils with TIME_SDF and marks the message unread. It also derives the category from
 * the type through getMsgCategory, so category matches type only when it is set this way. Location
 * and fence details are separate objects, which the copy constructor duplicates through their own
 * copy constructors.
 */
package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

// 消息实体类
public class MsgInfo implements Serializable {

    private static final long serialVersionUID = -4382637638013279952L;

    // 定义一个日期格式化常量
    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    // 消息所属的类别
    public static final int MSG_CATEGORY_SOS = 0;
    /**
     * Category codes are only produced by getMsgCategory and stored in the category field; they
     * are a separate numbering from the MSG_TYPE codes below.
     */
    public static final int MSG_CATEGORY_SHORT_MESSAGE = 10;
    public static final int MSG_CATEGORY_HARDWARE = 20;
    public static final int MSG_CATEGORY_FUNCTION = 50;

    // SOS呼叫（SOS紧急呼叫）
    public static final int MSG_TYPE_EMERGENCY_CALL = 0;
    // 手表短信
    public static final int MSG_TYPE_SHORT_MESSAGE = 1;
    // 低电量
    public static final int MSG_TYPE_LOW_POWER = 20;
    // 硬件设置变化
    public static final int MSG_TYPE_SET_CHANGE = 21;
    // 硬件升级
    public static final int MSG_TYPE_FIRMWARE_UPDATE = 22;
    // 手表离身提醒
    public static final int MSG_TYPE_WATCH_TAKEOFF = 23;
    // 陌生号码拨打
    public static final int MSG_TYPE_STRANGE_CALL = 51;
    // 电话呼入
    public static final int MSG_TYPE_CALL = 52;
    // 定时围栏触发
    public static final int MSG_TYPE_TIMING_FENCE_ALERT = 53;
    // 电子围栏触发
    public static final int MSG_TYPE_FENCE_ALERT = 55;
    // 免打扰时间内的呼叫记录
    public static final int MSG_TYPE_CALL_RECORD_DURING_NO_DISTURB = 57;

    // 未读
    public static final int MSG_STATE_UNREAD = 0;
    // 已读
    public static final int MSG_STATE_READ = 1;


    private String id;

    private String watchId;

    // 消息类型(0:紧急呼叫消息;1:手表短信提醒;)
    private int type;

    private String title;

    private String time;

    private String data;

    /**
     * Neither the location nor the fence details are read from JSON in this class; they stay null
     * unless a setter or the copy constructor fills them.
     */
    private MsgLocationInfo msgLocationInfo;

    private ElectronicFenceInfo electronicFenceInfo;

    private int state;

    // 由消息类型得出的消息分类
    private int category;


    public MsgInfo() {
    }

    /**
     * Location and fence objects are rebuilt through their own copy constructors so the new
     * message does not share them with the source, and null ones stay null. category is copied as
     * stored, not recomputed from type.
     */
    public MsgInfo(MsgInfo info) {
        setId(info.getId());
        setWatchId(info.getWatchId());
        setType(info.getType());
        setTitle(info.getTitle());
        setTime(info.getTime());
        setData(info.getData());

        if (info.getMsgLocationInfo() != null) {
            setMsgLocationInfo(new MsgLocationInfo(info.getMsgLocationInfo()));
        }

        if (info.getElectronicFenceInfo() != null) {
            setElectronicFenceInfo(new ElectronicFenceInfo(info.getElectronicFenceInfo()));
        }

        setState(info.getState());
        setCategory(info.getCategory());
    }

    public MsgInfo(JSONObject jsonObject) {
        setId(jsonObject.getString("msgid"));
        setWatchId(jsonObject.getString("watchid"));

        // 设置消息类别
        int currentType = jsonObject.getIntValue("type");
        // getIntValue gives 0 when type is missing, which equals MSG_TYPE_EMERGENCY_CALL and
        // therefore lands in the SOS category.
        setType(currentType);
        setTitle(jsonObject.getString("msg"));

        // 这里设置一下时间戳格式问题
        setTime(DateUtils.formatSecondsString(jsonObject.getString("time"), TIME_SDF));
        setData(jsonObject.getString("data"));
        // Every message parsed from the server starts as unread whatever the JSON holds; the read
        // state only changes later through setState.
        setState(MSG_STATE_UNREAD);
        // Uses the local currentType, so category is derived from the same value just stored in
        // type.
        setCategory(getMsgCategory(currentType));
    }


    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }


    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getWatchId() {
        return watchId;
    }


    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }


    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }


    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }


    public void setMsgLocationInfo(MsgLocationInfo msgLocationInfo) {
        this.msgLocationInfo = msgLocationInfo;
    }

    public MsgLocationInfo getMsgLocationInfo() {
        return msgLocationInfo;
    }


    public void setElectronicFenceInfo(ElectronicFenceInfo electronicFenceInfo) {
        this.electronicFenceInfo = electronicFenceInfo;
    }

    public ElectronicFenceInfo getElectronicFenceInfo() {
        return electronicFenceInfo;
    }


    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }


    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }


    /* ============================================================================================ */

    public int getMsgCategory(int msgType) {
        // Maps a type code to one of the four category constants using only the argument. For
        // example, 0 gives 0 (SOS) and 1 gives 10. Codes 20 to 23 give 20, while any other code,
        // such as 53, 55 or an unknown one, falls to 50.
        switch (msgType) {

            case MSG_TYPE_EMERGENCY_CALL:
                return MSG_CATEGORY_SOS;

            case MSG_TYPE_SHORT_MESSAGE:
                return MSG_CATEGORY_SHORT_MESSAGE;

            case MSG_TYPE_LOW_POWER:
            case MSG_TYPE_SET_CHANGE:
            case MSG_TYPE_FIRMWARE_UPDATE:
            case MSG_TYPE_WATCH_TAKEOFF:
                return MSG_CATEGORY_HARDWARE;

            default:
                return MSG_CATEGORY_FUNCTION;
        }
    }

}

/*
 * Holds one watch binding request, built either by copying another instance or by reading a server
 * JSON object whose keys are mapped field by field. The JSON constructor rewrites the raw time
 * through DateUtils with TIME_SDF. MsgModel.hasUnreadBindRequest later parses that stored time
 * back with the same TIME_SDF. isUnreadRequest checks the request against the phone of the account
 * held by AppManager.
 */
package com.obsalin.watch2.Iflytek.Model.Msg;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

// 绑定请求
public class BindRequestInfo implements Serializable {

    private static final long serialVersionUID = -8345940755869924432L;

    // 未审核
    public static final int BIND_STATE_UNHANDLED = 0;
    // 通过
    public static final int BIND_STATE_PASSED = 1;
    // 拒绝
    public static final int BIND_STATE_REFUSED = 2;

    /**
     * Shared by the JSON constructor and by MsgModel.hasUnreadBindRequest, so the time string is
     * written and read with one pattern; changing it affects both sides.
     */
    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


    // 申请记录的 id
    private String id;
    // 手表 id
    private String watchId;
    // 手表名称
    private String watchName;
    // 发起申请的时间
    private String time;
    // 发起申请的人的电话
    private String phone;
    // 申请人的名字
    private String userName;
    // 对于申请的审核状态
    private int bindState;
    // 申请人与目标手表所有人的亲情标识
    private String relation;


    public BindRequestInfo() {
    }

    /**
     * Copies each of the eight fields through its setter; they are all strings or an int, so the
     * copy shares no mutable state with the source.
     */
    public BindRequestInfo(BindRequestInfo info) {
        setId(info.getId());
        setWatchId(info.getWatchId());
        setWatchName(info.getWatchName());
        setTime(info.getTime());
        setPhone(info.getPhone());
        setUserName(info.getUserName());
        setBindState(info.getBindState());
        setRelation(info.getRelation());
    }

    /**
     * fastjson getString yields null for a missing key, so absent fields stay null here instead of
     * failing.
     */
    public BindRequestInfo(JSONObject jsonObject) {
        setId(jsonObject.getString("requestid"));
        setWatchId(jsonObject.getString("watchid"));
        setWatchName(jsonObject.getString("watchname"));
        // 这里设置一下时间戳格式问题
        setTime(DateUtils.formatSecondsString(jsonObject.getString("time"), TIME_SDF));
        setPhone(jsonObject.getString("phone"));
        setUserName(jsonObject.getString("username"));
        // getIntValue returns 0 for a missing key, so a record without bindstate counts as
        // BIND_STATE_UNHANDLED.
        setBindState(jsonObject.getIntValue("bindstate"));
        setRelation(jsonObject.getString("relation"));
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


    public void setWatchName(String watchName) {
        this.watchName = watchName;
    }

    public String getWatchName() {
        return watchName;
    }


    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }


    public void setBindState(int bindState) {
        this.bindState = bindState;
    }

    public int getBindState() {
        return bindState;
    }


    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getRelation() {
        return relation;
    }


    /* ============================================================================================ */

    // 判断当前请求是否是未处理的（不含当前账号自己发起的请求）
    public boolean isUnreadRequest() {
        // True only for a pending request sent from another phone: state 0 from a phone other than
        // the logged-in user's gives true, while state 1, or state 0 from the user's own phone,
        // gives false. phone must be non-null because equals is called on it.
        return getBindState() == BIND_STATE_UNHANDLED && !getPhone().equals(AppManager.getInstance().getUserModel().getUserInfo().getPhone());
    }

}

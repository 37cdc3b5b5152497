/*
 * Describes one chat group and its member list, filled from a server JSON object or copied from
 * another group. The JSON constructor normalises the creation time to CREATE_TIME_SDF and builds a
 * GroupMemberInfo for each entry of "members". getCreatorName and getWatchName resolve the creator
 * and watch ids against that member list. They therefore need the list to be set, which the
 * default constructor does not do.
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupInfo implements Serializable {

    private static final long serialVersionUID = -6739913135644205294L;

    /**
     * Values of the type field.
     */
    public static final int GROUP_TYPE_FAMILY = -1;
    public static final int GROUP_TYPE_APP = 0;
    public static final int GROUP_TYPE_FRIEND = 1;

    public static final String GROUP_ID_NEW_GROUP = "0";

    /**
     * The format createTime ends up in once the JSON constructor has passed the server time
     * through DateUtils.formatSecondsString.
     */
    public static final SimpleDateFormat CREATE_TIME_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private String id;
    private String name;
    private String creator;
    private int type;
    private String createTime;
    private String watchId;
    private List<GroupMemberInfo> groupMemberInfoList;

    public GroupInfo() {
    }

    /**
     * The member list is shared by reference, so adding or removing members on the copy also
     * changes rhs, and the reverse.
     */
    public GroupInfo(GroupInfo rhs) {
        this.setId(rhs.getId());
        this.setName(rhs.getName());
        this.setCreator(rhs.getCreator());
        this.setType(rhs.getType());
        this.setCreateTime(rhs.getCreateTime());
        this.setWatchId(rhs.getWatchId());
        this.setGroupMemberInfoList(rhs.getGroupMemberInfoList());
    }

    public GroupInfo(JSONObject groupJsonObject) {
        this.setId(groupJsonObject.getString("groupid"));
        this.setName(groupJsonObject.getString("groupname"));
        this.setCreator(groupJsonObject.getString("creator"));
        this.setType(groupJsonObject.getIntValue("type"));
        String time = groupJsonObject.getString("time");
        // Converts the raw server time into CREATE_TIME_SDF text before storing it, so
        // getCreateTime returns display text rather than the server value.
        time = DateUtils.formatSecondsString(time, CREATE_TIME_SDF);
        this.setCreateTime(time);
        this.setWatchId(groupJsonObject.getString("watchid"));

        List<GroupMemberInfo> groupMemberInfoList = new ArrayList<>();
        JSONArray memberJsonArray = groupJsonObject.getJSONArray("members");
        // A missing or empty "members" array leaves an empty list, so a group built from JSON
        // never holds a null list.
        if ((memberJsonArray != null) && !memberJsonArray.isEmpty()) {
            for (int idx = 0; idx < memberJsonArray.size(); idx++) {
                JSONObject memberJsonObject = memberJsonArray.getJSONObject(idx);
                GroupMemberInfo groupMemberInfo = new GroupMemberInfo(memberJsonObject);
                groupMemberInfoList.add(groupMemberInfo);
            }
        }
        this.setGroupMemberInfoList(groupMemberInfoList);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreator() {
        return this.creator;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getWatchId() {
        return this.watchId;
    }

    public void setGroupMemberInfoList(List<GroupMemberInfo> groupMemberInfoList) {
        this.groupMemberInfoList = groupMemberInfoList;
    }

    public List<GroupMemberInfo> getGroupMemberInfoList() {
        return this.groupMemberInfoList;
    }

    /**
     * Scans the members in order and returns the nickname of the first one whose id equals
     * creator. It returns "" when no member matches, and creator must be non-null.
     */
    public String getCreatorName() {
        String memberName = "";
        for (GroupMemberInfo member : groupMemberInfoList) {
            if (this.creator.equals(member.getId())) {
                memberName = member.getNickName();
                break;
            }
        }
        return memberName;
    }

    /**
     * Looks up the watch among the members by id. When no member matches, or the match has an
     * empty nickname, the watch id itself is returned; for example, watchId "w1" with no matching
     * member gives "w1". Every member id must be non-null, since equals is called on it.
     */
    public String getWatchName() {
        String memberName = "";
        for (GroupMemberInfo member : groupMemberInfoList) {
            if (member.getId().equals(this.watchId)) {
                memberName = member.getNickName();
                break;
            }
        }
        if (TextUtils.isEmpty(memberName)) {
            memberName = this.watchId;
        }
        return memberName;
    }
}

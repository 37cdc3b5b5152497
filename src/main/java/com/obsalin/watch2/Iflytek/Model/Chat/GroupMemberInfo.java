/*
 * Holds one group member, parsed from a JSON entry of a group's member list or copied from another
 * member. The phone setter reduces compound values to their first '|'-separated field and stores
 * empty input as "", so the raw server string is never kept as is.
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class GroupMemberInfo implements Serializable {

    private static final long serialVersionUID = -2294017651808107867L;

    /**
     * Values of the type field, which tell app users apart from watches.
     */
    public static final int GROUP_MEMBER_TYPE_APP = 0;
    public static final int GROUP_MEMBER_TYPE_WATCH = 1;

    private String id;
    private int type;
    private String nickName;
    private String headImageUrl;
    private String phone;
    private String productType;

    public GroupMemberInfo() {
    }

    /**
     * Copies id, type, nickname, head image URL and phone; productType is left null on the copy.
     */
    public GroupMemberInfo(GroupMemberInfo rhs) {
        this.setId(rhs.getId());
        this.setType(rhs.getType());
        this.setNickName(rhs.getNickName());
        this.setHeadImageUrl(rhs.getHeadImageUrl());
        this.setPhone(rhs.getPhone());
    }

    /**
     * Missing string keys leave the matching field null, except phone, which setPhone turns into
     * "". A missing type reads as 0, the app member type.
     */
    public GroupMemberInfo(JSONObject memberJsonObject) {
        this.setId(memberJsonObject.getString("memberid"));
        this.setType(memberJsonObject.getIntValue("type"));
        this.setNickName(memberJsonObject.getString("nickname"));
        this.setHeadImageUrl(memberJsonObject.getString("headimageurl"));
        this.setPhone(memberJsonObject.getString("phone"));
        this.setProductType(memberJsonObject.getString("product_type"));
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return this.nickName;
    }

    public void setHeadImageUrl(String url) {
        this.headImageUrl = url;
    }

    public String getHeadImageUrl() {
        return this.headImageUrl;
    }

    public void setPhone(String phone) {
        // Null or empty input becomes "", so the phone can be displayed or compared without a null
        // check.
        if (TextUtils.isEmpty(phone)) {
            this.phone = "";
        } else {
            // A value with at least two '|' separators keeps only its first field; for example,
            // "123|a|b" stores "123". A value with a single '|', such as "a|b", does not match the
            // pattern and is stored whole.
            if (phone.matches("^.*[|].*[|].*$")) {
                String[] temp = TextUtils.split(phone, "[|]");
                if (temp.length >= 3) {
                    this.phone = temp[0];
                }
            } else {
                this.phone = phone;
            }
        }
    }

    public String getPhone() {
        return this.phone;
    }

    public String getProductType() {
        return this.productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}

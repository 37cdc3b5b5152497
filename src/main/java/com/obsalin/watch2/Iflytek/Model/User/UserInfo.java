/*
 * Holds one user record, built empty, from a login reply's JSON, or as a copy of another instance;
 * every constructor fills the fields through the same setters.
 */
package com.obsalin.watch2.Iflytek.Model.User;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * The signed-in app user: id, phone, name, head image url and the session token that the request
 * layer sends as the "token" header. Parsed from the "userinfo" object of login replies.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 7719356028455371402L;
    private String id;
    private String phone;
    private String name;
    private String headImage;
    private String token;

    /**
     * Leaves every field null until the setters fill it.
     */
    public UserInfo() {
    }

    /**
     * Each key maps to one field, with headimageurl feeding headImage; a missing key leaves that
     * field null.
     */
    public UserInfo(JSONObject json) {
        setId(json.getString("id"));
        setPhone(json.getString("phone"));
        setName(json.getString("name"));
        setHeadImage(json.getString("headimageurl"));
        setToken(json.getString("token"));
    }

    /**
     * Copies field by field, so later setter calls on either object do not affect the other; a
     * null argument throws NullPointerException.
     */
    public UserInfo(UserInfo userInfo) {
        setId(userInfo.getId());
        setPhone(userInfo.getPhone());
        setName(userInfo.getName());
        setHeadImage(userInfo.getHeadImage());
        setToken(userInfo.getToken());
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getHeadImage() { return headImage; }

    public void setHeadImage(String headImage) { this.headImage = headImage; }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }
}

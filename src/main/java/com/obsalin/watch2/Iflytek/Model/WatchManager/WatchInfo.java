/*
 * Holds the profile of one watch, filled from one object of a fastjson response, by copying
 * another instance, or through the setters. The watch phone is kept as three separate numbers.
 * getWatchPhone joins them with "|" and setWatchPhone splits them again, and this joined form is
 * how the phone passes through both constructors and into request parameters. Defaults are set at
 * declaration, so a default instance, or one built from a null object, has no null field apart
 * from the imei slots.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;

import java.io.Serializable;

public class WatchInfo implements Serializable {

    public final static int IS_ADMIN = 1;
    public final static int NOT_ADMIN = 0;

    private static final long serialVersionUID = 5838854131089088947L;

    /**
     * Each field starts non-null, but the JSON constructor can replace any of them with null when
     * its key is missing, since getString, getInteger and getLong return null for absent keys.
     */
    private String id = "";
    private boolean isAdmin = false;
    private String name = "";
    private Integer electricity = 0;
    private String headImageUrl = "";
    private boolean isOnline = false;
    private String watchPhoneNum = "";
    private String shortPhoneNum = "";
    private String secondPhoneNum = "";
    /**
     * Ten null slots by default; the JSON constructor fills them from index 0 and leaves the rest
     * null.
     */
    private String[] imei = new String[10];
    private String imsi = "";
    private Sex sex = Sex.Unknown;
    private Long time = 0L;
    private String height = "";
    private String weight = "";
    private String relation = "";
    private String birth = "";
    private String productType = "";
    private String firmwareVersion = "";

    public WatchInfo() {
        // do nothing.
    }

    /**
     * The three phone numbers are copied through getWatchPhone and setWatchPhone: "138|66|139" is
     * joined and then split back into the same three parts. The imei array is passed by reference,
     * so the copy and the source hold the same array.
     */
    public WatchInfo(WatchInfo other) {
        setId(other.getId());
        setIsAdmin(other.isAdmin());
        setName(other.getName());
        setElectricity(other.getElectricity());
        setHeadImageUrl(other.getHeadImageUrl());
        setIsOnline(other.isOnline());
        setWatchPhone(other.getWatchPhone());
        setSex(other.getSex());
        setTime(other.getTime());
        setHeight(other.getHeight());
        setWeight(other.getWeight());
        setRelation(other.getRelation());
        setBirth(other.getBirth());
        setProductType(other.getProductType());
        setFirmwareVersion(other.getFirmwareVersion());
        setImei(other.getImei());
        setImsi(other.getImsi());
    }

    public WatchInfo(JSONObject jsonObject) {
        // A null object leaves every field at its declared default.
        if (jsonObject != null) {
            setId(jsonObject.getString("watchid"));
            // "isadmin" and "isonline" are unboxed from Integer, so a response missing either
            // of them throws NullPointerException here.
            setIsAdmin(jsonObject.getInteger("isadmin") != 0);
            setName(jsonObject.getString("watchname"));
            setElectricity(jsonObject.getInteger("electricity"));
            setHeadImageUrl(jsonObject.getString("headimageurl"));
            setIsOnline(jsonObject.getInteger("isonline") != 0);
            setWatchPhone(jsonObject.getString("watchphone"));
            // Maps 1 to Man and 2 to Woman; any other value, including a missing key, gives
            // Unknown.
            Integer flag = jsonObject.getInteger("sex");
            if (flag != null && flag == 1) {
                setSex(Sex.Man);
            } else if (flag != null && flag == 2) {
                setSex(Sex.Woman);
            } else {
                setSex(Sex.Unknown);
            }
            setImsi(jsonObject.getString("imsi"));
            setTime(jsonObject.getLong("time"));
            setHeight(jsonObject.getString("height"));
            setWeight(jsonObject.getString("weight"));
            setRelation(jsonObject.getString("relation"));
            setBirth(jsonObject.getString("birth"));
            setProductType(jsonObject.getString("product_type"));
            setFirmwareVersion(jsonObject.getString("fwversion"));
            JSONArray jsonArray = jsonObject.getJSONArray("imei");
            // Runs only for a non-empty array. Each element is cast to String, so every entry must
            // be a JSON string, and the entries are written by index into the current 10-slot
            // array.
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    imei[i] = (String) jsonArray.get(i);
                }
                setImei(imei);
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getElectricity() {
        return electricity;
    }

    public void setElectricity(Integer electricity) {
        this.electricity = electricity;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getWatchPhoneNum() {
        return watchPhoneNum;
    }

    public void setWatchPhoneNum(String watchPhoneNum) {
        this.watchPhoneNum = watchPhoneNum;
    }

    public String getShortPhoneNum() {
        return shortPhoneNum;
    }

    public void setShortPhoneNum(String shortPhoneNum) {
        this.shortPhoneNum = shortPhoneNum;
    }

    public String getSecondPhoneNum() {
        return secondPhoneNum;
    }

    public void setSecondPhoneNum(String secondPhoneNum) {
        this.secondPhoneNum = secondPhoneNum;
    }

    public Sex getSex() {
        return sex;
    }

    public void setSex(Sex sex) {
        this.sex = sex;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    /**
     * Always contains two bars, even when all parts are empty, so a default instance gives "||".
     * setWatchPhone accepts that form and splits it into three empty strings.
     */
    public String getWatchPhone() {
        return getWatchPhoneNum() + "|" + getShortPhoneNum() + "|" + getSecondPhoneNum();
    }

    /**
     * A value with at least two bars sets all three numbers from its first three parts. Any other
     * value sets only the main number, to the whole value or to "" when null or empty, and leaves
     * the short and second numbers as they were. For example, setting "138" after "1|2|3" gives
     * "138|2|3".
     */
    public void setWatchPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            if (phone.matches("^.*[|].*[|].*$")) {
                final String[] array = TextUtils.split(phone, "[|]");
                if (array.length >= 3) {
                    setWatchPhoneNum(array[0]);
                    setShortPhoneNum(array[1]);
                    setSecondPhoneNum(array[2]);
                }
            } else {
                setWatchPhoneNum(phone);
            }
        } else {
            setWatchPhoneNum("");
        }
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this instance.
     */
    public String[] getImei() {
        return imei;
    }

    public void setImei(String[] imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }
}

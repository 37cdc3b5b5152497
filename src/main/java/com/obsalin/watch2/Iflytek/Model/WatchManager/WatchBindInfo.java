/*
 * Holds one entry of the bind list that fetchWatchBindList builds from the server's "list" array.
 * Each entry has an id, an integer type, a phone, a name, a head image URL, a relation and a
 * product type. Instances are made empty, copied from another instance, read from a fastjson
 * object, or rebuilt from a Parcel through CREATOR, and they can also go through Java
 * serialization. The constructors and readFromParcel fill the fields through the setters, so the
 * phone reduction in setPhone runs on each of these paths.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class WatchBindInfo implements Parcelable, Serializable {

    public final static int CONTACT_TYPE_APP = 0;
    public final static int CONTACT_TYPE_WATCH = 1;

    private static final long serialVersionUID = -8236758152877051089L;
    private String id;
    private int type;
    private String phone;
    private String name;
    private String headImageUrl;
    private String relation;
    private String productType;

    public WatchBindInfo() {}

    public WatchBindInfo(WatchBindInfo other) {
        setId(other.getId());
        setType(other.getType());
        setPhone(other.getPhone());
        setName(other.getName());
        setHeadImageUrl(other.getHeadImageUrl());
        setRelation(other.getRelation());
        setProductType(other.getProductType());
    }

    /**
     * A missing string key leaves its field null, while a missing "type" becomes 0 through
     * getIntValue; a missing or empty "phone" becomes "" through setPhone.
     */
    public WatchBindInfo(JSONObject jsonObject) {
        setId(jsonObject.getString("id"));
        setType(jsonObject.getIntValue("type"));
        setPhone(jsonObject.getString("phone"));
        setName(jsonObject.getString("name"));
        setHeadImageUrl(jsonObject.getString("headimageurl"));
        setRelation(jsonObject.getString("relation"));
        setProductType(jsonObject.getString("product_type"));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * When the value has at least two bars, only the part before the first bar is kept, so "a|b|c"
     * stores "a". A value with fewer bars is stored whole, and null or "" becomes "". A stored "a"
     * therefore passes through unchanged when it is set again.
     */
    public void setPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            if (phone.matches("^.*[|].*[|].*$")) {
                final String[] array = TextUtils.split(phone, "[|]");
                if (array.length >= 3) {
                    this.phone = array[0];
                }
            } else {
                this.phone = phone;
            }
        } else {
            this.phone = "";
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel and readFromParcel must keep the same field order, because a Parcel is
        // read back strictly in the order it was written. A null phone is written as null and
        // comes back as "" through setPhone.
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(phone);
        dest.writeString(name);
        dest.writeString(headImageUrl);
        dest.writeString(relation);
        dest.writeString(productType);
    }

    public static final android.os.Parcelable.Creator<WatchBindInfo> CREATOR =
        new android.os.Parcelable.Creator<WatchBindInfo>() {

            @Override
            public WatchBindInfo createFromParcel(Parcel source) {
                WatchBindInfo info = new WatchBindInfo();
                info.readFromParcel(source);
                return info;
            }

            @Override
            public WatchBindInfo[] newArray(int size) {
                return new WatchBindInfo[size];
            }
        };

    public void readFromParcel(Parcel p) {
        setId(p.readString());
        setType(p.readInt());
        setPhone(p.readString());
        setName(p.readString());
        setHeadImageUrl(p.readString());
        setRelation(p.readString());
        setProductType(p.readString());
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}

/*
 * Parcelable holder for a video chat message's content fields: type, token, call_type, detail_type
 * and call_user_id. Its field names match the JSON keys VideoChatHelper reads, "type", "token" and
 * "detail_type". It has no getters, so outside the class the values are seen only through the
 * parcel and toString.
 */
package com.obsalin.watch2.Iflytek.UI.JCCall.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoChatMsgContentInfo implements Parcelable {

    private int type;
    private String token;
    private int call_type;
    private int detail_type;
    private String call_user_id;

    /**
     * Reads in the same order writeToParcel writes: two strings interleaved with three ints. Any
     * change to one method's order must be made in the other, or values land in the wrong fields.
     */
    protected VideoChatMsgContentInfo(Parcel in) {
        type = in.readInt();
        token = in.readString();
        call_type = in.readInt();
        detail_type = in.readInt();
        call_user_id = in.readString();
    }

    public static final Creator<VideoChatMsgContentInfo> CREATOR = new Creator<VideoChatMsgContentInfo>() {
        @Override
        public VideoChatMsgContentInfo createFromParcel(Parcel in) {
            return new VideoChatMsgContentInfo(in);
        }

        @Override
        public VideoChatMsgContentInfo[] newArray(int size) {
            return new VideoChatMsgContentInfo[size];
        }
    };

    public VideoChatMsgContentInfo(int type, String token, int call_type, int detail_type, String call_user_id) {
        this.type = type;
        this.token = token;
        this.call_type = call_type;
        this.detail_type = detail_type;
        this.call_user_id = call_user_id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(token);
        dest.writeInt(call_type);
        dest.writeInt(detail_type);
        dest.writeString(call_user_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "VideoChatMsgContentInfo{" +
                "type=" + type +
                ", token='" + token + '\'' +
                ", call_type=" + call_type +
                ", detail_type=" + detail_type +
                ", call_user_id='" + call_user_id + '\'' +
                '}';
    }
}

/*
 * Bundles the type, token, call type, detail type and calling user id of a video-chat message into
 * one Parcelable value, so it can be passed between Android components and rebuilt on the other
 * side. The constructor sets the fields, and they are exposed only through toString.
 */
package com.obdalor.cn.UI.JCCall.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoChatMsgContentInfo implements Parcelable {

    /**
     * Lets Android rebuild instances from a Parcel; newArray only allocates an empty array of the
     * requested size.
     */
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
    private int type;
    private String token;
    private int call_type;
    private int detail_type;
    private String call_user_id;

    public VideoChatMsgContentInfo(int type, String token, int call_type, int detail_type, String call_user_id) {
        this.type = type;
        this.token = token;
        this.call_type = call_type;
        this.detail_type = detail_type;
        this.call_user_id = call_user_id;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. Changing either order
     * alone would mix up values of the same kind, such as the token and the caller id.
     */
    protected VideoChatMsgContentInfo(Parcel in) {
        type = in.readInt();
        token = in.readString();
        call_type = in.readInt();
        detail_type = in.readInt();
        call_user_id = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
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

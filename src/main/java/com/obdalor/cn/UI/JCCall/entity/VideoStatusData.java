/*
 * Holds the direction, type, content type, group id and token of a video call as a Parcelable
 * value with no setters. Instances are created directly through the constructor or rebuilt from a
 * Parcel via CREATOR, and callers read the fields back through the getters.
 */
package com.obdalor.cn.UI.JCCall.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoStatusData implements Parcelable {

    /**
     * Used by Android to recreate VideoStatusData from a Parcel or to allocate typed arrays of it.
     */
    public static final Creator<VideoStatusData> CREATOR = new Creator<VideoStatusData>() {
        @Override
        public VideoStatusData createFromParcel(Parcel in) {
            return new VideoStatusData(in);
        }

        @Override
        public VideoStatusData[] newArray(int size) {
            return new VideoStatusData[size];
        }
    };
    private int call_direction;
    private int call_type;
    private int content_type;
    private String content_groupId;
    private String content_token;

    public VideoStatusData(int call_direction, int call_type, int content_type, String content_groupId, String content_token) {
        this.call_direction = call_direction;
        this.call_type = call_type;
        this.content_type = content_type;
        this.content_groupId = content_groupId;
        this.content_token = content_token;
    }

    /**
     * Must read the three ints and then the two strings in exactly the order writeToParcel writes
     * them. A mismatch would silently swap values of the same kind, for example the group id and
     * the token.
     */
    protected VideoStatusData(Parcel in) {
        call_direction = in.readInt();
        call_type = in.readInt();
        content_type = in.readInt();
        content_groupId = in.readString();
        content_token = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored, and every field is always written. Null strings are included,
     * since Parcel.writeString accepts null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(call_direction);
        dest.writeInt(call_type);
        dest.writeInt(content_type);
        dest.writeString(content_groupId);
        dest.writeString(content_token);
    }

    public int getCallDirection() {
        return call_direction;
    }

    public int getCallType() {
        return call_type;
    }

    public int getContentType() {
        return content_type;
    }

    public String getContentGroupId() {
        return content_groupId;
    }

    public String getContentToken() {
        return content_token;
    }

    @Override
    public String toString() {
        return "VideoStatusData{" +
                "call_direction=" + call_direction +
                ", call_type=" + call_type +
                ", content_type=" + content_type +
                ", content_groupId='" + content_groupId + '\'' +
                ", content_token='" + content_token + '\'' +
                '}';
    }
}

/*
 * Parcelable snapshot of a video call's state: direction, call type, content type, group id and
 * token. VideoNotificationOnClickReceiver gets it from the key_storage_video_status extra and
 * copies each getter into the bundle it starts ExtVideoActivity with. The constructor and
 * writeToParcel take fields in the same order, ints first and strings last, which the Parcel
 * constructor reads back.
 */
package com.obsalin.watch2.Iflytek.UI.JCCall.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoStatusData implements Parcelable {

    private int call_direction ;
    private int  call_type;
    private int  content_type;
    private String content_groupId;
    private String  content_token;

    /**
     * Read order must match writeToParcel exactly: call_direction, call_type, content_type, then
     * content_groupId and content_token. A parcel written in another order would leave the ints
     * holding the wrong values and shift the strings.
     */
    protected VideoStatusData(Parcel in) {
        call_direction = in.readInt();
        call_type = in.readInt();
        content_type = in.readInt();
        content_groupId = in.readString();
        content_token = in.readString();
    }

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

    public VideoStatusData(int call_direction, int call_type, int content_type, String content_groupId, String content_token) {
        this.call_direction = call_direction;
        this.call_type = call_type;
        this.content_type = content_type;
        this.content_groupId = content_groupId;
        this.content_token = content_token;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(call_direction);
        dest.writeInt(call_type);
        dest.writeInt(content_type);
        dest.writeString(content_groupId);
        dest.writeString(content_token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The getters return the stored fields unchanged; the receiver puts them under the keys
     * type_call_direction, call_type, type, group_id and token.
     */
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

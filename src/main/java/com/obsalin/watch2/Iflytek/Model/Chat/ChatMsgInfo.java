/*
 * Holds one chat message of a group, built either from a server JSON object or as a copy of
 * another message, and exposes it through plain getters and setters. Every constructor goes
 * through the setters, so the weekday conversion in setTime applies to JSON input and to copies
 * alike. The read state is decided once, at JSON construction, by comparing the sender with the
 * logged-in user. The state and filePath fields are local and are never filled from the server.
 * getDownloadFileUrl turns the content of picture and audio messages into a download address that
 * carries the current IM token.
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatMsgInfo implements Serializable {

    private static final long serialVersionUID = -5986312621031661559L;

    /**
     * Values of the type field; picture and audio are the only two types for which
     * getDownloadFileUrl builds a URL.
     */
    public static final int MSG_TYPE_AUDIO = 1;
    public static final int MSG_TYPE_TEXT = 2;
    public static final int MSG_TYPE_PICTURE = 3;
    public static final int MSG_TYPE_VIDEO = 4;

    /**
     * Values of the state field; this class itself only ever assigns UNREAD or READ, and only in
     * the JSON constructor.
     */
    public static final int MSG_STATE_UNREAD = 0;
    public static final int MSG_STATE_READ = 1;
    public static final int MSG_STATE_DOWNLOADING = 2;
    public static final int MSG_STATE_DOWNLOAD_FAIL = 3;
    public static final int MSG_STATE_PLAYING = 4;

    /**
     * Used by setTime to parse times whose text starts with the full weekday name, followed by
     * "yyyy-MM-dd HH:mm", before they are passed to DateUtils.
     */
    public static final SimpleDateFormat TIME_SDF = new SimpleDateFormat("EEEE yyyy-MM-dd HH:mm", Locale.getDefault());

    private String groupId;
    private long msgId;
    private String senderName;
    private String senderId;
    private String senderHeadImageUrl;
    private int type;
    private String content;
    private String time;
    private int duration;
    private int state;
    private String filePath;

    public ChatMsgInfo() {
    }

    /**
     * Copies field by field through the setters; every field is a string or a primitive, so the
     * copy shares nothing mutable with rhs.
     */
    public ChatMsgInfo(ChatMsgInfo rhs) {
        this.setGroupId(rhs.getGroupId());
        this.setMsgId(rhs.getMsgId());
        this.setSenderName(rhs.getSenderName());
        this.setSenderId(rhs.getSenderId());
        this.setSenderHeadImageUrl(rhs.senderHeadImageUrl);
        this.setType(rhs.getType());
        this.setContent(rhs.getContent());
        this.setTime(rhs.getTime());
        this.setDuration(rhs.getDuration());
        this.setState(rhs.getState());
        this.setFilePath(rhs.filePath);
    }

    /**
     * Missing numeric keys come back as 0 from getLongValue and getIntValue. The senderid key must
     * be present because equals is called on it, and time must be present because setTime
     * dereferences it.
     */
    public ChatMsgInfo(JSONObject obj) {
        this.setGroupId(obj.getString("groupid"));
        this.setMsgId(obj.getLongValue("msgid"));
        this.setSenderName(obj.getString("sender"));
        String senderId = obj.getString("senderid");
        this.setSenderId(senderId);
        this.setSenderHeadImageUrl(obj.getString("senderheadimageurl"));
        this.setType(obj.getIntValue("type"));
        this.setContent(obj.getString("content"));
        this.setTime(obj.getString("time"));
        this.setDuration(obj.getIntValue("duration"));
        // 消息是否来自于App端
        if (senderId.equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
            this.setState(MSG_STATE_READ);
        } else {
            this.setState(MSG_STATE_UNREAD);
        }
        // An empty path marks that no local copy of the message's file exists yet.
        this.setFilePath("");
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getMsgId() {
        return this.msgId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderName() {
        return this.senderName;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public void setSenderHeadImageUrl(String senderHeadImageUrl) {
        this.senderHeadImageUrl = senderHeadImageUrl;
    }

    public String getSenderHeadImageUrl() {
        return this.senderHeadImageUrl;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public void setTime(String time) {
        // A time that begins with the weekday prefix is treated as formatted text and converted
        // with TIME_SDF. Any other string, such as one already converted, is stored unchanged, so
        // a time copied from another message is never converted twice. A null time throws here.
        if (time.startsWith("星期")) {
            time = DateUtils.toUnixTimeString(time, TIME_SDF);
        }
        this.time = time;
    }

    public String getTime() {
        return this.time;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return this.state;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getDownloadFileUrl() {
        String url = "";
        // Only picture and audio messages carry a server file id in content; text and video
        // messages return "" (for example, type 2 gives "").
        if ((getType() == ChatMsgInfo.MSG_TYPE_PICTURE) || (getType() == ChatMsgInfo.MSG_TYPE_AUDIO)) {
            // Both the file id and the token are URI-encoded, so characters such as '/' or '&'
            // cannot break the path or the query string.
            url = String.format("http://im.chat.example/rest/v1/file/%1$s?appid=%2$s&token=%3$s", Uri.encode(getContent()),
                    "YOUR_APP_ID", Uri.encode(AppManager.getInstance().getSharedModel().getImToken()));
        }
        return url;
    }
}

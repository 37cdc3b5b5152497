/*
 * Event carrying the context of a failed real-time video request: group id, chat message, type,
 * token and a detail type. The constructor fixes each value, and each has its own getter.
 */
package com.obdalor.cn.UI.JCCall.event;

import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;

/**
 * 请求实时视频失败事件
 */

public class VideoChatRequestFailureEvent {

    private String groupId;
    private ChatMsgInfo chatMsgInfo;
    private int type;
    private String token;

    private int detailType;


    /**
     * Takes detailType last, after the four fields it shares with the other video-chat events;
     * null arguments are stored as they are.
     */
    public VideoChatRequestFailureEvent(String groupId, ChatMsgInfo chatMsgInfo, int type, String token, int detailType) {
        this.groupId = groupId;
        this.chatMsgInfo = chatMsgInfo;
        this.type = type;
        this.token = token;
        this.detailType = detailType;
    }

    public String getGroupId() {
        return groupId;
    }

    public ChatMsgInfo getChatMsgInfo() {
        return chatMsgInfo;
    }

    public int getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public int getDetailType() {
        return detailType;
    }

    @Override
    public String toString() {
        return "VideoChatRequestFailureEvent{" +
                "groupId='" + groupId + '\'' +
                ", chatMsgInfo=" + chatMsgInfo +
                ", type=" + type +
                ", token='" + token + '\'' +
                ", detailType=" + detailType +
                '}';
    }
}

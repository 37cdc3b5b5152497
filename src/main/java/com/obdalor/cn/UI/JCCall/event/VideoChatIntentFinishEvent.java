/*
 * Event object carrying the group id, chat message, type and token for a finished video-chat
 * intent. All four values are fixed in the constructor and can be read only through the toString
 * text.
 */
package com.obdalor.cn.UI.JCCall.event;

import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;

public class VideoChatIntentFinishEvent {

    private String groupId;
    private ChatMsgInfo chatMsgInfo;
    private int type;
    private String token;

    public VideoChatIntentFinishEvent(String groupId, ChatMsgInfo chatMsgInfo, int type, String token) {
        this.groupId = groupId;
        this.chatMsgInfo = chatMsgInfo;
        this.type = type;
        this.token = token;
    }

    @Override
    public String toString() {
        return "VideoChatIntentFinishEvent{" +
                "groupId='" + groupId + '\'' +
                ", chatMsgInfo=" + chatMsgInfo +
                ", type=" + type +
                ", token='" + token + '\'' +
                '}';
    }
}

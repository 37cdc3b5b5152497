/*
 * Groups the group id, chat message, type, token and status of a failed live-video request. Its
 * only behaviour is listing those values in toString.
 */
package com.obdalor.cn.UI.JCCall.event;

import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;

public class RequestVideoLiveFailureEvent {

    private String groupId;
    private ChatMsgInfo chatMsgInfo;
    private int type;
    private String token;
    private int status;

    @Override
    public String toString() {
        return "RequestVideoLiveFailureEvent{" +
                "groupId='" + groupId + '\'' +
                ", chatMsgInfo=" + chatMsgInfo +
                ", type=" + type +
                ", token='" + token + '\'' +
                ", status=" + status +
                '}';
    }
}

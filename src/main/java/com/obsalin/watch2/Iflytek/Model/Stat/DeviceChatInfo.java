/*
 * Holds one chat record for a device: an id, a creation time, a URL and three text strings. A
 * record is filled either by copying another one or from a fastjson object with snake_case keys.
 * DeviceStatModel.loadChats builds one record per element of the response's "chat_list" array.
 * Given null, either filling constructor leaves every field at its default, 0 or null.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class DeviceChatInfo implements Serializable {
    private static final long serialVersionUID = -8072938505614513517L;
    private long chatId;
    private long createTime;
    private String rawUrl;
    private String text;
    private String rawText;
    private String answerText;

    public DeviceChatInfo() {
        super();
    }

    /**
     * Reads the source through its getters. The strings are shared references, which Java's
     * immutable String makes equivalent to copies.
     */
    public DeviceChatInfo(DeviceChatInfo deviceChatInfo) {
        if (deviceChatInfo != null) {
            chatId = deviceChatInfo.getChatId();
            createTime = deviceChatInfo.getCreateTime();
            rawUrl = deviceChatInfo.getRawUrl();
            text = deviceChatInfo.getText();
            rawText = deviceChatInfo.getRawText();
            answerText = deviceChatInfo.getAnswerText();
        }
    }

    /**
     * fastjson's getLongValue gives 0 for a missing key, while getString gives null. So an object
     * without "chat_id" yields chatId 0, and one without "text" leaves text null.
     */
    public DeviceChatInfo(JSONObject jsonDeviceChatInfo) {
        if (jsonDeviceChatInfo != null) {
            setChatId(jsonDeviceChatInfo.getLongValue("chat_id"));
            setCreateTime(jsonDeviceChatInfo.getLongValue("create_time"));
            setRawUrl(jsonDeviceChatInfo.getString("raw_url"));
            setText(jsonDeviceChatInfo.getString("text"));
            setRawText(jsonDeviceChatInfo.getString("raw_text"));
            setAnswerText(jsonDeviceChatInfo.getString("answer_text"));
        }
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }
}

/*
 * Holds per-watch usage counts for five speech categories, parsed from the report's "speech"
 * object or copied from another instance. getInteraction adds the five counts into one total.
 * watchId defaults to "" and every count to 0. A null JSON object or null copy source leaves those
 * defaults.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class SpeechInfo implements Serializable {
    private static final long serialVersionUID = 5227095286169066310L;
    private String watchId = "";
    private int chat = 0;
    private int translation = 0;
    private int poetry = 0;
    private int calculate = 0;
    private int funPlay = 0;

    public SpeechInfo() {
        super();
    }

    public SpeechInfo(JSONObject jsonSpeech, String watchId) {
        // A null watchId keeps the default. Missing JSON keys give 0 through getIntValue, and the
        // key "funplay" is read in lower case.
        if (watchId != null) {
            this.watchId = watchId;
        }
        if (jsonSpeech != null) {
            chat = jsonSpeech.getIntValue("chat");
            translation = jsonSpeech.getIntValue("translation");
            poetry = jsonSpeech.getIntValue("poetry");
            calculate = jsonSpeech.getIntValue("calculate");
            funPlay = jsonSpeech.getIntValue("funplay");
        }
    }

    public SpeechInfo(SpeechInfo speechInfo) {
        if (speechInfo != null) {
            watchId = speechInfo.getWatchId();
            chat = speechInfo.getChat();
            translation = speechInfo.getTranslation();
            poetry = speechInfo.getPoetry();
            calculate = speechInfo.getCalculate();
            funPlay = speechInfo.getFunPlay();
        }
    }

    public int getTranslation() {
        return translation;
    }

    public String getWatchId() {
        return watchId;
    }

    public int getChat() {
        return chat;
    }

    public int getPoetry() {
        return poetry;
    }

    public int getCalculate() {
        return calculate;
    }

    public int getFunPlay() {
        return funPlay;
    }

    public int getInteraction() {
        // Example: chat 3, calculate 1, translation 2, funPlay 0 and poetry 4 give 10. The sum is
        // int arithmetic, so very large counts would wrap.
        return (chat + calculate + translation + funPlay + poetry);
    }
}

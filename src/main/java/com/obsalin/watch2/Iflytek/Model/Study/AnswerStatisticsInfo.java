/*
 * Holds the answer statistics of one study progress entry: word and answer counts, an accuracy
 * kept as the string the server sends, and a long timeout. StudyProgressInfo builds it from the
 * nested "answerstatistics" object.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class AnswerStatisticsInfo implements Serializable {
    private static final long serialVersionUID = 441066127415550682L;
    private int wordCount;
    private int answerCount;
    private String accuracy;
    private long timeout;

    public AnswerStatisticsInfo() {
        super();
    }

    /**
     * Unlike the Stat classes, this constructor has no null check, so a null argument throws
     * NullPointerException.
     */
    public AnswerStatisticsInfo(AnswerStatisticsInfo answerStatisticsInfo) {
        setWordCount(answerStatisticsInfo.getWordCount());
        setAnswerCount(answerStatisticsInfo.getAnswerCount());
        setAccuracy(answerStatisticsInfo.getAccuracy());
        setTimeout(answerStatisticsInfo.getTimeout());
    }

    /**
     * Reads camelCase keys. Missing numeric keys give 0 and a missing accuracy gives null, but a
     * null jsonObject throws NullPointerException.
     */
    public  AnswerStatisticsInfo(JSONObject jsonObject) {
        setWordCount(jsonObject.getIntValue("wordCount"));
        setAnswerCount(jsonObject.getIntValue("answerCount"));
        setAccuracy(jsonObject.getString("accuracy"));
        setTimeout(jsonObject.getLongValue("timeout"));

    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }
}

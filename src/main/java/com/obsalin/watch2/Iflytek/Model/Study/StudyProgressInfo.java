/*
 * Holds one study progress entry for a book: study time, completion, and studied and grasped words
 * as strings. It also owns the entry's nested AnswerStatisticsInfo. StudyModel.loadStudyProgress
 * builds one entry per element of the response's "list" array.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class StudyProgressInfo implements Serializable {
    private static final long serialVersionUID = 3533374972716353523L;
    /**
     * studyTime, complete, studyWord and graspingWord keep the exact strings the server sends,
     * with no parsing.
     */
    private String studyTime;
    private int book;
    private String complete;
    private String studyWord;
    private String graspingWord;
    private AnswerStatisticsInfo answerStatisticsInfo;

    public StudyProgressInfo() {
        super();
    }

    /**
     * Copies field by field but shares the same AnswerStatisticsInfo object, because the setter
     * stores the reference. A null source throws NullPointerException.
     */
    public StudyProgressInfo(StudyProgressInfo studyProgressInfo) {
        setStudyTime(studyProgressInfo.getStudyTime());
        setBook(studyProgressInfo.getBook());
        setComplete(studyProgressInfo.getComplete());
        setStudyWord(studyProgressInfo.getStudyWord());
        setGraspingWord(studyProgressInfo.getGraspingWord());
        setAnswerStatisticsInfo(studyProgressInfo.getAnswerStatisticsInfo());
    }

    /**
     * Reads all-lowercase keys, unlike the camelCase keys inside the nested statistics.
     */
    public StudyProgressInfo(JSONObject jsonProgress) {
        setStudyTime(jsonProgress.getString("studytime"));
        setBook(jsonProgress.getIntValue("book"));
        setComplete(jsonProgress.getString("complete"));
        setStudyWord(jsonProgress.getString("studyword"));
        setGraspingWord(jsonProgress.getString("graspingword"));
        // When "answerstatistics" is missing, getJSONObject gives null and the
        // AnswerStatisticsInfo constructor throws. That exception leaves the list-building loop in
        // StudyModel.loadStudyProgress.
        JSONObject jsoAnswer =jsonProgress.getJSONObject("answerstatistics");
        setAnswerStatisticsInfo(new AnswerStatisticsInfo(jsoAnswer));
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public String getStudyTime() {
        return studyTime;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getBook() {
        return book;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }

    public String getComplete() {
        return complete;
    }

    public void setStudyWord(String studyWord) {
        this.studyWord = studyWord;
    }

    public String getStudyWord() {
        return studyWord;
    }

    public void setGraspingWord(String graspingWord) {
        this.graspingWord = graspingWord;
    }

    public String getGraspingWord() {
        return graspingWord;
    }

    public void setAnswerStatisticsInfo(AnswerStatisticsInfo answerStatisticsInfo) {
        this.answerStatisticsInfo = answerStatisticsInfo;
    }

    public AnswerStatisticsInfo getAnswerStatisticsInfo() {
        return answerStatisticsInfo;
    }
}

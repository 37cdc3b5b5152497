/*
 * Holds one book's word-grasping summary: the word count, recite and grasping counts, and their
 * detail strings. It is parsed from an element of the "list" array in
 * StudyModel.loadGraspingStates or copied. StudyModel caches these objects and hands out copies
 * through getGraspingState, looked up by the book field.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class WordGraspingStateInfo implements Serializable {
    private static final long serialVersionUID = 4328027850572226181L;
    /**
     * StudyModel.getGraspingState matches this value and returns the first state with the
     * requested book.
     */
    private int book;
    private int wordCount;
    private int reciteCount;
    /**
     * reciteDetail and graspingDetail are kept as raw strings, with no parsing.
     */
    private String reciteDetail;
    private int graspingCount;
    private String graspingDetail;

    public WordGraspingStateInfo() {
        super();
    }

    /**
     * StudyModel.getGraspingState uses this copy so callers get an independent object. A null
     * source throws NullPointerException.
     */
    public WordGraspingStateInfo(WordGraspingStateInfo graspingStateInfo) {
        setBook(graspingStateInfo.getBook());
        setWordCount(graspingStateInfo.getWordCount());
        setReciteCount(graspingStateInfo.getReciteCount());
        setReciteDetail(graspingStateInfo.getReciteDetail());
        setGraspingCount(graspingStateInfo.getGraspingCount());
        setGraspingDetail(graspingStateInfo.getGraspingDetail());
    }

    /**
     * Reads camelCase keys. Missing counts give 0 and missing details give null, while a null
     * object throws NullPointerException.
     */
    public WordGraspingStateInfo(JSONObject jsonGraspingState) {
        setBook(jsonGraspingState.getIntValue("book"));
        setWordCount(jsonGraspingState.getIntValue("wordCount"));
        setReciteCount(jsonGraspingState.getIntValue("reciteCount"));
        setReciteDetail(jsonGraspingState.getString("reciteDetail"));
        setGraspingCount(jsonGraspingState.getIntValue("graspingCount"));
        setGraspingDetail(jsonGraspingState.getString("graspingDetail"));
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getBook() {
        return book;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setReciteCount(int reciteCount) {
        this.reciteCount = reciteCount;
    }

    public int getReciteCount() {
        return reciteCount;
    }

    public void setReciteDetail(String reciteDetail) {
        this.reciteDetail = reciteDetail;
    }

    public String getReciteDetail() {
        return reciteDetail;
    }

    public void setGraspingCount(int graspingCount) {
        this.graspingCount = graspingCount;
    }

    public int getGraspingCount() {
        return graspingCount;
    }

    public void setGraspingDetail(String graspingDetail) {
        this.graspingDetail = graspingDetail;
    }

    public String getGraspingDetail() {
        return graspingDetail;
    }
}

/*
 * Holds one textbook entry: a string id, a publisher string and an int book number.
 * StudyModel.loadBooks builds one entry per element of the "books" array.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class BookInfo implements Serializable {
    private static final long serialVersionUID = -8800642559681658373L;
    private String id;
    private String publish;
    private int book;

    public BookInfo() {
        super();
    }

    /**
     * Has no null check, so a null source throws NullPointerException.
     */
    public BookInfo(BookInfo bookInfo) {
        setId(bookInfo.getId());
        setPublish(bookInfo.getPublish());
        setBook(bookInfo.getBook());
    }

    /**
     * A missing "book" key gives 0, and a missing id or publish gives null.
     */
    public BookInfo(JSONObject jsonObject) {
        setId(jsonObject.getString("id"));
        setPublish(jsonObject.getString("publish"));
        setBook(jsonObject.getIntValue("book"));
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }

    public String getPublish() {
        return publish;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getBook() {
        return book;
    }
}

/*
 * Contract for a record that converts itself to ContentValues and accepts one column value at a
 * time by key.
 */
package com.iflytek.pushclient.database.entity;

import android.content.ContentValues;

public interface MessageRecordWriter {
    /**
     * 转化为数据对象
     * 
     * @return 数据对象
     */
    public ContentValues toContentValues();

    public <T> void setFieldValue(String key, T object);

}

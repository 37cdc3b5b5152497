/*
 * Persistable form of PushMessage that converts a message to Android ContentValues and back. The
 * copy constructor reads each value through PushMessage's getters. toContentValues writes the same
 * fields under keys equal to the field names, and setFieldValue sets one field by such a key
 * through reflection. Because the keys match, a stored row can be restored by calling
 * setFieldValue once per column.
 */
package com.iflytek.pushclient.database.entity;

import android.content.ContentValues;

import com.iflytek.pushclient.data.PushMessage;

import java.lang.reflect.Field;

/**
 * 消息记录
 * 
 */
public class MessageRecord extends PushMessage implements MessageRecordWriter {

    public MessageRecord() {
        super();
    }

    /**
     * Copies fourteen values; a field added to PushMessage is carried over only if it is also
     * added here and in toContentValues.
     */
    public MessageRecord(PushMessage message) {
        msgId = message.getMsgId();
        appId = message.getAppId();
        msgType = message.getMsgType();
        title = message.getTitle();
        content = message.getContent();
        icon = message.getIcon();
        action = message.getAction();
        expireTime = message.getExpireTime();
        nofityShowTime = message.getNofityShowTime();
        sid = message.getSid();
        notificationBuilderId = message.getNotificationBuilderId();
        customAction = message.getCustomAction();
        extraContent = message.getExtraContent();
        recvTime = message.getRecvTime();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("msgId", msgId);
        values.put("appId", appId);
        values.put("msgType", msgType);
        values.put("title", title);
        values.put("content", content);
        values.put("icon", icon);
        values.put("action", action);
        values.put("expireTime", expireTime);
        values.put("nofityShowTime", nofityShowTime);
        values.put("sid", sid);
        values.put("notificationBuilderId", notificationBuilderId);
        values.put("customAction", customAction);
        values.put("extraContent", extraContent);
        values.put("recvTime", recvTime);

        return values;
    }

    @Override
    public <T> void setFieldValue(String key, T object) {
        // The _id column is ignored, so the database row id never overwrites a message field.
        if ("_id".equals(key)) {
            return;
        }
        Class<? extends Object> cls = this.getClass();
        Field field;
        try {
            // Looks the key up among the immediate superclass's declared fields; a key with no
            // such field throws NoSuchFieldException, which is printed and otherwise ignored.
            field = cls.getSuperclass().getDeclaredField(key);
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            Class<?> fieldType = field.getType();
            // long and int fields are parsed from the value's string form, e.g. the String 1500
            // becomes 1500L for a long field; a non-numeric string throws NumberFormatException,
            // which is caught as IllegalArgumentException.
            if (fieldType == long.class) {
                field.set(this, Long.parseLong(object.toString()));
            } else if (fieldType == int.class) {
                field.set(this, Integer.parseInt(object.toString()));
            } else {
                field.set(this, object);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}

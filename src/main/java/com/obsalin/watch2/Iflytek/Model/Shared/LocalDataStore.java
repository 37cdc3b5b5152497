package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgLocationInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WifiInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

/**
 * 用户缓存数据信息类
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class LocalDataStore {
    // 未读消息订阅对象
    public rx.subjects.PublishSubject<Integer> unreadChangeSubject;

    public rx.subjects.PublishSubject<Integer> msgChangeSubject;

    private SQLiteDatabase database;

    private String ownerId;

    /**
     * Opens this owner's database through DatabaseHelper. The handle stays open for the store's
     * lifetime and every method uses it.
     */
    public LocalDataStore(Context context, String ownerId) {
        unreadChangeSubject = rx.subjects.PublishSubject.create();
        msgChangeSubject = rx.subjects.PublishSubject.create();
        DatabaseHelper databaseHelper = new DatabaseHelper(context, ownerId);
        database = databaseHelper.getWritableDatabase();
        this.ownerId = ownerId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    //region chat message
    public void saveReceivedChatMsgs(List<ChatMsgInfo> chatMsgInfos) {
        // A null or empty list returns without touching the database.
        if (chatMsgInfos == null || chatMsgInfos.size() <= 0) return;
        for (ChatMsgInfo chatMsgInfo : chatMsgInfos) {
            // Messages sent by the current user are skipped here, so they get stored only through
            // saveChatMsg.
            if (!chatMsgInfo.getSenderId().equals(
                    AppManager.getInstance().getUserModel().getUserInfo().getId())) {
                saveChatMsg(chatMsgInfo);
            }
        }
    }

    /**
     * Stores one chat message unless a row with the same group_id and msg_id already exists. A
     * duplicate is dropped without updating anything, so its read state and local path are kept.
     * Before inserting, the sender's current name and head image are copied onto that sender's
     * stored rows in every group, so older messages show the latest profile.
     */
    public void saveChatMsg(ChatMsgInfo chatMsgInfo) {
        String sql = String.format("select * from %s where %s = ? and %s = \"%s\"",
                "tb_chat",
                "group_id",
                "msg_id", chatMsgInfo.getMsgId());
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(chatMsgInfo.getGroupId())});
        if (cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        cursor.close();

        String sql1 = String.format("select * from %s where %s = ?",
                "tb_chat",
                "sender_id");
        cursor = database.rawQuery(sql1, new String[]{String.valueOf(chatMsgInfo.getSenderId())});
        // Only the first stored row of the sender is compared. When it differs, the update
        // rewrites every row with that sender_id, in any group.
        if (cursor.moveToFirst()) {
            String headimgUrl = cursor.getString(cursor.getColumnIndex("sender_headimage_url"));
            if (!TextUtils.equals(headimgUrl, chatMsgInfo.getSenderHeadImageUrl())) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("sender_headimage_url", chatMsgInfo.getSenderHeadImageUrl());
                String whereClause = "sender_id=?";
                String whereArgs[] = {chatMsgInfo.getSenderId()};
                database.update("tb_chat", contentValues, whereClause, whereArgs);
            }
            String senderName = cursor.getString(cursor.getColumnIndex("sender_name"));
            if (!senderName.equals(chatMsgInfo.getSenderName())) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("sender_name", chatMsgInfo.getSenderName());
                String whereClause = "sender_id=?";
                String whereArgs[] = {chatMsgInfo.getSenderId()};
                database.update("tb_chat", contentValues, whereClause, whereArgs);
            }
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", chatMsgInfo.getGroupId());
        contentValues.put("msg_id", chatMsgInfo.getMsgId());
        contentValues.put("sender_name", chatMsgInfo.getSenderName());
        contentValues.put("sender_id", chatMsgInfo.getSenderId());
        contentValues.put("sender_headimage_url", chatMsgInfo.getSenderHeadImageUrl());
        contentValues.put("type", chatMsgInfo.getType());
        // The message content goes into content_url and the state into is_read; the loaders map
        // them back from the same columns.
        contentValues.put("content_url", chatMsgInfo.getContent());
        contentValues.put("send_time", chatMsgInfo.getTime());
        contentValues.put("voice_duration", chatMsgInfo.getDuration());
        contentValues.put("is_read", chatMsgInfo.getState());
        contentValues.put("voice_local_path", chatMsgInfo.getFilePath());
        database.insert("tb_chat", null, contentValues);
    }

    /**
     * Matches on msg_id and group_id and overwrites every column. With no matching row nothing is
     * written; it does not insert.
     */
    public void updateChatMsg(ChatMsgInfo chatMsgInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", chatMsgInfo.getGroupId());
        contentValues.put("msg_id", chatMsgInfo.getMsgId());
        contentValues.put("sender_name", chatMsgInfo.getSenderName());
        contentValues.put("sender_id", chatMsgInfo.getSenderId());
        contentValues.put("sender_headimage_url", chatMsgInfo.getSenderHeadImageUrl());
        contentValues.put("type", chatMsgInfo.getType());
        contentValues.put("content_url", chatMsgInfo.getContent());
        contentValues.put("send_time", chatMsgInfo.getTime());
        contentValues.put("voice_duration", chatMsgInfo.getDuration());
        contentValues.put("is_read", chatMsgInfo.getState());
        contentValues.put("voice_local_path", chatMsgInfo.getFilePath());

        String whereClause = "msg_id=? and group_id=?";
        String whereArgs[] = {String.valueOf(chatMsgInfo.getMsgId()), chatMsgInfo.getGroupId()};
        database.update("tb_chat", contentValues, whereClause, whereArgs);
    }

    /**
     * Returns the newest size messages of the group, oldest first. The query sorts by msg_id
     * descending and keeps size rows, and walking the cursor from last to first flips them. With
     * msg_ids 1 to 10 and size 3, the query yields 10, 9, 8 and the list comes back as 8, 9, 10.
     * Loading also resets the group's unread count to 0.
     */
    public List<ChatMsgInfo> loadRecentChatMsgs(String groupId, int size) {
        List<ChatMsgInfo> chatMsgInfos = new ArrayList<>();
        // The cast makes the sort numeric even when msg_id is held as text, so 10 ranks above 9
        // instead of below it. A size of 0 returns no rows; in SQLite a negative limit means no
        // limit.
        String sql = String.format("select * from %s where %s = ? order by cast(%s as LONG) desc limit %s",
                "tb_chat", "group_id", "msg_id", size);
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(groupId)});
        if (cursor.moveToLast()) {
            do {
                ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
                chatMsgInfo.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                chatMsgInfo.setMsgId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                chatMsgInfo.setSenderName(cursor.getString(cursor.getColumnIndex("sender_name")));
                chatMsgInfo.setSenderId(cursor.getString(cursor.getColumnIndex("sender_id")));
                chatMsgInfo.setSenderHeadImageUrl(cursor.getString(cursor.getColumnIndex("sender_headimage_url")));
                chatMsgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                chatMsgInfo.setContent(cursor.getString(cursor.getColumnIndex("content_url")));
                chatMsgInfo.setTime(cursor.getString(cursor.getColumnIndex("send_time")));
                chatMsgInfo.setDuration(cursor.getInt(cursor.getColumnIndex("voice_duration")));
                chatMsgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                chatMsgInfo.setFilePath(cursor.getString(cursor.getColumnIndex("voice_local_path")));
                chatMsgInfos.add(chatMsgInfo);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        // Loading counts as reading the group, so its unread count is reset to 0. This write never
        // calls onNext.
        clearUnreadCount(groupId);
        return chatMsgInfos;
    }

    /**
     * Returns every message of the group whose rowid is above the anchor message's rowid, judged
     * by rowid rather than msg_id. If the anchor isn't found, rowId stays 0; automatically
     * assigned SQLite rowids are positive, so the whole group is returned.
     */
    public List<ChatMsgInfo> loadChatMsgsAfter(String groupId, long msgId) {
        List<ChatMsgInfo> chatMsgInfos = new ArrayList<>();

        String sql = String.format("select rowid from %s where %s = ? and %s = \"%s\"",
                "tb_chat",
                "group_id",
                "msg_id", msgId);
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(groupId)});
        long rowId = cursor.moveToFirst() ?
                cursor.getLong(cursor.getColumnIndex("rowid")) : 0;
        cursor.close();

        String sql1 = String.format("select * from %s where %s = ? and rowid > \"%s\"",
                "tb_chat", "group_id", rowId);
        Cursor cursor1 = database.rawQuery(sql1, new String[]{String.valueOf(groupId)});

        if (cursor1.moveToFirst()) {
            do {
                ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
                chatMsgInfo.setGroupId(cursor1.getString(cursor1.getColumnIndex("group_id")));
                chatMsgInfo.setMsgId(cursor1.getLong(cursor1.getColumnIndex("msg_id")));
                chatMsgInfo.setSenderName(cursor1.getString(cursor1.getColumnIndex("sender_name")));
                chatMsgInfo.setSenderId(cursor1.getString(cursor1.getColumnIndex("sender_id")));
                chatMsgInfo.setSenderHeadImageUrl(cursor1.getString(cursor1.getColumnIndex("sender_headimage_url")));
                chatMsgInfo.setType(cursor1.getInt(cursor1.getColumnIndex("type")));
                chatMsgInfo.setContent(cursor1.getString(cursor1.getColumnIndex("content_url")));
                chatMsgInfo.setTime(cursor1.getString(cursor1.getColumnIndex("send_time")));
                chatMsgInfo.setDuration(cursor1.getInt(cursor1.getColumnIndex("voice_duration")));
                chatMsgInfo.setState(cursor1.getInt(cursor1.getColumnIndex("is_read")));
                chatMsgInfo.setFilePath(cursor1.getString(cursor1.getColumnIndex("voice_local_path")));
                chatMsgInfos.add(chatMsgInfo);
            } while (cursor1.moveToNext());
        }
        cursor1.close();
        clearUnreadCount(groupId);
        return chatMsgInfos;
    }

    /**
     * Returns up to size messages of the group whose rowid is below the anchor message's rowid,
     * oldest first. Rows are picked by rowid but ranked by msg_id, so the page holds the size
     * largest msg_ids among those rows.
     */
    public List<ChatMsgInfo> loadChatMsgsBefore(String groupId, long msgId, int size) {
        List<ChatMsgInfo> chatMsgInfos = new ArrayList<>();

        long rowId;
        String sql = String.format("select rowid from %s where %s = ? and %s = \"%s\"",
                "tb_chat",
                "group_id",
                "msg_id", msgId);
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(groupId)});
        if (cursor.moveToFirst()) {
            rowId = cursor.getLong(cursor.getColumnIndex("rowid"));

        } else {
            rowId = 0;
        }
        cursor.close();

        // An anchor that isn't stored yields an empty list, and then the group's unread count is
        // left untouched, unlike the other loaders.
        if (rowId <= 0) return chatMsgInfos;

        String sql1 = String.format("select * from %s where %s = ? and rowid < \"%s\" order by cast(%s as LONG) desc limit %s",
                "tb_chat",
                "group_id",
                rowId,
                "msg_id", size);
        Cursor cursor1 = database.rawQuery(sql1, new String[]{String.valueOf(groupId)});

        if (cursor1.moveToLast()) {
            do {
                ChatMsgInfo chatMsgInfo = new ChatMsgInfo();
                chatMsgInfo.setGroupId(cursor1.getString(cursor1.getColumnIndex("group_id")));
                chatMsgInfo.setMsgId(cursor1.getLong(cursor1.getColumnIndex("msg_id")));
                chatMsgInfo.setSenderName(cursor1.getString(cursor1.getColumnIndex("sender_name")));
                chatMsgInfo.setSenderId(cursor1.getString(cursor1.getColumnIndex("sender_id")));
                chatMsgInfo.setSenderHeadImageUrl(cursor1.getString(cursor1.getColumnIndex("sender_headimage_url")));
                chatMsgInfo.setType(cursor1.getInt(cursor1.getColumnIndex("type")));
                chatMsgInfo.setContent(cursor1.getString(cursor1.getColumnIndex("content_url")));
                chatMsgInfo.setTime(cursor1.getString(cursor1.getColumnIndex("send_time")));
                chatMsgInfo.setDuration(cursor1.getInt(cursor1.getColumnIndex("voice_duration")));
                chatMsgInfo.setState(cursor1.getInt(cursor1.getColumnIndex("is_read")));
                chatMsgInfo.setFilePath(cursor1.getString(cursor1.getColumnIndex("voice_local_path")));
                chatMsgInfos.add(chatMsgInfo);
            } while (cursor1.moveToPrevious());
        }
        cursor1.close();
        clearUnreadCount(groupId);
        return chatMsgInfos;
    }

    /**
     * Deletes only the group's rows; their voice files and the group's read status row stay.
     */
    public void deleteChatMsgsByGroup(String groupId) {
        String whereClause = "group_id=?";
        String whereArgs[] = {groupId};
        database.delete("tb_chat", whereClause, whereArgs);
    }

    /**
     * Voice files are deleted before the rows because the paths are read from those rows; deleting
     * the rows first would lose them. The read status table is left as is.
     */
    public void clearChatMsgs() {
        String sql = String.format("select %s from %s ",
                "voice_local_path", "tb_chat");
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToLast()) {
            do {
                String path = cursor.getString(cursor.getColumnIndex("voice_local_path"));
                if (path == null) continue;
                File file = new File(path);
                if (file.exists()) file.delete();
            } while (cursor.moveToPrevious());
        }
        cursor.close();

        database.delete("tb_chat", null, null);
    }

    /**
     * A read with a side effect: a group without a row gets one inserted with 0, and 0 is
     * returned.
     */
    public int getUnreadCount(String groupId) {
        int unreadCount = 0;

        if (!hasGroupReadStatus(groupId)) {
            insertGroupReadStatus(groupId, 0);
        } else {
            String columns[] = {
                    "group_id",
                    "unread_count",
            };
            String selection = "group_id=?";
            String[] selectionArgs = {groupId};
            Cursor cursor = database.query("tb_group_read_status", columns, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
            }
            cursor.close();

        }
        return unreadCount;
    }

    private void insertGroupReadStatus(String groupId, int unreadCount) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", groupId);
        contentValues.put("unread_count", unreadCount);
        database.insert("tb_group_read_status", null, contentValues);
    }

    /**
     * Inserts or updates the group's row. onNext is called only when the new count is positive,
     * and always with 0 rather than the count, so subscribers have to read the counts back
     * themselves. Clearing to 0 never calls it.
     */
    public void setUnreadCount(String groupId, int unreadCount) {
        if (!hasGroupReadStatus(groupId)) {
            insertGroupReadStatus(groupId, unreadCount);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put("group_id", groupId);
            contentValues.put("unread_count", unreadCount);
            String whereClause = "group_id=?";
            String whereArgs[] = {groupId};
            database.update("tb_group_read_status", contentValues, whereClause, whereArgs);
        }
        if (unreadCount > 0) {
            unreadChangeSubject.onNext(0);
        }
    }

    /**
     * Writes 0 through setUnreadCount, creating the row if needed; a count of 0 never calls
     * onNext.
     */
    public void clearUnreadCount(String groupId) {
        setUnreadCount(groupId, 0);
    }

    /**
     * Removes every group's count; the next getUnreadCount for a group recreates its row with 0.
     */
    public void clearAllGroupReadStatus() {
        database.delete("tb_group_read_status", null, null);
    }

    public boolean hasGroupReadStatus(String groupId) {
        String columns[] = {
                "group_id",
                "unread_count",
        };
        String selection = "group_id=?";
        String[] selectionArgs = {groupId};

        Cursor cursor = database.query("tb_group_read_status", columns, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
    //endregion

    public void addUnreadCount(String groupId, int count) {
        // Read then write: with 3 stored and count 2, the row becomes 5. With no stored row,
        // getUnreadCount first inserts 0, then the update sets 2. A negative count lowers the
        // stored value.
        int unreadCount = getUnreadCount(groupId);
        setUnreadCount(groupId, unreadCount + count);
    }

    //region msg
    public void saveMsgs(List<MsgInfo> msgs) {
        // Saves from the last element to the first; for a list of 3 the indices go 2, 1, 0. A null
        // list is ignored and an empty one saves nothing.
        if (msgs != null) {
            for (int i = msgs.size(); i > 0; i--) {
                saveMsg(msgs.get(i - 1));
            }
        }
    }

    /**
     * Dedupes on msg_id across all categories; an already stored message keeps its row, including
     * its read state.
     */
    private void saveMsg(MsgInfo msg) {
        String sql = String.format("select * from %s where %s = ?",
                "tb_msg_notification",
                "msg_id");
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(msg.getId())});
        if (cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put("msg_id", msg.getId());
        contentValues.put("watch_id", msg.getWatchId());
        contentValues.put("type", msg.getType());
        contentValues.put("msg", msg.getTitle());
        contentValues.put("time", msg.getTime());
        contentValues.put("data", msg.getData());
        contentValues.put("is_read", msg.getState());
        contentValues.put("category", msg.getCategory());
        database.insert("tb_msg_notification", null, contentValues);
    }

    /**
     * Returns all messages of a category, with each row put at the front, so the list runs in
     * reverse of the cursor order. The data column is kept raw only for type 1. Types 0, 23, 51,
     * 52, 53, 55 and 57 have it parsed for a location, and 53 and 55 also for a fence. For every
     * other type the data is dropped.
     */
    public List<MsgInfo> loadMsgsByCategory(int category) {
        List<MsgInfo> msgInfos = new ArrayList<>();

        String sql = String.format("select * from %s where %s = \"%s\"",
                "tb_msg_notification",
                "category", category);
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                MsgInfo msgInfo = new MsgInfo();
                msgInfo.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
                msgInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
                msgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                msgInfo.setTitle(cursor.getString(cursor.getColumnIndex("msg")));
                msgInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
                String strData = cursor.getString(cursor.getColumnIndex("data"));
                if (msgInfo.getType() == 1) {
                    msgInfo.setData(strData);
                }

                if (msgInfo.getType() == 0
                        || msgInfo.getType() == 23
                        || msgInfo.getType() == 55
                        || msgInfo.getType() == 53
                        || msgInfo.getType() == 52
                        || msgInfo.getType() == 51
                        || msgInfo.getType() == 57) {
                    if (!TextUtils.isEmpty(strData)) {
                        JSONObject jsonData = JSONObject.parseObject(strData);
                        JSONObject jsonLocation = jsonData.getJSONObject("location");
                        // An absent or empty location object leaves the message without location
                        // info instead of building one from {}.
                        if (jsonLocation != null && !jsonLocation.isEmpty()) {
                            MsgLocationInfo msgLocationInfo = new MsgLocationInfo(jsonLocation);
                            msgInfo.setMsgLocationInfo(msgLocationInfo);
                        }
                        if (msgInfo.getType() == 55 || msgInfo.getType() == 53) {
                            JSONObject jsonFen = jsonData.getJSONObject("fence");
                            if (jsonFen != null && !jsonFen.isEmpty()) {
                                ElectronicFenceInfo electronicFenceInfo = new ElectronicFenceInfo(jsonFen);
                                msgInfo.setElectronicFenceInfo(electronicFenceInfo);
                            }
                        }
                    }
                }
                msgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
                msgInfo.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                msgInfos.add(0, msgInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return msgInfos;
    }

    /**
     * Takes the last row of the category's cursor as the latest message and decodes it with the
     * same type rules as loadMsgsByCategory. Returns null when the category holds no messages.
     */
    public MsgInfo loadLatestMsgByCategory(int category) {
        MsgInfo msgInfo = null;
        String sql = String.format("select * from %s where %s = \"%s\"",
                "tb_msg_notification",
                "category", category);
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToLast()) {
            msgInfo = new MsgInfo();
            msgInfo.setId(cursor.getString(cursor.getColumnIndex("msg_id")));
            msgInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
            msgInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
            msgInfo.setTitle(cursor.getString(cursor.getColumnIndex("msg")));
            msgInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
            String strData = cursor.getString(cursor.getColumnIndex("data"));
            if (msgInfo.getType() == 1) {
                msgInfo.setData(strData);
            }

            if (msgInfo.getType() == 0
                    || msgInfo.getType() == 23
                    || msgInfo.getType() == 55
                    || msgInfo.getType() == 53
                    || msgInfo.getType() == 52
                    || msgInfo.getType() == 51
                    || msgInfo.getType() == 57) {
                if (!TextUtils.isEmpty(strData)) {
                    JSONObject jsonData = JSONObject.parseObject(strData);
                    JSONObject jsonLocation = jsonData.getJSONObject("location");
                    if (jsonLocation != null && !jsonLocation.isEmpty()) {
                        MsgLocationInfo msgLocationInfo = new MsgLocationInfo(jsonLocation);
                        msgInfo.setMsgLocationInfo(msgLocationInfo);
                    }
                    if (msgInfo.getType() == 55 || msgInfo.getType() == 53) {
                        JSONObject jsonFen = jsonData.getJSONObject("fence");
                        if (jsonFen != null && !jsonFen.isEmpty()) {
                            ElectronicFenceInfo electronicFenceInfo = new ElectronicFenceInfo(jsonFen);
                            msgInfo.setElectronicFenceInfo(electronicFenceInfo);
                        }
                    }
                }
            }
            msgInfo.setState(cursor.getInt(cursor.getColumnIndex("is_read")));
            msgInfo.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
        }
        cursor.close();
        return msgInfo;
    }

    public void deleteMsgsByCategory(int category) {
        String whereClause = "category= ?";
        String whereArgs[] = {String.valueOf(category)};
        database.delete("tb_msg_notification", whereClause, whereArgs);
    }

    public void deleteAllMsgs() {
        database.delete("tb_msg_notification", null, null);
    }

    /**
     * Counts unread rows in every category by fetching them and taking the cursor's row count.
     */
    public int getUnreadMsgCount() {
        String sql = String.format("select * from %s where %s = \"%s\"",
                "tb_msg_notification",
                "is_read", 0);
        Cursor cursor = database.rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Bind results pushed to the app (XPushReceiver, command "bind") since all messages were
     * last marked read.
     */
    public int getBindStateChangedCount() {
        return PrefsHelper.getInt("APP_SP_KEY_BIND_STATE_CHANGED_COUNT", 0);
    }

    public int getUnreadMsgCountByCategory(int category) {
        String sql = String.format("select * from %s where %s = \"%s\" and %s = \"%s\"",
                "tb_msg_notification",
                "is_read", 0,
                "category", category);
        Cursor cursor = database.rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Marks every row with that msg_id as read; an unknown id changes nothing.
     */
    public void markMsgRead(String msgId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", 1);
        String whereClause = "msg_id=?";
        String whereArgs[] = {msgId};
        database.update("tb_msg_notification", contentValues, whereClause, whereArgs);
    }

    public void markAllMsgsRead() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", 1);
        database.update("tb_msg_notification", contentValues, null, null);
    }
    //endregion

    //region watch list
    public List<WatchInfo> loadWatches() {
        List<WatchInfo> watchInfos = new ArrayList<>();
        String sql = String.format("select * from %s",
                "tb_watch_list");
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                WatchInfo watchInfo = new WatchInfo();
                watchInfo.setId(cursor.getString(cursor.getColumnIndex("watch_id")));
                watchInfo.setName(cursor.getString(cursor.getColumnIndex("nickname")));
                watchInfo.setWatchPhone(cursor.getString(cursor.getColumnIndex("phone")));
                watchInfo.setShortPhoneNum(cursor.getString(cursor.getColumnIndex("short_phone")));
                watchInfo.setSecondPhoneNum(cursor.getString(cursor.getColumnIndex("another_phone")));
                watchInfo.setIsOnline(cursor.getInt(cursor.getColumnIndex("is_online")) != 0);
                watchInfo.setBirth(cursor.getString(cursor.getColumnIndex("birthday")));
                watchInfo.setElectricity(cursor.getInt(cursor.getColumnIndex("electric")));
                watchInfo.setHeight(cursor.getString(cursor.getColumnIndex("height")));
                watchInfo.setWeight(cursor.getString(cursor.getColumnIndex("weight")));
                watchInfo.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmware_version")));
                watchInfo.setHeadImageUrl(cursor.getString(cursor.getColumnIndex("headimage_url")));
                watchInfo.setIsAdmin(cursor.getInt(cursor.getColumnIndex("is_admin")) != 0);
                watchInfo.setProductType(cursor.getString(cursor.getColumnIndex("product_type")));
                watchInfo.setRelation(cursor.getString(cursor.getColumnIndex("relation")));
                watchInfo.setSex(Sex.valueOf(cursor.getInt(cursor.getColumnIndex("sex"))));
                watchInfo.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
                watchInfos.add(watchInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return watchInfos;
    }

    /**
     * Replaces the whole watch list; every row is deleted before the new ones are inserted. A
     * watch_id that appears twice in the list keeps its first entry, as saveWatch skips existing
     * ids. A null list leaves the table empty and skips the orphan cleanup, so stored config and
     * status rows survive. An empty list runs the cleanup and removes them all.
     */
    public void saveWatches(List<WatchInfo> watchInfos) {
        deleteAllWatches();
        if (watchInfos != null) {
            for (WatchInfo watchInfo : watchInfos) {
                saveWatch(watchInfo);
            }
            deleteOrphanWatchData();
        }
    }

    /**
     * Drops config and status rows whose watch_id is no longer in tb_watch_list. It must run after
     * the new list is saved, or it would delete data for watches about to be re-added. Album cache
     * and picture count rows are not touched.
     */
    public void deleteOrphanWatchData() {
        String sql = String.format("delete from %s where %s not in (select %s from %s)",
            "tb_watch_config",
            "watch_id",
            "watch_id",
            "tb_watch_list");
        database.execSQL(sql);

        String sql2 = String.format("delete from %s where %s not in (select %s from %s)",
                "tb_watch_status",
                "watch_id",
                "watch_id",
                "tb_watch_list");
        database.execSQL(sql2);
    }

    public void deleteAllWatches() {
        String deleteSQL = "delete from tb_watch_list";
        database.execSQL(deleteSQL);
    }

    /**
     * Inserts only when the watch_id is new and never updates an existing row, so changed watch
     * details reach the table only through saveWatches, which clears it first.
     */
    public void saveWatch(WatchInfo watchInfo) {
        String sql = String.format("select * from %s where %s = ?",
                "tb_watch_list",
                "watch_id");
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(watchInfo.getId())});
        if (cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put("watch_id", watchInfo.getId());
        contentValues.put("nickname", watchInfo.getName());
        contentValues.put("phone", watchInfo.getWatchPhoneNum());
        contentValues.put("short_phone", watchInfo.getShortPhoneNum());
        contentValues.put("another_phone", watchInfo.getSecondPhoneNum());
        contentValues.put("is_online", watchInfo.isOnline() ? 1 : 0);
        contentValues.put("birthday", watchInfo.getBirth());
        contentValues.put("electric", watchInfo.getElectricity());
        contentValues.put("height", watchInfo.getHeight());
        contentValues.put("weight", watchInfo.getWeight());
        contentValues.put("firmware_version", watchInfo.getFirmwareVersion());
        contentValues.put("headimage_url", watchInfo.getHeadImageUrl());
        contentValues.put("is_admin", watchInfo.isAdmin() ? 1 : 0);
        contentValues.put("product_type", watchInfo.getProductType());
        contentValues.put("relation", watchInfo.getRelation());
        contentValues.put("sex", watchInfo.getSex().toIntValue());
        contentValues.put("timestamp", watchInfo.getTime());
        database.insert("tb_watch_list", null, contentValues);
    }
    //endregion


    //region watch status

    public WatchStatusInfo loadWatchStatus(String watchId) {
        if (TextUtils.isEmpty(watchId)) {
            return null;
        }
        WatchStatusInfo watchStatusInfo = null;
        String sql = String.format("select * from %s where %s = ?",
                "tb_watch_status",
                "watch_id");
        Cursor cursor = database.rawQuery(sql, new String[]{watchId});
        if (cursor.moveToFirst()) {
            watchStatusInfo = new WatchStatusInfo();
            watchStatusInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
            watchStatusInfo.setAccuracy(cursor.getInt(cursor.getColumnIndex("accuracy")));
            watchStatusInfo.setElectricity(cursor.getInt(cursor.getColumnIndex("electric")));
            watchStatusInfo.setGpsTime(cursor.getLong(cursor.getColumnIndex("gps_time")));
            watchStatusInfo.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
            watchStatusInfo.setIsOnline(cursor.getInt(cursor.getColumnIndex("is_online")) != 0);
            watchStatusInfo.setLat(cursor.getString(cursor.getColumnIndex("lat")));
            watchStatusInfo.setLon(cursor.getString(cursor.getColumnIndex("lon")));
            watchStatusInfo.setNetType(cursor.getString(cursor.getColumnIndex("net_type")));
            watchStatusInfo.setLocationType(cursor.getInt(cursor.getColumnIndex("location_type")));
            watchStatusInfo.setWalkNum(cursor.getInt(cursor.getColumnIndex("walk_num")));
        }
        cursor.close();
        return watchStatusInfo;
    }

    /**
     * Upsert keyed on watch_id. insertWatchStatus repeats the existence check, so it never adds a
     * second row for a watch even when called on its own.
     */
    public void saveWatchStatus(WatchStatusInfo info) {
        if (watchStatusExists(info)) {
            updateWatchStatus(info);
        } else {
            insertWatchStatus(info);
        }
    }

    private boolean watchStatusExists(WatchStatusInfo info) {
        Cursor cursor = database.query("tb_watch_status", null,
                "watch_id=?", new String[]{info.getWatchId()},
                null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    private void insertWatchStatus(WatchStatusInfo info) {
        String sql = String.format("select * from %s where %s = ?",
                "tb_watch_status",
                "watch_id");
        Cursor cursor = database.rawQuery(sql, new String[]{info.getWatchId()});
        if (cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put("watch_id", info.getWatchId());
        contentValues.put("accuracy", info.getAccuracy());
        contentValues.put("electric", info.getElectricity());
        contentValues.put("gps_time", info.getGpsTime());
        contentValues.put("timestamp", info.getTime());
        contentValues.put("is_online", info.isOnline() ? 1 : 0);
        contentValues.put("lat", info.getLat());
        contentValues.put("lon", info.getLon());
        contentValues.put("net_type", info.getNetType());
        contentValues.put("location_type", info.getLocationType());
        contentValues.put("walk_num",info.getWalkNum());
        database.insert("tb_watch_status", null, contentValues);
    }

    private void updateWatchStatus(WatchStatusInfo info) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("watch_id", info.getWatchId());
        contentValues.put("accuracy", info.getAccuracy());
        contentValues.put("electric", info.getElectricity());
        contentValues.put("gps_time", info.getGpsTime());
        contentValues.put("timestamp", info.getTime());
        contentValues.put("is_online", info.isOnline() ? 1 : 0);
        contentValues.put("lat", info.getLat());
        contentValues.put("lon", info.getLon());
        contentValues.put("net_type", info.getNetType());
        contentValues.put("location_type", info.getLocationType());
        contentValues.put("walk_num",info.getWalkNum());
        String whereClause = "watch_id=?";
        String whereArgs[] = new String[]{info.getWatchId()};
        database.update("tb_watch_status", contentValues, whereClause, whereArgs);
    }

    //endregion

    //region watch config
    public WatchConfigInfo loadWatchConfig(String watchId) {
        // Same rule as for watch status: a null or empty id returns null without a query.
        if (TextUtils.isEmpty(watchId)) {
            return null;
        }
        WatchConfigInfo watchConfigInfo = null;
        String sql = String.format("select * from %s where %s = ?",
                "tb_watch_config",
                "watch_id");
        Cursor cursor = database.rawQuery(sql, new String[]{watchId});
        if (cursor.moveToFirst()) {
            watchConfigInfo = new WatchConfigInfo();
            watchConfigInfo.setWatchId(cursor.getString(cursor.getColumnIndex("watch_id")));
            watchConfigInfo.setAlertMode(cursor.getInt(cursor.getColumnIndex("alert_mode")));
            watchConfigInfo.setPicSyncMode(cursor.getInt(cursor.getColumnIndex("pic_sync_mode")));
            watchConfigInfo.setVolume(cursor.getInt(cursor.getColumnIndex("volume")));
            watchConfigInfo.setSwitches(cursor.getString(cursor.getColumnIndex("switches")));
            watchConfigInfo.setWifiEnable(cursor.getInt(cursor.getColumnIndex("wifi_enable")));
            TimingSwitchInfo timingSwitchInfo = new TimingSwitchInfo();
            // The timing switch flags count as enabled only when exactly 1, whereas the watch list
            // and status loaders treat any non-zero value as true. The savers write only 1 or 0.
            timingSwitchInfo.setOnEnable(cursor.getInt(cursor.getColumnIndex("time_switch_on_enable")) == 1);
            timingSwitchInfo.setOnTime(cursor.getLong(cursor.getColumnIndex("time_switch_on_time")));
            timingSwitchInfo.setOffEnable(cursor.getInt(cursor.getColumnIndex("time_switch_off_enable")) == 1);
            timingSwitchInfo.setOffTime(cursor.getLong(cursor.getColumnIndex("time_switch_off_time")));
            watchConfigInfo.setTimingSwitchInfo(timingSwitchInfo);
            WifiInfo wifiInfo = new WifiInfo();
            wifiInfo.setSsid(cursor.getString(cursor.getColumnIndex("wifi_ssid")));
            wifiInfo.setPwd(cursor.getString(cursor.getColumnIndex("wifi_pwd")));
            wifiInfo.setMac(cursor.getString(cursor.getColumnIndex("wifi_mac")));
            watchConfigInfo.setCurrentWifiInfo(wifiInfo);
            watchConfigInfo.setDataLimitNumber(cursor.getInt(cursor.getColumnIndex("data_limit_number")));
        }
        cursor.close();
        return watchConfigInfo;
    }

    /**
     * Upsert keyed on watch_id. The timing switch info and current wifi info must be non-null, as
     * both insert and update dereference them.
     */
    public void saveWatchConfig(WatchConfigInfo info) {
        if (watchConfigExists(info)) {
            updateWatchConfig(info);
        } else {
            insertWatchConfig(info);
        }
    }


    private boolean watchConfigExists(WatchConfigInfo info) {
        Cursor cursor = database.query("tb_watch_config", null,
                "watch_id=?", new String[]{info.getWatchId()},
                null, null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    private void insertWatchConfig(WatchConfigInfo info) {
        String sql = String.format("select * from %s where %s = ?",
                "tb_watch_config",
                "watch_id");
        Cursor cursor = database.rawQuery(sql, new String[]{info.getWatchId()});
        if (cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put("watch_id", info.getWatchId());
        contentValues.put("alert_mode", info.getAlertMode());
        contentValues.put("pic_sync_mode", info.getPicSyncMode());
        contentValues.put("volume", info.getVolume());
        contentValues.put("switches", info.getSwitches());
        TimingSwitchInfo timingSwitchInfo = info.getTimingSwitchInfo();
        contentValues.put("time_switch_on_enable", timingSwitchInfo.isOnEnable() ? 1 : 0);
        contentValues.put("time_switch_on_time", timingSwitchInfo.getOnTime());
        contentValues.put("time_switch_off_enable", timingSwitchInfo.isOffEnable() ? 1 : 0);
        contentValues.put("time_switch_off_time", timingSwitchInfo.getOffTime());
        contentValues.put("wifi_enable", info.getWifiEnable());
        WifiInfo wifiInfo = info.getCurrentWifiInfo();
        contentValues.put("wifi_ssid", wifiInfo.getSsid());
        contentValues.put("wifi_pwd", wifiInfo.getPwd());
        contentValues.put("wifi_mac", wifiInfo.getMac());
        contentValues.put("data_limit_number", info.getDataLimitNumber());

        database.insert("tb_watch_config", null, contentValues);
    }

    private void updateWatchConfig(WatchConfigInfo info) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("watch_id", info.getWatchId());
        contentValues.put("alert_mode", info.getAlertMode());
        contentValues.put("pic_sync_mode", info.getPicSyncMode());
        contentValues.put("volume", info.getVolume());
        contentValues.put("switches", info.getSwitches());
        TimingSwitchInfo timingSwitchInfo = info.getTimingSwitchInfo();
        contentValues.put("time_switch_on_enable", timingSwitchInfo.isOnEnable() ? 1 : 0);
        contentValues.put("time_switch_on_time", timingSwitchInfo.getOnTime());
        contentValues.put("time_switch_off_enable", timingSwitchInfo.isOffEnable() ? 1 : 0);
        contentValues.put("time_switch_off_time", timingSwitchInfo.getOffTime());
        contentValues.put("wifi_enable", info.getWifiEnable());
        WifiInfo wifiInfo = info.getCurrentWifiInfo();
        contentValues.put("wifi_ssid", wifiInfo.getSsid());
        contentValues.put("wifi_pwd", wifiInfo.getPwd());
        contentValues.put("wifi_mac", wifiInfo.getMac());
        contentValues.put("data_limit_number", info.getDataLimitNumber());

        String whereClause = "watch_id=?";
        String whereArgs[] = new String[]{info.getWatchId()};
        database.update("tb_watch_config", contentValues, whereClause, whereArgs);
    }
    //endregion

    public void saveAlbumPhotoCache(String watchId, String photoId, String cachePhotoUri) {
        boolean isExist = albumPhotoCacheExists(watchId, photoId);
        ContentValues values = new ContentValues();
        values.put("watch_id", watchId);
        values.put("photo_id", photoId);
        values.put("cache_photo_uri", cachePhotoUri);
        if (isExist) {
            String where = "watch_id=? and photo_id=?";
            database.update("tb_album_photo_cache", values, where, new String[]{watchId, photoId});
        } else {
            database.insert("tb_album_photo_cache", null, values);
        }
    }

    /**
     * Returns an empty string rather than null when nothing is cached for the pair.
     */
    public String getAlbumPhotoCacheUri(String watchId, String photoId) {
        String sql = String.format("select %s from %s where %s = ? and %s = ?",
                "cache_photo_uri", "tb_album_photo_cache",
                "watch_id",
                "photo_id");
        // String.valueOf turns a null id into the text "null", which is then matched like any
        // other id.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(watchId), String.valueOf(photoId)});
        String uri = "";
        if (cursor.moveToFirst()) {
            uri = cursor.getString(cursor.getColumnIndex("cache_photo_uri"));
        }
        cursor.close();
        return uri;
    }

    public boolean albumPhotoCacheExists(String watchId, String photoId) {
        String sql = String.format("select * from %s where %s = ? and %s = ?",
                "tb_album_photo_cache", "watch_id", "photo_id");
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(watchId), String.valueOf(photoId)});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /** Deletes the cached files: the temp folder's and the image cache folder's. */
    public void clearCacheFiles() {
        for (String dir : new String[]{StoragePaths.tempDir, StoragePaths.imageCacheDir}) {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Forgets every cached album photo, whose files clearCacheFiles removes. */
    public void clearCacheRecords() {
        database.delete("tb_album_photo_cache", null, null);
    }

    /**
     * Returns 0 when the watch has no row for albumType; unlike getUnreadCount, it inserts
     * nothing.
     */
    public int getUnreadPictureCount(String watchId, int albumType) {
        String sql = String.format("select %s from %s where %s = ? and %s = %s ",
                "unread_picture_count", "tb_album_picture_read_statues",
                "watch_id",
                "album_type", albumType);
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(watchId)});
        int unreadCount = 0;
        if (cursor.moveToFirst()) {
            unreadCount = cursor.getInt(cursor.getColumnIndex("unread_picture_count"));
        }
        cursor.close();
        return unreadCount;
    }

    /**
     * Upsert keyed on watch_id and album_type; unlike setUnreadCount, it calls onNext on nothing.
     */
    public void saveUnreadPictureCount(String watchId, int albumType, int unreadCount) {
        boolean isExist = unreadPictureCountExists(watchId, albumType);
        ContentValues values = new ContentValues();
        values.put("watch_id", watchId);
        values.put("album_type", albumType);
        values.put("unread_picture_count", unreadCount);
        if (isExist) {
            String where = "watch_id = ? and album_type = ?";
            database.update("tb_album_picture_read_statues", values, where, new String[]{watchId, String.valueOf(albumType)});
        } else {
            database.insert("tb_album_picture_read_statues", null, values);
        }
    }

    public boolean unreadPictureCountExists(String watchId, int albumType) {
        String sql = String.format("select %s from %s where %s = ? and %s = %s ",
                "unread_picture_count", "tb_album_picture_read_statues",
                "watch_id",
                "album_type", albumType);
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(watchId)});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Writes 0, creating the row if it was missing.
     */
    public void clearUnreadPictureCount(String watchId, int albumType) {
        saveUnreadPictureCount(watchId, albumType, 0);
    }

}

/*
 * Creates and migrates the app's local SQLite database, stored under the given name plus ".db".
 * onCreate builds the full version-3 schema of eight tables covering chat messages, unread counts,
 * notifications, watches, watch status and configuration, and album photo caching. onUpgrade
 * brings older databases to that same schema step by step. SQLiteOpenHelper calls onCreate for a
 * new database or onUpgrade when the stored version is lower than VERSION.
 */
package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onCreate must
     * then build the schema of the new version.
     */
    private static final int VERSION = 3;

    public DatabaseHelper(Context context, String name) {
        super(context, name + ".db", null, VERSION);
    }

    /**
     * Every table is created with "if not exists". tb_chat is keyed on the pair msg_id and
     * group_id, so the same message id may appear once in each group.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 聊天记录表
        db.execSQL("create table if not exists tb_chat (" +
                "group_id TEXT," +
                "msg_id TEXT," +
                "sender_name TEXT," +
                "sender_id TEXT," +
                "sender_headimage_url TEXT," +
                "type INTEGER," +
                "content_url TEXT," +
                "send_time TEXT," +
                "voice_duration INTEGER," +
                "is_read INTEGER," +
                "voice_local_path TEXT," +
                "primary key(msg_id,group_id)" +
                ")");
        // 各个group消息未读数量表
        db.execSQL("create table if not exists tb_group_read_status (" +
                "group_id TEXT PRIMARY KEY," +
                "unread_count INTEGER" +
                ")");
        // 消息通知记录表
        db.execSQL("create table if not exists tb_msg_notification (" +
                "msg_id TEXT PRIMARY KEY," +
                "watch_id TEXT," +
                "type INTEGER," +
                "msg TEXT," +
                "time TEXT," +
                "data TEXT," +
                "address TEXT," +
                "is_read INTEGER," +
                "category INTEGER" +
                ")");
        // 手表列表表
        db.execSQL("create table if not exists tb_watch_list(" +
                "watch_id TEXT PRIMARY KEY," +
                "nickname TEXT," +
                "headimage_url TEXT," +
                "sex INTEGER," +
                "phone TEXT," +
                "short_phone TEXT," +
                "another_phone TEXT," +
                "height TEXT," +
                "weight TEXT," +
                "birthday TEXT," +
                "relation TEXT," +
                "is_admin INTEGER," +
                "electric TEXT," +
                "is_online INTEGER," +
                "timestamp INTEGER," +
                "product_type TEXT," +
                "firmware_version TEXT" +
                ")");
        // 手表状态表
        db.execSQL("create table if not exists tb_watch_status(" +
                "watch_id TEXT PRIMARY KEY," +
                "accuracy INTEGER," +
                "electric INTEGER," +
                "gps_time INTEGER," +
                "timestamp INTEGER," +
                "is_online INTEGER," +
                "lat TEXT," +
                "lon TEXT," +
                "net_type TEXT," +
                "location_type INTEGER," +
                "walk_num INTEGER" +
                ")");
        // 手表配置表
        db.execSQL("create table if not exists tb_watch_config(" +
                "watch_id TEXT PRIMARY KEY," +
                "alert_mode INTEGER," +
                "pic_sync_mode INTEGER," +
                "volume INTEGER," +
                "switches TEXT," +
                "time_switch_on_enable INTEGER," +
                "time_switch_on_time INTEGER," +
                "time_switch_off_enable INTEGER," +
                "time_switch_off_time INTEGER," +
                "wifi_enable INTEGER," +
                "wifi_ssid TEXT," +
                "wifi_pwd TEXT," +
                "wifi_mac TEXT," +
                "data_limit_number INTEGER" +
                ")");
        // 手表相册中图片的缓存关联表
        db.execSQL("create table if not exists tb_album_photo_cache(" +
                "watch_id TEXT," +
                "photo_id TEXT," +
                "cache_photo_uri TEXT," +
                "PRIMARY KEY(watch_id,photo_id)" +
                ")");
        // 相册各类型的未读图片数量表
        db.execSQL("create table if not exists tb_album_picture_read_statues (" +
                "watch_id TEXT," +
                "album_type INTEGER," +
                "unread_picture_count INTEGER," +
                "PRIMARY KEY(watch_id,album_type)" +
                ")");
    }

    /**
     * Steps run in version order, so a database at any older version ends with the same set of
     * columns and tables that onCreate makes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            // From version 1 this adds data_limit_number and bumps oldVersion to 2, which lets the
            // version-2 block below run as well.
            case 1:
                db.execSQL("alter table tb_watch_config add data_limit_number INTEGER");
                // Without this bump, a version-1 database would skip the version-2 step and lack
                // pic_sync_mode and the album tables.
                oldVersion += 1;
        }
        // Columns added by ALTER TABLE go at the end of tb_watch_config, so their positions differ
        // from a freshly created table even though the set of columns matches. Adding a column
        // that already exists fails in SQLite, so each step may run only once per database.
        if(oldVersion == 2){
            // 手表配置表
            db.execSQL("alter table tb_watch_config add pic_sync_mode INTEGER");
            // 手表相册中图片的缓存关联表
            db.execSQL("create table if not exists tb_album_photo_cache(" +
                    "watch_id TEXT," +
                    "photo_id TEXT," +
                    "cache_photo_uri TEXT," +
                    "PRIMARY KEY(watch_id,photo_id)" +
                    ")");
            // 相册各类型的未读图片数量表
            db.execSQL("create table if not exists tb_album_picture_read_statues (" +
                    "watch_id TEXT," +
                    "album_type INTEGER," +
                    "unread_picture_count INTEGER," +
                    "PRIMARY KEY(watch_id,album_type)" +
                    ")");
        }
    }
}

/*
 * Configures the download database for CacheManager: one database file at schema version 1 with a
 * single TaskDao mapping DownloadTaskRecord rows. init runs inside the constructor, so the helper
 * is ready as soon as it is built.
 */
package com.iflytek.download.impl;

import android.content.Context;

import com.iflytek.cache.CacheManager;
import com.iflytek.cache.DbConfig;

/**
 * The download manager's database: the table of download tasks.
 */
public class DatabaseHelper extends CacheManager {
    private static final String DB_NAME = "download.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        init(context, new DbConfig(DB_NAME, DB_VERSION).addDao(new TaskDao(), DownloadTaskRecord.class, 0, 1));
    }
}

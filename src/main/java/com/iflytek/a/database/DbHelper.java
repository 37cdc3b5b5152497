/*
 * Bridges SQLiteOpenHelper to SchemaUpdater. The database name and version come from DbConfig, so
 * raising the configured version triggers onUpgrade. That hands the whole config over so the
 * tables can be brought in line with the registered entities; the old and new version numbers are
 * not used.
 */
package com.iflytek.a.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.cache.DbConfig;

/**
 * Opens the cache's database, creating the configured tables, and brings them in line with the
 * entities on an upgrade.
 */
public class DbHelper extends SQLiteOpenHelper {
    private final DbConfig config;

    public DbHelper(Context context, DbConfig config) {
        super(context, config.getDbName(), null, config.getDbVersion());
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SchemaUpdater.createTables(db, config);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SchemaUpdater.updateSchema(db, config);
    }
}

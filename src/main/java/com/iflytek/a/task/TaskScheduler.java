/*
 * A Callable for an executor whose result is the success flag returned by sqliteCache.clear. It
 * holds the memory cache and the SQLite cache given at construction.
 */
package com.iflytek.a.task;

import com.iflytek.a.cache.EntityCache;
import com.iflytek.a.database.SqliteCache;

import java.util.concurrent.Callable;

/**
 * DelayedExecutor's scheduled work: writes the queued database operations.
 */
public class TaskScheduler implements Callable<Boolean> {
    private final EntityCache entityCache;
    private final SqliteCache sqliteCache;

    public TaskScheduler(EntityCache entityCache, SqliteCache sqliteCache) {
        this.entityCache = entityCache;
        this.sqliteCache = sqliteCache;
    }

    @Override
    public Boolean call() throws Exception {
        return sqliteCache.clear();
    }
}

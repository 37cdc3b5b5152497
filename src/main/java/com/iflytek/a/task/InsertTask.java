/*
 * Adds one entity; setEntity must be called before the task runs. The database is written before
 * the memory cache, so an exception from insertAll leaves memory unchanged.
 */
package com.iflytek.a.task;

import com.iflytek.a.cache.CacheStore;
import com.iflytek.a.database.DbCache;
import com.iflytek.cache.DbEntity;

import java.util.Collections;

/**
 * The async task that adds an entity to the database and the memory cache.
 */
public final class InsertTask extends CacheCallable<Boolean> {
    private DbEntity entity;

    public InsertTask(CacheStore cacheStore, DbCache dbCache) {
        super(cacheStore, dbCache);
    }

    public void setEntity(DbEntity entity) {
        this.entity = entity;
    }

    @Override
    public Boolean call() throws Exception {
        // With no entity set, nothing is written and the result is false.
        if (entity == null) {
            return false;
        }
        dbCache.insertAll(Collections.singletonList(entity));
        save(entity);
        return true;
    }
}

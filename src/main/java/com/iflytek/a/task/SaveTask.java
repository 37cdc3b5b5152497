package com.iflytek.a.task;

import android.content.ContentValues;

import com.iflytek.a.cache.CacheStore;
import com.iflytek.a.database.DbCache;
import com.iflytek.cache.DbEntity;

/**
 * The async task for store items to database/cache.
 * 
 */
public final class SaveTask<T extends DbEntity> extends CacheCallable<Integer> {
    private T entity;
    private Class<T> entityClass;
    private String[] whereArgs;
    private ContentValues values;

    /**
     * Construct task, it can be reused by calling setEntity method.
     */
    public SaveTask(CacheStore cacheStore, DbCache dbCache) {
        super(cacheStore, dbCache);
    }

    @Override
    public Integer call() throws Exception {
        return runSave();
    }

    /**
     * Set the entity to store and its conditions.
     * 
     * @param entity the entity to store
     * @param whereArgs store conditions
     */
    public void setEntity(T entity, String... whereArgs) {
        this.entity = entity;
        this.whereArgs = whereArgs;
    }

    /**
     * Synchronously run the record store operation.
     */
    public Integer runSave() throws Exception {
        // A configured class update takes precedence over saving entity.
        if (entityClass != null) {
            dbCache.update(entityClass, values, whereArgs);
            int updatedRows = update(entityClass, values, whereArgs);
            return updatedRows;
        } else if (entity != null) {
            // The cache is written before the database. The returned count comes from save only.
            dbCache.insert(entity, whereArgs);
            return save(entity, whereArgs);
        }
        // Returns -1 when neither an update nor an entity is configured.
        return -1;
    }
}

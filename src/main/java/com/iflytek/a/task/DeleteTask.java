package com.iflytek.a.task;

import com.iflytek.a.cache.CacheStore;
import com.iflytek.a.database.DbCache;
import com.iflytek.cache.DbEntity;

/**
 * The async task for delete records from cache and database.
 * 
 */
public final class DeleteTask<T extends DbEntity> extends CacheCallable<Integer> {
    private Class<T> clazz;
    private String[] whereConditions;

    /**
     * Construct task, it can be reused by calling configure method.
     */
    public DeleteTask(CacheStore cacheStore, DbCache dbCache) {
        super(cacheStore, dbCache);
    }

    @Override
    public Integer call() throws Exception {
        return runDelete();
    }

    /**
     * Configure the entity class and the delete conditions.
     * 
     * @param clazz entity class
     * @param whereConditions the rest is where condition. eg "name = ? and id = " "zhang san" "5"
     */
    public void configure(Class<T> clazz, String... whereConditions) {
        // Overwrites any previous configuration, which lets the task be reused.
        this.clazz = clazz;
        this.whereConditions = whereConditions;
    }

    /**
     * Synchronously run the record delete operation.
     */
    public Integer runDelete() throws Exception {
        // An unconfigured task returns -1 without touching the cache or the database.
        if (clazz == null) {
            return -1;
        }
        // The cache is cleared before the database. The returned count comes from the database
        // delete only.
        dbCache.delete(clazz, whereConditions);
        return delete(clazz, whereConditions);
    }
}

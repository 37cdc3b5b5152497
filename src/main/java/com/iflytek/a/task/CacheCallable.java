/*
 * Base for cache tasks that a DAO submits as Callables. A subclass implements call, writing to the
 * database through dbCache and mirroring the change in memory through the protected helpers. Those
 * helpers turn the store's boolean results into row counts.
 */
package com.iflytek.a.task;

import android.content.ContentValues;

import com.iflytek.a.cache.CacheStore;
import com.iflytek.a.database.DbCache;
import com.iflytek.cache.Condition;
import com.iflytek.cache.DbEntity;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A cache operation run on the DAO's executor: dbCache is the database side, the protected
 * methods work on the memory side.
 */
public abstract class CacheCallable<V> implements Callable<V> {
    protected final CacheStore cacheStore;
    protected final DbCache dbCache;

    public CacheCallable(CacheStore cacheStore, DbCache dbCache) {
        this.cacheStore = cacheStore;
        this.dbCache = dbCache;
    }

    /** The answer when it needs no database access, else null; BaseDao then runs the task. */
    public V fromCache() {
        // The default is always null, so a task that does not override this always runs.
        return null;
    }

    protected <T extends DbEntity> int save(T entity, String... args) {
        // args is accepted but not passed on; put alone decides, and true counts as one row.
        return cacheStore.put(entity) ? 1 : 0;
    }

    protected <T extends DbEntity> int update(Class<T> clazz, ContentValues values, String... args) {
        return cacheStore.update(clazz, values, args) ? 1 : 0;
    }

    protected <T extends DbEntity> int delete(Class<T> clazz, String... args) {
        cacheStore.remove(clazz, args);
        return 0;
    }

    protected <T extends DbEntity> List<T> query(Class<T> clazz, Condition condition) {
        return cacheStore.query(clazz, condition);
    }

    /** Receives a query's result; fromCache tells whether it came from memory alone. */
    public interface ResultCallback<T> {
        void onResult(List<T> data, boolean fromCache);
    }
}

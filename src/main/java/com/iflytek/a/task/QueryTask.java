package com.iflytek.a.task;

import com.iflytek.a.cache.CacheStore;
import com.iflytek.a.database.DbCache;
import com.iflytek.a.reflect.ReflectUtils;
import com.iflytek.cache.Condition;
import com.iflytek.cache.DbEntity;

import java.util.List;

/**
 * The async task for querying records from cache, falling back to the database when the cache has none.
 * <p>
 * Mode 1 reports all results, mode 2 only the first and mode 3 only the last.
 * 
 */
public final class QueryTask<T extends DbEntity> extends CacheCallable<List<T>> {
    private int mode;
    private ResultCallback<T> listener;
    private Class<T> clazz;
    private Condition condition;

    /**
     * Construct task, it can be reused by calling configure method.
     */
    public QueryTask(CacheStore cacheStore, DbCache dbCache) {
        super(cacheStore, dbCache);
    }

    @Override
    public List<T> call() throws Exception {
        return runQuery();
    }

    /**
     * Reset it as query selected record task
     * 
     * @param clazz entity class
     * @param condition the query condition
     * @param callback receives the query result
     */
    public void configure(Class<T> clazz, Condition condition, ResultCallback<T> callback) {
        // Always resets mode to 1, so a reused configured task reports all results.
        this.mode = 1;
        this.listener = callback;
        this.condition = condition;
        this.clazz = clazz;
    }

    /**
     * Synchronously run the record query operation
     */
    public List<T> runQuery() throws Exception {
        List<T> data = null;
        // Every mode returns the full list, whatever the listener received. An unknown mode
        // returns null with no callback.
        switch (mode) {
        case 1: {
            data = loadEntities(clazz, condition);
            if (listener != null) {
                listener.onResult(data, false);
            }
            break;
        }
        case 2: {
            data = loadEntities(clazz, condition);
            if (listener != null) {
                if (!ReflectUtils.collectionIsEmpty(data)) {
                    // subList is a view backed by data, holding only the first element.
                    listener.onResult(data.subList(0, 1), false);
                } else {
                    // An empty or null result is reported as null, not as an empty list.
                    listener.onResult(null, false);
                }
            }
            break;
        }
        case 3: {
            data = loadEntities(clazz, condition);
            if (listener != null) {
                if (!ReflectUtils.collectionIsEmpty(data)) {
                    int length = data.size();
                    // Example: 5 results gives subList(4, 5), the last element only.
                    listener.onResult(data.subList(length - 1, length), false);
                } else {
                    listener.onResult(null, false);
                }
            }
            break;
        }
        }
        return data;
    }

    private List<T> loadEntities(Class<T> clazz, Condition condition) {
        List<T> data;
        data = dbCache.query(clazz, condition);
        // The database is read only when the cache returns nothing. A non-empty cached result,
        // even a partial one, is returned as is.
        if (ReflectUtils.collectionIsEmpty(data)) {
            data = query(clazz, condition);
            if (!ReflectUtils.collectionIsEmpty(data)) {
                // Database hits are written back so the next identical query is answered from the
                // cache.
                dbCache.insertAll(data);
            }
        }
        return data;
    }
}

package com.iflytek.a.cache;

import android.content.ContentValues;

import com.iflytek.cache.Condition;
import com.iflytek.cache.DbEntity;

import java.util.Collection;
import java.util.List;

/**
 * The memory side of the cache.
 */
public interface CacheStore {
    <T extends DbEntity> boolean put(T entity);

    <T extends DbEntity> boolean update(Class<T> clazz, ContentValues values, String... args);

    <T extends DbEntity> boolean putAll(Collection<T> entities);

    <T extends DbEntity> void remove(Class<T> clazz, String... args);

    <T extends DbEntity> List<T> query(Class<T> clazz, Condition condition);
}

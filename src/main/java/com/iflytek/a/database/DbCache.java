/*
 * Contract for the database side of the cache, which the cache tasks reach through
 * CacheCallable.dbCache. Calls that change rows return a count or a success flag and choose their
 * rows with a where clause plus its arguments.
 */
package com.iflytek.a.database;

import android.content.ContentValues;

import com.iflytek.cache.Condition;
import com.iflytek.cache.DbEntity;

import java.util.Collection;
import java.util.List;

/**
 * The database side of the cache; conditions are a where clause followed by its arguments.
 */
public interface DbCache {
    <T extends DbEntity> boolean insertAll(Collection<T> dbRecords);

    /** Writes the entity's values into the rows matching conditions. */
    <T extends DbEntity> int insert(T entity, String... conditions);

    <T extends DbEntity> int delete(Class<T> dbRecord, String... conditions);

    <T extends DbEntity> int update(Class<T> clz, ContentValues cv, String... conditions);

    <T extends DbEntity> List<T> query(Class<T> clz, Condition condition);

    boolean clear();
}

/*
 * Configuration the cache is built from. The name and version feed DbHelper, the TableInfo map
 * feeds table creation and upgrade, and the DAO map lets code fetch a registered DAO by its class.
 * DbHelper reads the tables when it creates or upgrades the database, so addDao calls need to come
 * before the database is opened.
 */
package com.iflytek.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's database and its tables: each DAO is registered with its entity class.
 * The memory cache holds cacheSize entities; database writes are flushed as they come
 * (flushIntervalMillis 0, maxPendingOps 1), so DelayedExecutor schedules no flush (delay 0).
 */
public class DbConfig {
    private final String dbName;
    private final int dbVersion;
    private final int cacheSize = 100;
    private final long flushIntervalMillis = 0;
    private final int maxPendingOps = 1;
    private final long delay = 0;
    /**
     * Keyed by entity class name. The LinkedHashMap keeps the order of the addDao calls, and
     * registering the same entity again replaces its table info.
     */
    private final Map<String, TableInfo> tableInfos = new LinkedHashMap<>();
    /**
     * Keyed by the DAO's runtime class, so if two DAOs of one class are added, only the last is
     * kept.
     */
    private final Map<Class<?>, BaseDao<? extends DbEntity>> daos = new HashMap<>();

    public DbConfig(String dbName, int dbVersion) {
        this.dbName = dbName;
        this.dbVersion = dbVersion;
    }

    /**
     * @param mode memory mode of the entity's entries (-2 to 1)
     * @param capacity 1: a key holds one entity, 2: a list of them
     */
    public <E extends DbEntity> DbConfig addDao(BaseDao<E> dao, Class<E> entityClass, int mode, int capacity) {
        // The table info is built from the entity class with the given mode and capacity. The
        // method returns this so several addDao calls chain.
        TableInfo info = new TableInfo.Builder(entityClass).setMode(mode).setCapacity(capacity).build();
        tableInfos.put(info.getClassName(), info);
        daos.put(dao.getClass(), dao);
        return this;
    }

    public String getDbName() {
        return dbName;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public long getFlushIntervalMillis() {
        return flushIntervalMillis;
    }

    public int getMaxPendingOps() {
        return maxPendingOps;
    }

    public long getDelay() {
        return delay;
    }

    public TableInfo getTableInfo(String className) {
        return tableInfos.get(className);
    }

    public Collection<TableInfo> getTableInfos() {
        return tableInfos.values();
    }

    public Map<Class<?>, BaseDao<? extends DbEntity>> getDaos() {
        return daos;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseDao<? extends DbEntity>> T getDao(Class<T> dao) {
        // Returns null when no DAO of that class was added. The cast is unchecked because generics
        // are erased at runtime.
        return (T) daos.get(dao);
    }
}

/*
 * Builds the shared stack once: a memory EntityCache, an SqliteCache, a TaskScheduler over both
 * and a DelayedExecutor using the configured delay. It then wires each DAO registered in the
 * config to them.
 */
package com.iflytek.cache;

import android.content.Context;

import com.iflytek.a.cache.EntityCache;
import com.iflytek.a.database.SqliteCache;
import com.iflytek.a.task.DelayedExecutor;
import com.iflytek.a.task.TaskScheduler;

/**
 * 初始化并创建 Dao 实列
 *
 */

public abstract class CacheManager{
	private DelayedExecutor executor;
	private DbConfig config;
	private volatile boolean initialized;
	public  void init(Context context,DbConfig dbConfig){
		// Later calls return at once, keeping the first config.
		if(initialized){
			return;
		}
		EntityCache entityCache = new EntityCache(dbConfig);
		SqliteCache sqliteCache = new SqliteCache(context, dbConfig);
		TaskScheduler taskScheduler = new TaskScheduler(entityCache,sqliteCache);
		DelayedExecutor executor = new DelayedExecutor(dbConfig.getDelay(),taskScheduler);
		for(BaseDao<? extends DbEntity> dao : dbConfig.getDaos().values()){
			dao.setExecutor(executor);
			dao.init(entityCache, sqliteCache);
		}
		this.executor = executor;
		this.config = dbConfig;
		// Set last, so a caller that sees the volatile flag also sees every DAO already wired.
		initialized = true;
	}
	
	public  <T extends BaseDao<? extends DbEntity>> T getDao(Class<T> dao){
		// Returns null until init has completed.
		if(!initialized){
			return null;
		}
		return config.getDao(dao);
	}
}

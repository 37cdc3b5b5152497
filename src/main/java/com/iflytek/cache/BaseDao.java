/*
 * Base for typed DAOs that run each operation as a CacheCallable. The in-memory answer from
 * fromCache is returned when present; otherwise the callable runs on the shared DelayedExecutor
 * and the caller blocks for its result. The insert, save, delete and query helpers build a task
 * over the CacheStore and DbCache given in init and map a missing result to false, 0 or null.
 * CacheManager calls init and setExecutor, and both must be set before any helper runs.
 */
package com.iflytek.cache;

import android.os.Looper;

import com.iflytek.a.cache.CacheStore;
import com.iflytek.a.database.DbCache;
import com.iflytek.a.task.CacheCallable;
import com.iflytek.a.task.DelayedExecutor;
import com.iflytek.a.task.DeleteTask;
import com.iflytek.a.task.InsertTask;
import com.iflytek.a.task.QueryTask;
import com.iflytek.a.task.SaveTask;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BaseDao<T extends DbEntity>{
	private CacheStore cacheManager;
	private DbCache dbCache;
	private DelayedExecutor executor;
	void init(CacheStore cacheManager, DbCache dbCache){
		this.cacheManager = cacheManager;
		this.dbCache = dbCache;
	
	}
	void setExecutor(DelayedExecutor executor){
		this.executor = executor;
	}
	
	

	protected <V> V execute(CacheCallable<V> callable){
		V result = callable.fromCache();
		if(result != null){
			return result;
		}
		// Only the database path is refused on the main thread; a cache hit above returns there
		// without error.
		if(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()){
			throw new RuntimeException("can not perform a time-consuming operation on ui thread, this case may read database");
		}
		FutureTask<V> futureTask = new FutureTask<V>(callable);
		executor.post(futureTask);
		try {
			// Waits at most 10 seconds; interruption, a failed task or a timeout all fall through
			// to return null.
			return futureTask.get(10L,TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		} catch (TimeoutException e) {
		}
		return null;
	}

	
	

	protected boolean insert(T entity){
		InsertTask insertTask = new InsertTask(cacheManager, dbCache);
		insertTask.setEntity(entity);
		Boolean result = execute(insertTask);
		return result == null ? false : result;
	}
	
	
	protected int save(T entity,String ...conditions){
		SaveTask<T> saveTask = new SaveTask<T>(cacheManager, dbCache);
		saveTask.setEntity(entity, conditions);
		Integer result = execute(saveTask);
		return result == null ? 0 : result;
	}
	
	
	protected int deleteAll(Class<T> cls,String ... columns){
		DeleteTask<T> deleteTask = new DeleteTask<T>(cacheManager,dbCache);
		deleteTask.configure(cls, columns);
		Integer result = execute(deleteTask);
		return result == null ? 0 : result;
	}
	
	protected List<T> query(Class<T> dbRecord,Condition condition){
		
		QueryTask<T> query = new QueryTask<T>(cacheManager, dbCache);
		query.configure(dbRecord, condition,null);
		return execute(query);
	}
	
}

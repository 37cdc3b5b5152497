/*
 * Keeps database entities in memory under keys from CacheKeyBuilder: one entity per key or a list
 * per key, depending on the table's dbMode. Every change goes through touchEntry, which moves the
 * key to the end of its memory mode's access list and adjusts currentSize by the number of
 * entities added or removed. Once currentSize exceeds the configured cache size, evict drops
 * entries mode by mode. All public methods are synchronized on the instance, which keeps the maps,
 * access lists and counter consistent with each other.
 */
package com.iflytek.a.cache;

import android.content.ContentValues;
import android.util.SparseArray;

import com.iflytek.cache.ColumnInfo;
import com.iflytek.cache.Condition;
import com.iflytek.cache.DbConfig;
import com.iflytek.cache.DbEntity;
import com.iflytek.cache.TableInfo;
import com.iflytek.a.reflect.ReflectUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EntityCache implements CacheStore{

	/**
	 * Entities of one-entity-per-key tables (dbMode 1).
	 */
	private HashMap<String,DbEntity> singleEntries;
	
	/**
	 * Entity lists of dbMode 2 tables; each list counts its length toward currentSize.
	 */
	private HashMap<String,List<DbEntity>> listEntries;
	
	private DbConfig config;
	
	private CacheKeyBuilder keyBuilder;
	
	/**
	 * Number of cached entities, a single entry counting one and a list its length.
	 */
	private int currentSize;
	
	/**
	 * Keys per memory mode, least recently touched first; evict walks them in this order.
	 */
	private SparseArray<List<String>> accessOrder;
	
	public EntityCache(DbConfig config) {
		this.config = config;
		keyBuilder = new CacheKeyBuilder();
		this.singleEntries = new HashMap<String,DbEntity>();
		this.listEntries = new HashMap<String,List<DbEntity>>();
		this.accessOrder = new SparseArray<List<String>>();
	}

	@Override
	public synchronized<T extends DbEntity> boolean put(T entity) {	
		
		TableInfo info = config.getTableInfo(entity.getClass().getName());
		
		String key = keyBuilder.buildEntityKey(info, entity);
		if(key == null){
			return false;
		}
		
		return store(entity, info, key);
	}

	/**
	 * Writes the column values into the cached entity, or into every entity of the cached list,
	 * named by the where args. If applying them throws IllegalArgumentException, such as for a
	 * value whose type does not fit the field, the whole entry is dropped and its count
	 * subtracted, so no partly updated entity stays cached.
	 */
	@Override
	public synchronized<T extends DbEntity> boolean update(Class<T> clazz, ContentValues values,
			String... args) {
		
		TableInfo info = config.getTableInfo(clazz.getName());
		
		String key = keyBuilder.buildArgsKey(info, args);
		if(key == null){
			return false;
		}
		
		DbEntity entity;
		switch(info.getDbMode()){
		case 1: // one entity per key
			entity = singleEntries.get(key);
			if(entity == null){
				return false;
			}
			try{
				applyValues(entity, values, info);
			}catch(IllegalArgumentException e){
				singleEntries.remove(key);
				touchEntry(info.getMemoryMode(), key, -1);
				return false;
			}
			touchEntry(info.getMemoryMode(), key, 0);
			return true;
		case 2: // a list of entities per key
			List<DbEntity> entities = listEntries.get(key);
			if(entities == null){
				return false;
			}
			try{
				for(DbEntity item : entities){
					applyValues(item, values, info);
				}
			}catch(IllegalArgumentException e){
				listEntries.remove(key);
				touchEntry(info.getMemoryMode(), key, -entities.size());
				return false;
			}
			touchEntry(info.getMemoryMode(), key, 0);
			return true;
		}
		
		return false;
	}

	/**
	 * Columns unknown to the table, or without a matching field, are skipped; only
	 * IllegalArgumentException from field.set reaches the caller.
	 */
	private void applyValues(DbEntity entity,ContentValues values,TableInfo info){
		for(Map.Entry<String, Object> keyValue : values.valueSet()){
			ColumnInfo column = info.getColumn(keyValue.getKey());
			if(column == null){
				continue;
			}
			Field field = ReflectUtils.findField(entity.getClass(), column.getFieldName());
			if(field == null){
				continue;
			}
			Object value = keyValue.getValue();
			field.setAccessible(true);
			try{
				field.set(entity, value);
			}catch(IllegalAccessException e){
			}
		}
	}
	
	/**
	 * In single mode, replacing an existing entity leaves the count unchanged and a new key adds
	 * one. In list mode an equal entity, compared by equals, is removed and re-added at the end,
	 * so the list holds it once and the count grows only for new ones.
	 */
	private <T extends DbEntity> boolean store(T entity,TableInfo info,String key){
		switch(info.getDbMode()){
    	case 1:
    		if(singleEntries.put(key, entity) != null){
    			touchEntry(info.getMemoryMode(), key, 0);
    		}else{
    			touchEntry(info.getMemoryMode(), key, 1);
    		}
    		return true;
    	case 2:
    		List<DbEntity> entities = listEntries.get(key);
    		if(entities == null){
    			entities = new ArrayList<DbEntity>();
    			listEntries.put(key, entities);
    		}
    		boolean contained = entities.remove(entity);
    		entities.add(entity);
    		if(contained){
    			touchEntry(info.getMemoryMode(), key, 0);
    		}else{
    			touchEntry(info.getMemoryMode(), key, 1);
    		}
    		return true;
    	}
		return false;
	}
	
	/**
	 * Removing the key before adding it keeps each key once per list, at the most recently touched
	 * end. A delta of 0 only refreshes the order.
	 */
	private void touchEntry(int memoryMode,String key,int delta){
		// memory mode -2: entries are not tracked
		if(memoryMode == -2){
			return;
		}
	
		List<String> memoryModeAccessOrder = accessOrder.get(memoryMode);
		if(memoryModeAccessOrder == null){
			memoryModeAccessOrder = new ArrayList<String>();
			accessOrder.put(memoryMode, memoryModeAccessOrder);
		}
		memoryModeAccessOrder.remove(key);
		memoryModeAccessOrder.add(key);
		
		// With a cache size of 10 and currentSize at 10, caching one new single entity makes it 11
		// and starts eviction.
		currentSize+=delta;
		if(currentSize > config.getCacheSize()){
			evict();
		}
	}
	
	/**
	 * Each key is removed through both maps, since an access list can hold keys of either dbMode;
	 * a key already gone from the maps subtracts nothing.
	 */
	private void evict(){
		int deleted = 0;
		// entries of memory mode 1 are dropped entirely first
		List<String> keys = accessOrder.get(1);
		if(keys != null){
			for(String key : keys){
				if(singleEntries.remove(key) != null){
					deleted++;
					continue;
				}
				
				List<DbEntity> list = listEntries.remove(key);
				if(list != null){
					deleted+=list.size();
				}
			}	
		}		
		
		currentSize-=deleted;
		
		if(currentSize <= config.getCacheSize()){
			return;
		}
		
		// then entries of memory mode 0, only until the cache fits again
		keys = accessOrder.get(0);
		if(keys != null){
			for(String key : keys){
				if(singleEntries.remove(key) != null){
					currentSize--;
					
					// With a size of 10 and currentSize at 13, dropping a list of 2 leaves 11, and
					// one more single entity brings it to 10 and ends eviction.
					if(currentSize <= config.getCacheSize()){
						return;
					}
					continue;
				}
				
				List<DbEntity> list = listEntries.remove(key);
				if(list != null){
					currentSize-=list.size();
					
					if(currentSize <= config.getCacheSize()){
						return;
					}
				}
			}	
		}
		
		// finally all entries of memory mode -1
		deleted = 0;
		keys = accessOrder.get(-1);
		if(keys != null){
			for(String key : keys){
				if(singleEntries.remove(key) != null){
					deleted++;
					continue;
				}
				
				List<DbEntity> list = listEntries.remove(key);
				if(list != null){
					deleted+=list.size();
				}
			}	
		}
		
		currentSize-=deleted;
	}
	
	@Override
	public synchronized<T extends DbEntity> boolean putAll(Collection<T> entities) {
		if(ReflectUtils.collectionIsEmpty(entities)){
			return false;
		}
		
		boolean stored = false;
		TableInfo info = null;
		String key = null;
		for(T entity : entities){
			// key is null only on the first pass; in single mode the table info and the key are
			// rebuilt for every entity.
			if(key == null || info.getDbMode() == 1){
				info = config.getTableInfo(entity.getClass().getName());
				key = keyBuilder.buildEntityKey(info, entity);
				if(key == null){
					return false;
				}
				
				switch(info.getDbMode()){
				case 2:
					List<DbEntity> list = listEntries.put(key, new ArrayList<DbEntity>(entities));
					if(list != null){
						touchEntry(info.getMemoryMode(), key, entities.size()-list.size());
					}else{
						touchEntry(info.getMemoryMode(), key, entities.size());
					}
					return true;
				}
			}

			stored |= store(entity, info, key);
		}
		return stored;
	}

	@Override
	public synchronized<T extends DbEntity> void remove(Class<T> clazz, String... args) {
		TableInfo info = config.getTableInfo(clazz.getName());
		String key = keyBuilder.buildArgsKey(info, args);
		if(key == null){
			return;
		}
		
		switch(info.getDbMode()){
		case 1:
			if(singleEntries.remove(key) != null){
				touchEntry(info.getMemoryMode(), key, -1);
			}
			return;
		case 2:
			List<DbEntity> entities = listEntries.remove(key);
			if(entities != null){
				touchEntry(info.getMemoryMode(), key, -entities.size());
			}
			return;
		}
	
	}

	@Override
	public synchronized<T extends DbEntity> List<T> query(Class<T> clazz, Condition condition) {
		TableInfo info = config.getTableInfo(clazz.getName());
		
		String key = keyBuilder.buildWhereKey(info, condition);
		if(key == null){
			return null;
		}
		
		switch(info.getDbMode()){
		case 1:
			T entity = (T) singleEntries.get(key);
			if(entity != null){
				List<T> list = new ArrayList<T>(1);
				list.add(entity);
				return list;
			}
			return null;
		case 2:
			List<T> result = null;
			List<DbEntity> entities = listEntries.get(key);
			if(!ReflectUtils.collectionIsEmpty(entities)){
				result = new ArrayList<T>();
				for(DbEntity item : entities){
					result.add((T)item);
				}
			}
			return result;
		}
		
		return null;
	}
	
}

/*
 * Describes how one entity class is cached and is built only through Builder, which reads the
 * class's Table and Column annotations by reflection. It records the table name, column names, a
 * ColumnInfo per column and the primary keys, and decides whether memory caching, database caching
 * or both apply. The schema and SQLite code read these values back through the getters.
 */
package com.iflytek.cache;

import android.text.TextUtils;

import com.iflytek.dbcache.annotation.Column;
import com.iflytek.dbcache.annotation.Table;
import com.iflytek.dbcache.exception.CacheConfigException;
import com.iflytek.a.reflect.ReflectUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

public final  class TableInfo {
	private boolean memoryCacheEnabled;
	private boolean dbCacheEnabled;
	private int memoryMode;
	private int dbMode;
	private String tableName;
	private int dbVersion;
	private String className;
	private int memorySize;
	private String[] columns;
	private String[] primaryKeys;
	private HashMap<String,ColumnInfo> columnMap;
	private String namespace;
	
	private TableInfo(){
	
	}
	
	public boolean isMemoryCacheEnabled() {
		return memoryCacheEnabled;
	}



	public boolean isDbCacheEnabled() {
		return dbCacheEnabled;
	}



	public String getClassName() {
		return className;
	}



	public String getTableName() {
		return tableName;
	}



	public int getMemorySize() {
		return memorySize;
	}



	public int getDbVersion() {
		return dbVersion;
	}


	
	public String[] getColumns() {
		return columns;
	}



	public String[] getPrimaryKeys() {
		return primaryKeys;
	}


	
	/**
	 * Returns null when the class had no fields, since the map is then never created, or when the
	 * name is unknown.
	 */
	public ColumnInfo getColumn(String name){
		return columnMap == null ? null : columnMap.get(name);
	}
	


	public int getMemoryMode() {
		return memoryMode;
	}


	
	public int getDbMode(){
		return dbMode;
	}
	
	static class Builder{
		private Class<?> entityClass;
		private int mode;
		private int capacity;
		private String namespace;
		
		public Builder(Class<?> clz) {
			entityClass  = clz;
		}
		
		
		public Builder setMode(int mode) {
			this.mode = mode;
			return this;
		}
		
		public Builder setCapacity(int capacity) {
			this.capacity = capacity;
			return this;
		}
		
		public Builder setNamespace(Class<?> clazz){
			this.namespace  = clazz.getName();
			return this;
		}
		
		
		
		/**
		 * Memory mode outside -2..1 becomes 0, so 3 gives 0 while -1 stays -1; a negative capacity
		 * gives a dbMode of 0.
		 */
		public TableInfo build(){
			TableInfo tableInfo = new TableInfo();
			// 内存模式只允许 -2 到 1，超出范围时使用 0
			if(mode < -2 || mode > 1){
				tableInfo.memoryMode = 0;
			}else{
				tableInfo.memoryMode = mode;
			}
			
			if(capacity < 0){
				tableInfo.dbMode = 0;
			}else{
				tableInfo.dbMode = capacity;
			}

			tableInfo.className = entityClass.getName();
			Table table = entityClass.getAnnotation(Table.class);
			if(table != null){
				tableInfo.tableName = table.name();
				tableInfo.memorySize = table.memorySize();
				tableInfo.dbVersion = table.dbVersion();
			}
			// Must run after the Table annotation is read, because loadColumns checks tableName.
			loadColumns(tableInfo,entityClass);
			// Database caching needs a table name and at least one non-ignored column, and memory
			// caching needs a capacity of exactly 2 or at least one primary key. A class with
			// neither throws CacheConfigException.
			tableInfo.dbCacheEnabled = tableInfo.tableName != null && tableInfo.columns != null;
			tableInfo.memoryCacheEnabled = capacity == 2 || tableInfo.primaryKeys != null;
			tableInfo.namespace = namespace;
			if(!tableInfo.dbCacheEnabled && !tableInfo.memoryCacheEnabled){
				throw new CacheConfigException("neither support memery cache nor support database cache");
			}
			return tableInfo;
		}
		
		/**
		 * Only fields with a Column annotation and a non-empty column name count. Ignored columns
		 * stay in columnMap for lookup but are left out of columns, so schema creation does not
		 * write them.
		 */
		private void loadColumns(TableInfo tableInfo, Class<?> clazz){
			List<Field> fields = ReflectUtils.getAllFields(clazz);
			if(ReflectUtils.collectionIsEmpty(fields)){
				return;
			}
			List<String> columns = new ArrayList<String>();
			PriorityQueue<String> primaryKeys  = new PriorityQueue<String>();
			tableInfo.columnMap = new HashMap<String,ColumnInfo>();
			for(Field field : fields){
				Column column = field.getAnnotation(Column.class);
				if(column == null){
					continue;
				}
				ColumnInfo columnInfo = new ColumnInfo(column,field.getName(),field.getType());
				
				String columnName = columnInfo.getColumnName();
				if(TextUtils.isEmpty(columnName)){
					continue;
				}
				tableInfo.columnMap.put(columnName,columnInfo);
				if(!columnInfo.isIgnored()){
					columns.add(columnName);
				}
				if(columnInfo.isPrimaryKey()){
					primaryKeys.add(columnName);
				}
			}
			// columns stays null without a table name, which keeps dbCacheEnabled false.
			if(!columns.isEmpty() && tableInfo.tableName != null){
				tableInfo.columns = columns.toArray(new String[0]);
			}
			if(!primaryKeys.isEmpty()){
				tableInfo.primaryKeys = primaryKeys.toArray(new String[0]);
			}
		}
	}
	
}

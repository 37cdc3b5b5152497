/*
 * Brings an SQLite database in line with the tables described by a DbConfig, using only the
 * TableInfo entries that have database caching enabled. createTables issues a create statement for
 * each such table. updateSchema compares the live table list with the config: it diffs known
 * tables column by column in updateTable, creates missing ones and drops tables the config no
 * longer lists. A table diff either appends columns with alter statements or rebuilds the table
 * through a temporary copy. Each statement is built here as a plain string and run through
 * DbUtils.execSql, and a false result stops the run at that step.
 */
package com.iflytek.a.database;

import android.database.sqlite.SQLiteDatabase;

import com.iflytek.cache.ColumnInfo;
import com.iflytek.cache.DbConfig;
import com.iflytek.cache.TableInfo;
import com.iflytek.dbcache.exception.DbException;
import com.iflytek.a.reflect.DbUtils;
import com.iflytek.a.reflect.ReflectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 升级表结构
 *
 */

public  final class SchemaUpdater {
	/**
	 * Returns false at the first failed create, and tables created before it stay in place; tables
	 * without database caching are skipped.
	 */
	public static boolean createTables(SQLiteDatabase sqLiteDatabase, DbConfig config) {
		for(TableInfo t : config.getTableInfos()){
			if(!t.isDbCacheEnabled()){
				continue;
			}
			if(!DbUtils.execSql(buildCreateSql(t,true), sqLiteDatabase)){
				return false;
			}
		}
		return true;
	}
	/**
	 * 更新表结构
	 */
    public static boolean updateSchema(SQLiteDatabase sqLiteDatabase, DbConfig config){
    	List<String> tableNames;
		try {
			// An error while reading the table list aborts the whole update before anything is
			// changed.
			tableNames = DbUtils.listTables(sqLiteDatabase);
		} catch (DbException e) {
			return false;
		}
    	for(TableInfo t : config.getTableInfos()){
    		if(!t.isDbCacheEnabled()){
    			continue;
    		}
    		String tableName = t.getTableName();
    		if(tableNames.contains(tableName)){
    			TableSchema tableSchema;
				try {
					tableSchema = DbUtils.readTableInfo(tableName, sqLiteDatabase);
				} catch (DbException e) {
					return false;
				}
    			if(!updateTable(sqLiteDatabase, tableSchema, t)){
    				return false;
    			}
    			// Removing each matched name leaves tableNames holding only tables the config does
    			// not describe, which the loop below drops.
    			tableNames.remove(tableName);
    		}else if(!DbUtils.execSql(buildCreateSql(t,true), sqLiteDatabase)){
    			return false;
    		}
    	}
    	// The result of each drop is not checked, so a failed drop does not make updateSchema
    	// return false.
    	for(String tableName : tableNames){
    		DbUtils.execSql(buildDropSql(tableName), sqLiteDatabase);
    	}
    	return true;
    }

	private static boolean updateTable(SQLiteDatabase sqLiteDatabase,
			TableSchema tableSchema, TableInfo tableInfo) {
		
		Map<String,String> tableFields = tableSchema.getColumnTypes();
		
		Set<String> fields = tableFields.keySet();
		List<String> tableColumns = new ArrayList<String>(Arrays.asList(tableInfo.getColumns()));
		List<String> needDropColumns = new ArrayList<String>();
		List<String> needModifyColumns = new ArrayList<String>();
		List<String> unModifyColumns = new ArrayList<String>();
		
		// Sorts each existing column into one of three groups: declared with the same type (kept),
		// declared with another type (retyped), or not declared and not an id column (dropped).
		// Matched names are removed from tableColumns, so whatever stays there afterwards is the
		// set of new columns to add.
		for(String field : fields){
			if(ReflectUtils.containsIgnoreCase(tableColumns, field)){
				tableColumns.remove(field);
				String ptype = tableFields.get(field);
				ColumnInfo columnInfo = tableInfo.getColumn(field);
				// Types compare ignoring case, so a stored "TEXT" matches a declared "text".
				if(!ptype.equalsIgnoreCase(columnInfo.getDataType())){
					needModifyColumns.add(field);
				}else{
					unModifyColumns.add(field);
				}
			}else if(!isIdColumn(field)){
				needDropColumns.add(field);
			}
		}
		
		if(needDropColumns.isEmpty() && needModifyColumns.isEmpty() && tableColumns.isEmpty()){
			return true;
		}
		// Only additions can be done in place with alter table add column; any dropped or retyped
		// column forces the rebuild below.
		if(needDropColumns.isEmpty() && needModifyColumns.isEmpty()){
			String[] addStatements = buildAddColumnSqls(tableColumns, tableInfo);
			for(String addStatement : addStatements){
				if(!DbUtils.execSql(addStatement, sqLiteDatabase)){
					return false;
				}
			}
		}else{
			String[] rebuildStatements = buildRebuildSqls(unModifyColumns, tableInfo);
			for(String rebuildStatement : rebuildStatements){
				// A null entry is the copy step when no column survived unchanged, so the rebuilt
				// table then starts empty.
				if(rebuildStatement != null && !DbUtils.execSql(rebuildStatement, sqLiteDatabase)){
					return false;
				}
			}
		}
		return true;
	
	}
	/**
	 * 在列表添加
	 */
	private static String[] buildAddColumnSqls(Collection<String> addColumns,TableInfo tableInfo){
		List<String> sqls = new ArrayList<String>();
		String table = tableInfo.getTableName();
		for(String column : addColumns){
			sqls.add(buildAddColumnSql(table, column, tableInfo.getColumn(column).getDataType()));
		}
		return sqls.toArray(new String[0]);
		
	}
	/**
	 * 修改结构
	 */
	private static String[] buildRebuildSqls(Collection<String> uneddColumns,TableInfo tableInfo){
		String tableName = tableInfo.getTableName();
		String[] sqls = new String[4];
		sqls[0] = buildRenameSql(tableName);
		sqls[1] = buildCreateSql(tableInfo);
		sqls[2] = buildCopySql(uneddColumns, tableName);
		sqls[3] = buildDropTempSql(tableName);
		return sqls;
	}
	private static String buildRenameSql(String tableName){
		return "alter table " + tableName + " rename to " + tempTableName(tableName);
	}
	private static String tempTableName(String tableName){
		return tableName + "_temp";
	}
	/**
	 * 创建表结构
	 */
	private static String buildCreateSql(TableInfo tableInfo){
		return buildCreateSql(tableInfo,true);
	}
	/**
	 * 拷贝数据
	 */
	private static String buildCopySql(Collection<String> uneddColumns,String tableName){
		if(!uneddColumns.isEmpty()){
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append(tableName).append("(");
			boolean continued = false;
			for(String column : uneddColumns){
				if(continued){
					sb.append(", ");
				}
				sb.append(column);
				continued = true;
			}
			sb.append(") ");
			sb.append("select ");
			continued = false;
			for(String column : uneddColumns){
				if(continued){
					sb.append(", ");
				}
				sb.append(column);
				continued = true;
			}
			sb.append(" from ").append(tempTableName(tableName));
			return sb.toString();
		}
		return null;
	}
	private static String buildDropTempSql(String tableName){
		return buildDropSql(tempTableName(tableName));
	}
	/**
	 *  创建表
	 */
	private static String buildCreateSql(TableInfo tableInfo,boolean includeId){
		String tableName = tableInfo.getTableName();
		String[] columns = tableInfo.getColumns();
		StringBuilder createSql = new StringBuilder("create table ").append(tableName).append(" (");
		if(includeId){
			createSql.append("id integer primary key autoincrement");
		}
		for(String c : columns){
			if(!isIdColumn(c)){
				createSql.append(", ").append(c).append(" ").append(tableInfo.getColumn(c).getDataType());
			}
			
		}
		createSql.append(")");
		return createSql.toString();
	}

	/**
	 * 是否是主建
	 */
	public static boolean isIdColumn(String columnName){
		return "_id".equalsIgnoreCase(columnName) || "id".equalsIgnoreCase(columnName);
	}
	/**
	 * 删除表
	 */
	private static String buildDropSql(String tableName){
		StringBuilder dropSql = new StringBuilder();
		dropSql.append("drop table if exists ").append(tableName);
		return dropSql.toString();
	}
	/**
	 * 添加列
	 */
	private static String buildAddColumnSql(String tableName,String column,String dataType){
		StringBuilder modifySql = new StringBuilder();
		modifySql.append("alter table ").append(tableName).append(" add column ")
			.append(column).append(" ").append(dataType);
		return modifySql.toString();
	}
	
}

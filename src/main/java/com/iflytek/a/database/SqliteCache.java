/*
 * Serves entity reads and writes against SQLite. Every write method hands its work to a
 * BatchWriter and returns a fixed value instead of a count. query first flushes that writer, then
 * reads rows through DbHelper and turns each row into a new entity by reflection. Each value is
 * fetched with the Cursor getter matching the field's type, then converted for boolean, char and
 * Date fields, with table and column names taken from the TableInfo that DbConfig keeps for the
 * entity class.
 */
package com.iflytek.a.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.iflytek.util.log.Logger;
import com.iflytek.cache.Condition;
import com.iflytek.cache.DbConfig;
import com.iflytek.cache.DbEntity;
import com.iflytek.cache.TableInfo;
import com.iflytek.a.reflect.DbUtils;
import com.iflytek.a.reflect.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SqliteCache  implements DbCache{
	private DbHelper helper;
	private BatchWriter executor;
	private DbConfig config;
	public SqliteCache(Context context,DbConfig config){
		this.helper = new DbHelper(context, config);
		this.executor = new BatchWriter(config,helper);
		this.config = config;
	}
	/**
	 * The writes are queued in BatchWriter, so the returned true or 0 does not report what reached
	 * the database.
	 */
	@Override
	public <T extends DbEntity> boolean insertAll(Collection<T> dbRecords) {
		executor.insertAll(dbRecords);
		return true;
	}

	@Override
	public <T extends DbEntity> int delete(Class<T> dbRecord, String... conditions) {
		executor.deleteRecords(dbRecord, conditions);
		return 0;
	}

	@Override
	public <T extends DbEntity> int update(Class<T> clz, ContentValues cv, String... conditions) {
		executor.updateRecords(clz, cv, conditions);
		return 0;
	}

	@Override
	public <T extends DbEntity> int insert(T entity,
			String... conditions) {
		executor.insertRecord(entity,conditions);
		return 0;
	}

	@Override
	public <T extends DbEntity> List<T> query(Class<T> clz, Condition condition) {
		String entityName = clz.getName();
		TableInfo tableInfo = config.getTableInfo(entityName);
		if(tableInfo == null || !tableInfo.isDbCacheEnabled()){
			return null;
		}
		// Flushing before reading makes queued inserts, updates and deletes visible to this query.
		executor.flush();
		
		
		SQLiteDatabase db = null;
		Cursor c = null;
		try{
			db = helper.getReadableDatabase();
			if(condition != null){
				String limit = condition.getLimit();
				String offset = condition.getOffset();
				String l = null;
				// SQLite's limit clause takes "offset,count": offset 20 with limit 10 gives
				// "20,10", offset 20 with no limit gives "20,2147483647" to reach all remaining
				// rows, and no offset passes the limit alone.
				if(offset == null){
					l = limit;
				}else{
					l = offset + "," + (limit == null ? String.valueOf(Integer.MAX_VALUE) : limit);
				}
				
				// The first where element is the selection string and the remaining elements are
				// its bound arguments.
				c = db.query(tableInfo.getTableName(), condition.getColumns(), DbUtils.firstElement(condition.getWhere()),
						DbUtils.dropFirstElement(condition.getWhere()), condition.getGroupBy(), null, condition.getOrderBy(), l);
			}else{
				c = db.query(tableInfo.getTableName(), null, null, null, null, null, null);
			}
			// An empty result returns null rather than an empty list.
			if(!c.moveToFirst()){
				return null;
			}
			List<T> records = new ArrayList<T>();
			do{
				T t = clz.newInstance();
				for(String column : tableInfo.getColumns()){
					// A column missing from the result set, or a field missing on the class, ends
					// the query with null; the missing column does so through the exception caught
					// below.
					int columnIndex = c.getColumnIndexOrThrow(column);
					Field field = ReflectUtils.findField(clz,tableInfo.getColumn(column).getFieldName());
					if(field == null){
						return null;
					}
					Class<?> filedType = field.getType();
					// 通过 Cursor 的 getXxx 方法按字段类型读取列值
					String methodName = DbUtils.getCursorMethodName(filedType);
					Method method = c.getClass().getMethod(methodName, int.class);
					Object value = method.invoke(c, columnIndex);
					field.setAccessible(true);
					// Booleans are stored as 0 or 1; any other stored value is passed to the field
					// unchanged.
					if(filedType == boolean.class || filedType == Boolean.class){
						String cv = String.valueOf(value);
						if("0".equals(cv)){
							value = false;
						}else if("1".equals(String.valueOf(value))){
							value = true;
						}
					}else if(filedType == char.class || filedType == Character.class){
						value = ((String)value).charAt(0);
					}else if(filedType == Date.class){
						// A date is stored as its milliseconds; an empty column stays null.
						value = c.isNull(columnIndex) ? null : new Date((Long)value);
					}
					field.set(t,value);
				}
				records.add(t);
			}while(c.moveToNext());
			return records;
		}catch(Exception e){
			// A reflection or database error is logged and the query returns null, while the
			// cursor is still closed in finally.
			Logger.error("SqliteDbCache", "Exception e: " + e.getLocalizedMessage());
		}finally{
			if(c != null){
				c.close();
			}
		}
		return null;
	}
	@Override
	public boolean clear() {
		executor.flush();
		return true;
	}
	
}

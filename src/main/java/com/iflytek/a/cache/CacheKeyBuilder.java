/*
 * Builds the string keys under which entities are cached, so that storing an entity and later
 * looking it up by a where clause reach the same entry. Both paths start from a class name and
 * append "_" plus each primary-key value, in the table's primary-key order. buildEntityKey reads
 * those values from the entity's fields by reflection, while buildArgsKey parses them from a where
 * string and its bound arguments. A null result means the request cannot be served from memory.
 */
package com.iflytek.a.cache;

import com.iflytek.cache.ColumnInfo;
import com.iflytek.cache.Condition;
import com.iflytek.cache.DbEntity;
import com.iflytek.cache.TableInfo;
import com.iflytek.a.reflect.ReflectUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

public class CacheKeyBuilder {

	/**
	 * Returns null when there is no table info or memory caching is off. A list-mode table (dbMode
	 * 2) without primary keys is keyed as a whole by its class name. Otherwise each key column's
	 * field is found through the superclasses and its value appended, so keys id and type holding
	 * 7 and "a" on class com.x.Msg give "com.x.Msg_7_a". A missing field or a failed read gives
	 * null.
	 */
	public <T extends DbEntity> String buildEntityKey(TableInfo info,T entity){
		if(info == null){
			return null;
		}
		
		if(!info.isMemoryCacheEnabled()){
			return null;
		}
		
		String[] primaryKeys = info.getPrimaryKeys();
		if(primaryKeys == null || primaryKeys.length == 0){
			if(info.getDbMode() == 2){
				return info.getClassName();
			}
			return null;
		}
		
		Class<?> clazz = entity.getClass();
		StringBuilder sb = new StringBuilder();
		sb.append(clazz.getName());
		try{
			for(String primaryKey : primaryKeys){
				sb.append('_');
				
				ColumnInfo column = info.getColumn(primaryKey);
				String fieldName = column.getFieldName();
				Field field = ReflectUtils.findField(clazz, fieldName);
				if(field == null){
					return null;
				}
				
				field.setAccessible(true);
				sb.append(field.get(entity));
			}
		}catch(IllegalAccessException e){
			return null;
		}catch(IllegalArgumentException e){
			return null;
		}
		
		return sb.toString();
	}
	
	/**
	 * A null condition counts as no arguments, so only a keyless list-mode table yields a key.
	 */
	public String buildWhereKey(TableInfo info,Condition condition){
		if(condition != null){
			return buildArgsKey(info, condition.getArgs());
		}else{
			return buildArgsKey(info, (String[]) null);
		}
	}
	
	public String buildArgsKey(TableInfo info,String[] args){
		if(info == null){
			return null;
		}
		
		if(!info.isMemoryCacheEnabled()){
			return null;
		}
		
		String[] primaryKeys = info.getPrimaryKeys();
		boolean primaryKeysEmpty = ReflectUtils.arrayIsEmpty(primaryKeys);
		boolean argsEmpty = ReflectUtils.arrayIsEmpty(args);
		
		if(primaryKeysEmpty && argsEmpty){
			if(info.getDbMode() == 2){
				return info.getClassName();
			}
			return null;
		}
		
		// Keys without arguments, or arguments without keys, cannot name a single cached entry.
		if(primaryKeysEmpty || argsEmpty){
			return null;
		}
		
		HashMap<String,String> whereArgs = parseWhereArgs(args);
		// The where clause must constrain exactly as many columns as there are primary keys, and
		// the loop below checks that they are the key columns.
		if(whereArgs == null || whereArgs.size() != primaryKeys.length){
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(info.getClassName());
		// Values are appended in primary-key order, not where-clause order, matching the order
		// buildEntityKey uses.
		for(String primaryKey : primaryKeys){
			if(!whereArgs.containsKey(primaryKey)){
				return null;
			}
			sb.append('_');
			sb.append(whereArgs.get(primaryKey));
		}
		return sb.toString();
	}
	
	// Parses "column = value and column = value" where a "?" value is taken from the following args
	private HashMap<String,String> parseWhereArgs(String[] args){
		HashMap<String,String> result = new HashMap<String,String>();
		String where = args[0].trim();
		int index;
		int size = 1;
		// Each pass consumes one "column = value" pair; index > 0 requires a non-empty column name
		// before "=".
		while((index = where.indexOf('=')) > 0){
			String column = where.substring(0, index).trim();
			where = where.substring(index+1).trim();
			if(where.length() == 0){
				return null;
			}
			String value;
			
			// A space after the value means more follows, which must begin with "and"; with no
			// space, this value is the last one.
			index = where.indexOf(' ');
			if(index > 0){
				value = where.substring(0, index).trim();
				where = where.substring(index+1).trim();
				if(where.length() <= 3){
					return null;
				}
				String relation = where.substring(0, 3);
				if(!relation.equalsIgnoreCase("and")){
					return null;
				}else{
					where = where.substring(4).trim();
				}
			}else{
				value = where;
			}
			
			// Each "?" takes the next argument in turn, starting at args[1] because args[0] is the
			// where string: "id = ? and type = 'x'" with args[1] "7" gives id "7" and type "'x'",
			// quotes kept.
			if(value.equals("?")){
				value = args[size];
				size++;
			}
			
			result.put(column, value);
		}
		
		return result;
	}
	
}

/*
 * Moves values between entity fields and SQLite: it copies a field into ContentValues by
 * reflection, picks the Cursor getter for a field type, splits a where string from its arguments,
 * and reads table names and column schemas. listTables and readTableInfo wrap failures in
 * DbException, while execSql and tableExists report them as false.
 */
package com.iflytek.a.reflect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.iflytek.a.database.TableSchema;
import com.iflytek.dbcache.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DbUtils {

    /**
     * Passes no comparison object, so the field is put whenever it can be read and has an
     * overload.
     */
    public static boolean copyFieldToValues(ContentValues values, Object father, String fieldName, String columnName){
		return putFieldToValues(values, father, fieldName, columnName, null);
	}
	
	/**
	 * Puts the field's value through the ContentValues.put overload for its declared type.
	 * Primitives are boxed first because the overloads take wrappers, char goes in as a String,
	 * a Date as its milliseconds, and a type with no overload
	 * returns false. With sonFather set, a value equal to the one in sonFather (both null
	 * included) is skipped, so only changed fields are put.
	 */
	private static boolean putFieldToValues(ContentValues values,Object father,String fieldName,String columnName,Object sonFather){
		Field field = ReflectUtils.findField(father.getClass(), fieldName);
		if(field == null){
			return false;
		}
		
		try{
			field.setAccessible(true);
			Object value = field.get(father);
			if(sonFather != null){
				Object sonValue = field.get(sonFather);
				if(value != null && value.equals(sonValue)){
					return false;
				}else if(value == null && sonValue == null){
					return false;
				}
			}
			
			Object[] args = new Object[]{columnName,value};
			Class<?> valueType = field.getType();
			// For a null char field, String.valueOf stores the text "null", not a null value.
			if(valueType == char.class){
				valueType = String.class;
				args[1] = String.valueOf(value);
			}else if(valueType == Date.class){
				valueType = Long.class;
				// A null Date stays null instead of throwing.
				args[1] = value == null ? null : ((Date) value).getTime();
			}else if(valueType.isPrimitive()){
				valueType = wrapperType(valueType);
			}
			// getDeclaredMethod needs the exact parameter type, so a field type with no matching
			// put overload, such as a List, throws NoSuchMethodException and the method returns
			// false.
			Method put = ContentValues.class.getDeclaredMethod("put", String.class,valueType);
			put.setAccessible(true);
			put.invoke(values, args);
			
			return true;
		}catch(NoSuchMethodException e){
			return false;
		}catch(IllegalAccessException e){
			return false;
		}catch(IllegalArgumentException e){
			return false;
		}catch(InvocationTargetException e){
			return false;
		}
	}
	
	/**
	 * Maps a primitive to its wrapper by type name; null or a non-primitive gives null.
	 */
	private static Class<?> wrapperType(Class<?> primitiveType){
		if(primitiveType == null || !primitiveType.isPrimitive()){
			return null;
		}		
		
		String type = primitiveType.getName();
		if("int".equals(type)){
			return Integer.class;
		}else if("short".equals(type)){
			return Short.class;
		}else if("long".equals(type)){
			return Long.class;
		}else if("float".equals(type)){
			return Float.class;
		}else if("double".equals(type)){
			return Double.class;
		}else if("boolean".equals(type)){
			return Boolean.class;
		}else if("char".equals(type)){
			return Character.class;
		}else{
			return null;
		}
	}
	
	/**
	 * Builds the Cursor getter name from the type name, capitalizing primitives: int gives getInt,
	 * String getString, long getLong. Names with no matching getter are remapped: boolean and
	 * Boolean read an int, char reads a String and Date a long, as putFieldToValues writes them,
	 * Integer maps to getInt, and byte[] to getBlob.
	 */
	public static String getCursorMethodName(Class<?> fieldType) {
		String typeName = fieldType.isPrimitive() ? ReflectUtils.capitalize(fieldType
				.getName()) : fieldType.getSimpleName();
		String methodName = "get" + typeName;
		if ("getBoolean".equals(methodName)) {
			methodName = "getInt";
		} else if ("getChar".equals(methodName)) {
			methodName = "getString";
		} else if ("getDate".equals(methodName)) {
			methodName = "getLong";
		} else if ("getInteger".equals(methodName)) {
			methodName = "getInt";
		} else if ("getbyte[]".equals(methodName)) {
			methodName = "getBlob";
		}
		return methodName;
	}

	/**
	 * Returns args[0], the where string in the args convention, or null for a null or empty array.
	 */
	public static String firstElement(String[] args) {
		if (ReflectUtils.arrayIsEmpty(args)) {
			return null;
		} else {
			if(args != null && args.length > 0){
				return args[0];
			}else{
				return null;
			}
		}
	}

	/**
	 * Returns the arguments after the where string as a new array; an array of length 0 or 1 gives
	 * null, not an empty array.
	 */
	public static String[] dropFirstElement(String[] args) {
		if (ReflectUtils.arrayIsEmpty(args)) {
			return null;
		} else {
			if(args != null && args.length > 1){
				String[] newArgs = new String[args.length-1];
				System.arraycopy(args, 1, newArgs, 0, args.length-1);
				return newArgs;
			}else{
				return null;
			}
		}
	}
	
    /**
     * Returns true only when a non-empty statement ran without throwing; any exception is
     * swallowed and reported as false.
     */
    public static boolean execSql(String sql, SQLiteDatabase db) {
        try {
            if(!TextUtils.isEmpty(sql)){
                db.execSQL(sql);
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Names are compared ignoring case, and any failure while listing tables, including
     * DbException, yields false.
     */
    public static boolean tableExists(String fullTableName, SQLiteDatabase db) {
        try {
        	List<String> tableList = listTables(db);
            return ReflectUtils.containsIgnoreCase(tableList, fullTableName);
        } catch (Exception e) {}
        return false;
    }

    /**
     * Collects the tbl_name of each table row in sqlite_master, skipping repeats, and closes the
     * cursor even on failure, rethrowing errors as DbException with the original message.
     */
    public static List<String> listTables(SQLiteDatabase db){
        List<String> tableList = new ArrayList<String>();
        Cursor c = null;
        try {
            c = db.rawQuery("select * from sqlite_master where type = ?", new String[]{"table"});
            if(c.moveToFirst()){
                do{
                    String tableName = c.getString(c.getColumnIndexOrThrow("tbl_name"));
                    if(!tableList.contains(tableName)){
                        tableList.add(tableName);
                    }
                }while(c.moveToNext());
            }
        } catch (Exception e) {
        	throw new DbException(e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return tableList;
    }

    public static TableSchema readTableInfo(String tableName , SQLiteDatabase db){
        if(!tableExists(tableName, db)){
        	throw new DbException("Table doesn't exist when executing " + tableName);
        }
        TableSchema tableSchema = new TableSchema();
        tableSchema.setTableName(tableName);
        // The table name is joined into the statement text rather than bound as an argument.
        String sql = "pragma table_info(" + tableName + ")";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if(c.moveToFirst()){
                do{
                    String columnName = c.getString(c.getColumnIndexOrThrow("name"));
                    String columnType = c.getString(c.getColumnIndexOrThrow("type"));
                    tableSchema.addColumn(columnName, columnType);
                }while(c.moveToNext());
            }
        } catch (Exception e) {
        	throw new DbException(e.getMessage());
        } finally {
            if(c!=null) c.close();
        }
        return tableSchema;
    }
}

/*
 * Built from a field's Column annotation and Java type, and immutable afterwards. The column name
 * and the primary-key and ignore flags are copied from the annotation once, at construction.
 */
package com.iflytek.cache;

import com.iflytek.dbcache.annotation.Column;

/**
 * A column of an entity's table: its name, the field that holds it and its SQLite type.
 */
public class ColumnInfo {
    private final String columnName;
    private final String fieldName;
    private final String dataType;
    private final boolean primaryKey;
    private final boolean ignored;

    public ColumnInfo(Column column, String fieldName, Class<?> fieldType) {
        this.columnName = column.name();
        this.fieldName = fieldName;
        this.primaryKey = column.primaryKey();
        this.ignored = column.ignore();
        this.dataType = dataType(fieldType);
    }

    /** integer for whole numbers, booleans and dates, real for floats, blob for bytes, else text. */
    private static String dataType(Class<?> type) {
        // Primitive and boxed forms map alike, so an int field and an Integer field get the same
        // column type. java.util.Date maps to integer along with the whole-number and boolean
        // types.
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || type == java.util.Date.class) {
            return "integer";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "real";
        }
        if (type == byte[].class) {
            return "blob";
        }
        // Anything not listed, such as String, char, enums or nested objects, falls through to
        // text.
        return "text";
    }

    public String getColumnName() {
        return columnName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isIgnored() {
        return ignored;
    }
}

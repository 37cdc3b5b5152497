/*
 * Mutable description of one existing table, filled one column at a time. The LinkedHashMap keeps
 * columns in the order they were added, and adding a name again replaces its type instead of
 * adding a column.
 */
package com.iflytek.a.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The columns a table has in the database, with their declared types.
 */
public class TableSchema {
    private String tableName;
    private final Map<String, String> columnTypes = new LinkedHashMap<>();

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumn(String name, String type) {
        columnTypes.put(name, type);
    }

    public Map<String, String> getColumnTypes() {
        return columnTypes;
    }
}

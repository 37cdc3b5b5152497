/*
 * Builder-style query description. The where array is fixed at construction, and each setter
 * returns this so calls chain, for example new Condition("age > ?",
 * "18").setOrderBy("age").setLimit("10"). Parts never set stay null, and a constructor call with
 * no arguments gives an empty where array.
 */
package com.iflytek.cache;

/**
 * A query: where[0] is the selection, the rest its arguments ("name = ?", "zhang san"); the other
 * parts are those of SQLiteDatabase.query, null when not set.
 */
public class Condition {
    private final String[] where;
    private String[] columns;
    private String groupBy;
    private String orderBy;
    private String limit;
    private String offset;

    public Condition(String... where) {
        // The varargs array is kept as passed, not copied, so later changes to an array the caller
        // passed show up here.
        this.where = where;
    }

    public String[] getWhere() {
        return where;
    }

    public String[] getArgs() {
        return where;
    }

    public String[] getColumns() {
        return columns;
    }

    public Condition setColumns(String... columns) {
        this.columns = columns;
        return this;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public Condition setGroupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public Condition setOrderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String getLimit() {
        return limit;
    }

    public Condition setLimit(String limit) {
        this.limit = limit;
        return this;
    }

    public String getOffset() {
        return offset;
    }

    public Condition setOffset(String offset) {
        this.offset = offset;
        return this;
    }
}

package com.iflytek.a.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.iflytek.a.reflect.DbUtils;
import com.iflytek.a.reflect.ReflectUtils;
import com.iflytek.cache.DbConfig;
import com.iflytek.cache.DbEntity;
import com.iflytek.cache.TableInfo;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * The pending writes it will flush queue. Currently, it automatically flush buffered writes to database when sizes of
 * queue reach some flush size or time scale larger than some flush interval. It support the follow operations:
 * <ul>
 * <li>{@link #insertRecord(DbEntity, String...)}<li>
 * <li>{@link #insertAll(Collection)}<li>
 * <li>{@link #deleteRecords(Class, String...)}<li>
 * <li>{@link #updateRecords(Class, ContentValues, String...)}<li>
 * </ul>
 * 
 */
public class BatchWriter {
    /**
     * Starts at 0, so the first flushIfDue call normally flushes at once. It changes only after a
     * flush succeeds.
     */
    private long lastFlushTime;
    private DbConfig config;
    /**
     * Kept in enqueue order and replayed in that order. The LinkedList is not synchronized, so
     * concurrent callers need outside locking.
     */
    private List<Operation> pendingOps;
    private DbHelper dbHelper;

    public BatchWriter(DbConfig config, DbHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.config = config;
        pendingOps = new LinkedList<BatchWriter.Operation>();
    }

    /**
     * Asynchronously insert all records to database. If set a non-positive value means insert immediately.
     */
    public void insertAll(Collection<? extends DbEntity> models) {
        if (ReflectUtils.collectionIsEmpty(models)) {
            return;
        }
        InsertOp op = new InsertOp();
        // Type 2 tells applyPending to treat models as a Collection and insert each element.
        op.type = 2;
        op.models = models;
        pendingOps.add(op);
        flushIfDue();
    }

    /**
     * Asynchronously delete records that satisfy give condition. If set a non-positive value means flush immediately.
     * 
     * @param clazz the record class
     * @param whereConditions "sql where" style condition
     */
    public void deleteRecords(Class<?> clazz, String... whereConditions) {
        DeleteOp op = new DeleteOp();
        op.type = 4;
        op.modelClass = clazz;
        op.whereArgs = whereConditions;
        pendingOps.add(op);
        flushIfDue();
    }

    /**
     * Asynchronously update records that satisfy the give condition. If set a non-positive value means flush
     * immediately.
     * 
     * @param clazz the record class
     * @param values the column value assignments
     * @param whereConditions "sql where" style condition
     */
    public void updateRecords(Class<?> clazz, ContentValues values, String... whereConditions) {
        // Empty values are dropped here because SQLiteDatabase.update rejects an empty
        // ContentValues.
        if (values == null || values.size() == 0) {
            return;
        }
        UpdateOp op = new UpdateOp();
        op.type = 3;
        op.modelClass = clazz;
        op.values = values;
        op.whereArgs = whereConditions;
        pendingOps.add(op);
        flushIfDue();
    }

    /**
     * Asynchronously update the records that satisfy the given condition with the column values of the model.
     * 
     * @param model model whose values are written
     * @param whereConditions "sql where" style condition
     */
    public void insertRecord(DbEntity model, String... whereConditions) {
        // Despite the name, this queues an update (type 3) of the rows matching whereConditions,
        // not an insert.
        if (model == null) {
            return;
        }
        Class<?> clazz = model.getClass();
        String name = clazz.getName();
        TableInfo tableInfo = config.getTableInfo(name);
        // Models with no TableInfo, or with caching disabled, are dropped without queuing
        // anything.
        if (tableInfo == null || !tableInfo.isDbCacheEnabled()) {
            return;
        }

        ContentValues values = new ContentValues();
        for (String column : tableInfo.getColumns()) {
            // The id column is never copied, so the update cannot rewrite primary keys.
            if (SchemaUpdater.isIdColumn(column)) {
                continue;
            }
            String fieldName = tableInfo.getColumn(column).getFieldName();
            boolean success = DbUtils.copyFieldToValues(values, model, fieldName, column);
            // If any field fails to copy, the whole record is dropped rather than written
            // partially.
            if (!success) {
                return;
            }
        }
        UpdateOp op = new UpdateOp();
        op.type = 3;
        op.modelClass = clazz;
        op.values = values;
        op.whereArgs = whereConditions;
        pendingOps.add(op);
        flushIfDue();
    }

    private void flushIfDue() {
        long now = System.currentTimeMillis();
        // A non-positive interval makes this true on every call, so each operation is flushed
        // immediately. Example: interval 5000, last flush 10000, now 14000 gives 4000, so it is
        // not due by time yet.
        if (now - lastFlushTime >= config.getFlushIntervalMillis()) {
            flush();
            return;
        }
        // This is checked only when the interval has not elapsed. Either condition alone triggers
        // a flush.
        if (pendingOps.size() >= config.getMaxPendingOps()) {
            flush();
        }
    }

    /**
     * Do flush queued database write operations.
     */
    public void flush() {
        // An empty queue leaves lastFlushTime unchanged.
        if (pendingOps.isEmpty()) {
            return;
        }
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            // If the database cannot be opened, the operations stay queued and are retried on the
            // next flush.
            return;
        }
        // The queue is cleared only after a committed batch. On failure everything is kept and
        // replayed. Because lastFlushTime is not updated, every later enqueue retries the flush.
        boolean success = applyPending(db);
        if (success) {
            pendingOps.clear();
            lastFlushTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs the whole queue in one transaction, so a thrown exception rolls back every operation in
     * the batch. Failures reported only by return values (insertRow false, updateRows or
     * deleteRows -1) are ignored and do not roll back.
     */
    private boolean applyPending(SQLiteDatabase db) {
        boolean success = true;
        try {
            db.beginTransaction();
            // Reused for every row. insertRow clears it before filling it.
            ContentValues valuesCache = new ContentValues();
            for (Operation operation : pendingOps) {
                int opCode = operation.type;
                switch (opCode) {
                case 1:
                    insertRow((DbEntity) ((InsertOp) operation).models, valuesCache, db, config);
                    break;
                case 2:
                    for (Object model : (Collection<?>) ((InsertOp) operation).models) {
                        insertRow((DbEntity) model, valuesCache, db, config);
                    }
                    break;
                case 3:
                    UpdateOp updateOp = (UpdateOp) operation;
                    updateRows(updateOp.modelClass, updateOp.values, updateOp.whereArgs, db, config);
                    break;
                case 4:
                    DeleteOp deleteOp = (DeleteOp) operation;
                    deleteRows(deleteOp.modelClass, deleteOp.whereArgs, db, config);
                    break;
                }
            }
            // Must stay the last statement in the try, so that any exception skips it and
            // endTransaction rolls back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * type must match the subclass, because applyPending casts by it: 1 and 2 InsertOp, 3
     * UpdateOp, 4 DeleteOp. Unknown codes are skipped.
     */
    private class Operation {
        /**
         * Operation code: 1 insert one, 2 insert a collection, 3 update, 4 delete
         */
        public int type;
    }

    private class UpdateOp extends Operation {
        public ContentValues values;
        public String[] whereArgs;
        public Class<?> modelClass;
    }

    private class DeleteOp extends Operation {
        public String[] whereArgs;
        public Class<?> modelClass;
    }

    private class InsertOp extends Operation {
        public Object models;
    }

    /**
     * Update records
     * 
     * @param clazz model class
     * @param values update content
     * @param whereConditions update conditions
     * @param db instance of {@link SQLiteDatabase}.
     * @return how many records have been updated
     */
    private static int updateRows(Class<?> clazz, ContentValues values, String[] whereConditions, SQLiteDatabase db,
            DbConfig config) {
        // Returns -1 when the class has no enabled table or the update throws. Otherwise it
        // returns the matched row count, which may be 0.
        String name = clazz.getName();
        TableInfo tableInfo = config.getTableInfo(name);
        if (tableInfo == null || !tableInfo.isDbCacheEnabled()) {
            return -1;
        }
        try {
            int n = db.update(tableInfo.getTableName(), values, DbUtils.firstElement(whereConditions),
                    DbUtils.dropFirstElement(whereConditions));
            return n;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Delete records
     * 
     * @param clazz model class
     * @param whereConditions delete conditions
     * @param db instance of {@link SQLiteDatabase}.
     * @return how many records have been deleted
     */
    private static int deleteRows(Class<?> clazz, String[] whereConditions, SQLiteDatabase db, DbConfig config) {
        String name = clazz.getName();
        TableInfo tableInfo = config.getTableInfo(name);
        if (tableInfo == null || !tableInfo.isDbCacheEnabled()) {
            return -1;
        }
        try {
            int affectedRows = db.delete(tableInfo.getTableName(), DbUtils.firstElement(whereConditions), DbUtils
                    .dropFirstElement(whereConditions));
            return affectedRows;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Insert a record, or update it when it already has an id
     * 
     * @param model the record to insert
     * @param valuesCache content values cache
     * @param db instance of {@link SQLiteDatabase}.
     * @return true on success
     */
    private static boolean insertRow(DbEntity model, ContentValues valuesCache, SQLiteDatabase db, DbConfig config) {
        Class<?> clazz = model.getClass();
        String name = clazz.getName();
        TableInfo tableInfo = config.getTableInfo(name);
        if (tableInfo == null || !tableInfo.isDbCacheEnabled()) {
            return false;
        }
        valuesCache.clear();
        boolean hasId = false;
        // Only a positive id counts as an existing row. An id of 0 or below is inserted as a new
        // row.
        final long modelId = model.getId();
        hasId = modelId > 0;

        for (String column : tableInfo.getColumns()) {
            // ignore id here
            if (SchemaUpdater.isIdColumn(column)) {
                continue;
            }
            String fieldName = tableInfo.getColumn(column).getFieldName();

            boolean success = DbUtils.copyFieldToValues(valuesCache, model, fieldName, column);
            if (!success)
                return false;
        }
        String tableName = tableInfo.getTableName();
        if (hasId) {
            // The update is matched by id only. If no row has that id, this returns false and
            // nothing is inserted.
            String[] whereConditions = new String[] { "id = " + modelId };
            int affectedRows = updateRows(clazz, valuesCache, whereConditions, db, config);
            return affectedRows > 0;
        } else {
            long id = db.insert(tableName, null, valuesCache);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing.
            if (id >= 0) {
                int count = countRows(db, tableName, null);
                int resident = tableInfo.getMemorySize();
                // Trims only after a successful insert. Example: memory size 100, count 101, so
                // trimRows runs.
                if (count > resident) {
                    trimRows(db, tableName, tableInfo.getDbVersion());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Deletes the rows with the lowest ids.
     * 
     * @return how many rows have been deleted, -1 on failure
     */
    private static int trimRows(SQLiteDatabase db, String tableName, int toBeDeleted) {
        // A non-positive count returns -1 without touching the table.
        if (toBeDeleted <= 0)
            return -1;
        StringBuilder builder = new StringBuilder();
        // Collects the lowest ids first, then deletes them by list. Example: limit 3 with ids 4,
        // 7, 9 gives "delete from t where id in (4,7,9)".
        builder.append("select id from ");
        builder.append(tableName);
        builder.append(" order by id asc");
        builder.append(" limit 0,");
        builder.append(toBeDeleted);
        String sql = builder.toString();
        builder.delete(0, builder.length());
        builder.append("delete from ");
        builder.append(tableName);
        builder.append(" where id in ");
        builder.append("(");
        Cursor cursor = null;
        int deletedRows = 0;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("id");
                do {
                    builder.append(cursor.getLong(index));
                    builder.append(",");
                    ++deletedRows;
                } while (cursor.moveToNext());
                // Drops the trailing comma left by the loop.
                builder.delete(builder.length() - 1, builder.length());
                builder.append(")");
            } else {
                // No rows means no delete is issued, since an empty "in ()" list is not valid SQL.
                return 0;
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        sql = builder.toString();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            return -1;
        }
        return deletedRows;
    }

    /**
     * With null conditions, count(1) counts every row in the table.
     */
    private static int countRows(SQLiteDatabase db, String tableName, String[] whereConditions) {
        return queryValue(db, tableName, new String[] { "count(1)" }, whereConditions, int.class);
    }

    /**
     * Reads column 0 of the first row through the Cursor getter named for clazz. Returns null when
     * there is no row or on any failure.
     */
    private static <T> T queryValue(SQLiteDatabase db, String tableName, String[] columns, String[] conditions,
            Class<T> clazz) {
        Cursor cursor = null;
        T v = null;
        try {
            cursor = db.query(tableName, columns, DbUtils.firstElement(conditions), DbUtils
                    .dropFirstElement(conditions), null, null, null);
            if (cursor.moveToFirst()) {

                // GET id or count column
                // eg. SELECT count(*) FROM user
                // eg. SELECT id FROM user
                String getterName = DbUtils.getCursorMethodName(clazz);
                Method method = cursor.getClass().getMethod(getterName, int.class);
                @SuppressWarnings("unchecked")
                T t = (T) method.invoke(cursor, 0);
                v = t;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return v;
    }
}

/*
 * Manages the SQLite file Xpush.db at schema version 1, holding one table, t_cachedmsg, of cached
 * push messages. init must run before getInstance, which otherwise returns null. The helper and
 * one shared SQLiteDatabase connection live in static fields. insertList, deleteRows and queryList
 * each go through openDatabase, which reopens the connection if it was closed. queryList rebuilds
 * entities by passing each column to setFieldValue according to its SQLite type, and insertList
 * writes entities through toContentValues.
 */
package com.iflytek.pushclient.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.pushclient.database.entity.MessageRecordWriter;
import com.iflytek.pushclient.util.PushLog;

import java.util.ArrayList;
import java.util.List;

public class PushDatabase extends SQLiteOpenHelper {
	private static PushDatabase instance;// SQLiteHelper实例
	private static SQLiteDatabase sharedDatabase;// SQLiteDatabase实例

	/**
	 * 数据库构造方法
	 * 
	 * @param context
	 * @param factory
	 * @param version
	 */
	private PushDatabase(Context context, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, "Xpush.db", factory, version);
		// Opening here makes SQLiteOpenHelper run onCreate or onUpgrade on first use, and sets the
		// shared connection before init checks it.
		sharedDatabase = getReadableDatabase();
	}

	/**
	 * 私有构造方法，避免直接调用
	 * 
	 * @param context
	 */
	private PushDatabase(Context context) {
		// Fixed at version 1; raising it makes onUpgrade drop and rebuild the message table.
		this(context, 1);
	}

	/**
	 * 私有构造方法，避免直接调用
	 * 
	 * @param context
	 * @param version
	 */
	private PushDatabase(Context context, int version) {
		this(context, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/**
	 * 单例方法，获取数据库操作类对象
	 * 
	 * @return PushDatabase
	 */
	public static PushDatabase getInstance() {
		return instance;
	}

	/**
	 * 数据库初始化方法
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		// Each call builds a new helper and replaces the previous one. The constructor has already
		// opened sharedDatabase, so the check only reopens it if that handle was closed.
		instance = new PushDatabase(context);
		if (!sharedDatabase.isOpen()) {
			sharedDatabase = instance.getReadableDatabase();
		}
	}

	private void createTables(SQLiteDatabase db) {
		// 创建缓存消息表
		StringBuffer sqlBuff_cached = new StringBuffer();
		sqlBuff_cached.append("create table if not exists t_cachedmsg(");
		sqlBuff_cached.append("[_id] integer PRIMARY KEY ASC AUTOINCREMENT UNIQUE NOT NULL");
		// msgId is unique, so inserting a message whose msgId is already stored fails for that
		// row, and insertList does not count it.
		sqlBuff_cached.append(",[msgId] text UNIQUE");
		sqlBuff_cached.append(",[appId] text");
		sqlBuff_cached.append(",[msgType] text");
		sqlBuff_cached.append(",[title] text");
		sqlBuff_cached.append(",[content] text");
		sqlBuff_cached.append(",[icon] text");
		sqlBuff_cached.append(",[action] text");
		sqlBuff_cached.append(",[expireTime] integer");
		sqlBuff_cached.append(",[nofityShowTime] integer");
		sqlBuff_cached.append(",[sid] text");
		sqlBuff_cached.append(",[notificationBuilderId] integer");
		sqlBuff_cached.append(",[customAction] text");
		sqlBuff_cached.append(",[extraContent] text");
		sqlBuff_cached.append(",[recvTime] bigint);");

		db.execSQL(sqlBuff_cached.toString());
	}

	private SQLiteDatabase openDatabase() {
		// 确保db可操作
		if (!sharedDatabase.isOpen()) {
			sharedDatabase = getReadableDatabase();
		}
		return sharedDatabase;
	}

	/**
	 * 批量插入
	 * 
	 * @param tableName
	 *            表名
	 * @param list
	 *            实体对象列表
	 * @return 插入成功的条数，等于列表大小时表示全部插入成功；列表为空或数据库不可用时返回-1
	 */
	public <T extends MessageRecordWriter> long insertList(String tableName, List<T> list) {
		if (list == null || list.size() == 0) {
			return -1;
		}
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			PushLog.logError("XPushDatabase", "insert | database not exist, will create a new one.");
			getReadableDatabase();
			return -1;
		} else {
			// Counts only rows for which insert did not return -1; for example, three messages
			// where one repeats a stored msgId give 2.
			long insertCount = 0;
			for (T t : list) {
				if (-1 != db.insert(tableName, null, t.toContentValues())) {
					insertCount++;
				}
			}
			return insertCount;
		}
	}

	/**
	 * 从数据库中删除数据
	 */
	public long deleteRows(String tableName, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			PushLog.logError("XPushDatabase", "delete | database not exist, will create a new one.");
			getReadableDatabase();
			return -1;
		} else {
			// Returns the number of rows deleted; with a null whereClause, every row in the table
			// is removed.
			return db.delete(tableName, whereClause, whereArgs);
		}
	}

	/**
	 * 查询
	 * 
	 * @param table
	 *            查询表
	 * @param columns
	 *            返回数据列
	 * @param selection
	 *            查询条件
	 * @param selectionArgs
	 *            条件参数
	 * @param groupBy
	 *            分组
	 * @param having
	 *            过滤条件
	 * @param orderBy
	 *            排序
	 * @param entityClazz
	 *            实体类名
	 * @return 查询结果
	 */
	@SuppressLint("NewApi")
	public <T extends MessageRecordWriter> List<T> queryList(String table, String columns[], String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, Class<T> entityClazz) {
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			PushLog.logError("XPushDatabase", "query | database not exist, will create a new one.");
			getReadableDatabase();
			return null;
		} else {
			if (entityClazz == null) {
				PushLog.logError("XPushDatabase", "query | entity Class is null.");
				return null;
			}
			List<T> list = new ArrayList<T>();
			// Each returned column name is passed to setFieldValue as the field name.
			Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			while (cursor.moveToNext()) {
				T t = null;
				try {
					// entityClazz needs an accessible no-argument constructor.
					t = entityClazz.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				String[] columnNames = cursor.getColumnNames();
				for (int i = 0; i < columnNames.length; i++) {
					int index = cursor.getColumnIndex(columnNames[i]);
					// getType needs API 11, hence the NewApi suppression. NULL columns fall to the
					// default branch and are left unset on the entity.
					int type = cursor.getType(index);
					switch (type) {
					case Cursor.FIELD_TYPE_INTEGER:
						long longValue = cursor.getLong(index);
						t.setFieldValue(columnNames[i], longValue);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						double doubleValue = cursor.getDouble(index);
						t.setFieldValue(columnNames[i], doubleValue);
						break;
					case Cursor.FIELD_TYPE_STRING:
						String stringValue = cursor.getString(index);
						t.setFieldValue(columnNames[i], stringValue);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						byte[] bytesValue = cursor.getBlob(index);
						t.setFieldValue(columnNames[i], bytesValue);
						break;
					default:
						break;
					}
				}
				list.add(t);
			}
			cursor.close();
			// An empty result yields null rather than an empty list, so callers must null-check.
			return list.size() != 0 ? list : null;
		}
	}

	/**
	 * 数据库版本变化时删除并重建缓存消息表
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		PushLog.logWarn("XPushDatabase", "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Dropping the table discards every cached message; nothing is migrated across versions.
		if (newVersion != oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS t_cachedmsg");

			createTables(db);
		}
	}

	@Override
	public void close() {
		// Closes only the shared connection; the next insertList, deleteRows or queryList reopens
		// it through openDatabase.
		sharedDatabase.close();
	}

}

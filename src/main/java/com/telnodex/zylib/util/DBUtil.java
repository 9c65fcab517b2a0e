/*
 * Wraps one SQLiteDatabase handle and runs SQL strings that callers build. shareUtil returns the
 * most recently constructed instance, and pDB stays null until initDB stores a handle. The write
 * methods call execSQL and log any SQLException instead of throwing it. isTableExist and
 * isDataExsit return true when a row's first column is a count above zero, and false when pDB is
 * null or the query fails.
 */
package com.telnodex.zylib.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 描述:数据库操作类 处理增删改查基础方法
 *
 */
public class DBUtil {
	private Context _activity = null;
	private SQLiteDatabase pDB = null;
	private static DBUtil s_share = null;
	
	public DBUtil(Context activity){
		_activity = activity;
		s_share = this;
	}
	
	public static DBUtil shareUtil(){
		return s_share;
	}
	public void initDB(String path,SQLiteDatabase db){
		// Only the handle is stored; closing it elsewhere ends every query made here.
		pDB = db;
	}


	/**
	 * 
	 * @param tablename 表名
	 * @return
	 */
	public boolean isTableExist(String tablename) {
		boolean flag = false;
		if (null != pDB) {
			// tablename is spliced directly between quotes into the sqlite_master lookup.
			String sql = "select count(type) from sqlite_master where type ='table' and name ='" + tablename + "';";
			Cursor cursor = null;
			try {
				cursor = pDB.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					int cnt = cursor.getInt(0);
					if (cnt > 0) {
						flag = true;
					}
				}
				cursor.close();
			} catch (SQLException e) {
				return false;
			}
		}

		return flag;
	}
	/**
	 * 继续表的创建，SQL语句需要以;结束
	 * @param sql
	 */
	public void createTable(String tablename,String sql) {
		// Existence is checked first, so a CREATE statement without IF NOT EXISTS does not fail on
		// later launches.
		if (!isTableExist(tablename)) {
			try {
				pDB.execSQL(sql);
			} catch (SQLException e) {
				Log.d("DBUtil","创建表失败，错误原因:" + e);
			}
		}
	}

	/**
	 * 删除表
	 * @param sql
	 */
	public void deleteTable(String tablename,String sql) {
		// The sql runs only when tablename exists, and the sql text alone decides what is dropped.
		if (isTableExist(tablename)) {
			try {
				pDB.execSQL(sql);
			} catch (SQLException e) {
				Log.d("DBUtil","删除表失败，错误码:%d ，错误原因:" + e);
			}
		}
	}
	/**
	 * 继续插入数据的创建
	 * @param sql
	 */
	public void insertData(String sql) {
		try {
			pDB.execSQL(sql);
		} catch (SQLException e) {
			Log.d("DBUtil","插入记录失败，错误码:%d ，错误原因:" + e);
		}
	}
	
	/**
	 * 继续删除的创建
	 * @param sql
	 */
	public void deleteData(String sql) {
		try {
			pDB.execSQL(sql);
		} catch (SQLException e) {
			Log.d("DBUtil","删除数据失败，错误码:%d ，错误原因:" + e);
		}
	}
	/**
	 * 继续更新的创建
	 * @param sql
	 */
	public void updateData(String sql) {
		try {
			pDB.execSQL(sql);
		} catch (SQLException e) {
			Log.d("DBUtil","修改数据失败，错误码:%d ，错误原因:" + e);
		}
	}
	public Cursor selectData(String tablename){
		// Returns all columns with no filter or ordering, and the caller must close the cursor.
		return pDB.query(tablename, null,null,null, null,null,null );
	}
	public boolean isDataExsit(String sql){
		boolean flag = false;
		if (null != pDB) {
			Cursor cursor = null;
			try {
				cursor = pDB.rawQuery(sql, null);
				// Expects a count query such as select count(1), and any row whose first column is
				// above zero makes the result true.
				while (cursor.moveToNext()) {
					int cnt = cursor.getInt(0);
					if (cnt > 0) {
						flag = true;
					}
				}
				cursor.close();
			} catch (SQLException e) {
				return false;
			}
		}
		return flag;
	}
}

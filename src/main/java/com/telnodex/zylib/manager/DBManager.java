/*
 * Records per-day ad counters in the statisticsv2 table and exports them as JSON. Constructing it
 * creates a DBUtil and registers both as shared instances. openDB must then give DBUtil a database
 * before any other call, since every query goes through DBUtil.shareUtil(). updateStatistics bumps
 * one counter on the row for a zyno, date and type, inserting that row with the counter at 1 when
 * absent. loadStatistics remembers the last row id it read, and deleteStatisticsData removes rows
 * up to that id, so rows added after the read survive the delete.
 */
package com.telnodex.zylib.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnodex.zylib.util.DBUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBManager {
	private Context _activity = null;
	private static DBManager s_share = null;
	/**
	 * Stays 0 until loadStatistics reads a row; AUTOINCREMENT ids start at 1, so deleting with 0
	 * removes nothing.
	 */
	private int deleteID = 0;
	
	public DBManager(Context activity){
		_activity = activity;
		s_share = this;
		new DBUtil(activity);
	}
	public static DBManager shareManager(){
		return s_share;
	}
	public void openDB(String path,SQLiteDatabase db){
		DBUtil.shareUtil().initDB(path, db);
	}
	public void createStatisticsTable(){
		String sql = "CREATE TABLE IF NOT EXISTS statisticsv2 (id INTEGER PRIMARY KEY AUTOINCREMENT, pushZyno varchar(100) not null, iconShow int,iconClick int,imgShow int,imgClick int, date date not null,type int);";
		DBUtil.shareUtil().createTable("statisticsv2", sql);
	}
	/**
	 * key is spliced in as a column name and is expected to be iconShow, iconClick, imgShow or
	 * imgClick. For example, the first imgClick call for a zyno, date and type inserts a row with
	 * imgClick 1 and the other counters 0, and a second call updates it to 2.
	 */
	public void updateStatistics(String key,String no,String date,int type){
		String sqlChat = "select count(1) from statisticsv2 where pushZyno = '" + escape(no)
				+ "' and date = '" + escape(date) + "' and type = '" + type +"'";
		boolean isDataExist = DBUtil.shareUtil().isDataExsit(sqlChat);
		if (isDataExist) {
			String sqlUpdate = "update statisticsv2 set " + key + "=" + key + "+1" + " where pushZyno = '"
					+ escape(no) + "' and date = '" + escape(date) + "' and type = '" + type + "'";
			DBUtil.shareUtil().updateData(sqlUpdate);
		} else {
			String sqlInsert = "insert into statisticsv2 (id,pushZyno,iconShow,iconClick,imgShow,imgClick,date,type) values (null,'" + escape(no) + "','"
					+ ("iconShow".equals(key) ? 1 : 0) + "','" + ("iconClick".equals(key) ? 1 : 0) + "','" + 
					("imgShow".equals(key) ? 1 : 0) + "','" + ("imgClick".equals(key) ? 1 : 0) + "','" + escape(date) + "','" + type +"')";
			DBUtil.shareUtil().insertData(sqlInsert);
		}
	}
	// 转义单引号，避免拼接SQL时被注入
	private static String escape(String value){
		return String.valueOf(value).replace("'", "''");
	}
	public JSONArray loadStatistics() throws JSONException{
		Cursor cursor = DBUtil.shareUtil().selectData("statisticsv2");
		JSONArray statisticsArray = new JSONArray();
		while(cursor.moveToNext()){
			JSONObject dataDic = new JSONObject();
			// Column indexes follow the CREATE TABLE order: id, pushZyno, four counters, date,
			// type. deleteID ends as the id of the last row the cursor returns.
			deleteID = cursor.getInt(0);
			String zynoLoad = cursor.getString(1);
			dataDic.put("pushZyno", zynoLoad);
			int iconShow = cursor.getInt(2);
			dataDic.put("iconShow", iconShow);
			int iconClick = cursor.getInt(3);
			dataDic.put("iconClick", iconClick);
			int imgShow = cursor.getInt(4);
			dataDic.put("imgShow", imgShow);
			int imgClick = cursor.getInt(5);
			dataDic.put("imgClick", imgClick);
			String date = cursor.getString(6);
			dataDic.put("date", date);
			int nType = cursor.getInt(7);
			dataDic.put("type", nType);
			statisticsArray.put(dataDic);
		}
		cursor.close();
		return statisticsArray;
	}
	public void deleteStatisticsData(){
		// For example, after exporting rows 1 to 5, deleteID is 5, which removes them and keeps a
		// row 6 added later.
		String sql = "delete from statisticsv2 where id <= " + deleteID;
		DBUtil.shareUtil().deleteData(sql);
	}
}

/*
 * Fetches a name-to-value parameter list from a game server, keeps it in memory and in a local
 * SQLite table, and sets a review flag by comparing one parameter with the installed version name.
 * The constructor registers itself as the shared instance, opens telnodex.db, creates the tables,
 * hands the same database handle to DBManager and ZYGameServer, and loads the cached parameters.
 * initParam then starts an asynchronous OkHttp request. Its callback swaps in the new map,
 * notifies the delegate, rewrites the cache and recomputes the review flag, all on the network
 * thread. onDestroy closes the database handle that was given to those helpers.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telnodex.zylib.manager.DBManager;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从服务器端获取参数，并且控制审核状态
 */
public class ZYParamOnline {
	/**
	 * Holds the most recently constructed object and stays null until a constructor runs.
	 */
	private static ZYParamOnline mInstance = null;
	private Activity _activity = null;
	private boolean _isShowLog = false;
	/**
	 * Written on the OkHttp callback thread and read by isReviewStatus on others; it stays false
	 * until a server reply has been processed.
	 */
	private boolean _isReviewStatus = false;
	private String _appleID = "";
	private String _telnodex_key = "";
	private ZYParamCall _delegate = null;
	private ZYGameServer _gameServer = null;
	private ZYIosRateApp _rateApp = null;
	private SQLiteDatabase db;
	public static ZYParamOnline getInstance(){
		return mInstance;
	}
	/**
	 * The host can be replaced by setting the system property zy.host before construction; the
	 * request URL is host plus ZY_URL_PARAM plus the key.
	 */
	private final String ZY_HOST = System.getProperty("zy.host", "http://203.0.113.10:80");
	private final String ZY_URL_PARAM = "/ZYGameServer/app/v1/gameParam/";	
	/**
	 * Volatile because the callback thread replaces the whole map reference while other threads
	 * read it through getParamOf.
	 */
	private volatile HashMap<String,String> _paramDict;
	/**
	 * Each construction replaces the shared instance and opens telnodex.db in the app files
	 * directory, then loads cached parameters so getParamOf answers before the server replies.
	 */
	public ZYParamOnline(Activity activity,String telnodex_key){
		_activity = activity;
		mInstance = this;
		_telnodex_key = telnodex_key;
		_paramDict = new HashMap<String, String>();
		//1 初始化游戏画面服务器
		_gameServer = new ZYGameServer(_activity,telnodex_key);
		_rateApp = new ZYIosRateApp(_activity);

		new ZYAdGameShow(_activity);
		// The path is built from the app files directory plus telnodex.db, and this one handle is
		// later shared with DBManager and ZYGameServer.
		String dbname=_activity.getFilesDir().getAbsolutePath()+"/"+ "telnodex.db"; 
		db = SQLiteDatabase.openOrCreateDatabase(dbname,null);
		//参数表
		String sql1 = "CREATE TABLE IF NOT EXISTS param (name varchar(100) NOT NULL, value TEXT);";
		//拉去AD游戏列表，存储游戏显示的数据
		String sql2 = "CREATE TABLE IF NOT EXISTS adgame (zyno varchar(50) not null, scheme varchar(200) NOT NULL, packageName varchar(50) NOT NULL,"
				+ " version varchar(50) NOT NULL, url varchar(300) NOT NULL, button varchar(300) NOT NULL, buttonFlash varchar(300) NOT NULL,"
				+ " triButton varchar(300) NOT NULL, buttonType int(10) NOT NULL, img varchar(300) NOT NULL, listImg varchar(300) NOT NULL,"
				+ " rewardid varchar(50) not null, rewardname varchar(50) not null, rewardicon varchar(300) not null, reward int(10) NOT NULL, pushdate date, defdate date);";
		//拉取默认的名单
		String sql3 = "CREATE TABLE IF NOT EXISTS defaultlist (zyno varchar(50) not null);";
		//拉取展示的名单
		String sql4 = "CREATE TABLE IF NOT EXISTS showlist (zyno varchar(50) not null);";
		execSql(sql1,false);
		execSql(sql2,false);
		execSql(sql3,false);
		execSql(sql4,false);
		
		//广告统计用
		DBManager dbm = new DBManager(activity);
		// DBManager stores this handle in the DBUtil it just created, so statistics go into the
		// same file; this must run before createStatisticsTable, which queries through DBUtil.
		dbm.openDB(dbname, db);
		dbm.createStatisticsTable();
		// Runs after the param table exists; on a first launch the table is empty, so getParamOf
		// returns "0" for every key.
		loadParamFromSqlite();
		_gameServer.loadDataFromDb(db);
	}
	/**
	 * onResume
	 */
	public void onResume(){
		_rateApp.onResume();
		_gameServer.onResume();
	}
	/**
	 * 获取参数
	 * @param key 参数key
	 * @return value
	 */
	public String getParamOf(String key){
		String paramValue = _paramDict.get(key);
		if(null == paramValue){
			if (_isShowLog) {
				Log.e("在线参数：数组中没有这个key：%@", key);
			}
			// "0" is the default for any missing key, so a caller cannot tell an absent key from a
			// stored "0".
			paramValue = "0";
		}
		return paramValue;
	}
	/**
	 * 是否是审核状态
	 * @return
	 */
	public boolean isReviewStatus(){
		return _isReviewStatus;
	}

	/**
	 * 初始化参数
	 * @param delegate
	 */
	public void initParam(ZYParamCall delegate){
		_delegate = delegate;
		// For example, the key abc gives host + "/ZYGameServer/app/v1/gameParam/abc".
		String url = ZY_HOST + ZY_URL_PARAM + _telnodex_key;
		// Returns at once. The delegate is called later on OkHttp's background thread, and only
		// when the reply has code 0 and parses fully.
		getParamFromServer(url);
	}
	/**
	 * One client serves every request made by this object.
	 */
	private OkHttpClient client = new OkHttpClient();
	private void getParamFromServer(String url) {
		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				//网络异常，不用管，不进行缓存
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read as a string; a non-JSON body makes the JSONObject constructor
				// throw into the catch below, so nothing is cached and the flag is unchanged.
				String  dataStr = response.body().string();
				try {
					JSONObject dataJson = new JSONObject(dataStr);
					String code = dataJson.getString("code");
					Log.d("在线参数", "网络参数获取" + dataJson);
					// code arrives as a string and is parsed as an int; a non-numeric value throws
					// NumberFormatException, which is caught below.
					if (Integer.parseInt(code) == 0) {
						JSONArray arrayJson = dataJson.getJSONArray("dataList");
						// The server list is filled into a new map that then replaces the whole one, so
						// readers on other threads never see it half filled; a missing name or value
						// throws, which keeps the old map and skips caching and the review check.
						HashMap<String,String> paramDict = new HashMap<String, String>();
						for (int i = 0; i < arrayJson.length(); i++) {
							// optJSONObject gives null for a non-object entry, and getString on it
							// then throws, abandoning the whole update.
							JSONObject paramEnt = arrayJson.optJSONObject(i);
							String paramKey = paramEnt.getString("name");
							String paramValue = paramEnt.getString("value");
							if (paramKey != null && paramValue != null) {
								paramDict.put(paramKey, paramValue);
							}
						}
						_paramDict = paramDict;
						if (_delegate != null) {
							_delegate.paramCallBack(_paramDict);
						}
					} else {
						// With a non-zero code the old map stays, yet the cache rewrite and review
						// check below still run on it.
						String message = dataJson.getString("message");
						Log.e("在线参数", message);
					}
					// Runs on both branches and rewrites the param table from whatever map is
					// current, so stored rows match memory after every parsed reply.
					storeParamSqlite();
					checkReviewStatus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 检测版本状态
	 */
	private void checkReviewStatus(){
		// A missing ZYVersion yields "0", so the flag is true only when the server sends exactly
		// the installed versionName: "1.2.0" against "1.2.0" gives true, while "1.2.1" gives
		// false.
		String paramVersion = getParamOf("ZYVersion");
		PackageInfo info;
		try {
			info = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			String curVerison = info.versionName;
			// 在版本参数中检测，当前是否在审核
			if (paramVersion.equals(curVerison)) {
				_isReviewStatus = true;
			} else {
				_isReviewStatus = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On a failed package lookup the flag keeps its previous value.
			e.printStackTrace();
		}
	}
	private void loadParamFromSqlite(){
		// Cleared first so table rows replace the map contents rather than merge with them; if a
		// name appears twice, the last row read wins.
		_paramDict.clear();
		Cursor cursor = db.query("param", new String[]{"name","value"}, null, null, null, null, null);
		while(cursor.moveToNext()){
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			_paramDict.put(name, value);
		}
		cursor.close();
	}
	private void storeParamSqlite(){
		// Deletes every row first, so the table ends up holding exactly the current map's keys,
		// and stays empty when the map is empty.
		db.delete( "param", null,null);
		if (_paramDict.size() > 0){
			for (String key : _paramDict.keySet()) {
				ContentValues cValue = new ContentValues(); 
				cValue.put("name", key);
				cValue.put("value",_paramDict.get(key));
				db.insert("param",null,cValue);
			}
		}
	}
	private void checkNewVersion(){
	}
	private void checkNewVersionFor(String appleID){
		_appleID = appleID;
	}
	
	private void execSql(String sql,boolean isClose){
		db.execSQL(sql);
	}
	
	public void onDestroy() {
		if (db != null) {
			// After this, any query on the shared handle, including those made through DBUtil and
			// DBManager, fails.
			db.close();
		}
	}
}

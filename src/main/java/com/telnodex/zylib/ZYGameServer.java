/*
 * Runs a cross-promotion client for one Android activity. It registers the device with a game
 * server to obtain a token, fetches default and pushed game lists, caches them in SQLite, keeps a
 * local image folder in step with them, and shows and claims download rewards. loadGameServer
 * starts the chain: registerMobile logs in, stores the token, then runs callbacks queued by name.
 * Each token-guarded request re-registers when the server answers code 2. Network callbacks run on
 * OkHttp threads and share the fields with the UI thread, which gets work only through mHandler;
 * loadDataFromDb must supply _db before any download run or ImageDateCheck.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnodex.zylib.manager.DBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the most recently constructed object is reachable through getInstance, because each
 * constructor call overwrites the static mInstance.
 */
public class ZYGameServer {
    /**
     * SharedPreferences key, in the "TelnoDex" file, under which statisticsApp records the time of
     * its last successful upload.
     */
    private final String ZYSTORE_DATE = "zongyistatistics";
    /**
     * Base for every request URL; each endpoint below is appended to it, and the system property
     * zy.host overrides the default when set.
     */
    private final String ZY_HOST = System.getProperty("zy.host", "http://www.gameserver.example");
    
    private final String ZY_URL_REGISTER = "/ZYGameServer/app/v1/login";
    private final String ZY_URL_MOREGAME = "/ZYGameServer/app/v1/gameInfo";
    private final String ZY_URL_JUMPDOWN = "/ZYGameServer/app/v1/gamePush/jump";
    /**
     * The reward list (a GET with query parameters) and the reward claim (a POST with a form body)
     * use the same path and differ only by HTTP method.
     */
    private final String ZY_URL_AWARDLIST = "/ZYGameServer/app/v1/gamePush/reward";
    private final String ZY_URL_GETAWARD = "/ZYGameServer/app/v1/gamePush/reward";
    private final String ZY_URL_STATISTICS = "/ZYGameServer/app/v1/gamePush/statistics";
    
    /**
     * Message codes for mHandler, so that work started on OkHttp threads can show dialogs and
     * toasts on the handler's thread.
     */
    private static final int HANDLER_AWARD_ALERT = 1;
    private static final int HANDLER_TEST_REGISTER = 2;
    private static final int HANDLER_JUMP_URL = 3;
    
    /**
     * Stays null until the first constructor call.
     */
    private static ZYGameServer mInstance = null;
    private Activity _activity = null;
    
    // Handler相关
    private Handler mHandler = null;
    // 数据库
    private SQLiteDatabase _db = null;
    
    // 联网相关
    private HashMap<String, ZYTokenCall> _tokenCallDic = null;
    // 请求实例
    private OkHttpClient client = new OkHttpClient();
    /**
     * Random id created by createHeader at each login and then reused unchanged by addHeader in
     * every later request.
     */
    private String _ZYTransId;
    /**
     * Server token from a successful login; while it is null or empty, isTokenActive is false and
     * every guarded request quietly does nothing.
     */
    private String _ZYToken;
    /**
     * True while a login request is in flight, so that further registerMobile calls only queue
     * their callbacks instead of sending a second login.
     */
    private boolean _isRegistering;
    private String _ZYAppId;
    private String _ZYChannelId;
    /**
     * Last pushZyno passed to jumpToDownload; registerTest sends it as the zyno.
     */
    private String _ZYTestZyno;
    
    // 获取广告数据相关
    private HashMap<String, ZYGameInfo> _adGameInfoDic = null;
    /**
     * Pushed-game zynos in server order; together with _adDefaultArray it decides which entries of
     * _adGameInfoDic ImageDateCheck keeps.
     */
    private ArrayList<String> _adGameZynoArray = null;
    /**
     * Default-list zynos in server order.
     */
    private ArrayList<String> _adDefaultArray = null;
    /**
     * Image URLs whose cached files are deleted by the next removeDownloadImg; the list is cleared
     * after each deletion pass.
     */
    private ArrayList<String> _adDisableImg = null;
    /**
     * Queue of image URLs with no local file yet; beginToDownload takes them one at a time from
     * the front.
     */
    private ArrayList<String> _adLoadImgArray = null;

    // 获取广告奖励相关
    private ArrayList<ZYAwardInfo> _rewardInfoArray = null;
    /**
     * Comma-joined rid values from the last non-empty reward list; for rids 3 and 7 it holds "3,7"
     * and is sent whole when the rewards are claimed.
     */
    private String _adGameRids;
    /**
     * Set by loadGameServer; receives the awards that reviceReward gets back from the server.
     */
    private ZYAwardCall _awardDelegate = null;

    /**
     * Returns null until the constructor has run at least once.
     */
    public static ZYGameServer getInstance() {
        return mInstance;
    }
    
    /**
     * 创建对象
     */
    public ZYGameServer(Activity activity,String telnodexKey) {
        _activity = activity;
        mInstance = this;
        
        _tokenCallDic = new HashMap<String, ZYTokenCall>();
        
        _adGameInfoDic = new HashMap<String,ZYGameInfo>();
        _rewardInfoArray = new ArrayList<ZYAwardInfo>();

        _adGameZynoArray = new ArrayList<String>();
        _adDefaultArray = new ArrayList<String>();

        _adDisableImg = new ArrayList<String>();
        _adLoadImgArray = new ArrayList<String>();
        
        // The key doubles as this app's zyno, sent with the login, the game list, reward and jump
        // requests.
        _ZYAppId = telnodexKey;
        
        // The Handler binds to the looper of the thread that constructs this object. Network
        // callbacks send messages here so that the reward dialog, the test dialog and the download
        // toast are built on that thread rather than on an OkHttp worker.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_AWARD_ALERT:
                        createRewardAlert();
                        break;
                    case HANDLER_TEST_REGISTER:
                        registerTestApp();
                        break;
                    case HANDLER_JUMP_URL:
                    {
                        String appName = (String) msg.obj;
                        // msg.obj carries the game's scheme string, as set in jumpToDownUrl.
                        Toast.makeText(_activity, appName+"正在下载", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 注册后加载广告数据，并上传统计信息
     */
    public void loadGameServer(String telnodexChannel,ZYAwardCall call) {
        // The channel is stored before login because loadMoreGameInfo, run later from the token
        // callback, puts it into its query string.
        _ZYChannelId = telnodexChannel;
        
        // Built now so the callback can upload with it once a token exists.
        final ZYAdStatistics statistics = new ZYAdStatistics(_activity);
        // Queued under the key "loadMoreGameInfo". If a login is already running, this callback
        // simply waits for it, and a later registration under the same key replaces this one.
        registerMobile("loadMoreGameInfo", new ZYTokenCall() {
            @Override
            public void getTokenCall(String token) {
                loadMoreGameInfo();
                statistics.uploadData(_ZYAppId);
            }
        });
        
        // reviceReward reads the delegate only when a claim response arrives, so setting it after
        // the login is enqueued is enough.
        _awardDelegate = call;
    }
    
    /**
     * 恢复时进行一次礼物列表的获取操作
     */
    public void onResume() {
        // Does nothing until a token exists, so the first resume before login completes sends no
        // request.
        getRewardList();
    }
    
    /**
     * 获取广告数据列表
     */
    public HashMap<String, ZYGameInfo> getGameInfoDic() {
        // Returns the live map itself, which network callbacks keep changing; callers see updates
        // without calling again.
        return _adGameInfoDic;
    }
    
    /**
     * 获取游戏显示列表
     */
    public ArrayList<String> getGameZynoArray() {
        // Returns the live list that loadMoreGameInfo clears and refills.
        return _adGameZynoArray;
    }
    
    /**
     * 获取默认列表
     */
    public ArrayList<String> getDefaultArray() {
        // Returns the live list that loadMoreGameInfo clears and refills.
        return _adDefaultArray;
    }

    /**
     * 获取语言类型
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
    
    /**
     * 获取游戏版本号
     */
    public String getVersion() {
        // Falls back to the literal "unknow" when the package manager cannot find this app's own
        // package.
        String versionName = null;
        try {
            PackageInfo pi = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            versionName = "unknow";
        }
        return versionName;
    }

    public String getIdfa() {
        // Returns the TelephonyManager device id, or an empty string when it is null or when any
        // exception is thrown, for example a missing phone permission.
        String m_szImei = "";
        try {
            TelephonyManager tm = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getDeviceId() != null) {
                m_szImei = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_szImei;
    }

    public String getIdfv() {
        String m_android_id = "";
        try {
            // The "" prefix turns a null result into the text "null" rather than a null reference.
            m_android_id = "" + Secure.getString(_activity.getContentResolver(), Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m_android_id;
    }

    public String getOpenUdid() {
        String macSerial = "";
        String str = "";
        try {
            // Reads the wlan0 address file through a shell cat and keeps the trimmed first line;
            // an empty file or an IOException yields an empty string.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // Loop ends at the first non-null line via break, or at end of stream when readLine
            // returns null.
            for (; null != str;) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }
    
    /**
     * 通过网络地址，获取本地文件地址信息
     */
    public String getFilePath(String path) {
        // Maps a URL to a cache path by its last segment only: "a/b/c.png" becomes "<app downloads
        // dir>/images/c.png". Two URLs that end in the same file name therefore share one local
        // file, and downloadImage writes to this same location.
        int separatorIndex = path.lastIndexOf("/");
        String fileName = (separatorIndex < 0) ? path : path.substring(separatorIndex + 1, path.length());
        return _activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/images/"+fileName;
    }

    public boolean fileExistsAtPath(String strFile) {
        // Any exception while checking is swallowed and reported as false.
        boolean bIsFileExist = false;
        try {
            File f = new File(strFile);
            if(f.exists()) {
                bIsFileExist = true;
            } else {
                bIsFileExist = false;
            }
        } catch (Exception e) {
            
        }
        return bIsFileExist;
    }
    
    /**
     * 通过路径移除文件信息
     */
    public boolean removeItemAtPath(String filePath) {
        boolean result = false;
        
        File file = new File(filePath);
        // Only regular files are deleted; directories and missing paths return false without any
        // change.
        if (file.isFile() && file.exists()) {
            result = file.delete();
        }

        return result;
    }

    /**
     * token过后的请求头数据
     */
    private HashMap<String, String> addHeader() {
        // Used after login: reuses the stored transId and adds the token, so it must not run
        // before createHeader and a successful registration.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("transId", _ZYTransId);
        String idfv = getIdfv();
        String idfa = getIdfa();
        map.put("idfa", idfv);
        map.put("idfv", idfa);
        map.put("openudid", idfv);
        map.put("zyos", "android");
        String language = getLanguage();
        map.put("language", language);
        map.put("token", _ZYToken);
        // deviceName is a fixed value, not read from the device.
        map.put("deviceName", "King");
        Log.d("互推", "header:" + map);
        return map;
    }

    /**
     * 第一次未token的请求头获取
     */
    private HashMap<String, String> createHeader() {
        HashMap<String, String> map = new HashMap<String, String>();
        // nextInt(1000000) gives 0 to 999999, so the id ranges from 100000 to 1099999; a fresh one
        // is made on every login.
        int nTransId = new Random().nextInt(1000000) + 100000;
        _ZYTransId = "" + nTransId;
        map.put("transId", _ZYTransId);
        String idfv = getIdfv();
        String idfa = getIdfa();
        map.put("idfa", idfv);
        map.put("idfv", idfa);
        map.put("openudid", idfv);
        map.put("zyos", "android");
        String language = getLanguage();
        map.put("language", language);
        map.put("deviceName", "King");
        Log.d("互推", "header:" + map);
        return map;
    }
    
    /**
     * 从本地数据库load所有数据
     */
    public void loadDataFromDb(SQLiteDatabase db) {
        // Stores the database for later writes by storeAdGameInfo and ImageDateCheck, then
        // rebuilds the three in-memory collections from the adgame, showlist and defaultlist
        // tables.
        _db = db;

        // Cleared first so rows are not merged with stale entries; a second row with the same zyno
        // overwrites the first in the map.
        _adGameInfoDic.clear();
        Cursor adgame = db.query("adgame", new String[] {
                "zyno",
                "scheme",
                "packageName",
                "version", 
                "url",
                "button", 
                "buttonFlash",
                "triButton", 
                "buttonType",
                "img",
                "listImg",
                "rewardid",
                "rewardicon",
                "rewardname",
                "reward",
                "pushdate",
                "defdate"}, null, null, null, null, null);
        while (adgame.moveToNext()) {
            ZYGameInfo info = new ZYGameInfo();
            info.zyno = adgame.getString(adgame.getColumnIndex("zyno"));
            info.scheme = adgame.getString(adgame.getColumnIndex("scheme"));
            info.packageName = adgame.getString(adgame.getColumnIndex("packageName"));
            info.version = adgame.getString(adgame.getColumnIndex("version"));
            info.url = adgame.getString(adgame.getColumnIndex("url"));
            info.button = adgame.getString(adgame.getColumnIndex("button"));
            info.buttonFlash = adgame.getString(adgame.getColumnIndex("buttonFlash"));
            info.triButton = adgame.getString(adgame.getColumnIndex("triButton"));
            info.buttonType = adgame.getInt(adgame.getColumnIndex("buttonType"));
            info.img = adgame.getString(adgame.getColumnIndex("img"));
            info.listImg = adgame.getString(adgame.getColumnIndex("listImg"));
            info.rewardId = adgame.getString(adgame.getColumnIndex("rewardid"));
            info.rewardName= adgame.getString(adgame.getColumnIndex("rewardname"));
            info.rewardIcon= adgame.getString(adgame.getColumnIndex("rewardicon"));
            info.reward = adgame.getInt(adgame.getColumnIndex("reward"));
            info.pushdate = adgame.getString(adgame.getColumnIndex("pushdate"));
            info.defdate = adgame.getString(adgame.getColumnIndex("defdate"));
            _adGameInfoDic.put(info.zyno, info);
        }
        Log.d("互推", "本地数据库adgame读取成功");
        adgame.close();
        
        // The query has no ORDER BY, so the list follows the order SQLite returns rows in.
        _adGameZynoArray.clear();
        Cursor showlist = db.query("showlist", new String[] { "zyno" }, null, null, null,
                null, null);
        while (showlist.moveToNext()) {
            String zyno = showlist.getString(showlist.getColumnIndex("zyno"));
            _adGameZynoArray.add(zyno);
        }
        Log.d("互推", "本地数据库showlist读取成功");
        showlist.close();

        _adDefaultArray.clear();
        Cursor defaultlist = db.query("defaultlist", new String[] { "zyno" }, null, null, null,
                null, null);
        while (defaultlist.moveToNext()) {
            String zyno = defaultlist.getString(defaultlist.getColumnIndex("zyno"));
            _adDefaultArray.add(zyno);
        }
        Log.d("互推", "本地数据库defaultlist读取成功");
        defaultlist.close();
    }
    
    /**
     * 缓存网络下获取的数据
     */
    private void storeAdGameInfo() {
        // Each table is replaced wholesale: all rows are deleted, then the current in-memory
        // contents are inserted. The steps are separate statements, not one transaction, and the
        // map's iteration order is not meaningful.
        _db.delete("adgame", null, null);
        if (_adGameInfoDic.size()>0) {
            Iterator<String> iterator = _adGameInfoDic.keySet().iterator(); 
            while(iterator.hasNext()){ 
                String key = iterator.next();
                ZYGameInfo info = _adGameInfoDic.get(key);
                ContentValues cValue = new ContentValues();
                cValue.put("zyno", info.zyno);
                cValue.put("scheme", info.scheme);
                cValue.put("button", info.button);
                cValue.put("buttonFlash", info.buttonFlash);
                cValue.put("triButton", info.triButton);
                cValue.put("buttonType", info.buttonType);
                cValue.put("img", info.img);
                cValue.put("listImg", info.listImg);
                cValue.put("packageName", info.packageName);
                cValue.put("rewardicon", info.rewardIcon);
                cValue.put("rewardid", info.rewardId);
                cValue.put("rewardname", info.rewardName);
                cValue.put("reward", info.reward);
                cValue.put("url", info.url);
                cValue.put("version", info.version);
                cValue.put("pushdate", info.pushdate);
                cValue.put("defdate", info.defdate);
                _db.insert("adgame", null, cValue);
            }
        }

        // Rewritten from _adGameZynoArray, so the table mirrors the latest push list, duplicates
        // included.
        _db.delete("showlist", null, null);
        if (_adGameZynoArray.size()>0) {
            for (int index=0; index<_adGameZynoArray.size(); index++) {
                ContentValues cValue = new ContentValues();
                cValue.put("zyno", _adGameZynoArray.get(index));
                _db.insert("showlist", null, cValue);
            }
        }
        
        _db.delete("defaultlist", null, null);
        if (_adDefaultArray.size()>0) {
            for (int index=0; index<_adDefaultArray.size(); index++) {
                ContentValues cValue = new ContentValues();
                cValue.put("zyno", _adDefaultArray.get(index));
                _db.insert("defaultlist", null, cValue);
            }
        }
    }
    
    /**
     * 判断token是否有效
     */
    private boolean isTokenActive() {
        // A token counts as active only when it is non-null and non-empty.
        return (_ZYToken != null && !_ZYToken.equals(""));
    }

    /**
     * 注册机制
     */
    private void registerMobile(final String name,final ZYTokenCall callback) {
        // The callback is queued before the in-flight check, so it runs after whichever login
        // finishes next, even when no new request is sent here.
        if (name != null && callback != null) {
            _tokenCallDic.put(name, callback);
        }

        // Only one login at a time: a second caller returns here after queuing, and the flag is
        // cleared by either response path.
        if (!_isRegistering) {
            _isRegistering = true;
            String url = ZY_HOST + ZY_URL_REGISTER;

            // createHeader inside this request generates the transId that later addHeader calls
            // reuse.
            RequestBody formBody = new FormBody.Builder()
                    .add("zyno", _ZYAppId)
                    .add("version", getVersion())
                    .build();
            Request request = new Request.Builder().url(url)
                    .headers(Headers.of(createHeader()))
                    .post(formBody)
                    .build();
            Log.d("互推", "register=>" + url + "?zyno=" + _ZYAppId + "&version=" + getVersion());

            Call requestCall = client.newCall(request);
            requestCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // On a network failure the queued callbacks remain and will run after the next
                    // successful login.
                    ZYGameServer.this._isRegistering = false;
                    Log.d("互推", "register网络异常 - " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonString = response.body().string();
                    // Cleared before parsing, so a malformed response still lets the next
                    // registerMobile call try again.
                    ZYGameServer.this._isRegistering = false;
                    Log.d("互推", "register<=" + jsonString);
                    try {
                        JSONObject dataJson = new JSONObject(jsonString);
                        String code = dataJson.getString("code");
                        // Code 0 stores the token, runs every queued callback on this OkHttp
                        // thread and then empties the queue. Any other code only logs the message
                        // and leaves the callbacks queued for a later login.
                        if (Integer.parseInt(code) == 0) {
                            ZYGameServer.this._ZYToken = dataJson.getString("token");
                            Iterator<Map.Entry<String, ZYTokenCall>> iterator = ZYGameServer.this._tokenCallDic.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Entry<String, ZYTokenCall> info = iterator.next();
                                ZYTokenCall back = info.getValue();
                                if (back != null) {
                                    back.getTokenCall(ZYGameServer.this._ZYToken);
                                }
                            }
                            ZYGameServer.this._tokenCallDic.clear();
                        } else {
                            String message = dataJson.getString("message");
                            Log.e("互推", message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * 通过json数据，获取单个gameInfo类型
     */
    private ZYGameInfo getGameInfo(JSONObject paramEnt,int type) throws JSONException {
        // Every field is required; a missing key throws JSONException, which ends parsing of the
        // whole response in loadMoreGameInfo's catch.
        ZYGameInfo info = new ZYGameInfo();
        info.button = paramEnt.getString("button");
        info.buttonFlash = paramEnt.getString("buttonFlash");
        info.triButton = paramEnt.getString("triButton");
        info.buttonType = paramEnt.getInt("buttonType");
        info.img = paramEnt.getString("img");
        info.listImg = paramEnt.getString("listImg");
        info.packageName = paramEnt.getString("packageName");
        info.reward = paramEnt.getInt("reward");
        info.rewardIcon = paramEnt.getString("rewardIcon");
        info.rewardId = paramEnt.getString("rewardId");
        info.rewardName = paramEnt.getString("rewardName");
        info.scheme = paramEnt.getString("scheme");
        info.url = paramEnt.getString("url");
        info.version = paramEnt.getString("version");
        info.zyno = paramEnt.getString("zyno");
        // Type 1 (default list) fills defdate and type 2 (push list) fills pushdate with the same
        // fixed string; the other field stays null.
        if (type == 1) {
            info.defdate = "20100125";
        }
        else if (type == 2) {
            info.pushdate = "20100125";
        }
        return info;
    }
    
    /**
     * 获取广告列表
     */
    private void loadMoreGameInfo() {
        // Without a token nothing is sent; the login callback in loadGameServer is what first
        // triggers this method.
        if (isTokenActive()) {
            WindowManager wm = _activity.getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            // A square screen counts as portrait, because only width > height gives landscape.
            String screen = (width > height)? "landscape" : "portrait";

            // Parameters are joined into the URL as given, without URL encoding.
            String url = ZY_HOST + ZY_URL_MOREGAME+"?"+"zyno="+_ZYAppId + "&channel=" + _ZYChannelId + "&screen=" + screen;
            Request request = new Request.Builder()
                    .url(url)
                    .headers(Headers.of(addHeader()))
                    .build();
            Log.d("互推", "loadgame=>" + url + "?");

            Call requestCall = client.newCall(request);
            requestCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("互推", "loadgame网络异常－" + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonString = response.body().string();
                    Log.d("互推", "loadgame<=" + jsonString);
                    try {
                        JSONObject dataJson = new JSONObject(jsonString);
                        String code = dataJson.getString("code");
                        if (Integer.parseInt(code) == 0) {
                            // The default list is handled first: each game is merged through
                            // compareWith, recorded in order, and its list image is queued when no
                            // cached file exists.
                            JSONArray dataList = dataJson.getJSONObject("defaultList").getJSONArray("dataList");
                            ZYGameServer.this._adDefaultArray.clear();
                            int i = 0;
                            if (dataList.length() > 0) {
                                for (i = 0; i < dataList.length(); i++) {
                                    JSONObject paramEnt = dataList.optJSONObject(i);
                                    ZYGameInfo info = getGameInfo(paramEnt,1);
                                    compareWith(info);
                                    ZYGameServer.this._adDefaultArray.add(info.zyno);
                                    if (!fileExistsAtPath(getFilePath(info.listImg))) {
                                        _adLoadImgArray.add(info.listImg);
                                    }
                                }
                            }

                            // The push list then replaces _adGameZynoArray. Button, flash,
                            // tri-button and main images are queued when missing, and the reward
                            // icon only when it is non-empty.
                            dataList = dataJson.getJSONObject("pushList").getJSONArray("dataList");
                            ZYGameServer.this._adGameZynoArray.clear();
                            if (dataList.length() > 0) {
                                for (i = 0; i < dataList.length(); i++) {
                                    JSONObject paramEnt = dataList.optJSONObject(i);
                                    ZYGameInfo info = getGameInfo(paramEnt,2);
                                    compareWith(info);
                                    ZYGameServer.this._adGameZynoArray.add(info.zyno);
                                    if (!fileExistsAtPath(getFilePath(info.button))) {
                                        _adLoadImgArray.add(info.button);
                                    }
                                    if (!fileExistsAtPath(getFilePath(info.buttonFlash))) {
                                        _adLoadImgArray.add(info.buttonFlash);
                                    }
                                    if (!fileExistsAtPath(getFilePath(info.triButton))) {
                                        _adLoadImgArray.add(info.triButton);
                                    }
                                    if (!fileExistsAtPath(getFilePath(info.img))) {
                                        _adLoadImgArray.add(info.img);
                                    }
                                    if (!info.rewardIcon.equals("")) {
                                        if (!fileExistsAtPath(getFilePath(info.rewardIcon))) {
                                            _adLoadImgArray.add(info.rewardIcon);
                                        }
                                    }
                                }
                            }
                            // The lists are stored before downloading starts, and beginToDownload
                            // first runs ImageDateCheck, which drops games that appear in neither
                            // list.
                            ZYGameServer.this.storeAdGameInfo();
                            ZYGameServer.this.beginToDownload();
                        } else {
                            // Code 2 makes this request re-register and then repeat itself through
                            // the queued callback; the message is logged for every non-zero code.
                            if (Integer.parseInt(code) == 2) {
                                ZYGameServer.this.registerMobile("loadMoreGameInfo", new ZYTokenCall() {
                                    @Override
                                    public void getTokenCall(String token) {
                                        ZYGameServer.this.loadMoreGameInfo();
                                    }
                                });
                            }
                            String message = dataJson.getString("message");
                            Log.e("互推", message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 检测获取到的所有新图片是否和现有的gameInfo中的图片资源一致，不一致则加入失效数组中，部分在之后被删除
     */
    private void compareWith(ZYGameInfo info) {
        // A new zyno is simply added. For a known one, each old image URL that differs from the
        // new one is scheduled for deletion, and the entry is replaced. The reward icon is
        // compared only when both old and new are non-empty, so an icon that changes from "x.png"
        // to nothing keeps its cached file.
        if (!_adGameInfoDic.containsKey(info.zyno)) {
            _adGameInfoDic.put(info.zyno, info);
        } else {
            ZYGameInfo oldInfo = _adGameInfoDic.get(info.zyno);
            if (!oldInfo.button.equals(info.button)) {
                _adDisableImg.add(oldInfo.button);
            }
            if (!oldInfo.buttonFlash.equals(info.buttonFlash)) {
                _adDisableImg.add(oldInfo.buttonFlash);
            }
            if (!oldInfo.triButton.equals(info.triButton)) {
                _adDisableImg.add(oldInfo.triButton);
            }
            if (!oldInfo.img.equals(info.img)) {
                _adDisableImg.add(oldInfo.img);
            }
            if (!oldInfo.listImg.equals(info.listImg)) {
                _adDisableImg.add(oldInfo.listImg);
            }
            
            if (!oldInfo.rewardIcon.equals("")) {
                if (!info.rewardIcon.equals("")) {
                    if (!oldInfo.rewardIcon.equals(info.rewardIcon)) {
                        _adDisableImg.add(oldInfo.rewardIcon);
                    }
                }
            }
            _adGameInfoDic.put(info.zyno, info);
        }
    }

    /**
     * 服务器不再列出的游戏：图片加入失效数组，并从内存和adgame表中移除
     */
    public void ImageDateCheck() {
        // Every game that is in neither the push nor the default list gets all six image URLs
        // scheduled for deletion and is removed from the map and from the adgame table.
        // iterator.remove is used so that the map can change during the loop.
        Iterator<Map.Entry<String, ZYGameInfo>> iterator = _adGameInfoDic.entrySet().iterator();
        while (iterator.hasNext()) {
            ZYGameInfo info = iterator.next().getValue();
            if (!_adGameZynoArray.contains(info.zyno) && !_adDefaultArray.contains(info.zyno)) {
                _adDisableImg.add(info.button);
                _adDisableImg.add(info.buttonFlash);
                _adDisableImg.add(info.triButton);
                _adDisableImg.add(info.img);
                _adDisableImg.add(info.listImg);
                _adDisableImg.add(info.rewardIcon);
                iterator.remove();
                _db.delete("adgame", "zyno = ?", new String[] { info.zyno });
            }
        }
    }

    /**
     * 移除失效路径
     */
    private void removeDownloadImg() {
        // The check runs first so that images of dropped games are deleted in the same pass.
        ImageDateCheck();
        if (_adDisableImg.size()>0) {
            for (int i=0;i<_adDisableImg.size();i++) {
                String _path = _adDisableImg.get(i);
                // Each URL goes through getFilePath, so deletion targets exactly the file a
                // download of that URL would have written.
                removeItemAtPath(getFilePath(_path));
            }
            _adDisableImg.clear();
        }
    }

    /**
     * 如果_adLoadImgArray中有数据，则进行数据的下载操作
     */
    private void beginToDownload() {
        // Downloads run strictly one after another: the front URL is started and removed from the
        // queue at once, and both the failure and success callbacks of downloadImage call this
        // method again. The chain stops when the queue is empty, and each step reruns the deletion
        // pass.
        removeDownloadImg();
        if (_adLoadImgArray.size()>0) {
            String downloadUrl = _adLoadImgArray.get(0);
            Log.d("互推", "开始下载" + downloadUrl);

            downloadImage(downloadUrl);

            // remove(Object) deletes the first equal entry, which is the one just taken from index
            // 0.
            _adLoadImgArray.remove(downloadUrl);
        }
    }

    /**
     * 通过网络url获取资源名
     */
    private String getFileName(String path) {
        // Uses the same last-segment rule as getFilePath, so the written file is the one
        // fileExistsAtPath later finds.
        int separatorIndex = path.lastIndexOf("/");
        return (separatorIndex < 0) ? path : path.substring(separatorIndex + 1, path.length());
    }

    /**
     * 网络图片下载
     */
    private void downloadImage(final String url) {
        // A plain GET with no server headers; the URL comes straight from the game data.
        Request request = new Request.Builder().url(url).build();
        Log.d("互推", "默认下载地址:" + url);

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed URL is skipped for this run; the next loadMoreGameInfo queues it again
                // because its file is still missing.
                ZYGameServer.this.beginToDownload();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fileOutput = null;
                try {
                    is = response.body().byteStream();
                    // A non-2xx status is turned into an IOException before any file is opened, so
                    // no partial file is created, and the catch moves on to the next URL.
                    if (!response.isSuccessful()) {
                        throw new IOException("图片下载失败:" + response.code());
                    }
                    String fileName = getFileName(url);
                    // Same directory as getFilePath; mkdirs creates the images folder on the first
                    // download.
                    String filePath =  _activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/images";
                    File fileDir = new File(filePath);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    Log.d("互推", "File downloaded to:" + filePath + fileName);
                    File file = new File(filePath, fileName);
                    fileOutput = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fileOutput.write(buf, 0, len);
                    }
                    // The data is flushed before the next download is started; the streams are
                    // closed in finally after beginToDownload returns, which only enqueues the
                    // next call.
                    fileOutput.flush();
                    ZYGameServer.this.beginToDownload();
                } catch (IOException e) {
                    e.printStackTrace();
                    ZYGameServer.this.beginToDownload();
                } finally {
                    // Both streams are closed on every path, and close errors are only printed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fileOutput != null) {
                        try {
                            fileOutput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 跳转
     */
    public void jumpToDownload(final String pushZyno) {
        // Requires a token, and pushZyno must be a key of _adGameInfoDic, because info.version is
        // read right after the lookup. The zyno is also remembered for registerTest.
        if (isTokenActive()) {
            String url = ZY_HOST + ZY_URL_JUMPDOWN;
            _ZYTestZyno = pushZyno;
            ZYGameInfo info = _adGameInfoDic.get(pushZyno);

            RequestBody formBody = new FormBody.Builder()
                    .add("zyno", _ZYAppId)
                    .add("pushZyno", pushZyno)
                    .add("pushVersion", info.version)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .headers(Headers.of(addHeader()))
                    .post(formBody)
                    .build();
            Log.d("互推", "jumpDownload=>" + url + "?" + "zyno=" + _ZYAppId + "&pushZyno=" + pushZyno + "&pushVersion=" + info.version);

            Call requestCall = client.newCall(request);
            // The server report is fire-and-forget: the result is only logged, and network
            // failures are ignored.
            requestCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonString = response.body().string();
                    Log.d("互推", "jumpDownload<=" + jsonString);
                    try {
                        JSONObject dataJson = new JSONObject(jsonString);
                        String code = dataJson.getString("code");
                        if (Integer.parseInt(code) == 0) {
                            Log.d("互推", "跳转调用");
                        } else {
                            // Code 2 re-registers and repeats the whole method, including the
                            // jumpToDownUrl call at its end.
                            if (Integer.parseInt(code) == 2) {
                                ZYGameServer.this.registerMobile("jumpToDownload", new ZYTokenCall() {
                                    @Override
                                    public void getTokenCall(String token) {
                                        ZYGameServer.this.jumpToDownload(pushZyno);
                                    }
                                });
                            }
                            String message = dataJson.getString("message");
                            Log.e("互推", message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Runs right away on the calling thread, without waiting for the server's answer.
            jumpToDownUrl(info);
        }
    }

    /**
     * 打开市场地址，或安装已下载的apk，否则启动下载服务
     */
    public void jumpToDownUrl(ZYGameInfo info) {
        String[]strarray = info.url.split("[/]");
        if (strarray[0].equals("market:")) {
            Uri uri = Uri.parse(info.url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            _activity.startActivity(it);
        } else {
            String apkName = strarray[strarray.length - 1];
            // Looked up in the public Download folder, not in the app's own images directory.
            String download = Environment.getExternalStorageDirectory().getPath() + "/Download/" + apkName;

            // Three outcomes: an already installed package shows a toast; otherwise, with storage
            // mounted, an apk already in Download is installed, or the download service is started
            // and a toast is posted. With storage not mounted nothing happens.
            if (checkPackage(info.packageName)) {
                Toast.makeText(_activity, "您已经安装这个应用了", Toast.LENGTH_SHORT).show();
            } else if (isExsitsdDir()) {
                if (fileExistsAtPath(download)) {
                    installApk(_activity, download);
                } else {
                    Intent intent = new Intent(_activity, DownloadRecommdAppService.class);
                    // The service receives the full URL, the apk name and the scheme, the last as
                    // the game name.
                    intent.putExtra("download_url", info.url);
                    intent.putExtra("apkName", apkName);
                    intent.putExtra("gameName", info.scheme);
                    _activity.startService(intent);
                    Message msg = new Message();
                    msg.what = HANDLER_JUMP_URL;
                    msg.obj = info.scheme;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * 安装app
     */
    static void installApk(Context context, String file) {
        File apkFile = new File(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 判断是否已安装对应包名的应用
     */
    public boolean checkPackage(String packageName) {
        // Null or empty names count as not installed, without asking the package manager.
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages that were removed but kept their
            // data; a package that is not found lands in the catch and returns false.
            _activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 判断文件目录是否存在 Sd卡
     */
    public boolean isExsitsdDir() {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and yields
        // false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 通过json类型获取awardInfo结构
     */
    private ZYAwardInfo getAwardInfo(JSONObject paramEnt) throws JSONException {
        // rid is read as an int, but reward arrives as a string and is parsed. A non-numeric
        // reward throws NumberFormatException, which the callers' catch turns into dropping the
        // whole response.
        ZYAwardInfo info = new ZYAwardInfo();
        info.rid = paramEnt.getInt("rid");
        String award = paramEnt.getString("reward");
        info.reward = Integer.parseInt(award);
        info.rewardIcon = paramEnt.getString("rewardIcon");
        info.rewardId = paramEnt.getString("rewardId");
        info.rewardName = paramEnt.getString("rewardName");
        info.zyno = paramEnt.getString("zyno");

        return info;
    }
    
    /**
     * 获取礼物列表
     */
    public void getRewardList() {
        // Without a token nothing is sent. An empty dataList changes nothing: no dialog is shown,
        // and _adGameRids and _rewardInfoArray keep their previous values.
        if (isTokenActive()) {
            String url = ZY_HOST + ZY_URL_AWARDLIST + "?" + "zyno=" + _ZYAppId + "&" + "channel=" + _ZYChannelId;
            Request request = new Request.Builder().url(url).headers(Headers.of(addHeader())).build();
            Log.d("互推", "getReward=>" + url);

            Call requestCall = client.newCall(request);
            requestCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonString = response.body().string();
                    Log.d("互推", "getReward<=" + jsonString);

                    try {
                        JSONObject dataJson = new JSONObject(jsonString);
                        String code = dataJson.getString("code");
                        if (Integer.parseInt(code) == 0) {
                            JSONArray dataList = dataJson.getJSONArray("dataList");
                            if (dataList.length() > 0) {
                                ZYGameServer.this._adGameRids = "";
                                // The list is built apart and assigned in one step, so a parse
                                // error part-way leaves the previous list in place.
                                ArrayList<ZYAwardInfo> rewardInfoArray = new ArrayList<ZYAwardInfo>();
                                for (int i = 0; i < dataList.length(); i++) {
                                    JSONObject paramEnt = dataList.optJSONObject(i);
                                    ZYAwardInfo info = getAwardInfo(paramEnt);
                                    rewardInfoArray.add(info);
                                    ZYGameServer.this._adGameRids += info.rid+",";
                                }
                                ZYGameServer.this._rewardInfoArray = rewardInfoArray;
                                // 去掉末尾的逗号
                                ZYGameServer.this._adGameRids = ZYGameServer.this._adGameRids.substring(0, ZYGameServer.this._adGameRids.length() - 1);

                                // The dialog is shown through the handler, not on this OkHttp
                                // thread.
                                Message msg = new Message();
                                msg.what = HANDLER_AWARD_ALERT;
                                ZYGameServer.this.mHandler.sendMessage(msg);
                            }
                        } else {
                            if (Integer.parseInt(code) == 2) {
                                ZYGameServer.this.registerMobile("getRewardList", new ZYTokenCall() {
                                    @Override
                                    public void getTokenCall(String token) {
                                        ZYGameServer.this.getRewardList();
                                    }
                                });
                            }
                            String message = dataJson.getString("message");
                            Log.e("互推", message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds a dialog listing the current rewards; its one button claims every rid in _adGameRids
     * at once. Touches outside the dialog do not close it.
     */
    private void createRewardAlert() {
        LinearLayout linearLayoutMain = new LinearLayout(_activity);
        LayoutParams layoutParamsFF = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayoutMain.setLayoutParams(layoutParamsFF);

        ListView listView = new ListView(_activity);
        listView.setFadingEdgeLength(0);
        // The adapter takes its data from _rewardInfoArray at the moment it is created.
        listView.setAdapter(new tableAdapter(_activity));
        linearLayoutMain.addView(listView);

        AlertDialog dialog = new AlertDialog.Builder(_activity).setTitle("下载奖励").setView(linearLayoutMain).setNegativeButton("领取", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ZYGameServer.this.reviceReward(ZYGameServer.this._adGameRids);
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    /**
     * List adapter over a snapshot of the reward list. getItem and getItemId return placeholders,
     * so only getCount and getView carry data.
     */
    private class tableAdapter extends BaseAdapter {
        private ImageView _viewBtn;
        private TextView _nameView;
        private TextView _countView;
        /**
         * Captured when the adapter is created; a later getRewardList assigns a new list object
         * and does not change this one.
         */
        private ArrayList<ZYAwardInfo> _rewardList = ZYGameServer.this._rewardInfoArray;
        
        private Context _context = null;

        public tableAdapter(Context context) {
            _context = context;
        }

        @Override
        public int getCount() {
            return _rewardList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row stores its ImageView as the tag. A recycled row finds the two text views
            // at child indexes 1 and 2, which depend on the order the children are added here.
            if (convertView == null) {
                LinearLayout layoutRoot = new LinearLayout(_context);
                this._viewBtn = new ImageView(_context);
                _viewBtn.setBackgroundColor(Color.TRANSPARENT);
                layoutRoot.addView(_viewBtn);
                this._nameView = new TextView(_context);
                layoutRoot.addView(_nameView);
                this._countView = new TextView(_context);
                layoutRoot.addView(_countView);
                convertView = layoutRoot;
                convertView.setTag(this._viewBtn);
            } else {
                this._viewBtn = (ImageView) convertView.getTag();
                this._nameView = (TextView) ((LinearLayout) convertView).getChildAt(1);
                this._countView = (TextView) ((LinearLayout) convertView).getChildAt(2);
            }
            ZYAwardInfo info = _rewardList.get(position);
            String imgPath = getFilePath(info.rewardIcon);
            // The icon comes from the local cache; decodeFile returns null when the file is
            // missing or unreadable, and the image view then shows nothing.
            Bitmap image = BitmapFactory.decodeFile(imgPath);

            // Sizes are raw layout-parameter values in pixels, so the icon is 40 by 40 pixels
            // whatever the screen density.
            int imageWidth = 40;
            int imageHeight = 40;
            LayoutParams layoutParamsImage = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsImage.width = imageWidth;
            layoutParamsImage.height = imageHeight;
            this._viewBtn.setImageBitmap(image);
            this._viewBtn.setLayoutParams(layoutParamsImage);
            
            this._nameView.setText(info.rewardName);
            this._countView.setText(""+info.reward);
            
            return convertView;
        }
    }

    /**
     * 领取奖励
     */
    private void reviceReward(final String rid) {
        // Posts the comma-joined rid list, for example "3,7". On code 0 the returned awards are
        // parsed and passed to the delegate on this OkHttp thread; an empty list or a missing
        // delegate means no call.
        if (isTokenActive()) {
            String url = ZY_HOST + ZY_URL_GETAWARD;

            RequestBody formBody = new FormBody.Builder()
                    .add("zyno", _ZYAppId)
                    .add("rid", rid)
                    .add("channel", _ZYChannelId)
                    .build();
            Request request = new Request.Builder().url(url).headers(Headers.of(addHeader())).post(formBody).build();
            Log.d("互推", "reviceReward=>" + url + "?" + "zyno=" + _ZYAppId + "&channel=" + _ZYChannelId);

            Call requestCall = client.newCall(request);
            requestCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonString = response.body().string();
                    Log.d("互推", "reviceReward<="+jsonString);
                    try {
                        JSONObject dataJson = new JSONObject(jsonString);
                        String code = dataJson.getString("code");
                        if (Integer.parseInt(code) == 0) {
                            JSONArray dataList = dataJson.getJSONArray("dataList");
                            if (dataList.length() > 0) {
                                ArrayList<ZYAwardInfo> awardArray = new ArrayList<ZYAwardInfo>();
                                for (int i = 0; i < dataList.length(); i++) {
                                    JSONObject paramEnt = dataList.optJSONObject(i);
                                    ZYAwardInfo info = getAwardInfo(paramEnt);
                                    awardArray.add(info);
                                }

                                if (ZYGameServer.this._awardDelegate != null)
                                    ZYGameServer.this._awardDelegate.awardCall(awardArray);
                            }
                        } else {
                            // Code 2 re-registers and resends the same rid string.
                            if (Integer.parseInt(code) == 2) {
                                ZYGameServer.this.registerMobile("reviceReward", new ZYTokenCall() {
                                    @Override
                                    public void getTokenCall(String token) {
                                        ZYGameServer.this.reviceReward(rid);
                                    }
                                });
                            }
                            String message = dataJson.getString("message");
                            Log.e("互推", message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    
    /**
     * 统计信息上传
     */
    public void statisticsApp(final JSONObject parameter) {
        // Sends the JSON object as the request body. On code 0 it calls DBManager's
        // deleteStatisticsData and records the current time under ZYSTORE_DATE, as Date.toString()
        // text.
        if (isTokenActive()) {
            String url = ZY_HOST + ZY_URL_STATISTICS;

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, parameter.toString());

            Request request = new Request.Builder().url(url).headers(Headers.of(addHeader())).post(requestBody).build();
            Log.d("互推", "statisticsApp=>" + url + "?");

            Call requestCall = client.newCall(request);
            requestCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {}

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String jsonString = response.body().string();
                    Log.d("互推", "statisticsApp<="+jsonString);
                    try {
                        JSONObject dataJson = new JSONObject(jsonString);
                        String code = dataJson.getString("code");
                        if (Integer.parseInt(code) == 0) {
                            Log.d("互推", "statisticsApp上传成功");
                            DBManager.shareManager().deleteStatisticsData();

                            Date currentDate = new Date(System.currentTimeMillis());
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
                            SharedPreferences sp = ZYGameServer.this._activity.getSharedPreferences("TelnoDex", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString(ZYSTORE_DATE, currentDate.toString());
                            editor.apply();

                        } else {
                            // Code 2 re-registers and resends the same JSON object.
                            if (Integer.parseInt(code) == 2) {
                                ZYGameServer.this.registerMobile("statisticsApp", new ZYTokenCall() {
                                    @Override
                                    public void getTokenCall(String token) {
                                        ZYGameServer.this.statisticsApp(parameter);
                                    }
                                });
                            }
                            String message = dataJson.getString("message");
                            Log.e("互推", message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 创建测试注册信息模态窗口
     */
    private void registerTestApp() {
        // Simple confirmation dialog; its only button cancels it.
        AlertDialog dialog = new AlertDialog.Builder(_activity)
                .setTitle("测试注册成功")
                .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }
    
    /**
     * 域名测试注册信息
     */
    public void registerTest() {
        // Sends a login with _ZYTestZyno and a fixed version. It uses addHeader, so it reuses the
        // current transId and token instead of making new ones, and it never stores a token from
        // the reply.
        String url = ZY_HOST + ZY_URL_REGISTER;

        RequestBody formBody = new FormBody.Builder()
                .add("zyno", _ZYTestZyno)
                .add("version", "9.1")
                .build();
        Request request = new Request.Builder().url(url).headers(Headers.of(addHeader())).post(formBody).build();
        Log.d("互推", "register=>" + url + "?"+formBody.toString());

        Call requestCall = client.newCall(request);
        requestCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("互推", "register网络异常 - " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonString = response.body().string();
                ZYGameServer.this._isRegistering = false;
                Log.d("互推", "register<=" + jsonString);
                try {
                    JSONObject dataJson = new JSONObject(jsonString);
                    String code = dataJson.getString("code");
                    // Code 0 posts HANDLER_TEST_REGISTER so the confirmation dialog is built on
                    // the handler's thread.
                    if (Integer.parseInt(code) == 0) {
                        Message msg = new Message();
                        msg.what = HANDLER_TEST_REGISTER;
                        ZYGameServer.this.mHandler.sendMessage(msg);
                    } else {
                        String message = dataJson.getString("message");
                        Log.e("互推", message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Counts promo-ad events per game per day in the local database through DBManager, and sends the
 * stored rows to the server through ZYGameServer.statisticsApp. The constructor makes the newest
 * instance the one that getInstance returns.
 */
package com.telnodex.zylib;

import android.app.Activity;

import com.telnodex.zylib.manager.DBManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 互推广告统计：按天计数，并上传到服务器
 */
public class ZYAdStatistics {
    private static ZYAdStatistics mInstance = null;
    private Activity _activity = null;

    public static ZYAdStatistics getInstance() {
        return mInstance;
    }

    public ZYAdStatistics(Activity activity) {
        _activity = activity;
        mInstance = this;
    }

    /**
     * 统计一次事件，key为iconShow、iconClick、imgShow或imgClick
     */
    public void statistics(String zyno, String key) {
        // The game must already be in the dictionary that ZYGameServer loaded, because its
        // buttonType is stored as the row's type. ZYAdStatisticsTest gets type 2 this way.
        ZYGameInfo info = ZYGameServer.getInstance().getGameInfoDic().get(zyno);
        // The day key is formatted in Locale.US so the digits are always ASCII. Calls on the same
        // game and day add into one row: two imgShow calls give a single row with imgShow 2.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        DBManager.shareManager().updateStatistics(key, zyno, date, info.buttonType.intValue());
    }

    /**
     * 上传本地的统计数据
     */
    public void uploadData(String appId) {
        try {
            JSONArray dataList = DBManager.shareManager().loadStatistics();
            // When the table is empty, no request is sent.
            if (dataList.length() > 0) {
                JSONObject parameter = new JSONObject();
                parameter.put("zyno", appId);
                parameter.put("dataList", dataList);
                // The body is {"zyno": appId, "dataList": rows}. ZYAdStatisticsTest shows that the
                // local rows are cleared only when the server answers code 0.
                ZYGameServer.getInstance().statisticsApp(parameter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

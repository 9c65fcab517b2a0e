/*
 * Loads one pushed game, g1, from the mock server and counts two imgShow events for it. It then
 * checks the uploaded JSON and that the local rows are cleared after a code 0 answer but kept
 * after code 1.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.telnodex.zylib.manager.DBManager;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZYAdStatisticsTest {
    private static final String STATISTICS = TestSupport.API + "gamePush/statistics";
    private TestSupport ts;

    @After
    public void tearDown() throws Exception {
        ts.server.shutdown();
    }

    @Test
    public void countsUploadsAndDropsOnlyAcceptedRows() throws Exception {
        ts = new TestSupport();
        // gameInfo answers with an empty default list and one pushed game, g1, with no reward.
        ts.answers.put("GET " + TestSupport.API + "gameInfo", "{\"code\":0,\"defaultList\":{\"dataList\":[]},"
                + "\"pushList\":{\"dataList\":[" + TestSupport.game(ts.url("/files/"), "g1", 0, "market://details?id=g1") + "]}}");
        ts.answers.put("POST " + STATISTICS, "{\"code\":0}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ZYParamOnline(activity, "demo-key");
        ZYGameServer.getInstance().loadGameServer("ch", null);
        // statistics looks the game up in this dictionary, so the test waits until g1 is there.
        TestSupport.waitFor(() -> ZYGameServer.getInstance().getGameInfoDic().containsKey("g1"));

        // After the ZYParamOnline construction, getInstance returns a live ZYAdStatistics.
        ZYAdStatistics.getInstance().statistics("g1", "imgShow");
        ZYAdStatistics.getInstance().statistics("g1", "imgShow");
        JSONArray rows = DBManager.shareManager().loadStatistics();
        assertEquals(1, rows.length());
        assertEquals(2, rows.getJSONObject(0).getInt("imgShow"));
        assertEquals(0, rows.getJSONObject(0).getInt("imgClick"));
        // type is g1's buttonType, 2, from TestSupport.game.
        assertEquals(2, rows.getJSONObject(0).getInt("type"));

        ZYAdStatistics.getInstance().uploadData("demo-key");
        RecordedRequest upload = ts.take("POST", STATISTICS);
        JSONObject body = new JSONObject(upload.getBody().readUtf8());
        assertEquals("demo-key", body.getString("zyno"));
        assertEquals("g1", body.getJSONArray("dataList").getJSONObject(0).getString("pushZyno"));
        assertEquals(2, body.getJSONArray("dataList").getJSONObject(0).getInt("imgShow"));
        // The rows are removed only after the answer is handled, so the test polls.
        TestSupport.waitFor(() -> DBManager.shareManager().loadStatistics().length() == 0);

        // Code 1 means not accepted, so the new row must survive the upload.
        ts.answers.put("POST " + STATISTICS, "{\"code\":1,\"message\":\"busy\"}");
        ZYAdStatistics.getInstance().statistics("g1", "imgClick");
        ZYAdStatistics.getInstance().uploadData("demo-key");
        ts.take("POST", STATISTICS);
        // Nothing is expected to change, so the test waits a fixed time instead of polling.
        TestSupport.settle();
        assertEquals(1, DBManager.shareManager().loadStatistics().getJSONObject(0).getInt("imgClick"));
    }
}

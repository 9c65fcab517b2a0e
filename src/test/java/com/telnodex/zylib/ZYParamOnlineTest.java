package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telnodex.zylib.util.DBUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZYParamOnlineTest {
    private static final String PARAM = "GET " + TestSupport.API + "gameParam/demo-key";
    private TestSupport ts;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ts = new TestSupport();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        ts.server.shutdown();
    }

    private static String params(String adgame, String version) {
        return "{\"code\":0,\"dataList\":[{\"name\":\"ZYAdgame\",\"value\":\"" + adgame
                + "\"},{\"name\":\"ZYVersion\",\"value\":\"" + version + "\"}]}";
    }

    @Test
    public void initParamFillsParamsCallsBackAndCachesThem() throws Exception {
        ts.answers.put(PARAM, params("1", "2.0"));
        final AtomicReference<HashMap<String, String>> received = new AtomicReference<>();
        final ZYParamOnline first = new ZYParamOnline(activity, "demo-key");
        assertEquals("0", first.getParamOf("ZYAdgame"));
        first.initParam(new ZYParamCall() {
            @Override
            public void paramCallBack(HashMap<String, String> paramDict) {
                received.set(paramDict);
            }
        });
        TestSupport.waitFor(() -> received.get() != null && "1".equals(first.getParamOf("ZYAdgame")));
        assertEquals("2.0", received.get().get("ZYVersion"));
        assertEquals("0", first.getParamOf("missing"));
        TestSupport.settle();

        // the next start answers from the SQLite cache before the server does
        ZYParamOnline second = new ZYParamOnline(activity, "demo-key");
        assertEquals("1", second.getParamOf("ZYAdgame"));
        assertEquals("2.0", second.getParamOf("ZYVersion"));

        // an answer whose code is not 0 leaves the values as they were
        ts.answers.put(PARAM, "{\"code\":1,\"message\":\"no such key\"}");
        second.initParam(null);
        ts.take("GET", TestSupport.API + "gameParam/demo-key");
        ts.take("GET", TestSupport.API + "gameParam/demo-key");
        TestSupport.settle();
        assertEquals("1", second.getParamOf("ZYAdgame"));
        assertEquals("1", new ZYParamOnline(activity, "demo-key").getParamOf("ZYAdgame"));
    }

    @Test
    public void reviewStatusFollowsZYVersionAgainstVersionName() throws Exception {
        final ZYParamOnline online = new ZYParamOnline(activity, "demo-key");
        assertFalse(online.isReviewStatus());
        ts.answers.put(PARAM, params("1", "1.0"));
        online.initParam(null);
        TestSupport.waitFor(() -> online.isReviewStatus());
        ts.answers.put(PARAM, params("1", "1.1"));
        online.initParam(null);
        TestSupport.waitFor(() -> !online.isReviewStatus());
    }

    @Test
    public void dbUtilSeesAndDropsOnlyExistingTables() {
        new ZYParamOnline(activity, "demo-key");
        DBUtil util = DBUtil.shareUtil();
        assertTrue(util.isTableExist("statisticsv2"));
        assertFalse(util.isTableExist("statistics"));
        util.deleteTable("statisticsv2", "DROP TABLE statisticsv2;");
        assertFalse(util.isTableExist("statisticsv2"));
    }
}

/*
 * Starts a MockWebServer on a free loopback port and writes its address to the "zy.host" system
 * property. Each request is answered from the answers map, keyed by method plus the path without
 * its query. Login is preset to return token "t1", unknown paths under /files/ get generated text,
 * and any other unknown path gets 404. The static helpers drain Robolectric's main looper, so
 * callbacks that network threads post run before a test asserts.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** A MockWebServer behind zy.host that answers by "METHOD path", and waits that idle the main looper. */
final class TestSupport {
    static final String API = "/ZYGameServer/app/v1/";
    /** An answer that drops the connection once the request is read. */
    static final String DROP = "drop";
    /**
     * Tests may replace entries mid-test; the dispatcher looks each one up when its request
     * arrives.
     */
    final Map<String, String> answers = new HashMap<>();
    final MockWebServer server = new MockWebServer();
    /** While set, every call but login answers code 2; a login clears it. */
    volatile boolean expired;

    TestSupport() throws Exception {
        answers.put("POST " + API + "login", "{\"code\":0,\"token\":\"t1\"}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Removes the query so parameterised calls still match;
                // "/ZYGameServer/app/v1/gamePush/reward?a=1" matches the key "GET
                // /ZYGameServer/app/v1/gamePush/reward".
                String path = request.getPath().split("\\?")[0];
                // Login is checked first, so it both clears the expired flag and gets its normal
                // answer while expired.
                if (path.endsWith("/login")) {
                    expired = false;
                } else if (expired && path.startsWith(API)) {
                    return new MockResponse().setBody("{\"code\":2,\"message\":\"token expired\"}");
                }
                String body = answers.get(request.getMethod() + " " + path);
                // DROP is checked before the 404 fallback, so a dropped route reads as a network
                // failure rather than an HTTP error.
                if (DROP.equals(body)) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                if (body == null && path.startsWith("/files/")) {
                    // For example, /files/g1_btn.png gets the body "art of /files/g1_btn.png".
                    // This is not an image, but it is enough for the existence checks in
                    // ZYGameServerTest.
                    body = "art of " + path;
                }
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // Port 0 lets the system pick any free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The property is set only after start, because the port is known only then.
        System.setProperty("zy.host", "http://127.0.0.1:" + server.getPort());
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** The next request whose path starts with the given one, skipping others. */
    RecordedRequest take(String method, String path) throws Exception {
        while (true) {
            RecordedRequest request = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue("no " + method + " " + path, request != null);
            // Matches by prefix on the full path, query included.
            if (request.getMethod().equals(method) && request.getPath().startsWith(path)) {
                return request;
            }
        }
    }

    static void idle() {
        // Runs only tasks that are already due, not ones posted with a delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every 20 ms it drains the looper and checks the condition. It fails once a check made after
     * 10 s is still false.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets a call that must change nothing finish before the test looks. */
    static void settle() throws Exception {
        // Waits a fixed 300 ms; a request still in flight after that goes unseen.
        Thread.sleep(300);
        idle();
    }

    static SQLiteDatabase openDb(Activity activity) {
        // Opens telnodex.db in the activity's files folder, the database the tests inspect and
        // seed.
        return SQLiteDatabase.openOrCreateDatabase(activity.getFilesDir() + "/telnodex.db", null);
    }

    /** A game of the gameInfo answer, its art under files. */
    static String game(String files, String zyno, int reward, String url) {
        // Builds the JSON for one game: scheme "<zyno>Game", packageName com.example.<zyno>,
        // buttonType 2 and art urls under files. For files ".../files/" and g1, button is
        // ".../files/g1_btn.png". rewardId is "gold" and rewardIcon is a url only when reward > 0;
        // otherwise both are empty.
        return "{\"zyno\":\"" + zyno + "\",\"scheme\":\"" + zyno + "Game\",\"packageName\":\"com.example." + zyno
                + "\",\"version\":\"1.0\",\"url\":\"" + url + "\",\"button\":\"" + files + zyno + "_btn.png\""
                + ",\"buttonFlash\":\"" + files + zyno + "_flash.png\",\"triButton\":\"" + files + zyno + "_tri.png\""
                + ",\"buttonType\":2,\"img\":\"" + files + zyno + "_img.png\",\"listImg\":\"" + files + zyno + "_list.png\""
                + ",\"reward\":" + reward + ",\"rewardId\":\"" + (reward > 0 ? "gold" : "") + "\",\"rewardName\":\"金币\""
                + ",\"rewardIcon\":\"" + (reward > 0 ? files + zyno + "_icon.png" : "") + "\"}";
    }
}

/*
 * Tests ZYGameServer against the mock server with pushed games g1 (reward 5, store url) and g2 (no
 * reward, APK url on the mock server) plus default d1. It covers storing the lists and caching
 * art, showing and claiming rewards, logging in again after token expiry, each jumpToDownUrl path,
 * test registration, the rate prompt, and the file and package helpers. load() returns as soon as
 * the gameInfo request reaches the server, not after its answer is handled, so later effects are
 * awaited with waitFor.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZYGameServerTest {
    private static final String REWARD = TestSupport.API + "gamePush/reward";
    private TestSupport ts;
    private Activity activity;
    private ZYParamOnline online;
    private ZYGameServer server;
    /**
     * Holds the list that the award callback last received; it stays null until a claim is
     * accepted.
     */
    private final AtomicReference<ArrayList<ZYAwardInfo>> awards = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        ts = new TestSupport();
        games(TestSupport.game(ts.url("/files/"), "g1", 5, "market://details?id=com.example.g1") + ","
                + TestSupport.game(ts.url("/files/"), "g2", 0, ts.url("/apk/g2.apk")));
        // By default no rewards are pending.
        ts.answers.put("GET " + REWARD, "{\"code\":0,\"dataList\":[]}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        online = new ZYParamOnline(activity, "demo-key");
        server = ZYGameServer.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        ts.server.shutdown();
    }

    private void games(String pushed) {
        // d1 is always the default; tests change only the pushed part.
        ts.answers.put("GET " + TestSupport.API + "gameInfo", "{\"code\":0,\"defaultList\":{\"dataList\":["
                + TestSupport.game(ts.url("/files/"), "d1", 0, "market://details?id=com.example.d1")
                + "]},\"pushList\":{\"dataList\":[" + pushed + "]}}");
    }

    private void load() throws Exception {
        server.loadGameServer("ch", new ZYAwardCall() {
            @Override
            public void awardCall(ArrayList<ZYAwardInfo> awardList) {
                awards.set(awardList);
            }
        });
        ts.take("GET", TestSupport.API + "gameInfo");
    }

    private File image(String name) {
        return new File(server.getFilePath(name));
    }

    private static int rows(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("select count(1) from " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void loadGameServerStoresListsDownloadsArtAndDropsStaleArt() throws Exception {
        load();
        // These are the files the first load must produce. g2 and d1 have no reward, so they get
        // no icon, and d1 is listed only by its list image.
        final String[] art = {"g1_btn", "g1_flash", "g1_tri", "g1_img", "g1_icon", "g2_btn", "g2_img", "d1_list"};
        TestSupport.waitFor(() -> {
            for (String name : art) {
                if (!image(name + ".png").exists()) {
                    return false;
                }
            }
            return true;
        });
        SQLiteDatabase db = TestSupport.openDb(activity);
        assertEquals(3, rows(db, "adgame"));
        assertEquals(2, rows(db, "showlist"));
        assertEquals(1, rows(db, "defaultlist"));

        // g1's page image changes and g2 is no longer pushed
        games(TestSupport.game(ts.url("/files/"), "g1", 5, "market://details?id=com.example.g1").replace("g1_img", "g1_new"));
        load();
        // The new image arrives, g1's old image and g2's art are deleted, and g1's unchanged
        // button stays.
        TestSupport.waitFor(() -> image("g1_new.png").exists() && !image("g1_img.png").exists() && !image("g2_btn.png").exists());
        assertFalse(image("g2_img.png").exists());
        assertTrue(image("g1_btn.png").exists());
        // What remains is g1 and d1.
        assertEquals(2, rows(db, "adgame"));
        db.close();

        // A new construction rebuilds the server from the stored database, which must reflect the
        // second load.
        new ZYParamOnline(activity, "demo-key");
        ZYGameServer next = ZYGameServer.getInstance();
        assertEquals("[g1]", next.getGameZynoArray().toString());
        assertEquals("[d1]", next.getDefaultArray().toString());
        assertEquals(ts.url("/files/g1_new.png"), next.getGameInfoDic().get("g1").img);
        assertFalse(next.getGameInfoDic().containsKey("g2"));
    }

    @Test
    public void onResumeShowsRewardsAndClaimHandsThemToTheGame() throws Exception {
        load();
        String pending = "{\"code\":0,\"dataList\":[{\"rid\":1,\"reward\":\"5\",\"rewardIcon\":\"\",\"rewardId\":\"gold\","
                + "\"rewardName\":\"金币\",\"zyno\":\"g1\"},{\"rid\":2,\"reward\":\"3\",\"rewardIcon\":\"\",\"rewardId\":\"gem\","
                + "\"rewardName\":\"宝石\",\"zyno\":\"g2\"}]}";
        // The same list serves as the pending list for GET and the claim answer for POST.
        ts.answers.put("GET " + REWARD, pending);
        ts.answers.put("POST " + REWARD, pending);
        online.onResume();
        ts.take("GET", REWARD);
        TestSupport.waitFor(() -> "下载奖励".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // a recycled row shows the reward of its new position
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(1, row, list);
        assertEquals("宝石", ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // The claim posts the rids joined by a comma, URL encoded: "1,2" becomes "1%2C2".
        assertTrue(ts.take("POST", REWARD).getBody().readUtf8().contains("rid=1%2C2"));
        TestSupport.waitFor(() -> awards.get() != null);
        assertEquals(2, awards.get().size());
        // The order of the list is kept.
        assertEquals("宝石", awards.get().get(1).rewardName);

        // an empty list shows no dialog
        ts.answers.put("GET " + REWARD, "{\"code\":0,\"dataList\":[]}");
        online.onResume();
        ts.take("GET", REWARD);
        TestSupport.settle();
        // The latest dialog is still the reward dialog, so no new dialog opened.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void expiredTokenLogsInAgainAndRepeatsTheCall() throws Exception {
        // a login lost on the network does not stop the next call from logging in
        String login = ts.answers.put("POST " + TestSupport.API + "login", TestSupport.DROP);
        // This login is dropped on the wire; after restoring the answer, load() must still log in
        // and succeed.
        server.loadGameServer("ch", null);
        ts.take("POST", TestSupport.API + "login");
        TestSupport.settle();
        ts.answers.put("POST " + TestSupport.API + "login", login);
        load();
        // From now on the reward call answers code 2. The library logs in and then repeats the
        // same GET.
        ts.expired = true;
        server.getRewardList();
        ts.take("GET", REWARD);
        ts.take("POST", TestSupport.API + "login");
        ts.take("GET", REWARD);
        assertFalse(ts.expired);
    }

    @Test
    public void jumpToDownUrlOpensStoreToastsInstallsOrDownloads() throws Exception {
        load();
        // Waits until load has fetched g2's art before jumping.
        TestSupport.waitFor(() -> image("g2_img.png").exists());
        ZYGameInfo g1 = server.getGameInfoDic().get("g1");
        ZYGameInfo g2 = server.getGameInfoDic().get("g2");
        server.jumpToDownUrl(g1);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.g1", store.getDataString());

        // no SD card: nothing happens
        server.jumpToDownUrl(g2);
        // Under Robolectric the external storage starts unmounted, so jumping to g2 starts no
        // download service.
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.jumpToDownUrl(g2);
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(ts.url("/apk/g2.apk"), download.getStringExtra("download_url"));
        // apkName is the last segment of the APK url.
        assertEquals("g2.apk", download.getStringExtra("apkName"));
        // The toast uses g2's scheme, "g2Game", as the game's name.
        TestSupport.waitFor(() -> "g2Game正在下载".equals(ShadowToast.getTextOfLatestToast()));

        ts.answers.put("GET /apk/g2.apk", "APK bytes");
        // Runs the download service by hand with the recorded intent and startId 1.
        Robolectric.buildService(DownloadRecommdAppService.class, download).create().startCommand(0, 1);
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/g2.apk");
        TestSupport.waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        // 9 is the length of the body "APK bytes".
        assertEquals(9, apk.length());
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());

        // the APK is there now: the installer opens at once
        server.jumpToDownUrl(g2);
        // The APK is already on disk, so the installer opens without another download.
        assertEquals(apk.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.g2";
        // With the package installed, the jump only shows a toast.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        server.jumpToDownUrl(g2);
        assertEquals("您已经安装这个应用了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerTestSendsTheJumpedGameAndConfirms() throws Exception {
        ts.answers.put("POST " + TestSupport.API + "gamePush/jump", "{\"code\":0}");
        load();
        TestSupport.waitFor(() -> server.getGameInfoDic().containsKey("g1"));
        server.jumpToDownload("g1");
        ts.take("POST", TestSupport.API + "gamePush/jump");
        server.registerTest();
        // registerTest logs in with the last jumped game, g1, as the first form field.
        assertTrue(ts.take("POST", TestSupport.API + "login").getBody().readUtf8().startsWith("zyno=g1&version=9.1"));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "测试注册成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void ratePromptAsksOnceAndOpensTheStore() throws Exception {
        online.onResume();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        online.onResume();
        // The second onResume shows nothing new.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("market://details?id=com.telnodex.zylib", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fileAndPackageHelpers() throws Exception {
        File file = image("a.png");
        assertEquals("a.png", file.getName());
        // getFilePath keeps only the last segment, so a full url and a bare name map to the same
        // file.
        assertEquals(file.getPath(), server.getFilePath("http://host/x/y/a.png"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        assertTrue(server.removeItemAtPath(file.getPath()));
        assertFalse(file.exists());
        // The result is false when there is nothing left to delete.
        assertFalse(server.removeItemAtPath(file.getPath()));
        assertTrue(server.checkPackage("com.telnodex.zylib"));
        assertFalse(server.checkPackage("com.example.absent"));
        // An empty package name counts as not installed.
        assertFalse(server.checkPackage(""));
    }
}

/*
 * Drives ZYAdGameShow under Robolectric against the mock server. Each setup writes the database
 * directly with two pushed games, g1 and g2, and a default, d1. Art files are copied only for g1
 * and d1, then the library restarts with gameInfo answering code 1 "unchanged". Tests find views
 * by walking the parent layout: the ViewPager holds the full-screen pages, and the only ImageView
 * is the circle or triangle button. The height of the shown bitmap tells which game's art is on
 * screen, and DBManager's statistics rows are read back to check counts.
 */
package com.telnodex.zylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnodex.zylib.manager.DBManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZYAdGameShowTest {
    private TestSupport ts;
    private Activity activity;
    private RelativeLayout parent;
    private ZYAdGameShow show;

    @Before
    public void setUp() throws Exception {
        ts = new TestSupport();
        // Code 1 makes loadGameServer keep the seeded rows rather than replace them.
        ts.answers.put("GET " + TestSupport.API + "gameInfo", "{\"code\":1,\"message\":\"unchanged\"}");
        ts.answers.put("POST " + TestSupport.API + "gamePush/jump", "{\"code\":0}");
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        // ZYAdgame "1" turns the ad games on; start("0") in the first test shows that showDirect
        // then opens nothing.
        start("1");
    }

    @After
    public void tearDown() throws Exception {
        ts.server.shutdown();
    }

    /** Seeds the pushed games g1 (its art downloaded) and g2 (art missing) and the default d1, then starts as a game does. */
    private void start(String adgame) throws Exception {
        // The first construction makes the library set up the database, so the param and adgame
        // tables exist before they are written.
        new ZYParamOnline(activity, "demo-key");
        SQLiteDatabase db = TestSupport.openDb(activity);
        db.delete("param", null, null);
        ContentValues param = new ContentValues();
        param.put("name", "ZYAdgame");
        param.put("value", adgame);
        db.insert("param", null, param);
        for (String zyno : new String[] {"g1", "g2", "d1"}) {
            // Deleting before inserting keeps the rows single when a test calls start again.
            db.delete("adgame", "zyno = ?", new String[] {zyno});
            ContentValues game = new ContentValues();
            game.put("zyno", zyno);
            for (String column : new String[] {"scheme", "packageName", "version", "rewardid", "rewardname", "rewardicon"}) {
                game.put(column, "");
            }
            game.put("url", "market://details?id=com.example." + zyno);
            for (String column : new String[] {"button", "buttonFlash", "triButton", "img", "listImg"}) {
                game.put(column, "http://art/" + zyno + "_" + column + ".png");
            }
            game.put("buttonType", 1);
            game.put("reward", 0);
            db.insert("adgame", null, game);
            ContentValues list = new ContentValues();
            list.put("zyno", zyno);
            // Zynos starting with "d" go to defaultlist; the others go to showlist.
            db.insert(zyno.startsWith("d") ? "defaultlist" : "showlist", null, list);
        }
        db.close();
        // g2 gets no art here, so it is not ready until a test calls art("g2").
        art("g1");
        art("d1");
        // Constructing again makes the library read the rows just seeded.
        new ZYParamOnline(activity, "demo-key");
        ZYGameServer.getInstance().loadGameServer("ch", null);
        // Waits until the gameInfo call has reached the server before showing.
        ts.take("GET", TestSupport.API + "gameInfo");
        show = ZYAdGameShow.getInstance();
        show.showAdGame(parent);
    }

    /** A game's art arrives: zyadopen.png (60 tall) for g2, zyadclose.png (80 tall) for the others. */
    private void art(String zyno) throws Exception {
        // The images folder under the app's external Downloads folder, where getFilePath looks
        // (see the delete in showDirectOpensOnePagePerReadyGamePlusMoreGames).
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "images");
        dir.mkdirs();
        for (String column : new String[] {"button", "triButton", "img", "listImg"}) {
            // buttonFlash gets no file. g2's art is zyadopen.png and the others get zyadclose.png,
            // so a bitmap height of 60 or 80 tells them apart.
            Files.copy(new File("src/main/assets/" + (zyno.equals("g2") ? "zyadopen.png" : "zyadclose.png")).toPath(), new File(dir, zyno + "_" + column + ".png").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private ViewPager pager() {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) parent.getChildAt(i);
            }
        }
        return null;
    }

    /** The circle or triangle button on screen: the parent's only ImageView. */
    private ImageView button() {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ImageView) {
                return (ImageView) parent.getChildAt(i);
            }
        }
        return null;
    }

    /** 80 for g1, 60 for g2, 120 for the "more" art. */
    private static int artHeight(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
    }

    /** A view of the page on screen: 0 is the game image or list background, 1 the close button. */
    private View pageChild(int index) {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // Game pages have a clickable image as child 0 and the final "more games" page does
            // not. The loop returns the first child of the kind that matches the current item: a
            // game page unless the current item is the last page.
            boolean isGamePage = page.getChildAt(0).hasOnClickListeners();
            if (isGamePage == (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)) {
                return page.getChildAt(index);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** Shows the circle until a draw lands on a shown button, or on a missing one. */
    private void showCircleUntil(boolean shown) {
        // Each try hides the last button first, so at most one ImageView is in the parent when it
        // is checked; up to 40 draws are tried.
        for (int i = 0; i < 40; i++) {
            show.hideCircle();
            // The place is given as fractions of the screen, with scale 2;
            // circleSitsAtPlaceAndScaleHidesAndOpensItsPage checks x = width * 0.25 and y = height
            // * 0.5.
            show.showCircle(new PointF(0.25f, 0.5f), 2f);
            TestSupport.idle();
            if ((button() != null) == shown) {
                return;
            }
        }
        throw new AssertionError("no such draw in 40 tries");
    }

    private static int imgStat(String column, String zyno) throws Exception {
        // Sums the column over every row of the game, so rows of different days or types add
        // together.
        JSONArray rows = DBManager.shareManager().loadStatistics();
        int count = 0;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("pushZyno").equals(zyno)) {
                count += rows.getJSONObject(i).getInt(column);
            }
        }
        return count;
    }

    @Test
    public void showDirectOpensOnePagePerReadyGamePlusMoreGames() throws Exception {
        show.showDirect();
        TestSupport.idle();
        // Only g1 is ready, so there is one game page plus the more page.
        assertEquals(2, pager().getAdapter().getCount());
        // Child 1 of the page on screen is its close button.
        pageChild(1).performClick();
        TestSupport.idle();
        assertNull(pager());

        show.showDirect();
        TestSupport.idle();
        assertNotNull(pager());
        show.onBackPressed();
        TestSupport.idle();
        assertNull(pager());

        // it opens again with fewer pages than it had last on screen
        art("g2");
        show.showDirect();
        TestSupport.idle();
        // Moves to page 2, the more page of three, just before closing.
        pager().setCurrentItem(2);
        show.onBackPressed();
        // Deleting one image makes g2 not ready again, so the pager reopens with 2 pages even
        // though it was last left on page 2.
        new File(ZYGameServer.getInstance().getFilePath("g2_img.png")).delete();
        show.showDirect();
        TestSupport.idle();
        assertEquals(2, pager().getAdapter().getCount());
        show.onBackPressed();

        // Seeds again with ZYAdgame "0", and showDirect then adds no pager.
        start("0");
        show.showDirect();
        TestSupport.idle();
        assertNull(pager());
    }

    @Test
    public void circleSitsAtPlaceAndScaleHidesAndOpensItsPage() throws Exception {
        art("g2");
        showCircleUntil(true);
        ImageView circle = button();
        float width = activity.getWindowManager().getDefaultDisplay().getWidth();
        float height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // Wide screens (width/height > 0.67) scale by height * 0.95 / 910; others scale by width *
        // 0.85 / 620. For example, 480x800 gives 0.6, so the rate is 480 * 0.85 / 620 ≈ 0.658.
        double rate = width / height > 0.67 ? height * 0.95 / 910 : width * 0.85 / 620;
        int art = ((BitmapDrawable) circle.getDrawable()).getBitmap().getWidth();
        assertEquals(width * 0.25f, circle.getX(), 0.01);
        assertEquals(height * 0.5f, circle.getY(), 0.01);
        // Truncated twice: once for the art scaled to the screen, then again after the scale. Art
        // 100 wide at rate 0.658 gives 65, then 130.
        assertEquals((int) ((int) (art * rate) * 2f), circle.getLayoutParams().width);

        show.hideCircle();
        TestSupport.idle();
        assertNull(button());

        showCircleUntil(true);
        // 80 tall means g1 on page 0, 60 means g2 on page 1, and anything else means the more
        // page, 2.
        int page = artHeight(button()) == 80 ? 0 : artHeight(button()) == 60 ? 1 : 2;
        button().performClick();
        TestSupport.idle();
        // The tap hides the circle and opens the pager at that button's page; closing the page
        // brings the circle back.
        assertNull(button());
        assertEquals(page, pager().getCurrentItem());
        pageChild(1).performClick();
        TestSupport.idle();
        assertNull(pager());
        assertNotNull(button());
    }

    @Test
    public void circleIsRetriedUntilTheGamesArtArrives() throws Exception {
        // Stops on a draw that found no ready art, which here can only be g2.
        showCircleUntil(false);
        // idleFor moves the fake clock and runs delayed tasks. The button appears only after g2's
        // art is copied and time moves on again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        art("g2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotNull(button());
    }

    @Test
    public void triangleCountsImgShowHidesAndOpensTheWall() throws Exception {
        art("g2");
        // Retries while no button shows or it shows the 120-tall more art, hiding first each time,
        // for at most 40 tries.
        for (int i = 0; i < 40 && (button() == null || artHeight(button()) == 120); i++) {
            show.hideTriangle();
            show.showTriangle(0, 1f);
            TestSupport.idle();
        }
        assertTrue(artHeight(button()) != 120);
        // Draws of the more art add no game count, and the loop stops at the first game draw, so
        // the g1 and g2 counts sum to exactly one.
        assertEquals(1, imgStat("imgShow", "g1") + imgStat("imgShow", "g2"));
        show.hideTriangle();
        TestSupport.idle();
        assertNull(button());

        show.showTriangle(0, 1f);
        TestSupport.idle();
        // Tapping the triangle opens the pager, the wall of game pages.
        button().performClick();
        TestSupport.idle();
        assertNotNull(pager());
    }

    @Test
    public void tappingAGamePageCountsAndJumpsToThatPagesGame() throws Exception {
        show.showDirect();
        TestSupport.idle();
        pageChild(0).performClick();
        // The jump body is form encoded; its second field names the tapped game.
        assertEquals("pushZyno=g1", ts.take("POST", TestSupport.API + "gamePush/jump").getBody().readUtf8().split("&")[1]);
        assertEquals(1, imgStat("imgClick", "g1"));
        pageChild(1).performClick();
        TestSupport.idle();

        art("g2");
        show.showDirect();
        TestSupport.idle();
        // With g2's art present there are three pages: g1, g2 and the more page.
        assertEquals(3, pager().getAdapter().getCount());
        pager().setCurrentItem(1);
        TestSupport.idle();
        pageChild(0).performClick();
        assertEquals("pushZyno=g2", ts.take("POST", TestSupport.API + "gamePush/jump").getBody().readUtf8().split("&")[1]);
        assertEquals(1, imgStat("imgClick", "g2"));
        assertFalse(shadowOf(activity).getNextStartedActivity() == null);
    }
}

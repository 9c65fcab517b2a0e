package com.telnodex.zylib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnodex.zylib.ZYAdGameShow;
import com.telnodex.zylib.ZYAwardInfo;
import com.telnodex.zylib.ZYGameInfo;
import com.telnodex.zylib.ZYGameServer;
import com.telnodex.zylib.manager.DBManager;
import com.telnodex.zylib.util.DBUtil;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs ExampleActivity against the server at zy.host (the stand-in in stubs/) as a player would,
 * and prints what each step gives. Left out of `mvn test`; run it with -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 1500) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean artReady() {
        ZYGameServer server = ZYGameServer.getInstance();
        if (server.getGameZynoArray().isEmpty()) {
            return false;
        }
        for (String zyno : server.getGameZynoArray()) {
            ZYGameInfo info = server.getGameInfoDic().get(zyno);
            for (String art : new String[] {info.button, info.triButton, info.img}) {
                if (!new File(server.getFilePath(art)).exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String onScreen(ViewGroup root) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            out.append(view instanceof ViewPager ? "[ad wall] " : view instanceof ImageView ? "[button at "
                    + (int) view.getX() + "," + (int) view.getY() + "] " : "");
        }
        return out.toString();
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("zy.host") == null) {
            System.setProperty("zy.host", "http://127.0.0.1:8080");
        }
        ActivityController<ExampleActivity> launch = Robolectric.buildActivity(ExampleActivity.class).setup();
        final ExampleActivity game = launch.get();
        System.out.println("host: " + System.getProperty("zy.host"));
        waitFor("parameters", () -> game.params != null);
        System.out.println("parameters: " + game.params + ", review status " + game.paramOnline.isReviewStatus());
        waitFor("games and art", ExampleRun::artReady);
        ZYGameServer server = ZYGameServer.getInstance();
        System.out.println("pushed games: " + server.getGameZynoArray() + ", default games: " + server.getDefaultArray());

        ZYAdGameShow show = ZYAdGameShow.getInstance();
        show.showDirect();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager wall = (ViewPager) game.root.getChildAt(game.root.getChildCount() - 1);
        System.out.println("ad wall pages: " + wall.getAdapter().getCount() + " (games with art, then more games)");
        ViewGroup page = (ViewGroup) wall.getChildAt(0);
        page.getChildAt(0).performClick();
        System.out.println("tapped " + server.getGameZynoArray().get(0) + ": opened "
                + shadowOf(game).getNextStartedActivity().getDataString());
        page.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("wall closed, on screen: " + onScreen(game.root));

        show.showCircle(new PointF(0.7f, 0.1f), 1f);
        show.showTriangle(0, 1f);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("circle and triangle shown, on screen: " + onScreen(game.root));

        launch.pause().resume();
        waitFor("reward dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "下载奖励".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("awards", () -> game.awards != null);
        for (ZYAwardInfo award : game.awards) {
            System.out.println("award claimed: rid " + award.rid + ", " + award.reward + " " + award.rewardName + " from " + award.zyno);
        }

        System.out.println("statistics counted: " + DBManager.shareManager().loadStatistics());
        launch.pause().stop().destroy();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // loadStatistics would move the upload's delete cutoff while it reads, so the wait only counts rows.
        waitFor("statistics upload", () -> !DBUtil.shareUtil().isDataExsit("select count(1) from statisticsv2"));
        System.out.println("next launch uploaded the statistics; rows left: " + DBManager.shareManager().loadStatistics());
    }
}

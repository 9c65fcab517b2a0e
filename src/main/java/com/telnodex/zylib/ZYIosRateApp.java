/*
 * Shows a rating dialog at most once per install. The flag is saved to the "TelnoDex" preferences
 * before the dialog appears, so every later onResume returns early. This holds whichever button is
 * pressed, and also if the dialog is simply dismissed.
 */
package com.telnodex.zylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * 评分提示：只询问一次玩家是否去商店评分
 */
public class ZYIosRateApp {
    private final String ZYSTORE_RATE = "zongyirateapp";
    private Activity _activity = null;

    public ZYIosRateApp(Activity activity) {
        _activity = activity;
    }

    public void onResume() {
        // The preferences file is named "TelnoDex"; the flag key inside it is ZYSTORE_RATE.
        SharedPreferences sp = _activity.getSharedPreferences("TelnoDex", Activity.MODE_PRIVATE);
        if (sp.getBoolean(ZYSTORE_RATE, false)) {
            return;
        }
        // apply writes to disk later, but it updates the in-memory value at once. A second
        // onResume straight after the first therefore already returns early, as
        // ratePromptAsksOnceAndOpensTheStore checks.
        sp.edit().putBoolean(ZYSTORE_RATE, true).apply();

        AlertDialog dialog = new AlertDialog.Builder(_activity)
                .setTitle("给游戏评分")
                .setMessage("喜欢这个游戏吗？去商店给我们评个分吧！")
                .setPositiveButton("去评分", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + _activity.getPackageName());
                        _activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel only closes the dialog; the flag saved earlier still keeps it
                        // from coming back.
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }
}

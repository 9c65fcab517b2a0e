package com.telnodex.zylib.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.telnodex.zylib.ZYAdGameShow;
import com.telnodex.zylib.ZYAwardCall;
import com.telnodex.zylib.ZYAwardInfo;
import com.telnodex.zylib.ZYGameServer;
import com.telnodex.zylib.ZYParamCall;
import com.telnodex.zylib.ZYParamOnline;

import java.util.ArrayList;
import java.util.HashMap;

/** The Activity a game writes to use zylib: the four steps, and the calls it forwards. */
public class ExampleActivity extends Activity {
    RelativeLayout root;
    ZYParamOnline paramOnline;
    volatile HashMap<String, String> params;
    volatile ArrayList<ZYAwardInfo> awards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new RelativeLayout(this);
        setContentView(root);

        paramOnline = new ZYParamOnline(this, "demo-key");
        paramOnline.initParam(new ZYParamCall() {
            @Override
            public void paramCallBack(HashMap<String, String> paramDict) {
                params = new HashMap<String, String>(paramDict);
            }
        });
        ZYGameServer.getInstance().loadGameServer("demo-channel", new ZYAwardCall() {
            @Override
            public void awardCall(ArrayList<ZYAwardInfo> awardList) {
                awards = awardList;
            }
        });
        ZYAdGameShow.getInstance().showAdGame(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paramOnline.onResume();
    }

    @Override
    public void onBackPressed() {
        ZYAdGameShow.getInstance().onBackPressed();
    }

    @Override
    protected void onDestroy() {
        paramOnline.onDestroy();
        super.onDestroy();
    }
}

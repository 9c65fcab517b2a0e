/*
 * Downloads an APK named by the starting intent into the Download folder of external storage on an
 * OkHttp worker thread, then passes the saved path to ZYGameServer.installApk, which
 * ZYGameServerTest shows opening the package installer. Each start request runs its own call and,
 * once that call ends, stops the service by its own startId. Android only stops a service for a
 * startId that matches the latest start request, so a download that finishes early does not end
 * the service while a later one still runs.
 */
package com.telnodex.zylib;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载推荐游戏的apk到Download目录，完成后打开安装界面
 */
public class DownloadRecommdAppService extends Service {
    /**
     * One client is shared by every start request that this service instance handles.
     */
    private OkHttpClient client = new OkHttpClient();

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service, so no binding is offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String url = intent.getStringExtra("download_url");
        String apkName = intent.getStringExtra("apkName");
        final String gameName = intent.getStringExtra("gameName");
        // The file name is taken as given from the "apkName" extra; ZYGameServerTest sends
        // "g2.apk" for a URL ending in /apk/g2.apk.
        final File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/" + apkName);
        Log.d("互推", "开始下载" + gameName + ":" + url);

        Request request = new Request.Builder().url(url).build();
        // enqueue runs the callbacks on an OkHttp thread, so onStartCommand returns at once and
        // the copy happens off the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("互推", gameName + "下载失败 - " + e);
                stopSelf(startId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx answer goes to the same catch as a read error, so an error page is
                    // never saved under the APK name.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    try (InputStream is = response.body().byteStream();
                         FileOutputStream fileOutput = new FileOutputStream(file)) {
                        byte[] buf = new byte[2048];
                        int len = 0;
                        // Copies in 2048-byte chunks until read returns -1; the 9-byte test body
                        // "APK bytes" gives a 9-byte file.
                        while ((len = is.read(buf)) != -1) {
                            fileOutput.write(buf, 0, len);
                        }
                    }
                    ZYGameServer.installApk(DownloadRecommdAppService.this, file.getPath());
                } catch (IOException e) {
                    Log.d("互推", gameName + "下载失败 - " + e);
                    // Removes a partly written file, because jumpToDownUrl opens the installer at
                    // once for any APK already on disk.
                    file.delete();
                } finally {
                    // finally closes the response and stops this start request after every
                    // outcome, including installApk throwing.
                    response.close();
                    stopSelf(startId);
                }
            }
        });
        // If the process is killed, the service is not restarted, and the pending download is
        // dropped.
        return START_NOT_STICKY;
    }
}

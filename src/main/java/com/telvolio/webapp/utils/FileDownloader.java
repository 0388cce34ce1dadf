/*
 * Downloads a URL to a local path on a new thread and, only after the whole body has been written,
 * stores a preference: for an APK the version under updateVersionCode, for css or js the path
 * itself. Progress goes to an optional Handler as messages whose what is 1 at start, 2 with a
 * percent in arg1, 3 on failure and 4 when done; with no handler it runs silently. A failed
 * download deletes the partial file and leaves the preference unchanged.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    //1 开始, 2 进度, 3 异常, 4 完成
    public void downloadApk(Context context, String url, String path, String version, Handler handler) {
        start(context, url, path, "updateVersionCode", version, handler);
    }

    public void downloadApkInBackground(Context context, String url, String path, String version) {
        downloadApk(context, url, path, version, null);
    }

    //type: 0 css, 1 js
    public void downloadInjectFile(Context context, String url, String path, int type) {
        start(context, url, path, type == 0 ? "downloadcsspath" : "downloadjspath", path, null);
    }

    private void start(final Context context, final String url, final String path, final String key, final String value, final Handler handler) {
        new Thread() {
            public void run() {
                send(handler, 1, 0);
                try {
                    download(url, path, handler);
                    // Storing after the copy means a value is written only for a download that
                    // finished without an IOException.
                    PrefsHelper.put(context, key, value);
                    send(handler, 4, 100);
                } catch (IOException e) {
                    Log.d("tag", e.toString());
                    new File(path).delete();
                    send(handler, 3, 0);
                }
            }
        }.start();
    }

    private void download(String url, String path, Handler handler) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
            // getContentLength is -1 when the server sends no length; progress then stays 0 until
            // message 4 reports 100.
            long total = connection.getContentLength(), done = 0;
            int len, last = -1;
            byte[] buffer = new byte[8192];
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                // Example: 4096 of 8192 bytes gives 50; done*100 is a long, so large files do not
                // overflow.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                // Only changes are sent, so at most 101 progress messages reach the handler,
                // however many reads there are.
                if (progress != last)
                    send(handler, 2, last = progress);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void send(Handler handler, int what, int arg1) {
        if (handler != null)
            handler.obtainMessage(what, arg1, 0).sendToTarget();
    }
}

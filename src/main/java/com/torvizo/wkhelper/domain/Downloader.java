package com.torvizo.wkhelper.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.ApiParams;
import com.torvizo.http.core.DownloadCallback;
import com.torvizo.http.core.SimpleJsonListener;
import com.torvizo.wkhelper.util.FileUtils;
import com.torvizo.wkhelper.util.UrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Downloads a file the server names: DOWNLOAD_SOURCE?name= answers data{url, md5}. A target
 * that already has that md5 is kept. The listener may be set after download() returns: every
 * result is delivered later, on the main thread.
 */
public class Downloader {
    public Listener listener;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onSuccess(File file);

        void onFailure();

        /** The target is there already, with the md5 the server gives. */
        void onFileExists(File file);
    }

    public Downloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void download(String name, final File target) {
        ApiParams params = new ApiParams();
        params.put("name", name);
        WkHttpClient.getInstance().get(UrlConfig.getApiUrl(UrlConfig.DOWNLOAD_SOURCE), params, new SimpleJsonListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                String url = data == null ? "" : data.optString("url");
                if (url.length() == 0) {
                    deliver(RESULT_FAILURE, null);
                    return;
                }
                String md5 = data.optString("md5");
                if (target.exists() && md5.length() > 0 && md5.equalsIgnoreCase(FileUtils.md5Hex(target))) {
                    deliver(RESULT_EXISTS, target);
                    return;
                }
                fetch(url, target);
            }

            @Override
            public void onSuccess(JSONArray response) {
                deliver(RESULT_FAILURE, null);
            }

            @Override
            public void onFailure() {
                deliver(RESULT_FAILURE, null);
            }
        });
    }

    private void fetch(String url, File target) {
        WkHttpClient.getInstance().downloadFile(url, new DownloadCallback(target) {
            @Override
            public void onSuccess(File file) {
                deliver(RESULT_SUCCESS, file);
            }

            @Override
            public void onFailure(int statusCode, byte[] body, Throwable error) {
                deliver(RESULT_FAILURE, null);
            }
        });
    }

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILURE = 1;
    private static final int RESULT_EXISTS = 2;

    private void deliver(final int result, final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l == null) {
                    return;
                }
                if (result == RESULT_SUCCESS) {
                    l.onSuccess(file);
                } else if (result == RESULT_EXISTS) {
                    l.onFileExists(file);
                } else {
                    l.onFailure();
                }
            }
        });
    }
}

package com.torvizo.wkhelper.domain;

import android.content.Context;

import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.ApiParams;
import com.torvizo.http.core.ResponseCallback;
import com.torvizo.wkhelper.util.UrlConfig;

/**
 * The comment ("danmaku") list of a video from the app's server.
 */
public final class DanmakuApi {

    private DanmakuApi() {
    }

    /** Makes sure the HTTP client is ready. */
    public static void init(Context context) {
        WkHttpClient client = WkHttpClient.getInstance();
        if (client.client == null) {
            client.init(context.getApplicationContext().getCacheDir());
        }
    }

    /** GETs the comments of the video wkid; the callback gets the JSON list. */
    public static void requestDanmaku(String wkid, ResponseCallback callback) {
        ApiParams params = new ApiParams();
        params.put("wkid", wkid);
        WkHttpClient.getInstance().get(UrlConfig.getApiUrl(UrlConfig.API_DANMAKU), params, callback);
    }
}

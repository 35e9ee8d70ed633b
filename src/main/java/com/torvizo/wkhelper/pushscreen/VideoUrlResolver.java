package com.torvizo.wkhelper.pushscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.SimpleJsonListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the page a phone pushed into a playable URL: the page is asked for its JSON, whose "url" (or data.url) is
 * the stream. Exactly one callback fires, on the main thread: the result, or onFailure when there is none or
 * timeoutTask ran first.
 */
public class VideoUrlResolver {

    public interface Callback {
        void onFailure();

        void onResult(int reason, VideoModel model);
    }

    public static class VideoModel {
        public String videoUrl;
    }

    public Callback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    private boolean delivered;

    public final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            deliver(null);
        }
    };

    public VideoUrlResolver(Context context) {
    }

    public void resolve(String pageUri) {
        WkHttpClient.getInstance().get(pageUri, null, new SimpleJsonListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                String url = response.optString("url", data == null ? "" : data.optString("url"));
                if (url.length() == 0) {
                    deliver(null);
                } else {
                    VideoModel model = new VideoModel();
                    model.videoUrl = url;
                    deliver(model);
                }
            }

            @Override
            public void onSuccess(JSONArray response) {
                deliver(null);
            }

            @Override
            public void onFailure() {
                deliver(null);
            }
        });
    }

    /** Hands on the result (a failure when model is null), once. */
    private void deliver(VideoModel model) {
        if (delivered) {
            return;
        }
        delivered = true;
        handler.removeCallbacks(timeoutTask);
        if (callback == null) {
            return;
        }
        if (model == null) {
            callback.onFailure();
        } else {
            callback.onResult(200, model);
        }
    }
}

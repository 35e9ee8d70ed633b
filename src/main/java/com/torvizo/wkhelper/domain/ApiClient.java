package com.torvizo.wkhelper.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.ApiParams;
import com.torvizo.http.core.Header;
import com.torvizo.http.core.ResponseCallback;
import com.torvizo.tools.ChannelHelper;
import com.torvizo.wkhelper.util.DeviceUtil;
import com.torvizo.wkhelper.util.UrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The periodic data of the app (API_INIT_PERIOD: the guide's rolling images, the screensaver's
 * covers, blacklists and notices). Listeners added while a request runs join it; each is called
 * once, on the main thread.
 */
public final class ApiClient {
    /** For requests whose answer nobody reads. */
    public static final ResponseCallback DEFAULT_CALLBACK = new ResponseCallback() {
    };

    private static Context context;
    private static final List<DataListener> listeners = new ArrayList<DataListener>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DataListener {
        /** The answer, a JSON object ("data" holds the values). */
        void onData(JSONObject json);

        /** The request failed. */
        void onFailure();

        /** The answer is not a JSON object. */
        void onError();
    }

    private ApiClient() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void addDataListener(DataListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            if (listeners.size() > 1) {
                return;
            }
        }
        ApiParams params = new ApiParams();
        params.put("c", ChannelHelper.getChannel(context));
        params.put("v", DeviceUtil.getVersionCode(context, context.getPackageName()));
        WkHttpClient.getInstance().get(UrlConfig.getApiUrl(UrlConfig.API_INIT_PERIOD), params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                JSONObject json = null;
                try {
                    json = new JSONObject(new String(body, Charset.forName("UTF-8")));
                } catch (JSONException e) {
                    json = null;
                }
                deliver(json, json == null);
            }

            @Override
            public void onFailure(int statusCode, byte[] body, Throwable error) {
                deliver(null, false);
            }
        });
    }

    /** Hands the result to every queued listener, later, on the main thread. */
    private static void deliver(final JSONObject json, final boolean error) {
        final List<DataListener> taken;
        synchronized (listeners) {
            taken = new ArrayList<DataListener>(listeners);
            listeners.clear();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : taken) {
                    if (json != null) {
                        listener.onData(json);
                    } else if (error) {
                        listener.onError();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        });
    }
}

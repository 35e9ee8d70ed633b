package com.torvizo.http.core;

import com.torvizo.http.WkHttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Receives the result of a request. The body is read on OkHttp's thread; onSuccess (2xx) or
 * onFailure (anything else) then runs on the main thread through WkHttpClient.callbackExecutor.
 * A request that got no response fails with status 404 and a null body.
 */
public abstract class ResponseCallback implements okhttp3.Callback {

    /** Never called by WkHttpClient. */
    public void onStart() {
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
    }

    public void onFailure(int statusCode, byte[] body, Throwable error) {
    }

    @Override
    public final void onResponse(Call call, Response response) {
        final int code = response.code();
        Headers h = response.headers();
        final Header[] headers = new Header[h.size()];
        for (int i = 0; i < headers.length; i++) {
            headers[i] = new Header(h.name(i), h.value(i));
        }
        final byte[] bytes;
        try (ResponseBody body = response.body()) {
            bytes = body == null ? new byte[0] : body.bytes();
        } catch (final IOException e) {
            post(code, null, e);
            return;
        }
        if (response.isSuccessful()) {
            WkHttpClient.callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onSuccess(code, headers, bytes);
                }
            });
        } else {
            post(code, bytes, new IOException("HTTP " + code + " " + response.message()));
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        post(404, null, e);
    }

    private void post(final int code, final byte[] body, final Throwable error) {
        WkHttpClient.callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onFailure(code, body, error);
            }
        });
    }
}

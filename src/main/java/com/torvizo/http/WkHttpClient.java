/*
 * Process-wide wrapper around OkHttp. getInstance lazily creates one object, and init(cacheDir)
 * must run once before any request method, or checkInitialized throws IllegalStateException. init
 * builds the OkHttpClient with an interceptor that sets User-Agent on each request and turns
 * non-IO exceptions into a local 404, plus an HTTP cache when a directory is given. get, post and
 * the download methods hand their callback straight to OkHttp's asynchronous enqueue, and errors
 * while building a request reach the callback's onFailure with code 404. openStream is the
 * blocking call that returns the body stream or null.
 */
package com.torvizo.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvizo.http.core.ApiParams;
import com.torvizo.http.core.DownloadCallback;
import com.torvizo.http.core.Header;
import com.torvizo.http.core.ResponseCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WkHttpClient {
    /**
     * Created on the first getInstance call.
     */
    private static WkHttpClient instance;
    /**
     * Runs each submitted task on the main looper thread, whatever thread submits it.
     */
    public static final Executor callbackExecutor = new MainThreadExecutor();
    /**
     * Null until init runs; checkInitialized tests this field.
     */
    public OkHttpClient client;
    /**
     * Set only when init receives a non-null cache directory.
     */
    private DiskCache diskCache;
    /**
     * Read by the interceptor when each request is made, not when the client is built.
     */
    private String userAgent;
    /**
     * Stays null without a cache directory, and the builder then gets no HTTP cache.
     */
    private Cache cache;

    private static final class MainThreadExecutor implements Executor {
        private final Handler handler;

        private MainThreadExecutor() {
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public final void execute(Runnable r) {
            this.handler.post(r);
        }
    }

    private final class UserAgentInterceptor implements Interceptor {

        private UserAgentInterceptor() {
        }

        @Override
        public final Response intercept(Interceptor.Chain chain) throws IOException {
            // header() replaces any User-Agent the caller already set, unlike addHeader.
            Request request = chain.request().newBuilder().header("User-Agent", userAgent).build();
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                // IOException is rethrown unchanged, so OkHttp reports it through onFailure as
                // usual.
                throw e;
            } catch (Exception e) {
                // any other failure is answered with a local 404 response
                Response.Builder builder = new Response.Builder();
                builder.request(request);
                builder.protocol(Protocol.HTTP_1_1);
                builder.message("Not Found");
                builder.code(404);
                // OkHttp rejects a response from an interceptor that has no body.
                builder.body(ResponseBody.create(null, new byte[0]));
                // An enqueued call then reaches onResponse with code 404 instead of failing.
                response = builder.build();
            }
            return response;
        }
    }

    protected WkHttpClient() {
    }

    public static WkHttpClient getInstance() {
        // The outer check skips the lock once the instance exists; the inner one stops two threads
        // that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (WkHttpClient.class) {
                if (instance == null) {
                    instance = new WkHttpClient();
                }
            }
        }
        return instance;
    }

    public static String appendParams(String requestUrl, ApiParams apiParams) {
        if (requestUrl == null) {
            return null;
        }
        // Only spaces are escaped; "a b" becomes "a%20b" and all other characters pass through as
        // they are. A null url returns null before this.
        String url = requestUrl.replace(" ", "%20");
        // Null or empty params return the escaped url with nothing appended.
        if (apiParams == null || apiParams.size() <= 0) {
            return url;
        }
        String str = apiParams.toQueryString().trim();
        return (str.equals("") || str.equals("?")) ? url : url + (url.contains("?") ? "&" : "?") + str;
    }

    private static Request applyHeaders(Request originRequest, Header[] headers) {
        Request request = originRequest;
        // A null request, null headers or an empty array return the request unchanged.
        if (!(request == null || headers == null)) {
            if (headers.length > 0) {
                Request.Builder builder = request.newBuilder();
                for (Header header : headers) {
                    // addHeader keeps duplicates, so a repeated name sends several values.
                    builder.addHeader(header.getName(), header.getValue());
                }
                request = builder.build();
            }
        }
        return request;
    }

    /**
     * Accepts null; a failed close is logged, not thrown.
     */
    public static void closeInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.w("WKHttpClient", "Cannot close input stream", e);
            }
        }
    }

    /**
     * Unlike closeInputStream this needs a non-null stream; close failures are only logged.
     */
    public static void closeOutputStream(OutputStream os) {
        try {
            os.close();
        } catch (IOException e) {
            Log.w("WKHttpClient", "Cannot close output stream", e);
        }
    }

    /**
     * Synchronized, so concurrent calls build only one client; any later call just logs a warning
     * and ignores its cacheDir.
     */
    public final synchronized void init(File cacheDir) {
        if (this.client == null) {
            SSLSocketFactory socketFactory;
            try {
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
                socketFactory = sslContext.getSocketFactory();
            } catch (Throwable e) {
                e.printStackTrace();
                socketFactory = null;
            }
            if (cacheDir != null) {
                // 10 * 1024 * 1024 = 10,485,760 bytes at most.
                cache = new Cache(cacheDir, 10L * 1024 * 1024);
                diskCache = new DiskCache(cacheDir);
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new UserAgentInterceptor());
            builder.cache(cache);
            this.client = builder.build();
            if (socketFactory != null) {
                // rebuild the client with the socket factory and a matching certificate chain cleaner
                this.client = this.client.newBuilder().sslSocketFactory(socketFactory).build();
            }
            userAgent = "wk/ykandroid";
        } else {
            HttpLog.warn("Try to initialize WKHttpClient which had already been initialized before.");
        }
    }

    public final void get(String url, ApiParams params, ResponseCallback responseCallback) {
        // Outside the try, so a missing init throws to the caller instead of reaching the
        // callback.
        checkInitialized();
        try {
            // A null or malformed url makes Request.Builder.url throw, and the catch turns that
            // into onFailure.
            String urlWithParams = appendParams(url, params);
            HttpLog.debug("use normal get, %s", urlWithParams);
            Request request = new Request.Builder().url(urlWithParams).build();
            this.client.newCall(request).enqueue(responseCallback);
        } catch (Exception e) {
            // Every local failure reports code 404, and only the message of the original exception
            // is kept.
            responseCallback.onFailure(404, null, new RuntimeException(e.getMessage()));
        }
    }

    public final void post(String url, RequestBody body, ResponseCallback responseCallback) {
        checkInitialized();
        HttpLog.debug("use http post, %s", url);
        try {
            Request request = new Request.Builder().url(url).build();
            // The request starts as a GET, and only a non-null body turns it into a POST.
            if (body != null) {
                request = request.newBuilder().method("POST", body).build();
            }
            // With null headers, applyHeaders returns the request unchanged.
            this.client.newCall(applyHeaders(request, null)).enqueue(responseCallback);
        } catch (Exception e) {
            responseCallback.onFailure(404, null, new RuntimeException(e.getMessage()));
        }
    }

    public final void downloadFile(String url, DownloadCallback downloadCallback) {
        checkInitialized();
        HttpLog.debug("download , %s", url);
        try {
            // FORCE_NETWORK skips the HTTP cache, so each download goes to the server.
            Request request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
            this.client.newCall(request).enqueue(downloadCallback);
        } catch (Exception e) {
            downloadCallback.onFailure(404, null, new RuntimeException(e.getMessage()));
        }
    }

    public final void downloadFileWithHeaders(String url, Header[] headers, DownloadCallback downloadCallback) {
        checkInitialized();
        HttpLog.debug("download , %s", url);
        try {
            // With null params, appendParams only escapes spaces.
            String urlWithParams = appendParams(url, null);
            Request request = applyHeaders(new Request.Builder().url(urlWithParams).cacheControl(CacheControl.FORCE_NETWORK).build(), headers);
            this.client.newCall(request).enqueue(downloadCallback);
        } catch (Exception e) {
            downloadCallback.onFailure(404, null, new RuntimeException(e.getMessage()));
        }
    }

    /**
     * execute() blocks the calling thread until the response headers arrive, so this belongs off
     * the main thread.
     */
    public final InputStream openStream(String url, Map<String, String> headers) {
        checkInitialized();
        HttpLog.debug("download , %s", url);
        try {
            Request request = new Request.Builder().url(url).build();
            // headers must be non-null; a null map throws here, and the catch below turns that
            // into a null result.
            if (!headers.isEmpty()) {
                Request.Builder builder = request.newBuilder();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
                request = builder.build();
            }
            // The caller owns the returned stream and must close it, for example with
            // closeInputStream. An error status such as 404 gives null, as a failure does.
            Response response = this.client.newCall(request).execute();
            return response.isSuccessful() ? response.body().byteStream() : null;
        } catch (Exception e) {
            // Every failure ends as null, so callers cannot tell the causes apart.
            return null;
        }
    }

    public final void checkInitialized() {
        // Each request method calls this first; only init assigns client.
        if (this.client == null) {
            throw new IllegalStateException("WKHttpClient must be initialized before using");
        }
    }
}

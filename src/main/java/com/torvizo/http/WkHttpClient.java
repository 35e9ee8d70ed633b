package com.torvizo.http;

import a.aa;
import a.d;
import a.t;
import a.v;
import a.w;
import a.y;
import a.z;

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
import javax.net.ssl.X509TrustManager;

public class WkHttpClient {
    private static WkHttpClient instance;
    public static final Executor callbackExecutor = new MainThreadExecutor();
    public v client;
    private DiskCache diskCache;
    private String userAgent;
    private a.c_2 cache;

    /**
     * Every callback is queued on the main looper, never run inline, even when execute is called
     * from the main thread.
     */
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

    private final class UserAgentInterceptor implements t {

        private UserAgentInterceptor() {
        }

        @Override
        public final aa a(t.a_2 chain) throws IOException {
            // userAgent is read per request and is only assigned at the end of init.
            y request = chain.a().a().a("User-Agent", userAgent).a();
            aa response;
            try {
                response = chain.a(request);
            } catch (IOException e) {
                // IOExceptions pass through unchanged; only other exceptions become the local 404.
                throw e;
            } catch (Exception e) {
                // any other failure is answered with a local 404 response
                aa.a_2 builder = new aa.a_2();
                builder.a = request;
                builder.b = w.HTTP_1_1;
                builder.d = "Not Found";
                builder.c = 404;
                response = builder.a();
            }
            return response;
        }
    }

    protected WkHttpClient() {
    }

    /**
     * Lazily creates the shared instance. init must still run before any request, or
     * checkInitialized throws.
     */
    public static WkHttpClient getInstance() {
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
        String url = requestUrl.replace(" ", "%20");
        if (apiParams == null || apiParams.size() <= 0) {
            return url;
        }
        String str = apiParams.toQueryString().trim();
        return (str.equals("") || str.equals("?")) ? url : new StringBuilder(String.valueOf(url)).append(url.contains("?") ? "&" : "?").toString() + str;
    }

    /**
     * A null request, null headers or an empty array returns the same request object.
     */
    private static y applyHeaders(y originRequest, Header[] headers) {
        y request = originRequest;
        if (!(request == null || headers == null)) {
            if (headers.length > 0) {
                y.a_2 builder = request.a();
                for (Header header : headers) {
                    builder.b(header.getName(), header.getValue());
                }
                request = builder.a();
            }
        }
        return request;
    }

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
     * os must be non-null; unlike closeInputStream there is no null check.
     */
    public static void closeOutputStream(OutputStream os) {
        try {
            os.close();
        } catch (IOException e) {
            Log.w("WKHttpClient", "Cannot close output stream", e);
        }
    }

    /**
     * Runs once. Later calls only log, so the cacheDir of the first call wins.
     */
    public final synchronized void init(File cacheDir) {
        if (this.client == null) {
            SSLSocketFactory socketFactory;
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                trustManagerFactory.init((KeyStore) null);
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
                socketFactory = sslContext.getSocketFactory();
            } catch (Throwable e) {
                e.printStackTrace();
                // When SSL setup fails, the client is built without a custom socket factory.
                socketFactory = null;
            }
            // Without cacheDir, cache stays null and the builder gets no cache.
            if (cacheDir != null) {
                cache = new a.c_2(cacheDir);
                diskCache = new DiskCache(cacheDir);
            }
            v.a_2 builder = new v.a_2();
            UserAgentInterceptor interceptor = new UserAgentInterceptor();
            builder.e.add(interceptor);
            builder.i = cache;
            builder.j = null;
            this.client = builder.a();
            if (socketFactory != null) {
                // rebuild the client with the socket factory and a matching certificate chain cleaner
                v current = this.client;
                v.a_2 sslBuilder = new v.a_2(current);
                if (socketFactory == null) {
                    throw new NullPointerException("sslSocketFactory == null");
                }
                X509TrustManager manager = a.a.g.e.b().a(socketFactory);
                if (manager == null) {
                    throw new IllegalStateException("Unable to extract the trust manager on " + a.a.g.e.b()
                            + ", sslSocketFactory is " + String.valueOf(socketFactory.getClass()));
                }
                sslBuilder.l = socketFactory;
                sslBuilder.m_2 = a.a.g.e.b().a(manager);
                this.client = sslBuilder.a();
            }
            userAgent = "wk/ykandroid";
        } else {
            HttpLog.warn("Try to initialize WKHttpClient which had already been initialized before.");
        }
    }

    public final void get(String url, ApiParams params, ResponseCallback responseCallback) {
        // Called outside the try, so an uninitialized client throws to the caller instead of
        // reaching the callback.
        checkInitialized();
        try {
            String urlWithParams = appendParams(url, params);
            HttpLog.debug("use normal get, %s", urlWithParams);
            y request = new y.a_2().a(urlWithParams).a();
            this.client.a(request).a(responseCallback);
        } catch (Exception e) {
            // Failures before dispatch reach the callback synchronously on the calling thread as
            // 404. Only the message is kept, not the original exception.
            responseCallback.onFailure(404, (byte[]) null, new RuntimeException(e.getMessage()));
        }
    }

    public final void post(String url, z body, ResponseCallback responseCallback) {
        checkInitialized();
        HttpLog.debug("use http post, %s", url);
        try {
            y request = new y.a_2().a(url).a();
            // With a null body, the request is sent as built, without a POST body.
            if (body != null) {
                request = request.a().a("POST", body).a();
            }
            this.client.a(applyHeaders(request, null)).a(responseCallback);
        } catch (Exception e) {
            responseCallback.onFailure(404, (byte[]) null, new RuntimeException(e.getMessage()));
        }
    }

    public final void downloadFile(String url, DownloadCallback downloadCallback) {
        checkInitialized();
        HttpLog.debug("download , %s", url);
        try {
            y request = new y.a_2().a(url).a(d.a_5).a();
            this.client.a(request).a(downloadCallback);
        } catch (Exception e) {
            downloadCallback.onFailure(404, (byte[]) null, new RuntimeException(e.getMessage()));
        }
    }

    public final void downloadFileWithHeaders(String url, Header[] headers, DownloadCallback downloadCallback) {
        checkInitialized();
        HttpLog.debug("download , %s", url);
        try {
            // With null params, this only replaces spaces in the url.
            String urlWithParams = appendParams(url, null);
            y request = applyHeaders(new y.a_2().a(urlWithParams).a(d.a_5).a(), headers);
            this.client.a(request).a(downloadCallback);
        } catch (Exception e) {
            downloadCallback.onFailure(404, (byte[]) null, new RuntimeException(e.getMessage()));
        }
    }

    public final InputStream openStream(String url, Map<String, String> headers) {
        checkInitialized();
        HttpLog.debug("download , %s", url);
        try {
            y request = new y.a_2().a(url).a();
            // headers must be non-null. A null map throws inside the try, and the method returns
            // null.
            if (!headers.isEmpty()) {
                y.a_2 builder = request.a();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.b(entry.getKey(), entry.getValue());
                }
                request = builder.a();
            }
            // The caller owns the returned stream and must close it, for example with
            // closeInputStream. An error status such as 404 gives null, as a failure does.
            aa response = this.client.a(request).a();
            return response.c >= 200 && response.c < 300 ? response.g.c() : null;
        } catch (Exception e) {
            // Any failure yields null rather than an exception, so callers must check for null.
            return null;
        }
    }

    public final void checkInitialized() {
        if (this.client == null) {
            throw new IllegalStateException("WKHttpClient must be initialized before using");
        }
    }
}

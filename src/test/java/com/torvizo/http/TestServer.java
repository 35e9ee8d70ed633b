package com.torvizo.http;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import android.os.Looper;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A MockWebServer on 127.0.0.1 behind WkHttpClient: every request the app sends through
 * WkHttpClient, whatever its scheme, host and port, reaches this server with its path and query.
 * It answers 404 until a test sets a Dispatcher (answer by path: the app sends requests of its own).
 * Call stop() after each test; await() lets the main looper run the callbacks WkHttpClient posts.
 */
public final class TestServer {
    /** MockWebServer's per-request lines, kept out of the test output (held here so the level sticks). */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    private static MockWebServer server;
    private static OkHttpClient original;

    private TestServer() {
    }

    public static MockWebServer start() throws IOException {
        stop();
        WkHttpClient http = WkHttpClient.getInstance();
        if (http.client == null) {
            File dir = Files.createTempDirectory("wkhttp").toFile();
            http.init(dir);
        }
        LOG.setLevel(Level.SEVERE);
        final MockWebServer s = new MockWebServer();
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        s.start(InetAddress.getByName("127.0.0.1"), 0);
        original = http.client;
        http.client = original.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(s.getPort()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build();
        server = s;
        return s;
    }

    /** Idles the main looper until done is true, at most 5 s; fails the test when it stays false. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.call()) {
                Thread.sleep(10);
            }
        }
        assertTrue("timed out", done.call());
    }

    public static void stop() throws IOException {
        if (server != null) {
            WkHttpClient.getInstance().client = original;
            MockWebServer s = server;
            server = null;
            s.shutdown();
        }
    }
}

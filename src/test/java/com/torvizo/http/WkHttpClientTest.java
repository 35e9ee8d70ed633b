package com.torvizo.http;

import android.os.Looper;

import com.torvizo.http.core.ApiParams;
import com.torvizo.http.core.DownloadCallback;
import com.torvizo.http.core.Header;
import com.torvizo.http.core.ResponseCallback;
import com.torvizo.utils.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WkHttpClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer server;

    /** Answers /ok with "hello", /drop by dropping the connection, anything else with 500 "bad". */
    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/ok")) {
                    return new MockResponse().setBody("hello");
                }
                if (path.equals("/drop")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                return new MockResponse().setResponseCode(500).setBody("bad");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    static class Result extends ResponseCallback {
        volatile boolean done;
        boolean success;
        boolean onMain;
        int code;
        byte[] body;
        Header[] headers;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            finish(true, statusCode, body);
            this.headers = headers;
        }

        @Override
        public void onFailure(int statusCode, byte[] body, Throwable error) {
            finish(false, statusCode, body);
        }

        private void finish(boolean success, int code, byte[] body) {
            this.success = success;
            this.code = code;
            this.body = body;
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    @Test
    public void getAppendsParamsSendsUserAgentAndDeliversBodyOnMainThread() throws Exception {
        ApiParams params = new ApiParams();
        params.put("c", "tv");
        params.put("v", 12L);
        params.put("kill");
        Result result = new Result();
        WkHttpClient.getInstance().get("http://api.example.test/ok?a=1", params, result);
        TestServer.await(() -> result.done);

        RecordedRequest request = server.takeRequest();
        assertEquals("/ok?a=1&c=tv&v=12&kill=", request.getPath());
        assertEquals("wk/ykandroid", request.getHeader("User-Agent"));
        assertTrue(result.success && result.onMain);
        assertEquals(200, result.code);
        assertEquals("hello", new String(result.body, StandardCharsets.UTF_8));
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        Result httpError = new Result();
        WkHttpClient.getInstance().get("http://api.example.test/missing", null, httpError);
        TestServer.await(() -> httpError.done);
        assertFalse(httpError.success);
        assertEquals(500, httpError.code);
        assertEquals("bad", new String(httpError.body, StandardCharsets.UTF_8));

        Result dropped = new Result();
        WkHttpClient.getInstance().get("http://api.example.test/drop", null, dropped);
        TestServer.await(() -> dropped.done);
        assertFalse(dropped.success);
        assertEquals(404, dropped.code);
        assertTrue(dropped.onMain);

        // a URL OkHttp cannot parse fails at once on the caller's thread
        Result badUrl = new Result();
        WkHttpClient.getInstance().get("not a url", null, badUrl);
        assertTrue(badUrl.done);
        assertEquals(404, badUrl.code);
    }

    @Test
    public void postSendsFormBody() throws Exception {
        RequestParams params = new RequestParams();
        params.put("jsons", "{\"a\":\"b c\"}");
        Result result = new Result();
        WkHttpClient.getInstance().post("https://api.example.test/ok", params.toRequestBody(), result);
        TestServer.await(() -> result.done);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("jsons=%7B%22a%22%3A%22b%20c%22%7D", request.getBody().readUtf8());
        assertTrue(result.success);
    }

    static class Download extends DownloadCallback {
        volatile File file;
        volatile Throwable error;

        Download(File target) {
            super(target);
        }

        @Override
        public void onSuccess(File file) {
            this.file = file;
        }

        @Override
        public void onFailure(int statusCode, byte[] body, Throwable error) {
            this.error = error;
        }
    }

    @Test
    public void downloadFileWritesBodyToTarget() throws Exception {
        File target = new File(folder.getRoot(), "sub/lib.so");
        final Download download = new Download(target);
        WkHttpClient.getInstance().downloadFile("http://cdn.example.test/ok", download);
        TestServer.await(() -> download.file != null || download.error != null);
        assertEquals(target, download.file);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".tmp").exists());

        File missing = new File(folder.getRoot(), "missing");
        final Download failed = new Download(missing);
        WkHttpClient.getInstance().downloadFile("http://cdn.example.test/missing", failed);
        TestServer.await(() -> failed.error != null);
        assertTrue(failed.error != null && failed.file == null && !missing.exists());
    }

    @Test
    public void openStreamReturnsBodyOrNullOnFailure() throws Exception {
        Map<String, String> headers = Collections.singletonMap("Referer", "http://r.example.test/");
        InputStream in = WkHttpClient.getInstance().openStream("http://media.example.test/ok", headers);
        assertEquals("hello", new String(readAll(in), StandardCharsets.UTF_8));
        assertEquals("http://r.example.test/", server.takeRequest().getHeader("Referer"));

        assertNull(WkHttpClient.getInstance().openStream("http://media.example.test/drop", headers));
        // an error page is no content
        assertNull(WkHttpClient.getInstance().openStream("http://media.example.test/missing", headers));
        assertNull(WkHttpClient.getInstance().openStream("http://media.example.test/ok", null));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            return in.readAllBytes();
        } finally {
            WkHttpClient.closeInputStream(in);
        }
    }

    @Test
    public void requestBeforeInitThrows() {
        try {
            new WkHttpClient().get("http://api.example.test/ok", null, new Result());
            fail();
        } catch (IllegalStateException expected) {
            // checkInitialized
        }
    }
}

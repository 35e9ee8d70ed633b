package com.torvizo.devicedetect;

import com.torvizo.http.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private MockWebServer server;

    /** On TestServer's 127.0.0.1 server (HttpUtil goes to it directly): /ok answers "line1\r\nline2", /silent never answers, /echo answers with the request body, anything else 404 "nope". */
    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/ok")) {
                    return new MockResponse().setBody("line1\r\nline2");
                }
                if (path.equals("/silent")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                }
                if (path.equals("/echo")) {
                    return new MockResponse().setBody(request.getBody().readUtf8());
                }
                return new MockResponse().setResponseCode(404).setBody("nope");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    @Test
    public void fetchStatusCodeSendsCookieHeadersAndGivesStatus() throws Exception {
        assertEquals(200, HttpUtil.fetchStatusCode(url("/ok"), Collections.singletonMap("Cookie", "k=v")));
        assertEquals("k=v", server.takeRequest().getHeader("Cookie"));
        assertEquals(404, HttpUtil.fetchStatusCode(url("/other"), null));
        // a server that never answers: the read times out, as a failure does
        Future<Integer> silent = Executors.newSingleThreadExecutor().submit(() -> HttpUtil.fetchStatusCode(url("/silent"), null));
        assertEquals(404, (int) silent.get(15, TimeUnit.SECONDS));
    }

    @Test
    public void fetchTextGivesBodyLinesOnlyOn200() throws Exception {
        assertEquals("line1\nline2\n", HttpUtil.fetchText(url("/ok")));
        assertEquals("", HttpUtil.fetchText(url("/other")));
    }

    @Test
    public void postTextSendsDataAndHeadersAndGivesReply() throws Exception {
        assertEquals("a=1&b=2\n", HttpUtil.postText(url("/echo"), Collections.singletonMap("X-Id", "7"), "a=1&b=2"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("7", request.getHeader("X-Id"));
        assertEquals("", HttpUtil.postText(url("/other"), null, "x"));
    }

    @Test
    public void unreachableServerGives404AndEmptyText() throws Exception {
        String closed = url("/ok");
        server.shutdown();
        assertEquals(404, HttpUtil.fetchStatusCode(closed, null));
        assertEquals("", HttpUtil.fetchText(closed));
        assertEquals("", HttpUtil.postText(closed, null, "x"));
    }
}

package com.torvizo.http.core;

import com.torvizo.http.TestServer;
import com.torvizo.http.WkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SimpleJsonListenerTest {

    /** Answers /json/error with 503 and JSON, any other /json/... with its "body" query parameter. */
    @Before
    public void setUp() throws Exception {
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/json/error")) {
                    return new MockResponse().setResponseCode(503).setBody("{\"a\":1}");
                }
                return new MockResponse().setBody(request.getRequestUrl().queryParameter("body"));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** Records which of the three methods ran, and what it got. */
    static class Listener extends SimpleJsonListener {
        volatile String got;

        @Override
        public void onSuccess(JSONObject response) {
            got = "object " + response;
        }

        @Override
        public void onSuccess(JSONArray response) {
            got = "array " + response;
        }

        @Override
        public void onFailure() {
            got = "failure";
        }
    }

    private static String get(String path) throws Exception {
        final Listener listener = new Listener();
        WkHttpClient.getInstance().get("http://json.example.test/json/" + path, null, listener);
        TestServer.await(() -> listener.got != null);
        return listener.got;
    }

    @Test
    public void objectBodyGoesToOnSuccessObject() throws Exception {
        assertEquals("object {\"v\":2}", get("x?body=%20%7B%22v%22:2%7D%0A"));
    }

    @Test
    public void arrayBodyGoesToOnSuccessArray() throws Exception {
        assertEquals("array [1,\"a\"]", get("x?body=%5B1,%22a%22%5D"));
    }

    @Test
    public void emptyOrNonJsonBodyAndHttpErrorGoToOnFailure() throws Exception {
        assertEquals("failure", get("x?body=%20%0A"));
        assertEquals("failure", get("x?body=hello"));
        assertEquals("failure", get("x?body=%7Bbad"));
        assertEquals("failure", get("error"));
    }
}

package com.torvizo.wkhelper.domain;

import com.torvizo.http.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private MockResponse answer;
    private int requests;

    /** Writes down every call it gets. */
    static final class Calls implements ApiClient.DataListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onData(JSONObject json) {
            calls.add("data " + json.optJSONObject("data").optInt("interval"));
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }

        @Override
        public void onError() {
            calls.add("error");
        }
    }

    @Before
    public void setUp() throws Exception {
        MockWebServer server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/box/initperiod")) {
                    return new MockResponse().setResponseCode(404);
                }
                requests++;
                return answer;
            }
        });
        ApiClient.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** Two listeners share one GET; each gets the data once. */
    @Test
    public void listenersShareOneRequest() throws Exception {
        answer = new MockResponse().setBody("{\"data\":{\"interval\":5,\"rollimage\":[\"a.png\"]}}");
        Calls first = new Calls();
        Calls second = new Calls();
        ApiClient.addDataListener(first);
        ApiClient.addDataListener(second);
        TestServer.await(() -> !second.calls.isEmpty());

        assertEquals("[data 5]", first.calls.toString());
        assertEquals("[data 5]", second.calls.toString());
        assertEquals(1, requests);
    }

    /** An HTTP failure gives onFailure, a body that is not a JSON object onError; a new listener asks again. */
    @Test
    public void failureAndErrorAnswers() throws Exception {
        answer = new MockResponse().setResponseCode(500);
        Calls failed = new Calls();
        ApiClient.addDataListener(failed);
        TestServer.await(() -> !failed.calls.isEmpty());

        answer = new MockResponse().setBody("<html>");
        Calls broken = new Calls();
        ApiClient.addDataListener(broken);
        TestServer.await(() -> !broken.calls.isEmpty());

        assertEquals("[failure]", failed.calls.toString());
        assertEquals("[error]", broken.calls.toString());
        assertEquals(2, requests);
    }
}

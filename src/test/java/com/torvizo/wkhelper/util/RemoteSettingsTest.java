package com.torvizo.wkhelper.util;

import android.app.Application;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.BaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** The settings are fetched with channel and version, stored, then ACTION_SETTINGS_UPDATED is sent. */
    @Test
    public void fetchesStoresAndBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final String[] query = new String[1];
        MockWebServer server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/box/initsetting")) {
                    return new MockResponse().setResponseCode(404);
                }
                query[0] = request.getRequestUrl().query();
                return new MockResponse().setBody("{\"data\":{\"qq\":\"123\",\"qrcodeurl\":\"http://qr.example/x\","
                        + "\"qrcodedescription\":\"scan\\\\nme\"}}");
            }
        });
        RemoteSettings.getInstance().init(app);
        TestServer.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(BaseActivity.ACTION_SETTINGS_UPDATED, shadowOf(app).getBroadcastIntents().get(0).getAction());

        assertEquals("c=client&v=201", query[0]);
        assertEquals("http://qr.example/x", PrefsHelper.getString(app, "qrcodeurl"));
        assertEquals("scan\nme", RemoteSettings.getInstance().getSetting("qrcodedescription"));
        assertEquals("123", RemoteSettings.getInstance().getSetting("qq"));
    }
}

package com.torvizo.wkhelper.domain;

import android.app.Application;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.util.PrefsHelper;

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

@RunWith(RobolectricTestRunner.class)
public class DomainConfigTest {

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** The API host is fetched, stored as the backup host, and replaces the placeholder host. */
    @Test
    public void fetchesAndStoresTheHost() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String[] query = new String[1];
        MockWebServer server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/setting/domain")) {
                    return new MockResponse().setResponseCode(404);
                }
                query[0] = request.getRequestUrl().query();
                return new MockResponse().setBody("{\"data\":{\"host\":\" api2.example \"}}");
            }
        });

        DomainConfig.getInstance().init(app);
        TestServer.await(() -> "api2.example".equals(PrefsHelper.getString(app, "BACKUP_API_INTERFACE_HOST")));

        assertEquals("c=client&v=201&dev=android", query[0]);
        assertEquals("https://api2.example/box", DomainConfig.getInstance().replaceHost("https://mainhost.example/box"));
    }
}

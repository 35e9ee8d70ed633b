package com.torvizo.wkhelper;

import android.app.Application;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServerLibraryLoaderTest {
    private static final String LAST = "update_server_library_download_source_last_http_request_time";

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /**
     * Once the 4 h window has passed the library is downloaded (then loaded); within it the present file is only
     * loaded. The outside ServerLibrary class is absent, and that is caught.
     */
    @Test
    public void downloadsOnceAWindowOtherwiseLoads() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/box/downsource?name=serverlibrary")) {
                    asked.incrementAndGet();
                    return new MockResponse().setBody("{\"data\":{\"url\":\"http://cdn.example/lib.jar\",\"md5\":\"\"}}");
                }
                return request.getPath().equals("/lib.jar") ? new MockResponse().setBody("not a dex")
                        : new MockResponse().setResponseCode(404);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        final File jar = new File(app.getFilesDir(), "serverlibrary.jar");

        ServerLibraryLoader.getInstance(app);
        TestServer.await(() -> jar.exists());
        ServerLibraryLoader.getInstance(app);
        PrefsHelper.putLong(app, LAST, System.currentTimeMillis() - 4 * 3600000L + 60000L);
        ServerLibraryLoader.getInstance(app);
        assertEquals(1, asked.get());

        PrefsHelper.putLong(app, LAST, System.currentTimeMillis() - 4 * 3600000L - 1000L);
        ServerLibraryLoader.getInstance(app);
        TestServer.await(() -> asked.get() == 2);
    }
}

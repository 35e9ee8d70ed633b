package com.torvizo.wkhelper.screensaver;

import android.app.Application;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaverManagerTest {
    // covers on a closed loopback port: the image loader fails them at once
    private static final String DATA = "{\"data\":{\"pkg\":[\"com.saver.app\"],\"cover\":[{\"url\":\"http://127.0.0.1:1/a.jpg\"},"
            + "{\"url\":\"http://127.0.0.1:1/b.gif\"},{\"url\":\"http://127.0.0.1:1/c.png\"}],"
            + "\"toast\":[{\"title\":\"Notice\",\"message\":\"Hello\"}],\"app_blacklist\":[\"com.blocked\"]}}";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** A minute after start the data is fetched, stored and applied: covers (.jpg/.png only), blacklists, toasts. */
    @Test
    public void appliesAndStoresTheData() throws Exception {
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/box/initperiod") ? new MockResponse().setBody(DATA)
                        : new MockResponse().setResponseCode(404);
            }
        });
        final ScreenSaverManager manager = start();
        TestServer.await(() -> PrefsHelper.getString(app, "SCREEN_SAVER_DATA").length() > 0);
        assertEquals(Arrays.asList("http://127.0.0.1:1/a.jpg", "http://127.0.0.1:1/c.png"), manager.getCoverUrls());
        assertTrue(manager.pkgBlacklist.contains("com.saver.app"));
        assertTrue(PrefsHelper.getBoolean(app, "SETTING_SHOW_SCREEN_SAVER_SWITCHER", false));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("[\"com.blocked\"]", PrefsHelper.getString(app, "app_blacklist"));
    }

    @Test
    public void failureUsesTheStoredData() throws Exception {
        TestServer.start();
        PrefsHelper.putString(app, "SCREEN_SAVER_DATA", DATA);
        final ScreenSaverManager manager = start();
        TestServer.await(() -> manager.getCoverUrls().size() == 2);
        assertTrue(manager.pkgBlacklist.contains("com.saver.app"));
    }

    private ScreenSaverManager start() {
        ScreenSaverManager manager = new ScreenSaverManager(app);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        return manager;
    }
}

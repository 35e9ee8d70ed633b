package com.torvizo.wkhelper.stat;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatManagerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final List<HttpUrl> stats = new ArrayList<>();
    private Application app;
    private StatManager stat;

    @Before
    public void setUp() throws Exception {
        MockWebServer server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/tvclient/")) {
                    synchronized (stats) {
                        stats.add(request.getRequestUrl());
                    }
                    return new MockResponse().setBody("{}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        app = RuntimeEnvironment.getApplication();
        PackageInfo player = new PackageInfo();
        player.packageName = "com.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        shadowOf(app.getPackageManager()).installPackage(player);
        // a fresh singleton bound to this test's application
        ReflectionHelpers.setStaticField(StatManager.class, "instance", null);
        stat = StatManager.getInstance();
        stat.init(app);
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    private List<HttpUrl> sent(String path) {
        List<HttpUrl> found = new ArrayList<>();
        synchronized (stats) {
            for (HttpUrl url : stats) {
                if (url.encodedPath().equals(path)) {
                    found.add(url);
                }
            }
        }
        return found;
    }

    private static void assertCommonParams(HttpUrl url) {
        for (String key : new String[]{"vn", "vc", "oc", "cc", "m", "h", "av", "p", "id", "t"}) {
            assertNotNull(key + " in " + url, url.queryParameter(key));
        }
    }

    /**
     * The first tick sends the install ping (f=1, a=new) and the month's app list; later ticks that day send
     * neither; a tick on a new day pings with f=0; a new month sends the app list again. Func reports carry
     * the common params too.
     */
    @Test
    public void initPingDailyAndMonthlyAppList() throws Exception {
        stat.statRunnable.run();
        TestServer.await(() -> PrefsHelper.getLong(app, "statmanagerlastsenttime") != 0 && sent("/tvclient/existapp").size() == 1);
        HttpUrl first = sent("/tvclient/init").get(0);
        assertEquals("1", first.queryParameter("f"));
        assertEquals("new", first.queryParameter("a"));
        assertCommonParams(first);
        assertTrue(sent("/tvclient/existapp").get(0).queryParameter("bm").contains("com.example.player"));

        stat.statRunnable.run();
        stat.reportScreensaverFunc(app, "open");
        TestServer.await(() -> sent("/tvclient/func/screensaver").size() == 1);
        HttpUrl func = sent("/tvclient/func/screensaver").get(0);
        assertEquals("open", func.queryParameter("func"));
        assertCommonParams(func);
        assertEquals(1, sent("/tvclient/init").size());
        assertEquals(1, sent("/tvclient/existapp").size());

        PrefsHelper.putLong(app, "statmanagerlastsenttime", System.currentTimeMillis() - DAY);
        PrefsHelper.putValue(app, "install_app_send_stat_last_time", "2000-01");
        stat.statRunnable.run();
        TestServer.await(() -> sent("/tvclient/init").size() == 2 && sent("/tvclient/existapp").size() == 2);
        assertEquals("0", sent("/tvclient/init").get(1).queryParameter("f"));
    }
}

package com.torvizo.wkhelper.update;

import android.app.Application;
import android.content.Intent;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private final AtomicInteger checks = new AtomicInteger();
    private volatile String answer = "{}";
    private Application app;
    private ServiceController<UpdateService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/tvupdate.php")) {
                    checks.incrementAndGet();
                    return new MockResponse().setBody(answer);
                }
                return new MockResponse().setBody("{}");
            }
        });
        PrefsHelper.putValue(app, "new_user", false);
        service = Robolectric.buildService(UpdateService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    private static String info(int versionCode) {
        return "{\"enabled\":true,\"versionCode\":" + versionCode + ",\"versionName\":\"v" + versionCode + "\"}";
    }

    /** A due check that finds a newer version shows UpdateActivity, at most three times a version. */
    @Test
    public void newerVersionShownAtMostThreeTimesAVersion() throws Exception {
        answer = info(299);
        for (int i = 0; i < 4; i++) {
            dueCheck();
        }
        assertEquals(3, shownCount());
        answer = info(300);
        dueCheck();
        assertEquals(1, shownCount());
    }

    private void dueCheck() throws Exception {
        PrefsHelper.putValue(app, "last_request_check_update", 0L);
        service.startCommand(0, 1);
        // the dialog comes a minute after the answer
        TestServer.await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return PrefsHelper.getLong(app, "last_request_check_update") != 0;
        });
    }

    private int shownCount() {
        int count = 0;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(UpdateActivity.class.getName())) {
                count++;
            }
        }
        return count;
    }

    /** An up-to-date answer records the check and keeps the periodic check going: once 20 h old, it asks again. */
    @Test
    public void upToDateKeepsThePeriodicCheck() throws Exception {
        answer = info(0);
        service.startCommand(0, 1);
        TestServer.await(() -> PrefsHelper.getLong(app, "last_request_check_update") != 0);
        assertEquals(1, checks.get());
        final long stale = System.currentTimeMillis() - 21 * 3600000L;
        PrefsHelper.putValue(app, "last_request_check_update", stale);
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        TestServer.await(() -> PrefsHelper.getLong(app, "last_request_check_update") > stale);
        assertEquals(2, checks.get());
        assertEquals(0, shownCount());
    }

    @Test
    public void forcedUpdateIsShownAtOnce() {
        Intent force = new Intent(app, UpdateService.class).setAction(UpdateService.FORCE_UPDATE_ACTION)
                .putExtra(UpdateService.FORCE_UPDATE_INFO_EXTRA, info(299));
        service.withIntent(force).startCommand(0, 1);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(299, ((UpdateInfo) shown.getSerializableExtra("update_msg")).versionCode);
    }
}

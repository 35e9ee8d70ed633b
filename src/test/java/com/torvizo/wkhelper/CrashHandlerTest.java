package com.torvizo.wkhelper;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.torvizo.http.TestServer;
import com.torvizo.utils.AppVersionHelper;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences crashPrefs = app.getSharedPreferences("crash_preference", Context.MODE_PRIVATE);

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** A crash is counted, the version stored and reported, and ProxyActivity1 is due again in 5 s. */
    @Test
    public void countsStoresReportsAndRestarts() throws Exception {
        final AtomicInteger reported = new AtomicInteger();
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/tvclient/appdestory")) {
                    reported.incrementAndGet();
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        crash();
        assertEquals(1, crashPrefs.getInt("totalcrashednum", 0));
        assertEquals(AppVersionHelper.getInstance().getVersionName(app, app.getPackageName()),
                PrefsHelper.getValue(app, "exception_exit", "none"));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        TestServer.await(() -> reported.get() == 1);
    }

    /** More than five crashes, this one within 5 s of the start: no restart. */
    @Test
    public void noRestartWhenCrashingOften() throws Exception {
        TestServer.start();
        crashPrefs.edit().putInt("totalcrashednum", 6).commit();
        crash();
        assertEquals(7, crashPrefs.getInt("totalcrashednum", 0));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    private void crash() throws Exception {
        // a crash ends the process, and with it the handler's static "crashing" flag
        Field crashing = CrashHandler.class.getDeclaredField("crashing");
        crashing.setAccessible(true);
        crashing.setBoolean(null, false);
        new CrashHandler(app).uncaughtException(Thread.currentThread(), new RuntimeException("test crash"));
    }
}

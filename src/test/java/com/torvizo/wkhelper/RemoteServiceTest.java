package com.torvizo.wkhelper;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvizo.BootstrapService;
import com.torvizo.control.RemoteManager;
import com.torvizo.http.TestServer;
import com.torvizo.http.WkHttpClient;
import com.torvizo.wkhelper.app.AppHolder;
import com.torvizo.wkhelper.stat.StatManager;
import com.torvizo.wkhelper.update.UpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** The Application's inits, then RemoteService's start: foreground, stat ping, screensaver, update, library, controller. */
    @Test
    public void theStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof WkApplication);
        assertNotNull(WkHttpClient.getInstance().client);
        assertSame(app, RemoteManager.application);
        assertNotNull(RemoteManager.handler);
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(StatManager.getInstance().handler);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        final AtomicBoolean libraryAsked = new AtomicBoolean();
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/box/downsource?name=serverlibrary")) {
                    libraryAsked.set(true);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        AppHolder.getInstance().controllers.current = null;
        RemoteService service = Robolectric.buildService(RemoteService.class).create().get();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        StatManager stat = StatManager.getInstance();
        assertTrue(stat.handler.hasCallbacks(stat.statRunnable));
        assertNotNull(service.screenSaver);
        assertEquals(BootstrapService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(AppHolder.getInstance().controllers.current);
        TestServer.await(() -> libraryAsked.get());
    }
}

package com.torvizo.wkhelper.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.app.AppHolder;
import com.torvizo.wkhelper.controller.systemprocess.ISystemProcess;
import com.torvizo.wkhelper.controller.systemprocess.SystemProcessController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppHolder.getInstance().controllers.current = null;
        TestServer.stop();
    }

    private static void build(String model, String host) {
        ShadowBuild.setModel(model);
        ReflectionHelpers.setStaticField(Build.class, "HOST", host);
    }

    /** Model and build host name known boxes; others keep the default name. */
    @Test
    public void deviceNameFromBuild() {
        build("MiBOX3", "c3-miui-ota-bd98");
        assertEquals("\u5c0f\u7c73\u76d2\u5b50", DeviceUtil.getDeviceName("x"));
        build("Plain Box", "builder");
        assertEquals("x", DeviceUtil.getDeviceName("x"));
    }

    /** adb counts as enabled while something listens on the local debug port. */
    @Test
    public void adbEnabledWhileTheDebugPortListens() throws Exception {
        ServerSocket adb = new ServerSocket(5555, 1, InetAddress.getByName("127.0.0.1"));
        assertTrue(DeviceUtil.isAdbEnabled());
        adb.close();
        assertFalse(DeviceUtil.isAdbEnabled());
    }

    /**
     * A stored "package/class" names the settings component; without a stored package the device
     * description is uploaded, once.
     */
    @Test
    public void settingsLaunchIntent() throws Exception {
        build("Plain Box", "builder");
        PrefsHelper.putString(app, "settingPkg", "com.vendor.settings/com.vendor.settings.Main");
        assertEquals(new ComponentName("com.vendor.settings", "com.vendor.settings.Main"),
                DeviceUtil.getSettingsLaunchIntent(app).getComponent());

        final List<RecordedRequest> uploads = new ArrayList<>();
        MockWebServer server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/box/pkgreport")) {
                    synchronized (uploads) {
                        uploads.add(request);
                    }
                }
                return new MockResponse().setBody("{}");
            }
        });
        PrefsHelper.putString(app, "settingPkg", "");
        assertNull(DeviceUtil.getSettingsLaunchIntent(app));
        assertNull(DeviceUtil.getSettingsLaunchIntent(app));
        TestServer.await(() -> uploads.size() == 1);
        RecordedRequest upload = uploads.get(0);
        assertEquals("POST", upload.getMethod());
        assertEquals("m=Plain+Box&h=builder", upload.getRequestUrl().encodedQuery());
        assertTrue(upload.getBody().readUtf8().startsWith("jsons="));
        Thread.sleep(200);
        assertEquals(1, uploads.size());
    }

    /** Background processes are killed except white-listed packages and important processes. */
    @Test
    public void clearMemoryKeepsWhiteList() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                "bg", 11, new String[]{"com.other.app", "com.torvizo.wkhelper"});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.RunningAppProcessInfo foreground = new ActivityManager.RunningAppProcessInfo(
                "fg", 12, new String[]{"com.foreground.app"});
        foreground.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Arrays.asList(background, foreground));

        DeviceUtil.clearMemory(app);

        assertEquals("com.other.app", shadowOf(am).getBackgroundPackage());
    }

    /** With the system plugin as controller, the plugin clears memory and nothing is killed here. */
    @Test
    public void clearMemoryThroughPlugin() {
        final int[] cleared = new int[1];
        SystemProcessController controller = new SystemProcessController();
        controller.connected = true;
        controller.service = new ISystemProcess() {
            @Override
            public void clearBackground() {
                cleared[0]++;
            }

            @Override
            public void injectKey(int keycode, int action) {
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        AppHolder.getInstance().controllers.current = controller;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                "bg", 11, new String[]{"com.other.app"});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Arrays.asList(background));

        DeviceUtil.clearMemory(app);

        assertEquals(1, cleared[0]);
        assertNull(shadowOf(am).getBackgroundPackage());
    }
}

package com.torvizo.wkhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.util.DeviceInfo;
import com.torvizo.wkhelper.util.DeviceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Set<String> paths = ConcurrentHashMap.newKeySet();

    @Before
    public void setUp() throws Exception {
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                return new MockResponse().setBody("{}");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    private static SettingActivity open(int from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("START_FROM", from);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void connectWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @Test
    public void showsTheDeviceAndReportsWhereItWasOpenedFrom() throws Exception {
        SettingActivity activity = open(1);
        assertEquals(DeviceInfo.getDeviceName(activity), text(activity, R.id.tv_setting_devicename));
        assertEquals("1.0", text(activity, R.id.tv_setting_versionname));
        assertEquals("123456789", text(activity, R.id.tv_setting_qqcode));
        TestServer.await(() -> paths.stream().anyMatch(p -> p.startsWith("/tvclient/func/screensaver?")
                && p.contains("func=setting_show_from_screensaver")));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWifiRowShowsOnlyOnWifiAndTheSpacerTakesItsPlace() {
        SettingActivity activity = open(0);
        View wifiRow = activity.findViewById(R.id.wifi_layout);
        int spacer = activity.findViewById(R.id.occupied_view).getLayoutParams().width;
        assertEquals(View.GONE, wifiRow.getVisibility());
        assertEquals(DeviceUtil.getEthernetIp(), text(activity, R.id.tv_setting_ipaddress));

        connectWifi("\"HomeNet\"");
        activity = open(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_layout).getVisibility());
        assertEquals("HomeNet", text(activity, R.id.tv_setting_wifi));
        assertEquals(spacer / 2, activity.findViewById(R.id.occupied_view).getLayoutParams().width);
    }

    @Test
    public void sevenClicksOnTheDeviceWithinThreeSecondsOpenTheDeviceFacts() {
        SettingActivity activity = open(0);
        View device = activity.findViewById(R.id.device_info_layout);
        for (int i = 0; i < 6; i++) {
            device.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        device.performClick();
        assertNull("the count restarted after 3 s", shadowOf(activity).getNextStartedActivity());
        for (int i = 0; i < 6; i++) {
            device.performClick();
        }
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

        InfoActivity facts = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertTrue(text(facts, R.id.device_info_model).contains(Build.MODEL));
        assertTrue(text(facts, R.id.device_info_channel).startsWith("Channel: "));
    }
}

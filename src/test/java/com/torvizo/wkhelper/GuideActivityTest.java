package com.torvizo.wkhelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torvizo.http.TestServer;
import com.torvizo.tools.ChannelHelper;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    /** A 1x1 PNG, the guide's page image. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC");
    private MockWebServer server;
    private volatile String guide;
    private final Set<String> paths = ConcurrentHashMap.newKeySet();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                if (path.startsWith("/box/initperiod")) {
                    return guide == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(guide);
                }
                if (path.startsWith("/img/")) {
                    return new MockResponse().setBody(new Buffer().write(PNG));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** Opens the guide with the server answering the guide data with this interval and pages. */
    private GuideActivity open(int interval, int pages) throws Exception {
        StringBuilder images = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            images.append(i == 0 ? "" : ",").append('"').append(server.url("/img/" + i + ".png")).append('"');
        }
        guide = "{\"data\":{\"interval\":" + interval + ",\"rollimage\":[" + images + "]}}";
        final GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        TestServer.await(() -> dots(activity).getChildCount() == pages);
        return activity;
    }

    private static LinearLayout dots(GuideActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.guide_point);
    }

    /** The page whose dot is lit. */
    private static int page(GuideActivity activity) {
        LinearLayout dots = dots(activity);
        int lit = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.tv_main_point_hight) {
                assertEquals("one lit dot", -1, lit);
                lit = i;
            }
        }
        return lit;
    }

    private static void press(GuideActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the QR code the view shows, once it shows one. */
    static String qrText(final ImageView view) throws Exception {
        TestServer.await(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(),
                bitmap.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void showsTheFirstImageTheDotsAndTheDownloadQrCode() throws Exception {
        final GuideActivity activity = open(8, 3);
        assertEquals(0, page(activity));
        final ImageSwitcher switcher = (ImageSwitcher) activity.findViewById(R.id.guide_switcher_image);
        TestServer.await(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null);
        assertEquals(View.VISIBLE, switcher.getCurrentView().getVisibility());
        assertTrue(paths.contains("/img/0.png"));
        assertFalse(paths.contains("/img/1.png"));

        assertEquals("https://static.appdownload.example/downloadpage/index.html?p=" + ChannelHelper.getChannel(activity),
                qrText((ImageView) activity.findViewById(R.id.guide_qr_code)));
        assertEquals(activity.getString(R.string.tv_home_shaoma_download_phone),
                ((TextView) activity.findViewById(R.id.guide_qr_description)).getText().toString());
    }

    @Test
    public void leftAndRightPageAroundTheRingAndUpCloses() throws Exception {
        GuideActivity activity = open(8, 3);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, page(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0, page(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, page(activity));
        assertFalse(activity.isFinishing());

        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesAdvanceEveryIntervalButNotFasterThanFiveSeconds() throws Exception {
        GuideActivity activity = open(3, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(0, page(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, page(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, page(activity));

        activity = open(8, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertEquals(0, page(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, page(activity));
    }

    @Test
    public void closesWithoutGuideData() throws Exception {
        guide = null;
        final GuideActivity failed = Robolectric.buildActivity(GuideActivity.class).setup().get();
        TestServer.await(failed::isFinishing);

        guide = "{\"code\":0}";
        final GuideActivity empty = Robolectric.buildActivity(GuideActivity.class).setup().get();
        TestServer.await(empty::isFinishing);
    }

    @Test
    public void settingsUpdatedBroadcastReloadsTheQrCode() throws Exception {
        GuideActivity activity = open(8, 1);
        final ImageView qr = (ImageView) activity.findViewById(R.id.guide_qr_code);
        // the first code is drawn before the settings change, so it cannot land after the new one
        qrText(qr);
        PrefsHelper.putString(activity, "qrcodeurl", "http://127.0.0.1/app");
        PrefsHelper.putString(activity, "qrcodedescription", "Scan for the app");

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BaseActivity.ACTION_SETTINGS_UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scan for the app", ((TextView) activity.findViewById(R.id.guide_qr_description)).getText().toString());
        TestServer.await(() -> "http://127.0.0.1/app".equals(qrText(qr)));
    }
}

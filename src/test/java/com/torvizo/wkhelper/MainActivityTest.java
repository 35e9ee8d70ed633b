package com.torvizo.wkhelper;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.torvizo.http.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private volatile String guide;

    @Before
    public void setUp() throws Exception {
        final MockWebServer server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/box/initperiod") && guide != null) {
                    return new MockResponse().setBody(guide);
                }
                if (path.equals("/app/icon/quickcast/yingyongbao.png")) {
                    return new MockResponse().setBody(new Buffer().write(GuideActivityTest.PNG));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // The image loader fetches on its own: send it to the loopback server too, path kept.
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).imageDownloader(new BaseImageDownloader(app) {
            @Override
            protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                return super.getStreamFromNetwork(server.url(URI.create(imageUri).getPath()).toString(), extra);
            }
        }).build());
    }

    @After
    public void tearDown() throws Exception {
        ImageLoader.getInstance().destroy();
        TestServer.stop();
    }

    private static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void opensWithTheQrCodeAndTheMenuHintStartsTheServiceAndMenuOpensSettings() throws Exception {
        MainActivity activity = launch();
        assertEquals(RemoteService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Animation hint = activity.findViewById(R.id.tv_main_menu).getAnimation();
        assertNotNull(hint);
        assertEquals(Animation.INFINITE, hint.getRepeatCount());
        final ImageView qr = (ImageView) activity.findViewById(R.id.main_qr_code);
        TestServer.await(() -> qr.getDrawable() instanceof BitmapDrawable);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(0, settings.getIntExtra("START_FROM", -1));
    }

    @Test
    public void guideDataFromTheServerOpensTheGuide() throws Exception {
        guide = "{\"data\":{\"interval\":5,\"rollimage\":[\"http://127.0.0.1/img/0.png\"]}}";
        final MainActivity activity = launch();
        TestServer.await(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && GuideActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }
}

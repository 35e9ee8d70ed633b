package com.torvizo.wkhelper.update;

import android.content.Intent;
import android.view.View;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
    }

    /** "Now" downloads info.url, checks the md5 and hands the apk to the installer; a wrong md5 installs nothing. */
    @Test
    public void nowDownloadsChecksMd5AndInstalls() throws Exception {
        byte[] apk = "apk bytes".getBytes("UTF-8");
        String md5 = FileUtils.md5Hex(new ByteArrayInputStream(apk));
        final Buffer body = new Buffer().write(apk);
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/app.apk") ? new MockResponse().setBody(body.clone())
                        : new MockResponse().setResponseCode(404);
            }
        });

        assertNull(install(md5 + "0"));
        Intent installer = install(md5);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    private static Intent install(String md5) throws Exception {
        JSONObject json = new JSONObject().put("enabled", true).put("versionCode", 9).put("versionName", "9.0")
                .put("url", "http://down.example/app.apk").put("md5", md5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra("update_msg", new UpdateInfo(json));
        final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        final View now = activity.findViewById(R.id.yes);
        now.performClick();
        TestServer.await(() -> activity.isFinishing() || now.isEnabled());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

package com.torvizo.wkhelper.pushscreen;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.app.AppHolder;
import com.torvizo.wkhelper.danmaku.DanmakuLayout;
import com.torvizo.wkhelper.domain.NetworkMonitor;
import com.torvizo.wkhelper.player.ijkplayer.WkIjkVideoView;
import com.torvizo.wkhelper.util.FileUtils;
import com.torvizo.wkhelper.widget.player.PlayerSettingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushScreenVideoNewActivityTest {
    static final String MEDIA = "http://media.example/media/a.mp4";
    private MockWebServer server;
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private String pageJson = "{\"url\":\"" + MEDIA + "\"}";
    private PushScreenVideoNewActivity activity;
    /** A player library zip whose libraries do not load here. */
    static final byte[] PLAYSO = zip("libijkffmpeg.so", "libijksdl.so", "libijkplayer.so");

    static byte[] zip(String... names) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes);
            for (String name : names) {
                out.putNextEntry(new java.util.zip.ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
            out.close();
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        IjkMediaPlayer.mIsLibLoaded = true;
        mediaOf(70000, 500);
        final String playsoMd5 = FileUtils.md5Hex(new java.io.ByteArrayInputStream(PLAYSO));
        server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                requests.add(path);
                if (path.startsWith("/page/slow")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                } else if (path.startsWith("/page/ok")) {
                    return new MockResponse().setBody(pageJson);
                } else if (path.startsWith("/box/downsource")) {
                    return new MockResponse().setBody("{\"data\":{\"url\":\"http://dl.example/playso.zip\",\"md5\":\""
                            + playsoMd5 + "\"}}");
                } else if (path.equals("/playso.zip")) {
                    return new MockResponse().setBody(new okio.Buffer().write(PLAYSO));
                } else if (path.startsWith("/danmu/commentList")) {
                    return new MockResponse().setBody("{\"data\":[{\"time\":0.5,\"color\":\"#FF0000\",\"danmu\":\"first!\"}]}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
        IjkMediaPlayer.mIsLibLoaded = false;
    }

    /** Robolectric's MediaPlayer shadow stands in for the decoder: every stream lasts durationMs. */
    static void mediaOf(final int durationMs, final int prepareMs) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(durationMs, prepareMs);
            }
        });
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String status() {
        return AppHolder.getInstance().getStatus();
    }

    static void dispatch(Context context, int what, int arg1, String obj) {
        assertTrue(NetworkMonitor.getInstance(context).messageDispatcher.dispatch(what, arg1, obj));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<PushScreenVideoNewActivity> launch(Intent intent) {
        ActivityController<PushScreenVideoNewActivity> controller =
                Robolectric.buildActivity(PushScreenVideoNewActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    private static Intent push(int w) {
        return new Intent(Intent.ACTION_VIEW).putExtra("w", w);
    }

    private WkIjkVideoView video() {
        return (WkIjkVideoView) activity.findViewById(R.id.pushscreen_videoview);
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(500);
    }

    @Test
    public void directPushPlaysReportsObeysTheCommandsAndClosesAtTheEnd() throws Exception {
        mediaOf(20000, 4000);
        launch(push(274).putExtra("v", MEDIA).putExtra("n", "Holiday").putExtra("h", "{\"Referer\":\"http://phone\"}"));
        WkIjkVideoView video = video();
        idle(3000);
        assertTrue(status(), status().contains("\"status\":\"BUFFERING\""));
        idle(3000);
        assertTrue(video.isPlaying());
        assertEquals("Holiday", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertTrue(status(), status().contains("\"status\":\"PLAYING\"") && status().contains("\"title\":\"Holiday\""));

        dispatch(activity, 10501, 0, null);
        assertEquals(4, video.getCurrentState());
        assertNotNull(activity.findViewById(R.id.activity_pause_btn));
        idle(3000);
        assertTrue(status(), status().contains("\"status\":\"PAUSED\""));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(video.isPlaying());
        assertNull(activity.findViewById(R.id.activity_pause_btn));
        assertTrue(video.isFocused());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(4, video.getCurrentState());
        dispatch(activity, 10500, 0, null);
        assertTrue(video.isPlaying());
        dispatch(activity, 10502, 15, null);
        assertEquals(15000, video.getCurrentPosition());
        dispatch(activity, 10503, 3, null);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        idle(8000);
        assertEquals("Playback ended", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trialEndsWithTheCardOfItsTypeAndTheShelterCoversTheVideo() throws Exception {
        ActivityController<PushScreenVideoNewActivity> controller = launch(push(274).putExtra("v", MEDIA)
                .putExtra("n", "Film").putExtra("ts", 1).putExtra("tst", "video").putExtra("gb", 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shelter_layout).getVisibility());
        idle(30000);
        // HOME and back, the surface going away meanwhile as on a device: the trial check goes on
        controller.pause().stop();
        video().surfaceDestroyed(video().getHolder());
        idle(20000);
        controller.restart().resume();
        video().surfaceCreated(video().getHolder());
        assertEquals(3, video().getCurrentState());
        idle(7000);
        assertFalse(activity.isFinishing());
        idle(6000);
        assertTrue(activity.isFinishing());
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoTrySeeEndActivity.class.getName(), card.getComponent().getClassName());
        VideoTrySeeEndActivity videoCard = Robolectric.buildActivity(VideoTrySeeEndActivity.class, card).setup().get();
        videoCard.findViewById(R.id.i_know).performClick();
        assertTrue(videoCard.isFinishing());

        launch(push(274).putExtra("v", MEDIA).putExtra("n", "Film").putExtra("ts", 1));
        assertEquals(View.GONE, activity.findViewById(R.id.shelter_layout).getVisibility());
        idle(63000);
        card = shadowOf(activity).getNextStartedActivity();
        assertEquals(CibnTrySeeEndActivity.class.getName(), card.getComponent().getClassName());
        CibnTrySeeEndActivity cibnCard = Robolectric.buildActivity(CibnTrySeeEndActivity.class, card).setup().get();
        assertEquals("The preview of \"Film\" has ended",
                ((TextView) cibnCard.findViewById(R.id.try_see_end)).getText().toString());
        cibnCard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(cibnCard.isFinishing());
    }

    @Test
    public void pagePushResolvesShowsTheCommentsAndObeysTheCommentCommands() throws Exception {
        ActivityController<PushScreenVideoNewActivity> controller = launch(push(276)
                .putExtra("wv", "http://video.example/page/ok").putExtra("n", "Live").putExtra("r", "wk://router?wkid=77"));
        TestServer.await(() -> activity.danmakuHelper.isAttached());
        assertTrue(requests.contains("/danmu/commentList?wkid=77"));
        idle(1500);
        WkIjkVideoView video = video();
        assertTrue(video.isPlaying());
        DanmakuLayout layout = activity.danmakuHelper.danmakuLayout;
        WindowManager windows = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(layout));
        View comments = layout.getDanmakuView();
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals("first!", ((TextView) layout.getDanmakuView().getChildAt(0)).getText().toString());

        dispatch(activity, 10512, 1, null);
        assertEquals(View.GONE, comments.getVisibility());
        assertEquals("Comments are off", activity.messageView.getText().toString());
        dispatch(activity, 10512, 0, null);
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals("Comments are on", activity.messageView.getText().toString());
        dispatch(activity, 10513, 0, "{\"color\":\"#00FF00\",\"danmu\":\"hello tv\"}");
        TextView added = (TextView) layout.getDanmakuView().getChildAt(layout.getDanmakuView().getChildCount() - 1);
        assertEquals("hello tv", added.getText().toString());

        // a second cast to the open screen replaces the comments layout with its own
        controller.newIntent(push(276).putExtra("wv", "http://video.example/page/ok").putExtra("n", "Next")
                .putExtra("r", "wk://router?wkid=78"));
        TestServer.await(() -> requests.contains("/danmu/commentList?wkid=78") && activity.danmakuHelper.isAttached());
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(layout));
        assertNotSame(layout, activity.danmakuHelper.danmakuLayout);

        launch(push(275));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagePushThatCannotBeResolvedClosesWithAToast() throws Exception {
        pageJson = "{\"data\":{}}";
        launch(push(276).putExtra("wv", "http://video.example/page/ok"));
        TestServer.await(() -> activity.isFinishing());
        assertEquals("Cannot play this video, please try again", ShadowToast.getTextOfLatestToast());

        launch(push(276).putExtra("wv", "http://video.example/page/slow"));
        idle(7900);
        assertFalse(activity.isFinishing());
        idle(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seekMenuOverlayAndBackKeys() throws Exception {
        launch(push(274).putExtra("v", MEDIA));
        idle(1000);
        WkIjkVideoView video = video();
        PlayerSettingView overlay = (PlayerSettingView) activity.findViewById(R.id.player_setting_view);
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seek_layout).getVisibility());
        assertEquals("00:20 / 01:10", ((TextView) activity.findViewById(R.id.move_time_textview)).getText().toString());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(10);
        assertEquals(20, video.getCurrentPosition() / 1000);
        assertEquals(View.GONE, activity.findViewById(R.id.seek_layout).getVisibility());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1, overlay.showStatus);

        overlay.primaryListView.performItemClick(null, 2, 2);
        assertEquals("No subtitles for this video", ShadowToast.getTextOfLatestToast());
        overlay.primaryListView.performItemClick(null, 0, 0);
        idle(500);
        assertEquals(2, overlay.showStatus);
        assertEquals(3, overlay.secondaryListView.getCount());
        overlay.secondaryListView.performItemClick(null, 1, 1);
        assertEquals(2, video.getAspectRatio());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, overlay.showStatus);
        assertEquals(View.VISIBLE, overlay.primaryListView.getVisibility());

        overlay.primaryListView.performItemClick(null, 1, 1);
        idle(500);
        assertEquals(3, overlay.secondaryListView.getCount());
        overlay.secondaryListView.performItemClick(null, 1, 1);
        assertEquals("Switched to Software", ShadowToast.getTextOfLatestToast());
        assertEquals(3, video.getDecoder());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(0, overlay.showStatus);
        assertEquals(View.GONE, overlay.getVisibility());

        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decoderFallsBackOnErrors() throws Exception {
        launch(push(274).putExtra("v", MEDIA));
        idle(1000);
        WkIjkVideoView video = video();
        assertTrue(video.mediaPlayer instanceof AndroidMediaPlayer);
        activity.onError(video.mediaPlayer, 1, 0);
        idle(1000);
        assertEquals(3, video.getDecoder());
        assertTrue(video.mediaPlayer instanceof IjkMediaPlayer);
        assertTrue(video.isPlaying());
        activity.onError(video.mediaPlayer, -10000, 0);
        assertEquals(2, video.getDecoder());
        activity.onError(video.mediaPlayer, -10000, 0);
        assertEquals("This video cannot be decoded", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        IjkMediaPlayer.mIsLibLoaded = false;
        launch(push(274).putExtra("v", MEDIA));
        activity.onError(new AndroidMediaPlayer(), 1, 0);
        assertEquals("Playback failed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstPlayWithoutThePlayerLibrariesFetchesThemThenPlaysWithTheSystemPlayer() throws Exception {
        IjkMediaPlayer.mIsLibLoaded = false;
        launch(push(274).putExtra("v", MEDIA).putExtra("decoder", 3));
        assertEquals("Downloading the player…", ((TextView) activity.findViewById(R.id.video_name)).getText().toString());
        TestServer.await(() -> activity.libLoadAttempts == 3 && activity.videoInfo != null);
        int asked = 0;
        for (String path : requests) {
            if (path.startsWith("/box/downsource?name=")) {
                asked++;
                assertTrue(path, path.endsWith("_playso_k0.8.0"));
            }
        }
        assertEquals(3, asked);
        assertEquals(1, java.util.Collections.frequency(requests, "/playso.zip"));
        assertEquals(3, new java.io.File(activity.getFilesDir(), "wkplayer0.8.0").list().length);
        idle(1000);
        WkIjkVideoView video = video();
        assertEquals(1, video.getDecoder());
        assertTrue(video.mediaPlayer instanceof AndroidMediaPlayer);
        assertTrue(video.isPlaying());
    }
}

package com.torvizo.wkhelper.pushscreen;

import android.content.Intent;

import com.torvizo.http.TestServer;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.player.ijkplayer.WkIjkVideoView;
import com.torvizo.wkhelper.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static com.torvizo.wkhelper.pushscreen.PushScreenVideoNewActivityTest.dispatch;
import static com.torvizo.wkhelper.pushscreen.PushScreenVideoNewActivityTest.idle;
import static com.torvizo.wkhelper.pushscreen.PushScreenVideoNewActivityTest.mediaOf;
import static com.torvizo.wkhelper.pushscreen.PushScreenVideoNewActivityTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushScreenMusicActivityTest {
    private static final String A = "http://music.example/music/a.mp3";
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private ActivityController<PushScreenMusicActivity> controller;
    private PushScreenMusicActivity activity;

    @Before
    public void setUp() throws Exception {
        IjkMediaPlayer.mIsLibLoaded = true;
        mediaOf(60000, 200);
        TestServer.start().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getRequestUrl().port() + request.getPath());
                if ("/?action=music_list".equals(request.getPath())) {
                    return new MockResponse().setBody("[{\"playUrl\":\"" + A + "\",\"position\":0,\"title\":\"Song A\"},"
                            + "{\"playUrl\":\"http://music.example/music/b.mp3\",\"position\":1,\"title\":\"Song B\"}]");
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

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(PushScreenMusicActivity.class,
                new Intent().putExtra("w", 277).putExtra("curMusic", A).putExtra("n", "Song A")).setup();
        activity = controller.get();
        TestServer.await(() -> requests.size() > 0 && activity.musicList.size() == 2);
    }

    @Test
    public void playsTurnsTheDiscAndMovesToTheNextTrackAtTheEnd() throws Exception {
        launch();
        idle(1000);
        WkIjkVideoView video = (WkIjkVideoView) activity.findViewById(R.id.pushscreen_videoview);
        assertTrue(video.isPlaying());
        // Robolectric runs an animator to its end at once: the disc has turned
        assertEquals(360f, activity.findViewById(R.id.music_poster_item).getRotation(), 0.1f);
        idle(3000);
        assertTrue(status(), status().contains("\"title\":\"Song A\"") && status().contains("\"status\":\"PLAYING\""));

        dispatch(activity, 10501, 0, null);
        assertEquals(4, video.getCurrentState());
        assertTrue(activity.findViewById(R.id.activity_pause_btn).isShown());
        dispatch(activity, 10500, 0, null);
        assertNull(activity.findViewById(R.id.activity_pause_btn));
        idle(3000);
        assertTrue(status(), status().contains("\"status\":\"PLAYING\""));
        dispatch(activity, 10502, 58, null);
        assertEquals(58000, video.getCurrentPosition());
        // HOME and back: the status reports go on and move to the next track
        controller.pause().stop();
        controller.restart().resume();
        idle(9000);
        assertTrue(status(), status().contains("b.mp3") && status().contains("\"title\":\"Song B\""));
    }

    @Test
    public void repeatsTheTrackInRepeatMode() throws Exception {
        PrefsHelper.putValue(org.robolectric.RuntimeEnvironment.getApplication(), "PUSH_MUSIC_TYPE", 279);
        launch();
        idle(1000);
        dispatch(activity, 10502, 58, null);
        idle(9000);
        assertTrue(status(), status().contains("a.mp3") && new org.json.JSONObject(status()).getInt("progress") < 10);
    }
}

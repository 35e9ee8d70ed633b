/*
 * Plays a video sent to this screen and reports its status back, with an optional danmaku overlay.
 * Each intent's "w" extra picks the action: 275 closes the screen, 274 plays the given path
 * directly, and 276 first resolves a page URI through VideoUrlResolver, then plays the result and
 * loads danmaku. If the ijk native libraries are missing, handleIntent starts a download and hands
 * the intent to the download listener instead of playing. Commands from NetworkMonitor reach
 * messageDispatcher and become PlaybackHandler messages, which act on the shared videoView,
 * videoInfo and audioManager on the main thread. After playVideo runs, a 3-second
 * MESSAGE_REQUEST_PROGRESS loop pushes the encoded videoInfo to AppHolder and finishes the
 * activity when playback stops or the trial limit passes.
 */
package com.torvizo.wkhelper.pushscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvizo.http.core.Header;
import com.torvizo.http.core.ResponseCallback;
import com.torvizo.sdk.VideoInfoEncoder;
import com.torvizo.sdk.video.VideoInfo;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.WeakHandler;
import com.torvizo.wkhelper.danmaku.DanmakuLayout;
import com.torvizo.wkhelper.danmaku.DanmakuManager;
import com.torvizo.wkhelper.domain.DanmakuApi;
import com.torvizo.wkhelper.domain.Downloader;
import com.torvizo.wkhelper.domain.NetworkMonitor;
import com.torvizo.wkhelper.app.AppHolder;
import com.torvizo.wkhelper.util.CpuInfo;
import com.torvizo.wkhelper.util.PrefsHelper;
import com.torvizo.wkhelper.player.ijkplayer.WkIjkVideoView;
import com.torvizo.wkhelper.player.ijkplayer.WkMediaController;
import com.torvizo.wkhelper.widget.player.PlayerProgressbar;
import com.torvizo.wkhelper.widget.player.PlayerSettingView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PushScreenVideoNewActivity extends Activity implements IMediaPlayer.OnErrorListener {

    /**
     * Handler message codes. The values from 10500 up are command types that messageDispatcher
     * forwards with their arg1 and string payload. 563 drives the stalled-spinner check and 768
     * drives the status loop; this class posts both itself.
     */
    private static final int MESSAGE_RETRY_PREPARE = 563;
    private static final int MESSAGE_REQUEST_PROGRESS = 768;
    private static final int MESSAGE_VIDEO_PLAY = 10500;
    private static final int MESSAGE_VIDEO_PAUSE = 10501;
    /**
     * arg1 is a position in seconds, which the handler converts to milliseconds.
     */
    private static final int MESSAGE_DIRECT_SEEK = 10502;
    /**
     * arg1 is an absolute STREAM_MUSIC volume, not a step.
     */
    private static final int MESSAGE_PLAYER_VOLUME_ADJUST = 10503;
    /**
     * arg1 is the new openDanMu value: 0 shows danmaku and 1 hides it.
     */
    private static final int MESSAGE_CHANGE_DANMAKU_CONFIG = 10512;
    /**
     * obj is a JSON string with "color" and "danmu" keys.
     */
    private static final int MESSAGE_PLAYER_DANMAKU_C2M = 10513;

    /**
     * Set once attachDanmakuView has added the overlay and cleared by releaseDanmaku. It keeps the
     * layout from being added to the WindowManager a second time.
     */
    private boolean danmakuViewAdded;
    /**
     * Lets onResume tell a return from onPause apart from the first resume, so an intent that was
     * already handled is not replayed.
     */
    private boolean wasPaused = false;
    boolean isResumed;
    /**
     * Playback position taken by showProgress. The MESSAGE_RETRY_PREPARE check compares it with
     * the current position to see whether playback has moved. It is static, so all instances share
     * it.
     */
    private static int lastMediaPosition = 0;
    /**
     * True between MEDIA_INFO_BUFFERING_START and the next end or start-rendering info. The
     * delayed spinner runnable reads it.
     */
    private boolean isBuffering = false;
    /**
     * True between a rewind or forward start and its end, so buffering during a scrub does not pop
     * up the spinner.
     */
    private boolean isSeeking = false;
    /**
     * Set by INFO_PAUSED and cleared by INFO_STARTED, so it is true while playback is paused.
     * While it is true, the media controller stays up with show(0) after seeks.
     */
    boolean isRendering = false;
    /**
     * The menu key opens the settings view only after a 274 or 276 intent has been handled.
     */
    private boolean menuEnabled;
    /**
     * openDanMu as it was before the last MESSAGE_CHANGE_DANMAKU_CONFIG. It decides whether the
     * toggle toast appears.
     */
    int previousDanmuState;
    DanmakuManager danmakuHelper = new DanmakuManager();
    /**
     * This view and titleView come from the toast layout inflated in playVideo, and their text is
     * set when danmaku is switched on or off.
     */
    TextView messageView;
    TextView titleView;
    /**
     * Shown when playback pauses, and its listener restarts playback when it finishes. onDestroy
     * sets it to null, and every use checks for null first.
     */
    private PushControl pushController;
    /**
     * Full wake lock, acquired in onResume and released in onPause, so the screen stays on only
     * while the activity is in front.
     */
    private PowerManager.WakeLock wakeLock;

    private long lastBackPressTime = 0;
    /**
     * Body of the last successful danmaku response. loadDanmakuSource reuses it instead of making
     * a new request, and releaseDanmaku closes it.
     */
    private InputStream danmakuStream = null;

    private String videoName;
    /**
     * Trial length from the "ts" extra. 0 turns the trial check off, and 276 intents always set it
     * to 0.
     */
    private int timeLimitMinutes;
    /**
     * From the "tst" extra. It picks which trial-end screen opens when the limit is reached.
     */
    private String timeLimitType;

    WkIjkVideoView videoView;
    WkMediaController mediaController;

    /**
     * Sets up the window, looks up the views and builds the handler, push control, wake lock and
     * shelter-image options. No intent is handled here; onResume does that on the first resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the activity wake the screen and show above the keyguard, so the video
        // appears even on a locked device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_pushscreen_video_new);

        // init player
        videoView = (WkIjkVideoView) this.findViewById(R.id.pushscreen_videoview);
        videoView.setOnErrorListener(this);

        progressLayout = findViewById(R.id.pushscreen_progress_layout);
        progressBar = (PlayerProgressbar) findViewById(R.id.pushscreen_progress_bar);
        videoNameView = (TextView) findViewById(R.id.video_name);
        settingView = (PlayerSettingView) findViewById(R.id.player_setting_view);
        settingHintLayout = findViewById(R.id.player_setting_hint_layout);
        settingView.setCallback(settingCallback);
        shelterPic = (ImageView) findViewById(R.id.shelter_pic);
        shelterLayout = (FrameLayout) findViewById(R.id.shelter_layout);

        // init handler and pushControl
        handler = new PlaybackHandler(this);
        // The listener resumes danmaku and playback whenever the push control reports that it has
        // finished.
        pushController = new PushControl(this);
        pushController.listener = pushListener;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here. onResume acquires it.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyTag");

        // The shelter image uses the bundled default drawable while loading, on failure and for an
        // empty URI, and is cached in memory and on disk.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.cacheInMemory(true);
        builder.showImageOnFail(R.drawable.shelter_default);
        builder.showImageForEmptyUri(R.drawable.shelter_default);
        builder.showImageOnLoading(R.drawable.shelter_default);
        builder.resetViewBeforeLoading(true);
        displayOptions = builder.build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The danmaku layout lives in the WindowManager, not the activity's view tree, so it has
        // to be removed here or it would outlive the activity.
        releaseDanmaku();
        pushController = null;
        hideHint();
    }

    /**
     * Acts on a 274, 275 or 276 intent once the ijk libraries are available. A failed library load
     * instead triggers a download, and VideoPlayerLibDownloadListener receives the intent so it
     * can be processed afterwards.
     */
    void handleIntent(Intent intent) {
        pauseDanmakuIfShown();
        // Loading is attempted at most libLoadRetryLimit times (3). Each failed load starts a new
        // download and returns without playing anything.
        if (!IjkMediaPlayer.mIsLibLoaded && libLoadAttempts < libLoadRetryLimit) {
            IjkMediaPlayer.loadLibrariesOnce(getFilesDir() + "/wkplayer0.8.0/");
            if (!IjkMediaPlayer.mIsLibLoaded) {
                libLoadAttempts++;
                hideHint();
                showProgress();
                if (videoNameView != null) {
                    videoNameView.setText(R.string.download_ijkplayer);
                }
                Downloader downloader = new Downloader(this);
                File downloadTarget = new File(getFilesDir(), "playso.zip");
                String suffix;
                int osArch = CpuInfo.getArchType();
                // Maps the CpuInfo code to a package suffix. 50 selects "x86"; 60, 61, 70, 71 and
                // any other code select "armv7a". For example, code 50 downloads
                // "x86_playso_k0.8.0".
                switch (osArch) {
                    case 60:
                    case 61:
                    case 70:
                    case 71:
                        suffix = "armv7a";
                        break;
                    case 50:
                        suffix = "x86";
                        break;
                    default:
                        suffix = "armv7a";
                        break;
                }
                downloader.download(suffix + "_playso_k0.8.0", downloadTarget);
                String dir = getFilesDir() + "/wkplayer0.8.0/";
                // The listener gets the unpack directory that loadLibrariesOnce reads and the
                // intent to handle once the libraries are in place.
                downloader.listener = new VideoPlayerLibDownloadListener(this, dir, intent);
                return;
            }
        }
        if (IjkMediaPlayer.mIsLibLoaded) {
            hideHint();
        }

        videoNameView.setText("");
        // Missing "w" counts as 0, and a 0 matches no branch, so the intent does nothing beyond
        // clearing the title.
        int wukongType = intent.getIntExtra("w", 0);
        if (275 == wukongType) {
            // 275 closes the player. The danmaku overlay is removed first because it sits outside
            // the activity window.
            releaseDanmaku();
            finish();
        } else if (274 == wukongType) {
            String vid = intent.getStringExtra("v");
            String title = intent.getStringExtra("n");
            String headers = intent.getStringExtra("h");
            timeLimitMinutes = intent.getIntExtra("ts", 0);
            timeLimitType = intent.getStringExtra("tst");

            this.videoName = title;
            // A 274 intent without the "v" path cannot play, so the activity closes.
            if (TextUtils.isEmpty(vid)) {
                finish();
                return;
            }
            // A decoder of -1 means the intent chose none, and playVideo then uses decoder 1.
            playVideo(vid, title, headers, null, intent.getIntExtra("decoder", -1));
            menuEnabled = true;

            // A non-zero "gb" covers the video with the shelter image. It comes from the "gbs"
            // URL, or from a bundled drawable when that URL is empty.
            if (intent.getIntExtra("gb", 0) != 0) {
                shelterLayout.setVisibility(View.VISIBLE);
                String shelter_url = intent.getStringExtra("gbs");
                if (TextUtils.isEmpty(shelter_url)) {
                    ImageLoader.getInstance().displayImage("drawable://2130837657", shelterPic, displayOptions);
                } else {
                    ImageLoader.getInstance().displayImage(shelter_url, shelterPic, displayOptions);
                }
            } else {
                shelterLayout.setVisibility(View.GONE);
            }

        } else if (276 == wukongType) {
            // A 276 intent carries a page URI in "wv" that has to be resolved to a playable URL
            // before playback.
            String upipViewUri = intent.getStringExtra("wv");
            if (TextUtils.isEmpty(upipViewUri)) {
                finish();
                return;
            }
            final String sdkrouter = intent.getStringExtra("r");
            final String title = intent.getStringExtra("n");

            String headers = intent.getStringExtra("h");
            timeLimitMinutes = 0;
            VideoUrlResolver fetcher = new VideoUrlResolver(this);
            VideoUrlResolver.Callback callback = new VideoUrlResolver.Callback() {

                @Override
                public void onFailure() {
                    Toast.makeText(PushScreenVideoNewActivity.this, R.string.play_error_try, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onResult(int reason, VideoUrlResolver.VideoModel videoModel) {
                    // A result that arrives after onPause is ignored, so a late resolve cannot
                    // start playback in the background.
                    if (isResumed) {
                        // An empty URL or any status other than 200 is treated as failure: the
                        // user sees a toast and the activity closes.
                        if (TextUtils.isEmpty(videoModel.videoUrl)
                                || reason != 200) {
                            Toast.makeText(
                                    PushScreenVideoNewActivity.this,
                                    R.string.play_error_try, Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        } else {
                            hideHint();
                            playVideo(videoModel.videoUrl, title, headers,
                                    sdkrouter, -1);
                            // true keeps the danmaku hidden until its source has loaded.
                            updateDanmaku(true);
                        }
                    }
                }

            };
            boolean proceed = true;
            if (TextUtils.isEmpty(upipViewUri)) {
                proceed = false;
            }
            if (proceed) {
                fetcher.callback = callback;
                fetcher.resolve(upipViewUri);
                // Restarts the resolver's 8-second timeout task. Any pending copy is removed
                // first, so only one timeout is ever queued.
                fetcher.handler.removeCallbacks(fetcher.timeoutTask);
                fetcher.handler.postDelayed(fetcher.timeoutTask, 8000L);
            }
            menuEnabled = true;
        }
    }

    /**
     * Chooses a fallback decoder before giving up. When the ijk libraries are loaded, an error
     * from the system player switches to decoder 3. An ijk error of -10000 on decoder 3 switches
     * to decoder 2, and on any other decoder shows a toast and finishes. So the chain is system
     * player, then 3, then 2, then exit. Otherwise code 1 closes the activity, and any other error
     * returns false for the view's default handling.
     */
    @Override
    public boolean onError(IMediaPlayer player, int code, int extra) {
        if (IjkMediaPlayer.mIsLibLoaded) {
            if (player != null && player instanceof AndroidMediaPlayer) {
                if (videoView != null) {
                    videoView.switchDecoder(3);
                }
                return true;
            } else if (player instanceof IjkMediaPlayer && code == -10000) {
                if (videoView != null && videoView.getDecoder() == 3) {
                    videoView.switchDecoder(2);
                } else {
                    Toast.makeText(this, getString(R.string.video_play_decode_failure), Toast.LENGTH_SHORT).show();
                    finish();
                }
                return true;
            }
        }

        if (code == 1) {
            Toast.makeText(this, getString(R.string.video_play_failure), Toast.LENGTH_SHORT).show();
            finish();
            return true;
        }
        return false;
    }

    /**
     * MENU steps the settings view through its showStatus values: 0 opens the primary list, 1
     * hides it, and 2 returns to the secondary list. BACK exits only on a second press within 2
     * seconds. Both keys report that they were handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled) {
            PlayerSettingView view = settingView;
            switch (view.showStatus) {
                case 0:
                    // The list opens only if neither list is visible. An empty secondary list
                    // counts as hidden.
                    if (view.primaryListView.getVisibility() != View.VISIBLE
                            && (view.secondaryListView.getVisibility() != View.VISIBLE || view.secondaryListView.getCount() == 0)) {
                        view.setVisibility(View.VISIBLE);
                        view.primaryListView.show();
                        view.showStatus = 1;
                    }
                    break;
                case 1:
                    view.hide();
                    break;
                case 2:
                    view.showSecondary();
                    break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, a first press at 0 ms shows the toast and records 0. A second press at
            // 1500 ms exits, but one at 2500 ms shows the toast again and records 2500.
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), R.string.pushscreen_two_back, Toast.LENGTH_SHORT)
                        .show();
                lastBackPressTime = now;
            } else {
                onBackPressed();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        hideHint();
        super.onNewIntent(intent);
        // The new video gets its own comments layout.
        releaseDanmaku();
        hideHint();
        // sourceType must be updated before handleIntent, because the danmaku helpers act only
        // when it equals 276.
        sourceType = getSourceType(intent);
        handleIntent(intent);
        // setIntent comes last so that later getIntent calls, as in onResume, see the new intent.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Cleared first so that the resolver and danmaku callbacks arriving from now on ignore
        // their results.
        isResumed = false;
        super.onPause();
        if (this.wakeLock != null) this.wakeLock.release();
        hideHint();
        if (videoView != null && videoView.isPlaying()) {
            // The position is saved only while the video is actually playing, so a paused or
            // finished video keeps its previous value.
            lastPosition = videoView.getCurrentPosition();
            hideHint();
        }

        // Stops the stalled-spinner check. It would otherwise keep rescheduling itself every 2
        // seconds while the activity is hidden.
        handler.removeMessages(MESSAGE_RETRY_PREPARE);
        pauseDanmakuIfShown();
        wasPaused = true;
    }

    @Override
    protected void onResume() {
        hideHint();
        hideHint();
        isResumed = true;
        super.onResume();
        // Commands are accepted only between this point and onStop, which sets the dispatcher back
        // to null.
        NetworkMonitor.getInstance(this).messageDispatcher = messageDispatcher;
        if (this.wakeLock != null) {
            this.wakeLock.acquire();
        }
        if (wasPaused) {
            wasPaused = false;
            // onStop dropped the status reports (and with them the trial check): they go on while a stream is in playback
            if (videoView != null && videoView.isInPlaybackState()) {
                handler.removeMessages(MESSAGE_REQUEST_PROGRESS);
                handler.sendEmptyMessageDelayed(MESSAGE_REQUEST_PROGRESS, 3000L);
            }
        } else {
            // On a first resume the current intent is handled. For a 276 intent with danmaku
            // allowed and a saved position, playback instead restarts and seeks back to that
            // position.
            Intent intent = getIntent();
            sourceType = getSourceType(intent);
            boolean seek = false;
            if (sourceType == 276) {
                hideHint();
                if (canShowDanmu()) {
                    if (lastPosition > 0 && videoView != null) {
                        videoView.start();
                        if (videoView.isPlaying()) {
                            hideHint();
                            videoView.seekTo(lastPosition);
                            updateDanmaku(false);
                        }
                        handler.removeMessages(MESSAGE_REQUEST_PROGRESS);
                        handler.sendEmptyMessageDelayed(MESSAGE_REQUEST_PROGRESS, 3000L);

                        hideHint();
                        seek = true;
                    }
                }
                if (seek) return;
            }
            handleIntent(intent);
        }
    }

    /**
     * A null intent, or one without "w", gives 0.
     */
    private static int getSourceType(Intent intent) {
        return intent != null ? intent.getIntExtra("w", 0) : 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the dispatcher and clears the reported status, so no commands or stale
        // status are handled while the activity is stopped.
        NetworkMonitor.getInstance(this).messageDispatcher = null;
        AppHolder.getInstance().stop();
        AppHolder.getInstance().clearStatus();
        handler.removeMessages(MESSAGE_REQUEST_PROGRESS);
    }

    /**
     * Receives command messages. It returns whether the command was accepted.
     */
    public interface MessageDispatcher {
        boolean dispatch(int what, int arg1, String obj);
    }

    /**
     * WeakHandler holds the activity weakly. Messages that arrive after the activity has been
     * collected are dropped by the null check in handleMessage.
     */
    private static final class PlaybackHandler extends WeakHandler<PushScreenVideoNewActivity> {
        public PlaybackHandler(PushScreenVideoNewActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (reference == null || reference.get() == null) return;
            PushScreenVideoNewActivity activity = reference.get();
            int what = msg.what;
            switch (what) {
                // Hides the spinner once the position has moved from the snapshot; otherwise it
                // checks again in 2 seconds. For example, a snapshot of 12000 ms with a current
                // position of 12000 re-checks, while 12400 hides the spinner.
                case MESSAGE_RETRY_PREPARE:
                    if (activity.videoView != null) {
                        int currentPosition = activity.videoView.getCurrentPosition();
                        activity.hideHint();
                        if (currentPosition != lastMediaPosition) {
                            activity.hideHint();
                            activity.hideProgress();
                            break;
                        }
                        sendEmptyMessageDelayed(MESSAGE_RETRY_PREPARE, 2000L);
                    }
                    break;
                case MESSAGE_VIDEO_PLAY:
                    if (activity.videoView != null) {
                        // The status is set before start so the next status report already says
                        // PLAYING.
                        activity.videoInfo.status = VideoInfo.PlayStatus.PLAYING;
                        activity.videoView.start();
                        if (activity.mediaController != null) {
                            activity.mediaController.show(3000);
                        }
                    }
                    break;
                case MESSAGE_VIDEO_PAUSE:
                    if (activity.videoView != null && activity.videoView.isInPlaybackState()) {
                        activity.videoView.pause();
                        if (activity.mediaController != null) {
                            activity.mediaController.show(3000);
                        }
                    }
                    break;
                case MESSAGE_DIRECT_SEEK:
                    // For example, arg1 of 90 seeks to 90000 ms. The seek is skipped when the view
                    // is not in playback.
                    int stamp = msg.arg1 * 1000;
                    if (activity.videoView != null && activity.videoView.isInPlaybackState()) {
                        activity.videoView.seekTo(stamp);
                        if (activity.mediaController != null) {
                            // While paused, show(0) keeps the controller visible; otherwise it
                            // hides after 3 seconds.
                            if (activity.isRendering) {
                                activity.mediaController.show(0);
                            } else {
                                activity.mediaController.show(3000);
                            }
                        }
                    }
                    break;
                case MESSAGE_REQUEST_PROGRESS:
                    int state = activity.videoView.getCurrentState();
                    // Maps view states to reported statuses: 1 is buffering, 3 is playing, 4 is
                    // paused, 5 is stopped, and any other state is unknown.
                    switch (state) {
                        case 1:
                            activity.videoInfo.status = VideoInfo.PlayStatus.BUFFERING;
                            break;
                        case 4:
                            activity.videoInfo.status = VideoInfo.PlayStatus.PAUSED;
                            break;
                        case 3:
                            activity.videoInfo.status = VideoInfo.PlayStatus.PLAYING;
                            break;
                        case 5:
                            activity.videoInfo.status = VideoInfo.PlayStatus.STOPPED;
                            break;
                        default:
                            activity.videoInfo.status = VideoInfo.PlayStatus.UNKNOWN;
                            break;
                    }
                    // A stopped stream ends the activity. Returning here skips the reschedule, so
                    // the loop ends too.
                    if (reference.get().videoInfo.status == VideoInfo.PlayStatus.STOPPED) {
                        AppHolder.getInstance().clearStatus();
                        Toast.makeText(activity, R.string.player_end, Toast.LENGTH_LONG).show();
                        reference.get().releaseDanmaku();
                        reference.get().finish();
                        return;
                    }
                    VideoInfo videoInfo = activity.videoInfo;
                    // Integer division rounds down to whole seconds. For example, 65432 ms is
                    // reported as 65.
                    videoInfo.progressSeconds = activity.videoView.getCurrentPosition() / 1000;
                    activity.videoInfo.durationSeconds = activity.videoView.getDuration() / 1000;
                    activity.videoInfo.volume = activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    AppHolder.getInstance().updateStatus(VideoInfoEncoder.encode(activity.videoInfo));
                    removeMessages(MESSAGE_REQUEST_PROGRESS);
                    sendEmptyMessageDelayed(MESSAGE_REQUEST_PROGRESS, 3000L);

                    // For example, ts=5 gives a limit of 300 seconds, which ends the session at
                    // the first report above 300. Type "video" opens VideoTrySeeEndActivity. An
                    // empty type opens CibnTrySeeEndActivity with the video name. Any other
                    // non-empty type opens nothing but still finishes.
                    if (activity.timeLimitMinutes > 0 && activity.timeLimitMinutes * 60 < activity.videoInfo.progressSeconds) {
                        if (!TextUtils.isEmpty(activity.timeLimitType)) {
                            // 试看结束卡片
                            if (activity.timeLimitType.equals("video")) {
                                activity.startActivity(new Intent(activity, VideoTrySeeEndActivity.class));
                            }
                        } else {
                            Intent intent = new Intent(activity, CibnTrySeeEndActivity.class);
                            intent.putExtra("cibn_try_see_video_name", activity.videoName);
                            activity.startActivity(intent);
                        }
                        AppHolder.getInstance().clearStatus();
                        activity.releaseDanmaku();
                        activity.finish();
                    }
                    break;
                case MESSAGE_PLAYER_VOLUME_ADJUST:
                    int target = msg.arg1;
                    if (activity.audioManager != null) {
                        activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI);
                        // The volume is read back so videoInfo holds the level the system actually
                        // set.
                        activity.videoInfo.volume = activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                    break;
                case MESSAGE_CHANGE_DANMAKU_CONFIG:
                    int danmuConfig = msg.arg1;
                    activity.hideHint();
                    if (activity.videoInfo != null) {
                        activity.previousDanmuState = activity.videoInfo.openDanMu;
                        activity.videoInfo.openDanMu = danmuConfig;
                        if (activity.isResumed) {
                            // The toast shows when danmaku is turned off, or turned on after being
                            // off. Turning it on when it was already on changes nothing visible.
                            if ((activity.previousDanmuState == 1 && danmuConfig == 0) || danmuConfig == 1) {
                                switch (danmuConfig) {
                                    case 0:
                                        if (activity.titleView != null) {
                                            activity.titleView.setText(R.string.txt_danmaku_title);
                                        }
                                        if (activity.messageView != null) {
                                            activity.messageView.setText(R.string.txt_danmaku_open);
                                        }
                                        break;
                                    case 1:
                                        if (activity.titleView != null) {
                                            activity.titleView.setText(R.string.txt_danmaku_title);
                                        }
                                        if (activity.messageView != null) {
                                            activity.messageView.setText(R.string.txt_danmaku_close);
                                        }
                                        break;
                                }
                                if (activity.messageView != null) {
                                    activity.messageView.setVisibility(View.VISIBLE);
                                }
                                if (activity.toast != null && !activity.toast.c()) {
                                    activity.toast.a();
                                }
                            }
                            // Turning danmaku on reuses the cached stream if there is one; turning
                            // it off only hides the overlay.
                            switch (danmuConfig) {
                                case 0:
                                    activity.loadDanmakuSource();
                                    break;
                                case 1:
                                    activity.danmakuHelper.hide();
                                    break;
                            }

                        } else {
                            // While not resumed, only the new openDanMu value is recorded, and the
                            // overlay is left alone.
                            activity.hideHint();
                        }
                    }
                    break;
                case MESSAGE_PLAYER_DANMAKU_C2M:
                    String danmakuContent = (String) msg.obj;
                    if (!TextUtils.isEmpty(danmakuContent)) {
                        try {
                            // optString returns "" for a missing key. Malformed JSON is caught and
                            // the comment is dropped.
                            JSONObject jsonObject = new JSONObject(danmakuContent);
                            String color = jsonObject.optString("color");
                            String content = jsonObject.optString("danmu");
                            activity.hideHint();
                            if (activity.danmakuHelper != null) {
                                activity.danmakuHelper.addDanmaku(color, content);
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Danmaku is allowed unless openDanMu is 1. A null videoInfo counts as allowed.
     */
    private boolean canShowDanmu() {
        return videoInfo == null || videoInfo.openDanMu != 1;
    }

    /**
     * Does nothing unless danmaku is allowed, the activity is resumed and the source is 276. true
     * hides the overlay while content loads; false shows the view, if it is attached.
     */
    private void updateDanmaku(boolean loading) {
        if (!canShowDanmu() || !isResumed || sourceType != 276) {
            return;
        }
        if (loading) {
            hideHint();
            danmakuHelper.hide();
        } else {
            hideHint();
            if (danmakuHelper.isAttached()) {
                danmakuHelper.danmakuLayout.getDanmakuView().show();
            }
        }
    }

    /**
     * The overlay is hidden before the seek. position is the extra from INFO_SEEK_DONE.
     */
    private void seekDanmaku(int position) {
        if (canShowDanmu() && isResumed && sourceType == 276) {
            updateDanmaku(true);
            hideHint();
            if (danmakuHelper.isAttached()) {
                danmakuHelper.danmakuLayout.getDanmakuView().seekTo(position);
            }
        }
    }

    private void pauseDanmaku() {
        if (canShowDanmu() && isResumed && sourceType == 276) {
            hideHint();
            if (danmakuHelper.isAttached()) {
                danmakuHelper.danmakuLayout.getDanmakuView().pause();
            }
        }
    }

    private void resumeDanmaku() {
        if (canShowDanmu() && isResumed && sourceType == 276) {
            hideHint();
            if (danmakuHelper.isAttached()) {
                danmakuHelper.danmakuLayout.getDanmakuView().resume();
            }
        }
    }

    /**
     * Reports false whenever the guards fail or no layout is attached, so callers only resume a
     * view that really exists.
     */
    private boolean isDanmakuPaused() {
        boolean paused = false;
        if (canShowDanmu() && isResumed && sourceType == 276) {
            if (danmakuHelper.isAttached()) {
                paused = danmakuHelper.danmakuLayout.getDanmakuView().isPaused();
            }
        }
        return paused;
    }

    private boolean isProgressShown() {
        return progressLayout != null && progressLayout.getVisibility() == View.VISIBLE;
    }

    private void dismissPushControl() {
        if (pushController != null) {
            pushController.dismiss();
        }
    }

    /**
     * The field is cleared even when close throws, so the next load always starts a new request.
     */
    private void closeDanmakuStream() {
        if (danmakuStream != null) {
            try {
                this.danmakuStream.close();
                danmakuStream = null;
            } catch (IOException e) {
                danmakuStream = null;
            }
        }
    }

    /**
     * Chooses one of three sources: the cached stream, an empty overlay when videoInfo has no
     * sdkrouter, or a DanmakuApi request. The request is keyed by the wkid query parameter of the
     * sdkrouter URI. For example, a query of wkid=42 requests "42", and a URI without that
     * parameter requests "".
     */
    void loadDanmakuSource() {
        hideHint();
        if (danmakuStream != null) {
            hideHint();
            attachDanmakuView(danmakuStream, true);
            return;
        }
        if (TextUtils.isEmpty(videoInfo.sdkrouter)) {
            hideHint();
            attachDanmakuView(null, false);
            return;
        }
        String uid = videoInfo.sdkrouter;
        String key = "wkid";
        String wkid = "";
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(uid)) {
            Uri uri = Uri.parse(uid);
            wkid = uri.getQueryParameter(key);
            if (TextUtils.isEmpty(wkid)) {
                wkid = "";
            }
        }
        hideHint();
        DanmakuApi.init(this);
        DanmakuApi.requestDanmaku(wkid, new ResponseCallback() {
            @Override
            public void onFailure(int code, byte[] body, Throwable error) {
                if (!isResumed) {
                    return;
                }
                attachDanmakuView(null, false);
                hideHint();
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] body) {
                if (!isResumed){
                    return;
                }
                if (body != null) {
                    // A null body leaves the cache empty, so the overlay is attached without a
                    // stream and the next load makes a new request.
                    danmakuStream = new ByteArrayInputStream(body);
                }
                attachDanmakuView(danmakuStream, true);
                hideHint();
                updateDanmaku(true);
            }
        });

    }

    /**
     * Adds the overlay window once per release cycle. A preset stream on the helper takes priority
     * over the one passed in. Afterwards the overlay is shown if the stream has loaded and hidden
     * otherwise.
     */
    private void attachDanmakuView(InputStream danmakustream, boolean danmakuStreamLoaded) {
        if (!danmakuViewAdded) {
            DanmakuManager helper = danmakuHelper;
            Context applicationContext = getApplicationContext();
            WindowManager manager = helper.getWindowManager(applicationContext);
            if (helper.danmakuLayout == null) {
                InputStream stream = helper.presetStream != null ? helper.presetStream : danmakustream;
                helper.danmakuLayout = new DanmakuLayout(applicationContext, stream);
                // The layout is added to the WindowManager with its own layout params, not to the
                // activity's views, which is why releaseDanmaku removes it the same way.
                manager.addView(helper.danmakuLayout, helper.danmakuLayout.layoutParams);
            }
            danmakuViewAdded = true;
        }
        updateDanmaku(!danmakuStreamLoaded);
    }

    void hideHint() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets danmakuViewAdded so the next attach adds a new overlay.
     */
    private void releaseDanmaku() {
        closeDanmakuStream();
        if (danmakuHelper != null) {
            DanmakuManager helper = danmakuHelper;
            Context applicationContext = getApplicationContext();
            if (helper.danmakuLayout != null) {
                helper.getWindowManager(applicationContext).removeView(helper.danmakuLayout);
                helper.danmakuLayout = null;
            }
            danmakuViewAdded = false;
        }
    }

    /**
     * Hides the overlay only when danmaku is enabled and its content view is on screen.
     */
    private void pauseDanmakuIfShown() {
        boolean danmakuOn = videoInfo != null && videoInfo.openDanMu != 1;
        boolean shown = false;
        if (danmakuHelper != null && danmakuOn) {
            if (danmakuHelper.danmakuLayout != null && danmakuHelper.danmakuLayout.contentView != null) {
                shown = danmakuHelper.danmakuLayout.contentView.isShown();
            }
            if (shown) {
                danmakuHelper.hide();
            }
        }
    }

    /**
     * Scrub callbacks from the media controller. A scrub start sets isSeeking, hides the spinner
     * and closes the push control when playback is paused. A scrub end clears isSeeking and, when
     * paused, refreshes the push control and pins the controller.
     */
    private WkMediaController.RawAndFfwdCallBack playerCallback = new WkMediaController.RawAndFfwdCallBack() {

        @Override
        public void onRewindEnd() {
            isSeeking = false;
            if (isRendering) {
                if (pushController != null) pushController.refresh();
                if (mediaController != null) mediaController.show(0);
            }

        }

        @Override
        public void onForwardEnd() {
            isSeeking = false;
            if (isRendering) {
                if (pushController != null) {
                    pushController.refresh();
                }
                if (mediaController != null) {
                    mediaController.show(0);
                }
            }
        }

        @Override
        public void onRewindStart() {
            isSeeking = true;
            hideHint();
            hideProgress();
            if (isRendering) dismissPushControl();
        }

        @Override
        public void onForwardStart() {
            isSeeking = true;
            hideHint();
            hideProgress();
            if (isRendering) dismissPushControl();
        }
    };
    /**
     * Keeps the spinner, danmaku and push control in step with player events. It always returns
     * false, so the player's other info handling still runs.
     */
    private IMediaPlayer.OnInfoListener onInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            switch (what) {
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    hideHint();
                    updateDanmaku(true);
                    pauseDanmaku();
                    isBuffering = true;
                    // The spinner appears only if buffering lasts 500 ms and no scrub is under
                    // way, so short stalls do not flash it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isBuffering && !isSeeking) {
                                hideHint();
                                showProgress();
                            }
                        }
                    }, 500);
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    hideHint();
                    isBuffering = false;
                    danmakuShownDuringBuffer = false;
                    hideHint();
                    hideProgress();
                    // Danmaku resumes only when the push control is not showing, because a visible
                    // control means the video is paused.
                    if (pushController != null && !pushController.showing) {
                        updateDanmaku(false);
                        resumeDanmaku();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    isBuffering = false;
                    hideHint();
                    hideProgress();
                    break;
                // Info code 2 is handled like rendering start: buffering ends and the spinner
                // hides.
                case 2:
                    hideHint();
                    isBuffering = false;
                    hideHint();
                    hideProgress();
                    break;
                case WkIjkVideoView.INFO_STARTED:
                    hideHint();
                    if (pushController != null && !pushController.showing) {
                        if (isDanmakuPaused()) {
                            resumeDanmaku();
                        }
                        updateDanmaku(false);
                    }
                    // Puts back a spinner that INFO_PAUSED hid while buffering was still under
                    // way.
                    if (danmakuShownDuringBuffer) {
                        hideHint();
                        showProgress();
                    }
                    dismissPushControl();
                    isRendering = false;
                    break;
                case WkIjkVideoView.INFO_SEEK_DONE:
                    hideHint();
                    // extra carries the position the player reports for the finished seek, and the
                    // overlay is seeked to it.
                    seekDanmaku(extra);
                    break;
                case WkIjkVideoView.INFO_PAUSED:
                    hideHint();
                    pauseDanmaku();
                    if (pushController != null) {
                        pushController.show();
                    }
                    // A visible spinner is hidden during the pause and remembered, so INFO_STARTED
                    // can show it again.
                    if (isProgressShown()) {
                        danmakuShownDuringBuffer = true;
                        hideHint();
                        hideProgress();
                    }
                    isRendering = true;
                    break;
            }
            return false;
        }
    };

    /**
     * Shows the spinner and takes a position snapshot. A check in 2 seconds hides the spinner once
     * playback moves past it.
     */
    private void showProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.startLoading();
        }
        if (videoView != null) {
            lastMediaPosition = videoView.getCurrentPosition();
            if (handler != null) {
                handler.removeMessages(MESSAGE_RETRY_PREPARE);
                handler.sendEmptyMessageDelayed(MESSAGE_RETRY_PREPARE, 2000);
            }
        }
    }

    /**
     * Also cancels the pending stalled-spinner check so it cannot fire after the spinner is gone.
     */
    final void hideProgress() {
        if (progressBar != null) {
            progressBar.stopLoading();
        }
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
        if (handler != null) {
            handler.removeMessages(MESSAGE_RETRY_PREPARE);
        }
    }

    /**
     * Starts a new stream and resets the per-video state: headers, decoder, media controller, a
     * new VideoInfo, danmaku for routed sources, the volume fields and the status loop. Its
     * closing steps need videoView, handler and settingHintLayout from onCreate.
     */
    private void playVideo(String videoId, String videoTitle, String headers, String sdkrouter, int decoder) {
        // From this point messageDispatcher accepts commands; before the first call it rejects
        // them all.
        pendingState = 530;
        videoView.setVisibility(View.GONE);
        hideHint();
        hideProgress();
        videoView.setVisibility(View.VISIBLE);
        dismissPushControl();
        if (settingView != null) {
            int showStatus = settingView.getShowStatus();
            if (showStatus == 1) {
                settingView.hide();
            } else if (showStatus == 2) {
                settingView.showSecondary();
            }
        }

        // headers is a JSON object of name to value. Anything left unparsed by a malformed string
        // is dropped, and an empty string sends no headers.
        Map<String, String> headerMap = new HashMap<String, String>();
        try {
            if (!TextUtils.isEmpty(headers)) {
                JSONObject headerObject = new JSONObject(headers);
                Iterator<String> iterator = headerObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headerObject.getString(key);
                    headerMap.put(key, value);
                }
            }
        } catch (Exception e) {
        }

        lastPosition = 0;
        if (videoView != null) {
            // A requested decoder is used only if the ijk libraries are loaded. For example, a
            // requested decoder 2 without the libraries falls back to 1.
            if (decoder != -1 && IjkMediaPlayer.mIsLibLoaded) {
                videoView.setDecoder(decoder);
            } else {
                videoView.setDecoder(1);
            }
        }
        videoView.setVideoPath(videoId, headerMap);
        mediaController = new WkMediaController(this, videoTitle);
        mediaController.setRawAndFfwdCallBack(playerCallback);
        videoView.setMediaController(mediaController);
        videoView.setOnInfoListener(onInfoListener);
        videoView.requestFocus();
        videoView.start();
        videoView.seekTo(0);
        hideHint();
        showProgress();
        videoNameView.setText(videoTitle);
        // Each video gets a new VideoInfo starting at UNKNOWN, so openDanMu and the progress
        // fields from the previous video do not carry over.
        videoInfo = new VideoInfo("", "", 0, 0, VideoInfo.SupportState.NOT_SUPPORTED,
                2, videoId, VideoInfo.PlayStatus.UNKNOWN, 0, 0, 0, 0, null, 3);
        // Only a stream that arrived with sdkrouter, which is the 276 path, loads danmaku. The
        // toggle toast is built once per activity and then reused.
        if (!TextUtils.isEmpty(sdkrouter)) {
            videoInfo.sdkrouter = sdkrouter;
            loadDanmakuSource();
            if (toast == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.install_toast, null, false);
                titleView = (TextView) layout
                        .findViewById(R.id.title);
                messageView = (TextView) layout
                        .findViewById(R.id.message);
                toast = com.a.a.a.b_2.a(this, layout, 3500, "super_toast_hu_yan_mo_shi");
            }
        }

        // An empty title is reported as the video_for_phone string.
        videoInfo.title = TextUtils.isEmpty(videoTitle) ? this.getString(R.string.video_for_phone) : videoTitle;
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        videoInfo.volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        videoInfo.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Restarts the 3-second status loop for the new video, removing any pending report first
        // so only one loop runs.
        handler.removeMessages(MESSAGE_REQUEST_PROGRESS);
        handler.sendEmptyMessageDelayed(MESSAGE_REQUEST_PROGRESS, 3000L);
        settingHintLayout.setVisibility(View.VISIBLE);
        // The settings hint shows for 3 seconds after each new video.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (settingHintLayout != null) {
                    settingHintLayout.setVisibility(View.GONE);
                }
            }
        }, 3000L);

    }

    /**
     * Set when INFO_PAUSED hides a visible spinner and cleared at buffering end. INFO_STARTED uses
     * it to show the spinner again.
     */
    private boolean danmakuShownDuringBuffer;
    /**
     * Turns an incoming command into a pooled Message for PlaybackHandler, with arg2 as obj. It
     * returns false until playVideo has set pendingState to 530.
     */
    private MessageDispatcher messageDispatcher = new MessageDispatcher() {

        @Override
        public boolean dispatch(int type, int arg1, String arg2) {
            if (530 != pendingState) return false;
            Message message = Message.obtain();
            message.what = type;
            message.arg1 = arg1;
            message.obj = arg2;
            handler.sendMessage(message);
            return true;
        }

    };
    /**
     * The push control finishing means the user wants playback back, so danmaku is shown and
     * resumed and the video restarts.
     */
    private PushControl.Listener pushListener = new PushControl.Listener() {
        @Override
        public void onFinished() {
            updateDanmaku(false);
            resumeDanmaku();
            if (videoView != null) {
                videoView.start();
            }
        }
    };
    /**
     * Maximum number of library downloads handleIntent will start.
     */
    private final int libLoadRetryLimit = 3;
    private int pendingState;
    /**
     * Counts library downloads started so far. It only ever increases.
     */
    int libLoadAttempts;
    private View progressLayout;
    private PlayerProgressbar progressBar;
    private TextView videoNameView;
    private PlayerSettingView settingView;
    private View settingHintLayout;
    /**
     * hideHint checks it for null before hiding it.
     */
    private TextView hintView;
    /**
     * Playback position in milliseconds, saved in onPause while playing and reset to 0 by
     * playVideo.
     */
    private int lastPosition = 0;
    /**
     * The "w" value of the current intent. The danmaku helpers act only when it is 276.
     */
    private int sourceType;
    com.a.a.a.b_2 toast;
    private PlaybackHandler handler;
    AudioManager audioManager;
    VideoInfo videoInfo;
    /**
     * Connects the settings view to videoView. The getters return 0 when there is no view, and a
     * decoder choice marks the media controller with decoderChanged before the switch.
     */
    private PlayerSettingView.Callback settingCallback = new PlayerSettingView.Callback() {
        @Override
        public int getAspectRatio() {
            if (videoView != null) {
                return videoView.getAspectRatio();
            }
            return 0;
        }

        @Override
        public void onAspectRatioSelected(int index) {
            if (videoView != null) {
                videoView.setAspectRatio(index);
            }
        }

        @Override
        public int getDecoder() {
            if (videoView != null) {
                return videoView.getDecoder();
            }
            return 0;
        }

        @Override
        public void onDecoderSelected(int index) {
            if (mediaController != null) {
                mediaController.decoderChanged = true;
            }
            if (videoView != null) {
                videoView.switchDecoder(index);
            }
        }
    };
    private ImageView shelterPic;
    private FrameLayout shelterLayout;
    private DisplayImageOptions displayOptions;
}

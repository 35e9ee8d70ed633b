/*
 * Plays pushed audio tracks in a full-screen Activity built around an ijk-based video view, keeps
 * a spinning poster and a swinging arm image in step with playback, and reports status through
 * AppHolder every three seconds. An intent whose "w" extra is 277 sets the current track and
 * starts playVideo, while a request to the track's host on port 12105 fills musicList for later
 * advancing; 275 closes the Activity. If the native player libraries are not loaded, handleIntent
 * first downloads and unzips them and then calls itself again with the same intent. Remote
 * commands reach MusicHandler through NetworkMessageDispatcher only after playVideo has set
 * pendingState, and the handler's repeating 768 message both publishes status and, once playback
 * has stopped, picks the next track from musicType.
 */
package com.torvizo.wkhelper.pushscreen;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvizo.http.WkHttpClient;
import com.torvizo.http.core.SimpleJsonListener;
import com.torvizo.sdk.VideoInfoEncoder;
import com.torvizo.sdk.video.VideoInfo;
import com.torvizo.wkhelper.R;
import com.torvizo.wkhelper.WeakHandler;
import com.torvizo.wkhelper.domain.Downloader;
import com.torvizo.wkhelper.domain.NetworkMonitor;
import com.torvizo.wkhelper.app.AppHolder;
import com.torvizo.wkhelper.util.BackgroundTask;
import com.torvizo.wkhelper.util.CpuInfo;
import com.torvizo.wkhelper.util.FileUtils;
import com.torvizo.wkhelper.util.PrefsHelper;
import com.torvizo.wkhelper.player.ijkplayer.WkIjkVideoView;
import com.torvizo.wkhelper.player.ijkplayer.WkMediaController;
import com.torvizo.wkhelper.widget.player.PlayerSettingView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Registers itself as the view's error listener, so every playback error goes through onError and
 * its decoder fallback.
 */
public class PushScreenMusicActivity extends Activity implements IMediaPlayer.OnErrorListener {

  WkIjkVideoView videoView;
  WkMediaController mediaController;
  /**
   * Set on INFO_PAUSED and cleared on INFO_STARTED; while true, seeks and rewind or forward keep
   * the controller shown with show(0) instead of show(3000), and the PushControl overlay stays up.
   */
  boolean buffering = false;

  private PlayerSettingView settingView;
  private View settingHintLayout;
  /**
   * Counts library downloads; once it reaches three, handleIntent stops trying to load the
   * libraries and goes on to act on the intent anyway.
   */
  int loadRetryCount = 0;

  private MusicHandler handler;
  AudioManager audioManager;
  VideoInfo videoInfo;
  private PushControl pushControl;
  private long lastBackPressTime = 0;
  /**
   * Filled by MusicListListener from the sender's list; when musicType is 278, the 768 handler
   * steps through it by currentIndex.
   */
  ArrayList<MusicItem> musicList;
  private String currentUrl;
  private String currentTitle;
  private int currentIndex;
  /**
   * Taken from the intent's "decoder" extra, or -1 when the extra is absent; kept so that replayed
   * and advanced tracks use the same decoder.
   */
  private int decoderType;
  /**
   * Acquired in onResume and released in onPause, so it is held only while the Activity is in
   * front.
   */
  private PowerManager.WakeLock wakeLock;
  /**
   * Lets onResume tell a return from onPause apart from the first resume; only the first resume
   * handles the launch intent.
   */
  private boolean wasPaused = false;
  private boolean playRequested;

  private ImageView musicGaner;
  private View posterView;
  private RotateAnimation ganerRotateForward;
  private RotateAnimation ganerRotateBack;
  private ObjectAnimator posterAnimator;
  private float posterAngle = 0; // 唱片旋转角度
  private long rotateStartTime; // 唱片旋转开始时刻
  /**
   * Recorded whenever the poster animator is stopped; together with rotateStartTime it gives the
   * elapsed spin that INFO_STARTED uses below API 19.
   */
  private long pauseTime;

  /**
   * Playback position in milliseconds, saved by onPause while playing; playVideo resets it to 0,
   * and onResume seeks back to it when the intent's what is 276.
   */
  private int savedPosition = 0;

  /**
   * Play mode: 279 replays the current URL when a track stops, and 278 (also used when the value
   * is 0) moves to the next list entry; a nonzero "PUSH_MUSIC_TYPE" preference overrides it.
   */
  private int musicType;

  // 530 while a track has been started; remote control messages are only accepted then
  private int pendingState;
  /**
   * Holds the "w" extra of the latest intent; onResume checks it for 276 to continue at
   * savedPosition instead of starting over.
   */
  private int lastIntentWhat;
  private PlayerSettingView.Callback playerSettingCallback = new SettingCallback();

  /**
   * Swings the arm image back from 32 to 0 degrees and stops the poster spin. On API 19 and above
   * the animator is paused so that resume() can continue it; below that it is cancelled, and
   * INFO_STARTED rebuilds it from pauseTime.
   */
  private void pausePosterAnimation() {
    if (musicGaner != null) {
      if (ganerRotateBack == null) {
        ganerRotateBack = new RotateAnimation(32, 0, musicGaner.getLeft(), musicGaner.getY(), 0, 0.0F);
        ganerRotateBack.setDuration(1000);
        ganerRotateBack.setFillAfter(true);
      }
      musicGaner.startAnimation(ganerRotateBack);
    }
    if (posterAnimator != null) {
      // Recorded in both branches but read only on the pre-19 path, where cancel() loses the angle
      // the poster had reached.
      pauseTime = System.currentTimeMillis();
      if (Build.VERSION.SDK_INT >= 19) {
        posterAnimator.pause();
      } else {
        posterAnimator.cancel();
      }
    }
  }

  /**
   * Connects the settings panel to videoView; both getters report 0 when there is no view.
   */
  private final class SettingCallback implements PlayerSettingView.Callback {

    @Override
    public final int getAspectRatio() {
      return (PushScreenMusicActivity.this.videoView != null) ?
          PushScreenMusicActivity.this.videoView.getAspectRatio() : 0;
    }

    @Override
    public final void onAspectRatioSelected(int index) {
      if (PushScreenMusicActivity.this.videoView != null) {
        PushScreenMusicActivity.this.videoView.setAspectRatio(index);
      }
    }

    @Override
    public final int getDecoder() {
      return (PushScreenMusicActivity.this.videoView != null)
          ? PushScreenMusicActivity.this.videoView.getDecoder() : 0;
    }

    @Override
    public final void onDecoderSelected(int index) {
      if (PushScreenMusicActivity.this.mediaController != null) {
        PushScreenMusicActivity.this.mediaController.decoderChanged = true;
      }
      if (PushScreenMusicActivity.this.videoView != null) {
        PushScreenMusicActivity.this.videoView.switchDecoder(index);
      }
    }
  }

  /**
   * Installed on NetworkMonitor in onResume and removed in onStop, so remote commands arrive only
   * while the Activity is visible.
   */
  private PushScreenVideoNewActivity.MessageDispatcher messageListener = new NetworkMessageDispatcher();

  /**
   * One entry of the sender's music list. Missing keys give empty strings through optString, a
   * null object leaves the fields null, and an entry with an empty url makes the 768 handler end
   * playback there.
   */
  final class MusicItem {
    public String title;
    public String url;
    public int position;

    public MusicItem(JSONObject item) {
      if (item != null) {
        url = item.optString("playUrl");
        position = item.optInt("position");
        title = item.optString("title");
      }
    }
  }

  /**
   * Runs the remote commands and the status loop on the handler's thread; it reads the Activity
   * through reference and does nothing once that has been cleared.
   */
  private static final class MusicHandler extends WeakHandler<PushScreenMusicActivity> {
    MusicHandler(PushScreenMusicActivity activity) {
      super(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (reference != null && reference.get() != null) {
        PushScreenMusicActivity activity = reference.get();
        switch (msg.what) {
          // Start command: the status is set to PLAYING at once, and the next 768 poll overwrites
          // it from the view's real state.
          case 10500:
            if (activity.videoView != null) {
              activity.videoInfo.status = VideoInfo.PlayStatus.PLAYING;
              activity.videoView.start();
              if (activity.mediaController != null) {
                activity.mediaController.show(3000);
              }
            }
            return;
          case 10501:
            // Pause is applied only once the view is in a playback state; before that the command
            // is dropped.
            if (activity.videoView != null && activity.videoView.isInPlaybackState()) {
              activity.videoView.pause();
              if (activity.mediaController != null) {
                activity.mediaController.show(3000);
              }
            }
            return;
          case 10502:
            // arg1 carries seconds, so a value of 75 seeks to 75000 ms.
            int pos = msg.arg1;
            if (activity.videoView != null && activity.videoView.isInPlaybackState()) {
              activity.videoView.seekTo(pos * 1000);
              if (activity.mediaController != null) {
                if (activity.buffering) {
                  activity.mediaController.show(0);
                } else {
                  activity.mediaController.show(3000);
                }
              }
            }
            return;
          case 10503:
            // arg1 is an absolute STREAM_MUSIC index; flag 1 (FLAG_SHOW_UI) shows the system
            // volume panel, and the volume is read back so the report holds the value the system
            // applied.
            int tempVolume = msg.arg1;
            if (activity.audioManager != null) {
              activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tempVolume, 1);
              activity.videoInfo.volume = activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            return;
          case 768:
            // periodic status report; moves on to the next track once playback stopped
            int state = activity.videoView.getCurrentState();
            VideoInfo.PlayStatus videoStatus;
            switch (state) {
              case 0:
                videoStatus = VideoInfo.PlayStatus.UNKNOWN;
                break;
              case 1:
                videoStatus = VideoInfo.PlayStatus.BUFFERING;
                break;
              case 2:
                videoStatus = VideoInfo.PlayStatus.UNKNOWN;
                break;
              case 3:
                videoStatus = VideoInfo.PlayStatus.PLAYING;
                break;
              case 4:
                videoStatus = VideoInfo.PlayStatus.PAUSED;
                break;
              case 5:
                videoStatus = VideoInfo.PlayStatus.STOPPED;
                break;
              default:
                videoStatus = VideoInfo.PlayStatus.UNKNOWN;
                break;
            }
            activity.videoInfo.status = videoStatus;
            if (reference.get().videoInfo.status == VideoInfo.PlayStatus.STOPPED) {
              activity.pausePosterAnimation();

              // A stored play mode wins; without one the intent's mode stands.
              int storedType = PrefsHelper.getInt(activity, "PUSH_MUSIC_TYPE");
              if (storedType != 0) {
                activity.musicType = storedType;
              }

              // With neither the preference nor the intent giving a mode, 278 is used, so the list
              // is advanced.
              if (activity.musicType == 0) {
                activity.musicType = 278;
              }

              switch (activity.musicType) {
                case 279:
                  // Replays the same URL with the same title and decoder; playVideo also restarts
                  // the 768 loop.
                  activity.playVideo(activity.currentUrl, activity.currentTitle, "", activity.decoderType);
                  break;
                case 278:
                  // Wraps around: with 4 entries, index 3 goes back to 0, and any other index
                  // grows by one.
                  if (activity.currentIndex == activity.musicList.size() - 1) {
                    activity.currentIndex = 0;
                  } else {
                    activity.currentIndex++;
                  }
                  if (activity.musicList != null && activity.musicList.size() > activity.currentIndex) {
                    MusicItem item = activity.musicList.get(activity.currentIndex);
                    // An entry with an empty url ends playback: the status is cleared and a toast
                    // is shown, and nothing schedules 768 again, so reports stop.
                    if (TextUtils.isEmpty(item.url)) {
                      AppHolder.getInstance().clearStatus();
                      Toast.makeText(activity, R.string.player_end, Toast.LENGTH_LONG).show();
                    } else {
                      activity.currentUrl = item.url;
                      activity.currentTitle = item.title;
                      activity.playVideo(item.url, item.title, "", activity.decoderType);
                    }
                  }
                  break;
                default:
                  break;
              }
            } else {
              // Position and duration come from the view in milliseconds and are reported in whole
              // seconds, so 83500 ms becomes 83.
              activity.videoInfo.progressSeconds = activity.videoView.getCurrentPosition() / 1000;
              activity.videoInfo.durationSeconds = activity.videoView.getDuration() / 1000;
              activity.videoInfo.volume = activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
              AppHolder.getInstance().updateStatus(VideoInfoEncoder.encode(activity.videoInfo));
              // Pending 768 messages are removed first, so only one loop runs even when playVideo
              // or onResume has already scheduled one.
              removeMessages(768);
              sendEmptyMessageDelayed(768, 3000);
            }
            break;
          default:
            break;
        }
      }
    }
  }

  private IMediaPlayer.OnInfoListener infoListener = new BufferingInfoListener();

  private PushControl.Listener pushControlCallback = new PushControlCallback();

  /**
   * INFO_PAUSED and INFO_STARTED from the view drive the overlay, the arm and poster animations,
   * and the buffering flag.
   */
  private final class BufferingInfoListener implements IMediaPlayer.OnInfoListener {

    @Override
    public final boolean onInfo(IMediaPlayer mp, int what, int extra) {
      switch (what) {
        case WkIjkVideoView.INFO_PAUSED:
          if (pushControl != null) {
            pushControl.show();
          }
          pausePosterAnimation();
          buffering = true;
          break;
        case WkIjkVideoView.INFO_STARTED:
          stopPushControl();
          if (musicGaner != null) {
            if (ganerRotateForward == null) {
              // The arm swings from 0 to 32 degrees over one second and holds its end pose through
              // setFillAfter; the animation is built once and then reused.
              ganerRotateForward = new RotateAnimation(0 ,32,
                  musicGaner.getLeft(), musicGaner.getY(), 0, 0.0F);
              ganerRotateForward.setDuration(1000);
              ganerRotateForward.setFillAfter(true);
            }
            musicGaner.startAnimation(ganerRotateForward);
          }
          if (posterView != null) {
            if (posterAnimator == null) {
              // First start: one full turn every 9 seconds at constant speed, repeating without
              // end.
              posterAnimator = ObjectAnimator.ofFloat(posterView, "rotation", 0, 360);
              posterAnimator.setDuration(9 * 1000);
              posterAnimator.setInterpolator(new LinearInterpolator());
              posterAnimator.setRepeatCount(ObjectAnimator.INFINITE);
              posterAnimator.setTarget(posterView);
              posterAnimator.start();
            } else {
              if (Build.VERSION.SDK_INT >= 19) {
                posterAnimator.resume();
              } else {
                // pause() is unavailable, so restart from the angle reached before pausing
                long rotateTime = pauseTime - rotateStartTime;
                // A non-positive elapsed time skips the rebuild, so the old animator restarts over
                // its original range.
                if (rotateTime > 0) {
                  // For example, a pause 20500 ms after the start leaves 2500 ms, which adds 100
                  // degrees. An exact multiple such as 18000 leaves 0, so the whole time is used,
                  // and the added 720 degrees vanish in the modulo, leaving the angle unchanged.
                  long rotateTimeSurplus = rotateTime % (9 * 1000);
                  if (rotateTimeSurplus == 0) {
                    rotateTimeSurplus = rotateTime;
                  }
                  posterAngle += 360F * rotateTimeSurplus / (9 * 1000F);
                  posterAngle %= 360;
                  posterView.clearAnimation();
                  posterAnimator = ObjectAnimator.ofFloat(posterView, "rotation", posterAngle,
                      posterAngle + 360);
                  posterAnimator.setDuration(9 * 1000);
                  posterAnimator.setInterpolator(new LinearInterpolator());
                  posterAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                  posterAnimator.setTarget(posterView);
                }
                posterAnimator.start();
              }
            }
            // Reset on each start, so the next pause measures only the current stretch of
            // spinning.
            rotateStartTime = System.currentTimeMillis();
          }
          buffering = false;
          break;
        default:
          break;
      }
      return false;
    }
  }

  /**
   * Restarts playback when the overlay reports that it has finished.
   */
  private final class PushControlCallback implements PushControl.Listener {

    @Override
    public final void onFinished() {
      if (videoView != null) {
        videoView.start();
      }
    }
  }

  private WkMediaController.RawAndFfwdCallBack playerCallback = new SeekCallback();

  /**
   * While buffering, the start of a rewind or forward refreshes the overlay and pins the
   * controller, and its end dismisses the overlay; when not buffering, these callbacks do nothing.
   */
  private final class SeekCallback implements WkMediaController.RawAndFfwdCallBack {

    @Override
    public final void onRewindStart() {
      if (buffering) {
        if (pushControl != null) {
          pushControl.refresh();
        }
        if (mediaController != null) {
          mediaController.show(0);
        }
      }
    }

    @Override
    public final void onForwardStart() {
      if (buffering) {
        if (pushControl != null) {
          pushControl.refresh();
        }
        if (mediaController != null) {
          mediaController.show(0);
        }
      }
    }

    @Override
    public final void onRewindEnd() {
      if (buffering) {
        stopPushControl();
      }
    }

    @Override
    public final void onForwardEnd() {
      if (buffering) {
        stopPushControl();
      }
    }
  }

  /**
   * Starts a track from the beginning. It enables remote control, tidies the settings panel and
   * overlay, turns the referer JSON into request headers, picks a decoder and builds a new
   * controller. It then creates a fresh VideoInfo for status reports, restarts the 768 loop after
   * 3 s, and shows the controller after 1 s.
   */
  private void playVideo(String path, String title, String referer, int decoder) {
    pendingState = 530;

    videoView.setVisibility(View.GONE);
    videoView.setVisibility(View.VISIBLE);
    stopPushControl();
    if (settingView != null) {
      int settingStatus = settingView.getShowStatus();
      // Status 1 hides the panel and status 2 switches it to its secondary view; any other status
      // leaves it as it is.
      if (settingStatus == 1) {
        settingView.hide();
      } else if (settingStatus == 2) {
        settingView.showSecondary();
      }
    }
    Map<String, String> headers = new HashMap<>();
    try {
      // Each key of the referer JSON object becomes a header with its string value. Any parse
      // error is swallowed and playback goes on with the headers collected so far; every caller
      // here passes an empty string, so the map stays empty.
      if (!TextUtils.isEmpty(referer)) {
        JSONObject refererObject = new JSONObject(referer);
        Iterator<String> keys = refererObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          headers.put(key, refererObject.getString(key));
        }
      }
    } catch (Exception e) {
    }
    savedPosition = 0;
    if (videoView != null) {
      // The requested decoder is used only when it is not -1 and the ijk libraries are loaded;
      // otherwise decoder 1 is set.
      if (decoder != -1 && IjkMediaPlayer.mIsLibLoaded) {
        videoView.setDecoder(decoder);
      } else {
        videoView.setDecoder(1);
      }
      videoView.setVideoPath(path, headers);
      // Each track gets a new controller that carries its title and is wired to the seek callback.
      mediaController = new WkMediaController(this, title);
      mediaController.setRawAndFfwdCallBack(playerCallback);
      videoView.setMediaController(mediaController);
      videoView.setOnInfoListener(infoListener);
      videoView.requestFocus();
      videoView.start();
      videoView.seekTo(0);
      // currentIndex becomes the reported episode, and an empty title falls back to a string
      // resource.
      videoInfo = new VideoInfo(title, "", 0, 0, VideoInfo.SupportState.NOT_SUPPORTED, 2, path, VideoInfo.PlayStatus.UNKNOWN, 0, 0, 0, currentIndex, null, 4);
      videoInfo.currentEpisode = currentIndex;
      videoInfo.title = TextUtils.isEmpty(title) ? getString(R.string.video_for_phone) : title;
      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // The volume range and the current level are taken from STREAM_MUSIC, the same stream that
      // the 10503 command sets.
      videoInfo.volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      videoInfo.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      handler.removeMessages(768);
      handler.sendEmptyMessageDelayed(768, 3000);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (mediaController != null) {
            mediaController.show(3000);
          }
        }
      }, 1000);
    } else {
      finish();
    }
  }

  /**
   * Turns remote commands into handler messages, with state as what, pos as arg1 and referer as
   * obj. It returns false until playVideo has set pendingState, so commands sent before any track
   * has started are refused.
   */
  private final class NetworkMessageDispatcher implements PushScreenVideoNewActivity.MessageDispatcher {
    NetworkMessageDispatcher() {
    }

    @Override
    public boolean dispatch(int state, int pos, String referer) {
      if (530 != pendingState) {
        return false;
      }
      Message message = Message.obtain();
      message.what = state;
      message.arg1 = pos;
      message.obj = referer;
      handler.sendMessage(message);
      return true;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the screen on and shows the Activity over the lock screen, so pushed audio appears
    // without unlocking.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    // Created before any intent is handled, so MusicListListener and the 768 handler always find a
    // list to use.
    musicList = new ArrayList<>();
    setContentView(R.layout.activity_pushscreen_music);
    // Must exist before onResume handles the intent, because playVideo schedules messages on it.
    handler = new MusicHandler(this);
    videoView = (WkIjkVideoView) findViewById(R.id.pushscreen_videoview);
    videoView.setOnErrorListener(this);
    settingView = (PlayerSettingView) findViewById(R.id.player_setting_view);
    settingHintLayout = findViewById(R.id.player_setting_hint_layout);
    settingHintLayout.setVisibility(View.GONE);
    settingView.setCallback(playerSettingCallback);
    pushControl = new PushControl(this);
    pushControl.listener = pushControlCallback;
    musicGaner = (ImageView) findViewById(R.id.music_ganer);
    posterView = findViewById(R.id.music_poster_item);
    PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
    // A full wake lock; onResume acquires it and onPause releases it.
    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyTag");
  }

  /**
   * Returns the "w" extra, or 0 for a null intent or a missing extra.
   */
  private static int getIntentWhat(Intent intent) {
    int what = 0;
    if (intent != null) {
      what = intent.getIntExtra("w", 0);
    }
    return what;
  }

  /**
   * Makes sure the native libraries are present, then acts on "w": 275 closes the Activity, 277
   * selects and plays a track, and any other value is ignored.
   */
  final void handleIntent(Intent intent) {
    // Loading is tried only while fewer than three downloads have been made; after that the intent
    // is processed without the libraries, and playVideo falls back to decoder 1.
    if (!IjkMediaPlayer.mIsLibLoaded && loadRetryCount < 3) {
      IjkMediaPlayer.loadLibrariesOnce(getFilesDir() + "/wkplayer0.8.0/");
      if (!IjkMediaPlayer.mIsLibLoaded) {
        // player libraries missing: download them and handle the intent again afterwards
        loadRetryCount++;
        Downloader downloader = new Downloader(this);
        File toFile = new File(getFilesDir(), "playso.zip");
        String remoteSoPrefix = null;
        // CPU type 50 gets the x86 package, and every other type gets the armv7a one.
        switch (CpuInfo.getArchType()) {
          case 50:
            remoteSoPrefix = "x86_playso";
            break;
          case 60:
          case 61:
          case 70:
          case 71:
            remoteSoPrefix = "armv7a_playso";
            break;
          default:
            remoteSoPrefix = "armv7a_playso";
        }
        downloader.download(remoteSoPrefix, toFile);
        String dirPath = getFilesDir() + "/wkplayer0.8.0/";
        // The listener keeps the intent, so handleIntent can run again with it after unpacking,
        // after a failure, or when the files are already there.
        downloader.listener = new PlayerLibDownloadListener(this, dirPath, intent);
        return;
      }
    }
    int what = intent.getIntExtra("w", 0);
    if (275 == what) {
      finish();
    } else if (277 == what) {
      currentUrl = intent.getStringExtra("curMusic");
      currentIndex = intent.getIntExtra("position", 0);
      musicType = intent.getIntExtra("type", 278);
      currentTitle = intent.getStringExtra("n");
      // Without a curMusic extra, the track at position is taken from the list loaded so far, if
      // the list has that many entries.
      if (TextUtils.isEmpty(currentUrl) && musicList != null && !musicList.isEmpty() && musicList.size() > currentIndex) {
        currentUrl = musicList.get(currentIndex).url;
        // 如果直接取得list里面的current，标题应该使用当前列表里的标题
        currentTitle = musicList.get(currentIndex).title;
      }
      // When no URL can be found, the Activity closes.
      if (TextUtils.isEmpty(currentUrl)) {
        finish();
      } else {
        if (currentUrl != null && !TextUtils.isEmpty(currentUrl)) {
          // The list is requested from the track's host on port 12105; a URL with no host skips
          // the request, and musicList keeps its earlier contents.
          Uri uri = Uri.parse(currentUrl);
          if (uri != null && uri.getHost() != null) {
            String jsonListUrl = "";
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host)) {
              jsonListUrl = "http://" + host + ":12105?action=music_list";
            }
            WkHttpClient client = WkHttpClient.getInstance();
            // The response arrives asynchronously, so advancing can use the new list only after
            // MusicListListener has replaced the old one.
            client.get(jsonListUrl, null, new MusicListListener(this));
          }
        }
        decoderType = intent.getIntExtra("decoder", -1);
        playVideo(currentUrl, currentTitle, "", decoderType);
        playRequested = true;
      }
    }
  }

  /**
   * Failure, an already unpacked directory and a finished unzip all lead back to handleIntent with
   * the kept intent.
   */
  private static final class PlayerLibDownloadListener implements Downloader.Listener {
    final PushScreenMusicActivity activity;
    final String dirPath;
    private final Intent intent;

    PlayerLibDownloadListener(PushScreenMusicActivity activity, String dirPath, Intent intent) {
      this.activity = activity;
      this.dirPath = dirPath;
      this.intent = intent;
    }

    @Override
    public final void onFailure() {
      handlePendingIntent();
    }

    @Override
    public final void onSuccess(File file) {
      // A null or missing file ends the chain here, and handleIntent is not called again.
      if (file != null && file.exists()) {
        new PlayerLibUnzipTask(this, file).start(new Void[]{});
      }
    }

    @Override
    public final void onFileExists(File file) {
      // already unpacked if the directory holds at least three files
      File checkfile = new File(dirPath);
      if (checkfile.exists() && checkfile.listFiles().length >= 3) {
        handlePendingIntent();
      } else {
        onSuccess(file);
      }
    }

    final void handlePendingIntent() {
      activity.handleIntent(intent);
    }
  }

  // unzips the downloaded player libraries into the listener's directory
  private static final class PlayerLibUnzipTask extends BackgroundTask {
    final PlayerLibDownloadListener listener;
    final File downloadFile;

    PlayerLibUnzipTask(PlayerLibDownloadListener listener, File downloadFile) {
      this.listener = listener;
      this.downloadFile = downloadFile;
    }

    /**
     * Returns the result of FileUtils.unzip, or false when it throws IOException.
     */
    private Boolean unzip() {
      try {
        return FileUtils.unzip(downloadFile, listener.dirPath);
      } catch (IOException e) {
        e.printStackTrace();
      }
      return false;
    }

    @Override
    protected final Object doInBackground(Object[] bgParams) {
      return unzip();
    }

    /**
     * Runs after unzipping whatever the result, so handleIntent tries loading again; if the unzip
     * failed, that attempt counts against loadRetryCount.
     */
    @Override
    protected final void onPostExecute(Object result) {
      listener.handlePendingIntent();
    }
  }

  private static final class MusicListListener extends SimpleJsonListener {
    final PushScreenMusicActivity activity;

    MusicListListener(PushScreenMusicActivity activity) {
      super();
      this.activity = activity;
    }

    /**
     * Replaces the whole list with the array's entries in order, and a null array keeps the old
     * list. Entries that are not objects become MusicItems with null fields.
     */
    @Override
    public final void onSuccess(JSONArray data) {
      if (data != null) {
        activity.musicList.clear();
        for (int i = 0; i < data.length(); i++) {
          JSONObject item = data.optJSONObject(i);
          activity.musicList.add(activity.new MusicItem(item));
        }
      }
    }

    /**
     * Object responses and failures are ignored, so the list stays as it was.
     */
    @Override
    public final void onSuccess(JSONObject obj) {
    }

    @Override
    public final void onFailure() {
    }
  }

  /**
   * Dismisses the overlay while one exists; after onDestroy, pushControl is null and this does
   * nothing.
   */
  private void stopPushControl() {
    if (pushControl != null) {
      pushControl.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cleared so that later callbacks reaching the overlay code skip it.
    pushControl = null;
  }

  @Override
  public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
    boolean handled = false;
    if (IjkMediaPlayer.mIsLibLoaded) {
      if (iMediaPlayer != null && iMediaPlayer instanceof AndroidMediaPlayer) {
        handled = true;
        if (videoView != null) {
          videoView.switchDecoder(3);
        }
        return handled;
      } else if (iMediaPlayer instanceof IjkMediaPlayer && what == -10000) {
        handled = true;
        if (videoView != null && videoView.getDecoder() == 3) {
          videoView.switchDecoder(2);
        } else {
          Toast.makeText(this, getString(R.string.video_play_decode_failure), Toast.LENGTH_SHORT).show();
          finish();
        }
        return handled;
      }
    }
    if (what == 1) {
      handled = true;
      Toast.makeText(this, getString(R.string.video_play_failure), Toast.LENGTH_SHORT).show();
      finish();
    }
    return handled;
  }

  // Listen back event, press back twice to exit the app
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      long currentTime = System.currentTimeMillis();
      // A second back press within 2000 ms clears the reported status and leaves: presses at 0 and
      // 1500 ms exit, while presses at 0 and 2500 ms only show the hint again.
      if ((currentTime - lastBackPressTime) > 2000) {
        Toast.makeText(getApplicationContext(), R.string.pushscreen_two_back, Toast.LENGTH_SHORT).show();
        lastBackPressTime = currentTime;
      } else {
        AppHolder.getInstance().clearStatus();
        this.onBackPressed();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Stops the spin before the new intent may start another track; setIntent makes getIntent
    // return this intent from then on.
    super.onNewIntent(intent);
    pausePosterAnimation();
    lastIntentWhat = getIntentWhat(intent);
    handleIntent(intent);
    setIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (wakeLock != null) {
      wakeLock.release();
    }
    if (videoView != null && videoView.isPlaying()) {
      // Saved only while playing, so a paused track keeps the value saved earlier.
      savedPosition = videoView.getCurrentPosition();
    }
    wasPaused = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    NetworkMonitor networkMonitor = NetworkMonitor.getInstance(this);
    networkMonitor.messageDispatcher = messageListener;
    if (wakeLock != null) {
      wakeLock.acquire();
    }
    // After a pause the intent is not handled again; only the first resume reads it.
    if (wasPaused) {
      wasPaused = false;
      // onStop dropped the status reports: they go on while a stream is in playback
      if (videoView != null && videoView.isInPlaybackState()) {
        handler.removeMessages(768);
        handler.sendEmptyMessageDelayed(768, 3000);
      }
    } else {
      Intent intent = getIntent();
      lastIntentWhat = getIntentWhat(intent);
      boolean actionDispatched = false;
      // For what 276 with a saved position, playback continues there instead of reloading; with
      // nothing saved, the intent is handled as usual.
      if (lastIntentWhat == 276) {
        if (savedPosition > 0 && videoView != null) {
          videoView.start();
          // The seek is made only when start() has already put the view into playing.
          if (videoView.isPlaying()) {
            videoView.seekTo(savedPosition);
          }
          handler.removeMessages(768);
          handler.sendEmptyMessageDelayed(768, 3000);
          actionDispatched = true;
        }
        if (actionDispatched) {
          return;
        }
      }
      handleIntent(intent);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // While hidden, remote commands are detached, the shared status is stopped and cleared, and
    // the status loop halts.
    NetworkMonitor networkMonitor = NetworkMonitor.getInstance(this);
    networkMonitor.messageDispatcher = null;
    AppHolder.getInstance().stop();
    AppHolder.getInstance().clearStatus();
    handler.removeMessages(768);
  }

}

package com.torvizo.wkhelper.player.ijkplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one stream through the player its decoder names: 1 the system player, 2 the native player with hardware
 * decoding, 3 the native player with software decoding (2 and 3 only once the native libraries are loaded).
 * States: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed. Besides the player's own
 * info events the info listener hears 2073 after a pause, 2080 when playback starts or resumes and 2081 when a seek
 * has completed (extra = position in ms). Aspect ratios as ijkplayer's IRenderView: 0 fit, 2 original size,
 * 4 16:9, 5 4:3.
 */
public class WkIjkVideoView extends SurfaceView implements SurfaceHolder.Callback {
    public static final int INFO_PAUSED = 2073;
    public static final int INFO_STARTED = 2080;
    public static final int INFO_SEEK_DONE = 2081;

    public IMediaPlayer mediaPlayer;
    private Uri uri;
    private Map<String, String> headers;
    private SurfaceHolder surfaceHolder;
    private WkMediaController mediaController;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private int decoder = 1;
    private int aspectRatio;
    private int currentState;
    private int targetState;
    private int seekWhenPrepared;
    private int videoWidth;
    private int videoHeight;

    public WkIjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setMediaController(WkMediaController controller) {
        if (mediaController != null) {
            mediaController.detach();
        }
        mediaController = controller;
        if (controller != null) {
            controller.attach(this);
        }
    }

    public void setDecoder(int decoder) {
        this.decoder = decoder;
    }

    public int getDecoder() {
        return decoder;
    }

    public void setVideoPath(String path, Map<String, String> headers) {
        uri = Uri.parse(path);
        this.headers = headers;
        seekWhenPrepared = 0;
        openVideo();
    }

    /** Reopens the stream with another decoder where it is now. */
    public void switchDecoder(int decoder) {
        if (isInPlaybackState()) {
            seekWhenPrepared = getCurrentPosition();
        }
        this.decoder = decoder;
        targetState = 3;
        openVideo();
    }

    private void openVideo() {
        if (uri == null) {
            return;
        }
        release();
        if (decoder != 1 && IjkMediaPlayer.mIsLibLoaded) {
            IjkMediaPlayer player = new IjkMediaPlayer();
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", decoder == 2 ? 1 : 0);
            mediaPlayer = player;
        } else {
            mediaPlayer = new AndroidMediaPlayer();
        }
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnInfoListener(infoListener);
        try {
            mediaPlayer.setDataSource(getContext(), uri, headers);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
            currentState = 1;
        } catch (Exception e) {
            errorListener.onError(mediaPlayer, 1, 0);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
        }
    }

    public boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = 3;
            info(INFO_STARTED, 0);
        }
        targetState = 3;
    }

    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = 4;
            info(INFO_PAUSED, 0);
        }
        targetState = 4;
    }

    public void seekTo(int ms) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(ms);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = ms;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : 0;
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    private void info(int what, int extra) {
        if (onInfoListener != null) {
            onInfoListener.onInfo(mediaPlayer, what, extra);
        }
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            currentState = 2;
            if (mediaController != null) {
                mediaController.decoderChanged = false;
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            requestLayout();
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            if (targetState == 3) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            currentState = 5;
            targetState = 5;
        }
    };

    private final IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            info(INFO_SEEK_DONE, (int) mp.getCurrentPosition());
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener =
            new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    requestLayout();
                }
            };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            if (currentState >= 2) {
                try {
                    seekWhenPrepared = (int) mp.getCurrentPosition();
                } catch (IllegalStateException e) {
                    // the player cannot tell any more: a switch starts from where it was asked to
                }
            }
            currentState = -1;
            targetState = -1;
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if (aspectRatio == 2) {
                width = Math.min(width, videoWidth);
                height = Math.min(height, videoHeight);
            } else {
                float ratio = aspectRatio == 4 ? 16f / 9f : aspectRatio == 5 ? 4f / 3f : (float) videoWidth / videoHeight;
                if (width > height * ratio) {
                    width = (int) (height * ratio);
                } else {
                    height = (int) (width / ratio);
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mediaController != null && isInPlaybackState() && mediaController.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mediaController != null && mediaController.onKeyUp(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }
}

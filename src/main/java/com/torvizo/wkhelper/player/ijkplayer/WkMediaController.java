package com.torvizo.wkhelper.player.ijkplayer;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvizo.wkhelper.R;

import java.util.Locale;

/**
 * The playback overlay over a WkIjkVideoView: title, progress bar and times. Holding LEFT or RIGHT rewinds or
 * fast-forwards (the target time is shown; releasing the key seeks there); OK pauses or resumes.
 */
public class WkMediaController {

    public interface RawAndFfwdCallBack {
        void onRewindStart();

        void onRewindEnd();

        void onForwardStart();

        void onForwardEnd();
    }

    private static final int SEEK_STEP_MS = 10000;

    /** A decoder switch is under way: the progress stays where it was until the stream is prepared again. */
    public boolean decoderChanged;
    private final FrameLayout root;
    private final View bar;
    private final TextView currentTime;
    private final TextView totalTime;
    private final SeekBar progress;
    private final View seekLayout;
    private final ImageView seekImage;
    private final TextView moveTime;
    private WkIjkVideoView videoView;
    private RawAndFfwdCallBack callBack;
    private boolean seeking;
    private boolean forward;
    private int target;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            root.postDelayed(this, 1000);
        }
    };

    public WkMediaController(Context context, String title) {
        LayoutInflater inflater = LayoutInflater.from(context);
        root = new FrameLayout(context);
        bar = inflater.inflate(R.layout.media_controller, root, false);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(bar, barParams);
        View seekView = inflater.inflate(R.layout.media_controller_layout, root, false);
        root.addView(seekView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((TextView) bar.findViewById(R.id.name)).setText(title);
        currentTime = (TextView) bar.findViewById(R.id.time_current);
        totalTime = (TextView) bar.findViewById(R.id.timeline);
        progress = (SeekBar) bar.findViewById(R.id.mediacontroller_progress);
        progress.setMax(1000);
        seekLayout = seekView.findViewById(R.id.seek_layout);
        seekImage = (ImageView) seekView.findViewById(R.id.seek_image);
        moveTime = (TextView) seekView.findViewById(R.id.move_time_textview);
        seekLayout.setVisibility(View.GONE);
        root.setVisibility(View.GONE);
    }

    public void setRawAndFfwdCallBack(RawAndFfwdCallBack callBack) {
        this.callBack = callBack;
    }

    void attach(WkIjkVideoView view) {
        videoView = view;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    void detach() {
        hide();
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    /** Shows the overlay for timeoutMs, or until it is hidden when 0. */
    public void show(int timeoutMs) {
        root.setVisibility(View.VISIBLE);
        root.removeCallbacks(progressTask);
        progressTask.run();
        root.removeCallbacks(hideTask);
        if (timeoutMs > 0) {
            root.postDelayed(hideTask, timeoutMs);
        }
    }

    private void hide() {
        root.removeCallbacks(progressTask);
        root.removeCallbacks(hideTask);
        root.setVisibility(View.GONE);
    }

    private void updateProgress() {
        if (videoView == null || decoderChanged || seeking) {
            return;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        progress.setProgress(duration > 0 ? (int) (position * 1000L / duration) : 0);
        currentTime.setText(format(position));
        totalTime.setText(format(duration));
    }

    boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                forward = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                if (!seeking) {
                    seeking = true;
                    target = videoView.getCurrentPosition();
                    if (callBack != null) {
                        if (forward) {
                            callBack.onForwardStart();
                        } else {
                            callBack.onRewindStart();
                        }
                    }
                }
                int duration = videoView.getDuration();
                target = Math.max(0, Math.min(duration, target + (forward ? SEEK_STEP_MS : -SEEK_STEP_MS)));
                seekImage.setImageResource(forward ? R.drawable.player_fast_forward : R.drawable.player_fast_back);
                moveTime.setText(format(target) + " / " + format(duration));
                seekLayout.setVisibility(View.VISIBLE);
                progress.setProgress(duration > 0 ? (int) (target * 1000L / duration) : 0);
                show(0);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (event.getRepeatCount() == 0) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                    show(3000);
                }
                return true;
            default:
                return false;
        }
    }

    boolean onKeyUp(int keyCode) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && seeking) {
            seeking = false;
            seekLayout.setVisibility(View.GONE);
            videoView.seekTo(target);
            if (callBack != null) {
                if (forward) {
                    callBack.onForwardEnd();
                } else {
                    callBack.onRewindEnd();
                }
            }
            show(3000);
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    private static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

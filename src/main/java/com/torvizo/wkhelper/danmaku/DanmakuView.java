package com.torvizo.wkhelper.danmaku;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling comments ("danmaku"): each comment runs from the right edge to the left in one of a few lanes. Timed
 * comments (set by setComments) come up when the view's clock reaches their time; the clock and the comments move
 * while the view is shown and not paused, and seekTo moves the clock.
 */
public class DanmakuView extends FrameLayout {

    static final class Comment {
        final long timeMs;
        final String color;
        final String text;

        Comment(long timeMs, String color, String text) {
            this.timeMs = timeMs;
            this.color = color;
            this.text = text;
        }
    }

    private static final int LANES = 6;
    private static final float RUN_MS = 8000f;
    private static final long TICK_MS = 30;

    private final List<Comment> comments = new ArrayList<Comment>();
    private int next;
    private long positionMs;
    private long tickedAt;
    private boolean running;
    private boolean paused;
    private int lane;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long elapsed = now - tickedAt;
            tickedAt = now;
            positionMs += elapsed;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                float x = child.getTranslationX() - (Float) child.getTag() * elapsed;
                if (x < -child.getMeasuredWidth()) {
                    removeViewAt(i);
                } else {
                    child.setTranslationX(x);
                }
            }
            while (next < comments.size() && comments.get(next).timeMs <= positionMs) {
                Comment comment = comments.get(next++);
                addDanmaku(comment.color, comment.text);
            }
            postDelayed(this, TICK_MS);
        }
    };

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The timed comments, ordered by time. */
    void setComments(List<Comment> timed) {
        comments.clear();
        comments.addAll(timed);
        next = 0;
    }

    public void show() {
        setVisibility(VISIBLE);
        running = true;
        updateClock();
    }

    public void hide() {
        setVisibility(GONE);
        running = false;
        updateClock();
        removeAllViews();
    }

    public void pause() {
        paused = true;
        updateClock();
    }

    public void resume() {
        paused = false;
        updateClock();
    }

    public boolean isPaused() {
        return paused;
    }

    public void seekTo(long ms) {
        positionMs = ms;
        next = 0;
        while (next < comments.size() && comments.get(next).timeMs < ms) {
            next++;
        }
        removeAllViews();
    }

    /** Runs one comment from now on; color is "#RRGGBB" (white when it is not a colour). */
    public void addDanmaku(String color, String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        view.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        int textColor = Color.WHITE;
        try {
            textColor = Color.parseColor(color);
        } catch (RuntimeException e) {
            // not a colour: white
        }
        view.setTextColor(textColor);
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = lane * view.getMeasuredHeight();
        lane = (lane + 1) % LANES;
        // the speed (px per ms) that takes it across the view in RUN_MS
        view.setTag((getWidth() + view.getMeasuredWidth()) / RUN_MS);
        view.setTranslationX(getWidth());
        addView(view, params);
    }

    private void updateClock() {
        removeCallbacks(tick);
        if (running && !paused) {
            tickedAt = SystemClock.uptimeMillis();
            postDelayed(tick, TICK_MS);
        }
    }
}

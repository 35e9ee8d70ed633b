package com.torvizo.wkhelper.danmaku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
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
 * comments (set by setComments) come up when the view's clock reaches their time; the clock runs while the view is
 * shown and not paused, and seekTo moves it.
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
    private static final long RUN_MS = 8000;
    private static final long TICK_MS = 100;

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
            positionMs += now - tickedAt;
            tickedAt = now;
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
        for (int i = 0; i < getChildCount(); i++) {
            ((Animator) getChildAt(i).getTag()).pause();
        }
    }

    public void resume() {
        paused = false;
        updateClock();
        for (int i = 0; i < getChildCount(); i++) {
            ((Animator) getChildAt(i).getTag()).resume();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void seekTo(Long ms) {
        positionMs = ms;
        next = 0;
        while (next < comments.size() && comments.get(next).timeMs < ms) {
            next++;
        }
        removeAllViews();
    }

    /** Runs one comment now; color is "#RRGGBB" (white when it is not a colour). */
    public void addDanmaku(String color, String text) {
        final TextView view = new TextView(getContext());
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
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", getWidth(), -view.getMeasuredWidth());
        animator.setDuration(RUN_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(view);
            }
        });
        view.setTag(animator);
        view.setTranslationX(getWidth());
        addView(view, params);
        animator.start();
        if (paused) {
            animator.pause();
        }
    }

    private void updateClock() {
        removeCallbacks(tick);
        if (running && !paused) {
            tickedAt = SystemClock.uptimeMillis();
            postDelayed(tick, TICK_MS);
        }
    }

    @Override
    public void removeAllViews() {
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            ((Animator) child.getTag()).cancel();
        }
    }
}

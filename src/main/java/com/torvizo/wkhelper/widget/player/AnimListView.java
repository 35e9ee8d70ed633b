package com.torvizo.wkhelper.widget.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list of the settings overlay that slides and fades in on show() and out on hide(). animating is true while
 * that runs; the listener hears when it ends (also when it is cut short, or ends at once because the list is not
 * on screen).
 */
public class AnimListView extends ListView {

    public interface Listener {
        void onAnimEnd();
    }

    private static final long DURATION = 300;

    public boolean animating;
    private Listener listener;
    private Animator running;

    public AnimListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        requestFocus();
        animate(true);
    }

    public void hide() {
        animate(false);
    }

    private void animate(final boolean in) {
        if (running != null) {
            running.cancel();
        }
        if (!isShown()) {
            end(in);
            return;
        }
        float shift = -getWidth() / 4f;
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", in ? 0f : 1f, in ? 1f : 0f);
        PropertyValuesHolder slide = PropertyValuesHolder.ofFloat("translationX", in ? shift : 0f, in ? 0f : shift);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, alpha, slide);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (running == animation) {
                    running = null;
                }
                end(in);
            }
        });
        animating = true;
        running = animator;
        animator.start();
    }

    private void end(boolean in) {
        if (!in) {
            setVisibility(GONE);
        }
        setAlpha(1f);
        setTranslationX(0f);
        animating = false;
        if (listener != null) {
            listener.onAnimEnd();
        }
    }
}

package com.torvizo.wkhelper.pushscreen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.torvizo.wkhelper.R;

/**
 * The pause overlay laid over a player while playback is paused. OK on its button tells the listener to go on.
 */
public class PushControl {

    public interface Listener {
        void onFinished();
    }

    public Listener listener;
    public boolean showing;
    private final Activity activity;
    private final View overlay;
    private final View pauseButton;
    /** The view that had the focus before the overlay took it; it gets it back on dismiss(). */
    private View focusBefore;

    public PushControl(Activity activity) {
        this.activity = activity;
        overlay = LayoutInflater.from(activity).inflate(R.layout.dialog_pause, null, false);
        pauseButton = overlay.findViewById(R.id.activity_pause_btn);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    public void show() {
        if (overlay.getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showing = true;
        View focused = activity.getCurrentFocus();
        if (focused != null && focused != pauseButton) {
            focusBefore = focused;
        }
        pauseButton.requestFocus();
        pauseButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pause_btn_scale_anim));
    }

    public void refresh() {
        pauseButton.clearAnimation();
        show();
    }

    public void dismiss() {
        showing = false;
        pauseButton.clearAnimation();
        if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            if (focusBefore != null && focusBefore.getWindowToken() != null) {
                focusBefore.requestFocus();
            }
        }
        focusBefore = null;
    }
}

package com.torvizo.wkhelper.widget.player;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvizo.wkhelper.R;

/**
 * Loading indicator that plays one frame animation, then swaps to a second one after a second.
 */
public class PlayerProgressbar extends LinearLayout {

    private ImageView progressImage;
    private final Handler handler = new Handler();

    public PlayerProgressbar(Context context) {
        super(context);
        initView();
    }

    public PlayerProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PlayerProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.progress_bar_layout, this);
        progressImage = (ImageView) findViewById(R.id.progress_bar_imageview);
    }

    public final void startLoading() {
        progressImage.setImageResource(R.drawable.progress_bar_ruchang_anim);
        AnimationDrawable animationDrawable = (AnimationDrawable)progressImage.getDrawable();
        animationDrawable.start();
        // The Handler is bound to the UI thread's Looper, where the view is made. After 1000 ms it
        // swaps in the second animation and starts it.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                progressImage.setImageResource(R.drawable.progress_bar_jiazai_anim);
                ((AnimationDrawable) progressImage.getDrawable()).start();
            }
        }, 1000);
    }

    public final void stopLoading() {
        // Stops whichever animation is currently set, or does nothing if no image is set, and drops
        // a swap still pending from startLoading.
        handler.removeCallbacksAndMessages(null);
        AnimationDrawable animationDrawable = (AnimationDrawable)progressImage.getDrawable();
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }
}

package com.torvizo.wkhelper.danmaku;

import android.content.Context;
import android.view.WindowManager;

import java.io.InputStream;

/**
 * Owns the floating comment layer of the video player; danmakuLayout is set while it is in the window manager.
 */
public class DanmakuManager {

    public DanmakuLayout danmakuLayout;
    /** A comment list to use instead of the fetched one; none unless set. */
    public InputStream presetStream;

    public WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public boolean isAttached() {
        return danmakuLayout != null;
    }

    public void hide() {
        if (danmakuLayout != null) {
            danmakuLayout.getDanmakuView().hide();
        }
    }

    public void addDanmaku(String color, String text) {
        if (danmakuLayout != null) {
            danmakuLayout.getDanmakuView().addDanmaku(color, text);
        }
    }
}

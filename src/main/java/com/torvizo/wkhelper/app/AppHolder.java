package com.torvizo.wkhelper.app;

import com.torvizo.wkhelper.controller.ControllerManager;

/**
 * App-wide state: the key controllers, the listener for config changes (the settings screen)
 * and the latest play status of the push-screen player for the phone-facing side.
 */
public final class AppHolder {
    private static AppHolder instance;

    public final ControllerManager controllers = new ControllerManager();
    public ConfigListener configListener;
    private String status = "";
    private boolean playing;

    public interface ConfigListener {
        void onChanged();
    }

    private AppHolder() {
    }

    public static synchronized AppHolder getInstance() {
        if (instance == null) {
            instance = new AppHolder();
        }
        return instance;
    }

    /** Keeps the player's latest encoded status; a player session is running from now on. */
    public synchronized void updateStatus(String json) {
        status = json == null ? "" : json;
        playing = true;
    }

    /** Nothing is playing any more. */
    public synchronized void clearStatus() {
        status = "";
    }

    /** The player's session ends. */
    public synchronized void stop() {
        playing = false;
    }

    public synchronized String getStatus() {
        return status;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }
}

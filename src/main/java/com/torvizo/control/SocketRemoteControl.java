package com.torvizo.control;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.torvizo.devicedetect.HttpUtil;

import java.util.concurrent.Executors;

/**
 * Xiaomi TVs and boxes (小米): the MiTV local HTTP API on port 6095. connect() asks
 * GET /request?action=isalive and links on 200; a key is GET /controller?action=keyevent&keycode=<name>.
 */
public class SocketRemoteControl extends RemoteControl {

    private String url(String path) {
        return "http://" + address.getHostAddress() + ":6095" + path;
    }

    @Override
    public boolean connect() {
        if (address != null && HttpUtil.fetchStatusCode(url("/request?action=isalive"), null) == 200) {
            executor = Executors.newSingleThreadExecutor();
            connected = true;
            return true;
        }
        return false;
    }

    @Override
    public void disconnect() {
        connected = false;
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void moveCursor(float deltaX, float deltaY) {
    }

    @Override
    public void onMouseButton(MouseButton mouseButton) {
    }

    @Override
    protected void sendKey(int key) {
        if (executor != null && !executor.isShutdown()) {
            final String url = url("/controller?action=keyevent&keycode=" + keyName(key));
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    HttpUtil.fetchStatusCode(url, null);
                }
            });
        }
    }

    /**
     * The API's key name, "" when it has none.
     */
    private static String keyName(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "enter";
            case KeyEvent.KEYCODE_HOME:
                return "home";
            case KeyEvent.KEYCODE_BACK:
                return "back";
            case KeyEvent.KEYCODE_MENU:
                return "menu";
            case KeyEvent.KEYCODE_VOLUME_UP:
                return "volumeup";
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return "volumedown";
            case KeyEvent.KEYCODE_POWER:
                return "power";
        }
        return "";
    }

    @Override
    protected boolean isKeySupported(int key) {
        return !TextUtils.isEmpty(keyName(key));
    }

    @Override
    public void dispatchKey(int key, int action) {
        handleKey(key);
    }

    @Override
    public String getName() {
        return "XiaoMiControlImpl";
    }
}

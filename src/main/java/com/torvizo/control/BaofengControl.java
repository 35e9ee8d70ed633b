/*
 * Sends key events as JSON over HTTP POST to port 21367 of the remote address. Each Android key
 * code is translated to a numeric remote code, and each event carries a state: 0 press, 1 release,
 * 2 repeat. connect doubles as a probe: it sends key code 0, which has no mapping and so an empty
 * body, and succeeds if the reply contains "result". dispatchKey tracks presses in pressState,
 * sendKey sends a press then a release, and all requests run in order on one executor thread.
 */
package com.torvizo.control;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.torvizo.devicedetect.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaofengControl extends RemoteControl {

    private String hostAddress = "";
    private ExecutorService keyExecutor;
    /**
     * -1 means no key is held and -2 means a press was sent and not yet released; it is only read
     * and written inside key tasks on the single key thread.
     */
    int pressState = -1;

    /**
     * Returns true when the reply text contains "result". With no address, res stays empty and the
     * method returns false without sending a request.
     */
    private boolean sendKeyEvent(final int key, final int state) {

        String res = "";
        if (address != null) {
            final String path = String.format(" http://%s:%s", address.getHostAddress(), 21367);
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            res = HttpUtil.postText(path, header, buildKeyRequest(key, state));
        }
        return res.contains("result");
    }

    /**
     * Returns "" for unmapped codes, which isKeySupported takes as "unsupported"; the four game
     * buttons share DPAD_CENTER's code 100. Example: KEYCODE_BACK with state 1 gives {"code":601,
     * "info":{"keycode":107, "keyevent":1}}.
     */
    private static String buildKeyRequest(int keyCode, int keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return formatKeyPayload(101, keyEvent);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return formatKeyPayload(102, keyEvent);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return formatKeyPayload(104, keyEvent);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return formatKeyPayload(103, keyEvent);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
                return formatKeyPayload(100, keyEvent);
            case KeyEvent.KEYCODE_VOLUME_UP:
                return formatKeyPayload(111, keyEvent);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return formatKeyPayload(112, keyEvent);
            case KeyEvent.KEYCODE_BACK:
                return formatKeyPayload(107, keyEvent);
            case KeyEvent.KEYCODE_HOME:
                return formatKeyPayload(106, keyEvent);
            case KeyEvent.KEYCODE_MENU:
                return formatKeyPayload(108, keyEvent);
            case KeyEvent.KEYCODE_POWER:
                return formatKeyPayload(99, keyEvent);

        }

        return "";
    }

    private static String formatKeyPayload(int baofengKey, int keyEvent) {
        return "{\"code\":601, \"info\":{\"keycode\":" + baofengKey + ", \"keyevent\":" + keyEvent + "}}";
    }

    @Override
    public final void moveCursor(float deltaX, float deltaY) {

    }

    @Override
    public final void onMouseButton(MouseButton mouseButton) {

    }

    @Override
    public final void dispatchKey(final int key, final int action) {
        keyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // action 1 starts a press, 2 ends it, other actions repeat while pressed
                if (pressState == -1 && action == 1) {
                    sendKeyEvent(key, 0);
                    pressState = -2;
                } else if (action == 2) {
                    sendKeyEvent(key, 1);
                    pressState = -1;
                } else if (pressState == -2) {
                    sendKeyEvent(key, 2);
                }
            }
        });
    }

    @Override
    public final boolean connect() {
        // Code 0 has no mapping, so the probe body is empty and only the reply text decides the
        // link; a null address makes sendKeyEvent return false and connect fail.
        boolean link = sendKeyEvent(0, 0);
        if (link) {
            // One thread runs the key tasks in order, so a release never overtakes its press.
            keyExecutor = Executors.newSingleThreadExecutor();
            hostAddress = address.getHostAddress();
            return true;
        }
        return false;
    }

    @Override
    protected final boolean isKeySupported(int key) {
        // State 0 is only a placeholder, since support depends on the key code mapping alone.
        return !TextUtils.isEmpty(buildKeyRequest(key, 0));
    }

    @Override
    public final void disconnect() {

    }

    @Override
    protected final void sendKey(final int key) {
        // keyExecutor exists only after a successful connect, so connect must run first. Both
        // requests sit in one task, so the release follows its press with no other key in between.
        keyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendKeyEvent(key, 0);
                sendKeyEvent(key, 1);
            }
        });
    }

    @Override
    public final String getName() {
        return "BaofengControlImpl";
    }
}

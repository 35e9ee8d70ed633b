/*
 * Sends each key as an HTTP GET to port 8899, passing the raw Android key code in the key query
 * parameter. connect probes with key=0 and accepts the host only if the reply text contains "key",
 * then creates the single key thread. Every key code counts as supported, so any code reaches the
 * remote unchanged.
 */
package com.torvizo.control;

import android.text.TextUtils;

import com.torvizo.devicedetect.HttpUtil;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HaiMeiDiControl extends RemoteControl {

    private ExecutorService keyExecutor;
    private String hostAddress = "";

    @Override
    public final void moveCursor(float deltaX, float deltaY) {

    }

    @Override
    public final void dispatchKey(int key, int action) {
        handleKey(key);
    }

    @Override
    public final void onMouseButton(MouseButton mouseButton) {

    }

    @Override
    public final boolean connect() {
        boolean find = false;
        if (address != null) {
            final String host = address.getHostAddress();
            if (!TextUtils.isEmpty(host)) {
                // The probe uses the same send endpoint that sendKey later uses, with key 0.
                String text = HttpUtil.fetchText(String.format("http://%s:8899/send?key=%s", host, "0"));
                find = !TextUtils.isEmpty(text) && text.contains("key");
            }
        }

        if (find) {
            hostAddress = address.getHostAddress();
            // One thread keeps the keys in the order they were pressed.
            keyExecutor = Executors.newSingleThreadExecutor();
            return true;
        }

        return false;
    }

    @Override
    protected final boolean isKeySupported(int key) {
        return true;
    }

    @Override
    public final void disconnect() {

    }

    @Override
    public final void sendKey(final int key) {
        // The final local lets the task read the address captured at call time, even if the field
        // changes before the task runs.
        final InetAddress target = address;
        if (target != null && keyExecutor != null && !keyExecutor.isShutdown()) {
            keyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The integer code is formatted with %s, so KEYCODE_DPAD_UP becomes key=19.
                    String path = String.format("http://%s:8899/send?key=%s", target.getHostAddress(), key);
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                        // getResponseCode sends the GET and waits for the status; the body is not
                        // read and the status is not checked.
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    @Override
    public final String getName() {
        return "HaiMeiDiControlImpl";
    }
}

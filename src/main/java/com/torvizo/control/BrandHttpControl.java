package com.torvizo.control;

import android.text.TextUtils;

import com.torvizo.devicedetect.HttpUtil;

import java.util.concurrent.Executors;

/**
 * The shape KonkaControl, HonorControl and IQiYiControl share. The project holds no protocol for these makers,
 * so each speaks this small HTTP one on a port of its own: connect() asks GET /<brand>/alive and links when the
 * body names the brand; a key is GET /<brand>/key?code=<Android key code>. The port and the brand word keep any
 * other control's peer from answering.
 */
abstract class BrandHttpControl extends RemoteControl {
    private final int port;
    private final String brand;

    BrandHttpControl(int port, String brand) {
        this.port = port;
        this.brand = brand;
    }

    private String url(String path) {
        return "http://" + address.getHostAddress() + ":" + port + "/" + brand + path;
    }

    @Override
    public final boolean connect() {
        if (address != null) {
            String body = HttpUtil.fetchText(url("/alive"));
            if (!TextUtils.isEmpty(body) && body.contains(brand)) {
                executor = Executors.newSingleThreadExecutor();
                connected = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public final void disconnect() {
        connected = false;
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public final void moveCursor(float deltaX, float deltaY) {
    }

    @Override
    public final void onMouseButton(MouseButton mouseButton) {
    }

    @Override
    protected final void sendKey(int key) {
        if (executor != null && !executor.isShutdown()) {
            final String url = url("/key?code=" + key);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    HttpUtil.fetchStatusCode(url, null);
                }
            });
        }
    }

    @Override
    protected final boolean isKeySupported(int key) {
        return true;
    }

    @Override
    public final void dispatchKey(int key, int action) {
        handleKey(key);
    }
}

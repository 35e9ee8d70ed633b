/*
 * Controls the remote through a SOAP service on port 49152, with one named action per key rather
 * than a generic key event. connect accepts the host only if its description.xml at that port
 * answers 200 and the text contains a fixed lowercase marker, then creates the single key thread.
 * Each key is posted on that thread as an empty SOAP element; its name, also used in the
 * Soapaction header, comes from keyActionName. disconnect stops the thread, after which sendKey
 * refuses new keys.
 */
package com.torvizo.control;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.torvizo.devicedetect.HttpUtil;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HaierControl extends RemoteControl {


    private ExecutorService keyExecutor;
    /**
     * Set by connect whenever address exists, even if the probe then fails; sendKey builds its URL
     * from address directly.
     */
    private String hostAddress = "";

    @Override
    public final void moveCursor(float deltaX, float deltaY) {

    }

    @Override
    public final void onMouseButton(MouseButton mouseButton) {

    }

    @Override
    public final void dispatchKey(int key, int action) {
        handleKey(key);
    }

    @Override
    public final boolean connect() {
        boolean find = false;

        if (address != null) {
            hostAddress = address.getHostAddress();
            find = isHaierHost(hostAddress);
        }

        if (find) {
            // One thread keeps the keys in the order they were pressed.
            keyExecutor = Executors.newSingleThreadExecutor();
            return true;
        }

        return false;
    }

    @Override
    protected final boolean isKeySupported(int key) {
        // Unmapped codes give "" and are rejected here, so sendKey never posts an empty action
        // name when reached through handleKey.
        return !TextUtils.isEmpty(keyActionName(key));
    }

    @Override
    public final void disconnect() {
        if (keyExecutor != null && !keyExecutor.isShutdown()) {
            // shutdownNow interrupts a request in flight and drops queued keys.
            keyExecutor.shutdownNow();
        }
    }

    @Override
    public final void sendKey(final int key) {
        if (address != null && keyExecutor != null && !keyExecutor.isShutdown()) {
            // The URL is built on the caller thread from the address at call time.
            final String url = String.format("http://%s:%s/upnp/control/tvcontrol1", address.getHostAddress(), 49152);
            keyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Any exception is dropped silently and the key is not retried.
                    try {
                        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                        con.setRequestMethod("POST");
                        con.setDoOutput(true);
                        con.setChunkedStreamingMode(0);
                        // Example: KEYCODE_VOLUME_UP puts VolumePlus after the # in the quoted
                        // header and uses it as the body element u:VolumePlus.
                        con.setRequestProperty("Soapaction", String.format("\"urn:babao-com:service:tvcontrol:1#%s\"", keyActionName(key)));
                        con.setRequestProperty("Content-type", "text/xml;charset=\"utf-8\"");

                        OutputStream outs = con.getOutputStream();
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outs, "UTF-8"));

                        String payload = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" +
                                "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"" +
                                " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                                "<s:Body><u:%s xmlns:u=\"urn:babao-com:service:tvcontrol:1\"/></s:Body></s:Envelope>", keyActionName(key));

                        out.write(payload);
                        out.flush();

                        out.close();
                        outs.close();

                        con.disconnect();
                    } catch (Exception e) {
                    }
                }
            });

        }
    }

    @Override
    public final String getName() {
        return "HaierControlImpl";
    }

    /**
     * Uses a 2-second connect timeout and a 1-second read timeout. The probe succeeds only on HTTP
     * 200 with a body containing the marker in any letter case, because the body is lowercased
     * first. An error status makes getInputStream throw, and any exception ends in false.
     */
    private static boolean isHaierHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            HttpURLConnection connection;
            final String urlText = String.format("http://%s:%s/description.xml", host, 49152);
            boolean find = false;
            try {
                URL url = new URL(urlText);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(1000);

                final int code = connection.getResponseCode();
                find = (code == HttpURLConnection.HTTP_OK);

                InputStream inputStream = connection.getInputStream();
                String descriptionXml = "";
                if (inputStream != null) {
                    descriptionXml = HttpUtil.readStream(inputStream);
                }

                find = find && descriptionXml.toLowerCase().contains("haier");
                connection.disconnect();
                if (find) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Example: KEYCODE_DPAD_CENTER gives "Enter" and KEYCODE_POWER gives "Power"; any other code
     * gives "".
     */
    private static String keyActionName(int key) {

        String actionName = "";

        switch (key) {

            case KeyEvent.KEYCODE_DPAD_UP:
                actionName = "Up";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                actionName = "Down";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                actionName = "Right";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                actionName = "Left";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                actionName = "Enter";
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                actionName = "VolumePlus";
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                actionName = "VolumeMinus";
                break;
            case KeyEvent.KEYCODE_HOME:
                actionName = "Home";
                break;
            case KeyEvent.KEYCODE_BACK:
                actionName = "Back";
                break;
            case KeyEvent.KEYCODE_MENU:
                actionName = "Menu";
                break;
            case KeyEvent.KEYCODE_POWER:
                actionName = "Power";
                break;
        }

        return actionName;
    }

}

/*
 * Drives a remote box through a SOAP KeyEvent action on port 4004 of the remote address. connect
 * first probes the host with a single HTTP POST, then opens a raw TCP socket to the same port, and
 * only after both succeed does it create the single key thread. Each key becomes a down request
 * followed by an up request, written directly onto that shared socket. The lock guards every
 * write, close and replacement of the socket, shared by the key thread, disconnect and reconnects,
 * so these never interleave. Mouse input is ignored.
 */
package com.torvizo.control;

import android.text.TextUtils;
import android.view.KeyEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaiduControl extends RemoteControl {

    /**
     * Dotted host string taken from address by connect and reused by openSocket on every
     * reconnect; it stays empty until connect runs.
     */
    private String hostAddress = "";

    /**
     * Created only after both the HTTP probe and the socket succeed, so sendKey does nothing
     * before a successful connect or after disconnect shuts it down.
     */
    private ExecutorService keyExecutor;

    private Socket socket = null;

    private final Object lock = new Object();

    @Override
    public final void moveCursor(float deltaX, float deltaY) {

    }

    @Override
    public final void onMouseButton(MouseButton mouseButton) {

    }

    @Override
    public final void dispatchKey(int key, int action) {
        // The action is not used: every call sends a complete down-and-up pair if the key is
        // mapped.
        handleKey(key);
    }

    @Override
    public final boolean connect() {
        if (address != null) {
            hostAddress = address.getHostAddress();

            // If the probe fails (refused, non-200 or IOException), connect returns false without
            // ever opening the socket.
            final boolean httpReady = pingHttpHost(hostAddress);
            if (httpReady) {
                final boolean avReady = openSocket();
                if (avReady) {
                    // One thread keeps the keys in the order they were pressed.
                    keyExecutor = Executors.newSingleThreadExecutor();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected final boolean isKeySupported(int key) {
        // A key is supported exactly when keyNameFor maps it; KEYCODE_MENU maps to "SETTINGS",
        // while an unmapped code yields "" and is rejected before sendKey.
        return !TextUtils.isEmpty(keyNameFor(key));
    }

    @Override
    public final void disconnect() {

        synchronized (lock) {
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        if (keyExecutor != null && !keyExecutor.isShutdown()) {
            // shutdownNow interrupts the key thread and drops queued keys; sendKey then refuses
            // new keys because isShutdown is true.
            keyExecutor.shutdownNow();
        }
    }

    @Override
    public final void sendKey(final int key) {
        // socket is read here without the lock as a quick filter only; the task checks it again
        // under lock because disconnect may clear it before the task runs.
        if (keyExecutor != null && null != socket && !keyExecutor.isShutdown()) {
            keyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String keyName = keyNameFor(key);
                    if (!TextUtils.isEmpty(keyName)) {
                        boolean requestOk;

                        synchronized (lock) {
                            if (socket == null) {
                                return;
                            }

                            // Down and up are written back to back while the lock is held, so no
                            // other write or reconnect can land between them; only the result of
                            // the up request decides whether to reconnect.
                            sendRawRequest(buildKeyEventXml(keyName, "down"));
                            requestOk = sendRawRequest(buildKeyEventXml(keyName, "up"));
                        }

                        // reconnect when the key up request failed
                        if (!requestOk) {
                            // openSocket closes the current socket and dials again with a 1-second
                            // timeout, and its result is ignored. If that connect fails, the next
                            // key writes to an unconnected socket; getOutputStream throws, and
                            // that key triggers another reconnect.
                            openSocket();
                        }
                    }
                }
            });
        }
    }

    @Override
    public final String getName() {
        return "BaiduControlImpl";
    }

    /**
     * Returns true only when a POST to /AVTransport answers HTTP 200, so the probe exercises the
     * same SOAP action that keys use later, here with a DPAD_UP key-up body. An empty host returns
     * false without any network call.
     */
    private static boolean pingHttpHost(String host) {
        boolean find = false;
        if (!TextUtils.isEmpty(host)) {
            HttpURLConnection connection = null;
            try {
                final String upnp = String.format("http://%s:4004/AVTransport", host);
                URL url = new URL(upnp);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Chunk length 0 lets the connection pick its default chunk size, so no
                // Content-Length header is needed for this request.
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("SOAPACTION", "urn:schemas-upnp-org:service:AVTransport:1#KeyEvent");
                connection.setRequestProperty("Content-type", "text/xml;charset=\"utf-8\"");
                connection.setRequestProperty("Connection", "close");

                OutputStream outs = connection.getOutputStream();
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outs, "UTF-8"));

                String up = buildKeyEventXml("DPAD_UP", "up");
                out.write(up);
                out.flush();

                out.close();
                outs.close();

                // getResponseCode completes the exchange and reads the status line; an IOException
                // anywhere before this leaves find false.
                find = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return find;
    }

    /**
     * Builds one SOAP envelope for a key event. keyCode and keyAction are inserted as-is, so
     * callers pass plain names such as DPAD_CENTER, plus "down" or "up".
     */
    private static String buildKeyEventXml(String keyCode, String keyAction) {
        final StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n");
        xml.append("   <s:Body>\n");
        xml.append("      <u:KeyEvent xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">\n");
        xml.append(String.format("         <keyCode>%s</keyCode>\n", keyCode));
        xml.append(String.format("         <keyAction>%s</keyAction>\n", keyAction));
        xml.append("      </u:KeyEvent>\n");
        xml.append("   </s:Body>\n");
        xml.append("</s:Envelope>\n");
        return xml.toString();
    }

    /**
     * Writes one HTTP/1.1 request by hand onto the persistent socket with Keep-Alive, so many key
     * events share one TCP connection, and responses are not read. The caller must hold the lock
     * with socket non-null; the method returns true only if the write and flush complete.
     */
    private boolean sendRawRequest(String xml) {
        boolean ok = false;
        try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
            out.write("POST /AVTransport HTTP/1.1\r\n");
            out.write("SOAPACTION: urn:schemas-upnp-org:service:AVTransport:1#KeyEvent\r\n");
            out.write("Content-type: text/xml;charset=\"utf-8\"\r\n");
            out.write("Connection: Keep-Alive\r\n");
            // String.length counts characters. The envelope and key names here are ASCII, so this
            // equals the UTF-8 byte count.
            out.write("Content-Length: " + xml.length() + "\r\n");
            out.write("\r\n");

            out.write(xml);
            out.flush();
            ok = true;
        } catch (IOException e) {

        }

        return ok;
    }

    /**
     * Called by connect and by the key thread after a failed write; returns true only when the new
     * socket connects within 1000 ms.
     */
    private boolean openSocket() {
        synchronized (lock) {
            // The old socket is closed and replaced before connecting, so after a failed connect
            // socket is non-null but unconnected.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(hostAddress, 4004), 1000);
            } catch (IOException e1) {
                return false;
            }
            return socket.isConnected();
        }
    }

    /**
     * Unmapped codes give the empty string, which both isKeySupported and the key task treat as
     * "skip"; for example, KEYCODE_BACK sends "BACK".
     */
    private static String keyNameFor(int keyCode) {
        String name = "";

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                name = "DPAD_UP";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                name = "DPAD_DOWN";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                name = "DPAD_RIGHT";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                name = "DPAD_LEFT";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                name = "DPAD_CENTER";
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                name = "VOLUME_UP";
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                name = "VOLUME_DOWN";
                break;
            case KeyEvent.KEYCODE_HOME:
                name = "WASU_HOME";
                break;
            case KeyEvent.KEYCODE_BACK:
                name = "BACK";
                break;
            case KeyEvent.KEYCODE_MENU:
                name = "SETTINGS";
                break;

        }

        return name;
    }
}

/*
 * Controls a TV over a hand-built WebSocket on a raw TCP socket. connect sends an HTTP upgrade
 * request with a random key. Only a reply containing "Switching Protocols" stores the socket and
 * creates a single-thread executor. dispatchKey turns a key code and an action kind into a JSON
 * text and frames it as one WebSocket text frame, masked when codec.masked is set, on that
 * executor. sendKey reuses dispatchKey with the no-action kind. Cursor and mouse-button calls do
 * nothing.
 */
package com.torvizo.control;

import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.torvizo.device.control.websocket.FrameCodec;

/**
 * Socket方式控制电视(魅族控制方式）<br>
 * <br>
 *     使用场景: 魅族(FLYME)电视<br>
 * <br>
 * 具体通讯方式：WebSocket, 先发送http协议头, 握手成功后传递活动的健值就行了
 * <br>
 */
public class WebSocketControl extends RemoteControl {

    /**
     * Static, so a change affects every instance's next connect.
     */
    public static int port = 11231;

    private Socket socket;
    private String host = "";

    /**
     * Holds the handshake reply. Only the first read of up to 4096 bytes is examined.
     */
    private byte[] readBuffer = new byte[4096];
    /**
     * Only its masked flag is read here. It decides whether frames carry a 4-byte mask.
     */
    private FrameCodec codec = new FrameCodec();

    /**
     * The action field is a JSON string holding escaped JSON. With key 4 and action 0 it reads
     * "{\"action\":0,\"keycode\":4}"; with action -1 the inner action member is left out. seq_id
     * is the current time in milliseconds.
     */
    private static String buildKeyMessage(int key, int action) {
        if (action == -1) {
            return String.format(
                    "{\"action\":\"{\\\"keycode\\\":%s}\",\"command\":\"keycode\","
                            + "\"seq_id\":%s,\"ver\":1}", key, System.currentTimeMillis());
        } else {
            return String.format(
                    "{\"action\":\"{\\\"action\\\":%s,\\\"keycode\\\":%s}\",\"command\":\"keycode\","
                            + "\"seq_id\":%s,\"ver\":1}", action, key, System.currentTimeMillis());
        }
    }

    /**
     * No cursor message exists for this control, so the call is ignored.
     */
    @Override
    public void moveCursor(float x, float y) {
    }

    @Override
    public void dispatchKey(final int keyCode, final int action) {
        // Nothing is queued before a successful connect or after disconnect.
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String value = "";
                    // 1、2 分别带 action 0、1 发送，3 不带 action
                    switch (action) {
                        case 1:
                            // Home, back and menu are always sent without an action, even for
                            // kinds 1 and 2.
                            if (keyCode == KeyEvent.KEYCODE_HOME ||
                                    keyCode == KeyEvent.KEYCODE_BACK ||
                                    keyCode == KeyEvent.KEYCODE_MENU) {
                                value = buildKeyMessage(keyCode, -1);
                            } else {
                                value = buildKeyMessage(keyCode, 0);
                            }
                            break;
                        case 2:
                            if (keyCode == KeyEvent.KEYCODE_HOME ||
                                    keyCode == KeyEvent.KEYCODE_BACK ||
                                    keyCode == KeyEvent.KEYCODE_MENU) {
                                value = buildKeyMessage(keyCode, -1);
                            } else {
                                value = buildKeyMessage(keyCode, 1);
                            }
                            break;
                        case 3:
                            value = buildKeyMessage(keyCode, -1);
                            break;
                        // Any other kind leaves value empty, so nothing is written.
                        default:
                            break;
                    }
                    if (socket != null && socket.isConnected() && !TextUtils.isEmpty(value)) {
                        try {
                            OutputStream os = socket.getOutputStream();
                            byte[] payload = FrameCodec.toBytes(value);
                            int length = payload.length;
                            // WebSocket 文本帧头：长度部分占 2、4 或 10 字节，带掩码时再加 4 字节
                            int lengthHeader;
                            if (length <= 125) {
                                lengthHeader = 2;
                            } else if (length <= 65535) {
                                lengthHeader = 4;
                            } else {
                                lengthHeader = 10;
                            }
                            // Example: a 300-byte masked payload needs 4 + 4 = 8 header bytes, and
                            // a 100-byte one needs 2 + 4 = 6.
                            int headerSize = lengthHeader + (codec.masked ? 4 : 0);
                            int maskBit = codec.masked ? 0x80 : 0;
                            byte[] bytesEncoded = new byte[length + headerSize];
                            // 0x81 marks a final frame carrying text.
                            bytesEncoded[0] = (byte) 0x81;
                            if (length <= 125) {
                                bytesEncoded[1] = (byte) (maskBit | length);
                            } else if (length <= 65535) {
                                bytesEncoded[1] = (byte) (maskBit | 126);
                                // Big-endian 16-bit length: 300 gives bytes 1 and 44.
                                bytesEncoded[2] = (byte) (length >> 8);
                                bytesEncoded[3] = (byte) (length & 0xff);
                            } else {
                                bytesEncoded[1] = (byte) (maskBit | 127);
                                // Widened to long so the eight shifts fill a 64-bit big-endian
                                // length; the top four bytes are always 0 for an int length.
                                long longLength = length;
                                for (int i = 0; i < 8; i++) {
                                    bytesEncoded[2 + i] = (byte) ((longLength >> (56 - 8 * i)) & 0xff);
                                }
                            }
                            System.arraycopy(payload, 0, bytesEncoded, headerSize, length);
                            if (codec.masked) {
                                byte[] mask = new byte[4];
                                for (int i = 0; i < 4; i++) {
                                    // Each mask byte is a random value from 0 to 255.
                                    mask[i] = (byte) Math.floor(Math.random() * 256.0);
                                }
                                System.arraycopy(mask, 0, bytesEncoded, lengthHeader, 4);
                                // Only payload bytes are XORed, cycling through the mask; the
                                // header stays clear.
                                for (int i = 0; i < bytesEncoded.length - headerSize; i++) {
                                    bytesEncoded[headerSize + i] = (byte) (bytesEncoded[headerSize + i] ^ mask[i % 4]);
                                }
                            }
                            // Write errors are printed and the key is dropped.
                            os.write(bytesEncoded);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Mouse buttons have no message here and are ignored.
     */
    @Override
    public void onMouseButton(MouseButton button) {
    }

    @Override
    public boolean connect() {
        if (address != null) {
            // This local socket is stored in the field only after a successful handshake, so a
            // failed attempt leaves the old field unchanged and closes this socket.
            Socket socket = new Socket();
            host = address.getHostAddress();
            try {
                SocketAddress sockAddr = new InetSocketAddress(host, port);
                // Gives up after 3 s if the TCP connection is not made.
                socket.connect(sockAddr, 3000);
                if (socket.isConnected()) {
                    OutputStream os = socket.getOutputStream();
                    UUID uuid = UUID.randomUUID();
                    // The UUID's two longs are written big-endian into 16 bytes. Base64 makes them
                    // a 24-character key, and NO_WRAP keeps it on one header line.
                    byte[] buff = new byte[16];
                    ByteBuffer bb = ByteBuffer.wrap(buff);
                    LongBuffer lb = bb.asLongBuffer();
                    lb.put(new long[]{
                            uuid.getMostSignificantBits(),
                            uuid.getLeastSignificantBits()});
                    String str = Base64.encodeToString(buff, Base64.NO_WRAP);
                    String sec = "GET /ws HTTP/1.1\r\nHost: " + host + ":" + port
                            + "\r\nUser-Agent: Dalvik/1.6.0 (Linux; U; Android 4.4.4; MI 3 MIUI/6.5.5)"
                            + "\r\nAccept-Encoding: gzip, deflate\r\nConnection: Upgrade\r\nAccept: */*"
                            + "\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + str +
                            "\r\nSec-WebSocket-Extensions: x-webkit-deflate-frame"
                            + "\r\nUpgrade: websocket\r\nHack: YmFva3Vu\r\nPragma: no-cache"
                            + "\r\nCache-Control: no-cache\r\n\r\n";
                    os.write(sec.getBytes());

                    InputStream is = socket.getInputStream();
                    int len = is.read(readBuffer);
                    if (len > 0) {
                        String result = new String(readBuffer, 0, len);
                        // Only this marker is checked; the server's accept value is not verified.
                        if (result.contains("Switching Protocols")) {
                            this.socket = socket;
                            // One thread, so a release is never written before its press.
                            executor = Executors.newSingleThreadExecutor();
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached by every failed attempt, whether from a bad reply, no reply or an
            // IOException.
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    @Override
    protected boolean isKeySupported(int keyCode) {
        // Every code is accepted; codes the TV does not know are still sent.
        return true;
    }

    @Override
    public void disconnect() {
        // The field is not cleared. Later keys are stopped by the executor shutdown below, not by
        // a socket check.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    @Override
    protected void sendKey(int keyCode) {
        // Kind 3 sends the code without an action member.
        dispatchKey(keyCode, 3);
    }

    @Override
    public String getName() {
        // Fixed identifier, independent of the connected device.
        return "MeiZuControlImpl";
    }

}

package com.torvizo.device.control.websocket;

import java.nio.charset.Charset;

/**
 * WebSocket frame settings for WebSocketControl. Frames a client sends must be masked (RFC 6455 section 5.3).
 */
public class FrameCodec {
    public boolean masked = true;

    /**
     * The UTF-8 bytes of a text frame's payload.
     */
    public static byte[] toBytes(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }
}

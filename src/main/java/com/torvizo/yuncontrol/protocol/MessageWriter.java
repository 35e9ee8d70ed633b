package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Frames what RemoteConnection sends, the mirror of what SocketReader reads: big-endian int total length,
 * session id and message id, then the fields: an int as 4 bytes, a string as an int length and its UTF-8 bytes.
 * The buffer's backing array is exactly the message (RemoteConnection.send writes the whole array).
 */
final class MessageWriter {
    static final Charset UTF8 = Charset.forName("UTF-8");

    static ByteBuffer frame(int sessionId, int msgId, Object... fields) {
        int size = 12;
        for (Object field : fields) {
            size += 4 + (field instanceof String ? ((String) field).getBytes(UTF8).length : 0);
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.putInt(size).putInt(sessionId).putInt(msgId);
        for (Object field : fields) {
            if (field instanceof String) {
                byte[] bytes = ((String) field).getBytes(UTF8);
                buffer.putInt(bytes.length).put(bytes);
            } else {
                buffer.putInt((Integer) field);
            }
        }
        return buffer;
    }
}

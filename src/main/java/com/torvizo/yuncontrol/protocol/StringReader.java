package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;

final class StringReader {

    /**
     * Reads an int length and that many UTF-8 bytes. Always advances: a bad length or a short buffer moves to
     * the limit and gives "".
     */
    static String readString(ByteBuffer buffer) {
        if (buffer.remaining() >= 4) {
            int length = buffer.getInt();
            if (length >= 0 && length <= buffer.remaining()) {
                String text = new String(buffer.array(), buffer.arrayOffset() + buffer.position(), length, MessageWriter.UTF8);
                buffer.position(buffer.position() + length);
                return text;
            }
        }
        buffer.position(buffer.limit());
        return "";
    }
}

package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;

/**
 * Header of a screenshot's first chunk (message 21000, after its first int): int request id, width and
 * height. The JPEG follows.
 */
final class RawMessage {
    private static final int HEADER_SIZE = 12;

    /**
     * Moves the buffer past the header, onto the first JPEG byte (to the limit when it is shorter).
     */
    void decode(ByteBuffer buffer) {
        buffer.position(Math.min(buffer.limit(), buffer.position() + HEADER_SIZE));
    }
}

package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;

/**
 * Asks for a screenshot (id 21100): int request id, width, height, JPEG quality. The TV answers with 21000
 * and the image (RawMessage).
 */
final class ScreenMessage {
    static final int ID = 21100;
    int width;
    int height;
    int quality;
    int messageId;
    int sessionId;

    ByteBuffer encode() {
        return MessageWriter.frame(sessionId, ID, messageId, width, height, quality);
    }
}

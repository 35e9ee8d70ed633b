package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;

/**
 * A key (id 10100): int key code, int action (1 down, 2 up, 3 click).
 */
final class MessageHeader {
    static final int ID = 10100;

    enum MessageType {
        DOWN, UP, CLICK
    }

    int keyCode;
    MessageType action = MessageType.CLICK;
    int sessionId;

    ByteBuffer encode() {
        // ordinal 0, 1, 2 -> wire values 1, 2, 3
        return MessageWriter.frame(sessionId, ID, keyCode, action.ordinal() + 1);
    }
}

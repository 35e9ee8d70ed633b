package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;

/**
 * The heartbeat (id 10400): int sequence.
 */
final class SequenceMessage {
    static final int ID = 10400;
    int sequence;
    int sessionId;

    ByteBuffer encode() {
        return MessageWriter.frame(sessionId, ID, sequence);
    }
}

package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;

/**
 * Asks the TV's app store for the status of app mid (id 20300); the answer comes as message 20100.
 */
final class StatusMessage {
    static final int ID = 20300;
    private final int mid;
    int sessionId;

    StatusMessage(int mid) {
        this.mid = mid;
    }

    ByteBuffer encode() {
        return MessageWriter.frame(sessionId, ID, mid);
    }
}

package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;

/**
 * Asks the TV to start a service (id 20200): three strings, as RemoteConnection.buildStartProcess gives them.
 */
final class StartServiceMessage {
    static final int ID = 20200;
    private final String type;
    private final String service;
    private final String extra;
    int sessionId;

    StartServiceMessage(String type, String service, String extra) {
        this.type = type;
        this.service = service;
        this.extra = extra;
    }

    ByteBuffer encode() {
        return MessageWriter.frame(sessionId, ID, type, service, extra);
    }
}

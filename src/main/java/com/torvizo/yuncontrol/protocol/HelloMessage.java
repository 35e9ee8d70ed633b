package com.torvizo.yuncontrol.protocol;

import java.nio.ByteBuffer;

/**
 * First message on a new connection (id 10000); the TV's answer carries the session id.
 */
final class HelloMessage {
    static final int ID = 10000;
    String appName;
    String platform;

    ByteBuffer encode() {
        return MessageWriter.frame(0, ID, appName, platform);
    }
}

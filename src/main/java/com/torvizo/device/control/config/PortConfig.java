package com.torvizo.device.control.config;

/**
 * The control port a Leshi TV reports on TCP 13489 (SocketControl.probeTcp). Kept for reference: SocketControl
 * sends its keys to the fixed UDP port 9900.
 */
public final class PortConfig {
    private static int port;

    public static void setPort(int value) {
        port = value;
    }
}

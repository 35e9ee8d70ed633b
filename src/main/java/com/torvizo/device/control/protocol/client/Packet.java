package com.torvizo.device.control.protocol.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One ControlClient message: big-endian int type, client id, sequence and payload length, then the payload.
 */
public final class Packet {
    final int type;
    final int clientId;
    final int sequence;
    final byte[] payload;

    public Packet(int type, int clientId, int sequence, byte[] payload) {
        this.type = type;
        this.clientId = clientId;
        this.sequence = sequence;
        this.payload = payload;
    }

    byte[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(16 + payload.length);
        buffer.putInt(type).putInt(clientId).putInt(sequence).putInt(payload.length).put(payload);
        return buffer.array();
    }

    static Packet read(DataInputStream in) throws IOException {
        int type = in.readInt();
        int clientId = in.readInt();
        int sequence = in.readInt();
        int length = in.readInt();
        if (length < 0 || length > 65536) {
            throw new IOException("bad packet length " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Packet(type, clientId, sequence, payload);
    }
}

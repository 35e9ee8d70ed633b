package com.torvizo.device.control.protocol.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Input channel to an Ali/Yun TV, beside RemoteConnection on the same host: Packets over TCP 13511. The first
 * packet the TV sends carries this client's id. Type 0 is the heartbeat, 262 a key ("[keyCode,action]", action
 * 1 down, 2 up) and 263 an input event ("[type,code,x,y,value]", Linux input-event style).
 */
public final class ControlClient {
    private static final int PORT = 13511;
    static final int TYPE_KEY = 262;

    public int clientId = 0;
    public AtomicInteger sequence = new AtomicInteger(0);
    public int retryCount = 0;
    public String host;
    public AtomicBoolean stopped = new AtomicBoolean(false);
    public Thread readThread;
    public Socket socket;
    private OutputStream output;

    /**
     * (Re)opens the channel within 3 s and starts reading the TV's packets.
     */
    public synchronized boolean connect(String host) {
        this.host = host;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(host, PORT), 3000);
            output = newSocket.getOutputStream();
        } catch (IOException e) {
            socket = null;
            return false;
        }
        socket = newSocket;
        stopped.set(false);
        readThread = new Thread("ControlClientReader") {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(newSocket.getInputStream());
                    while (!stopped.get()) {
                        Packet packet = Packet.read(in);
                        if (clientId == 0) {
                            clientId = packet.clientId;
                        }
                    }
                } catch (IOException e) {
                    // closed by the TV or by RemoteConnection.close
                }
            }
        };
        readThread.start();
        return true;
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && current.isConnected() && !current.isClosed() && !stopped.get();
    }

    /**
     * True only when the key was written.
     */
    public boolean sendKey(int keyCode, int action) {
        return sendEvent(TYPE_KEY, "[" + keyCode + "," + action + "]");
    }

    public boolean sendEvent(int type, String payload) {
        return send(new Packet(type, clientId, sequence.incrementAndGet(), payload.getBytes(Charset.forName("UTF-8"))));
    }

    public synchronized boolean send(Packet packet) {
        if (!isConnected()) {
            return false;
        }
        try {
            output.write(packet.encode());
            output.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

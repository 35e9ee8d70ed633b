package com.torvizo.control;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends keys over a TCP socket as framed packets: a type byte, a little-endian length, the payload
 * and a one-byte XOR checksum. The port comes from UDP discovery before each connect, and all
 * socket access goes through lock.
 */
public class PptvControl extends RemoteControl {
    private int port = 0;
    private String host = "";
    private Socket socket = null;
    private final Object lock = new Object();
    private ExecutorService executor = null;
    private boolean stopped;

    @Override
    protected final boolean isKeySupported(int keyCode) {
        return true;
    }

    // XOR of the payload bytes, stored right after the payload
    private static void xorChecksum(byte[] packet, int length) {
        // The checksum starts from the first payload byte and folds in the rest. length counts the
        // payload plus this checksum byte, so packet must hold length + 5 bytes. For a 4-byte key,
        // length is 5 and the checksum lands at index 9.
        packet[length + 4] = packet[5];
        for (int index = 1; index < length - 1; index++) {
            int checksumIndex = length + 4;
            packet[checksumIndex] = (byte) (packet[checksumIndex] ^ packet[index + 5]);
        }
    }

    // little-endian int at the given offset
    private static void writeInt(byte[] packet, int value, int offset) {
        // Writes bytes offset..offset+3; for example 5 becomes 05 00 00 00.
        packet[offset + 3] = (byte) (value >> 24);
        packet[offset + 2] = (byte) (value >> 16);
        packet[offset + 1] = (byte) (value >> 8);
        packet[offset + 0] = (byte) (value >> 0);
    }

    /**
     * Asks the device on UDP port 9101 for its port and stores it in port. Gives up after three
     * replies or 3 s timeouts, keeping any earlier port.
     */
    private boolean discoverPort(InetAddress inetAddress) {
        if (inetAddress != null) {
            DatagramSocket datagramSocket = null;
            try {
                datagramSocket = new DatagramSocket();
                // Carries this socket's local port, which receives the reply below.
                byte[] bytes = ("discover _anymote._tcp " + datagramSocket.getLocalPort() + "\n").getBytes();
                DatagramPacket request = new DatagramPacket(bytes, bytes.length, inetAddress, 9101);
                datagramSocket.setSoTimeout(3000);
                datagramSocket.send(request);
                byte[] buffer = new byte[1024];
                for (int i = 0; i < 3; i++) {
                    // A timeout or a malformed reply uses up one of the three attempts.
                    try {
                        DatagramPacket response = new DatagramPacket(buffer, 1024);
                        datagramSocket.receive(response);
                        // A reply counts only with at least four " | "-separated fields,
                        // "_anymote._tcp" first, sent from the queried address; the third field is
                        // the port.
                        String[] parts = new String(response.getData(), 0, response.getLength()).trim().split(" \\| ");
                        if (parts[0].equals("_anymote._tcp") && parts.length > 3 && inetAddress.equals(response.getAddress())) {
                            int discoveredPort = Integer.parseInt(parts[2]);
                            // Zero or negative ports are ignored, so port can stay 0 and connect
                            // then opens nothing.
                            if (discoveredPort > 0) {
                                this.port = discoveredPort;
                                datagramSocket.disconnect();
                                datagramSocket.close();
                                return true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                datagramSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
        }
        return false;
    }

    /**
     * No pointer support; moves and clicks are dropped.
     */
    @Override
    public final void moveCursor(float deltaX, float deltaY) {
    }

    @Override
    public final void onMouseButton(MouseButton mouseButton) {
    }

    /**
     * Keys are queued only while the executor exists and runs, so keys before a successful connect
     * or after disconnect are dropped.
     */
    private void queueKey(final int keyCode) {
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // Ten bytes: type 75, length 5, the key as a little-endian int at 5 and the
                    // checksum at 9.
                    byte[] packet = new byte[10];
                    packet[0] = 75;
                    PptvControl.writeInt(packet, 5, 1);
                    PptvControl.writeInt(packet, keyCode, 5);
                    PptvControl.xorChecksum(packet, 5);
                    synchronized (PptvControl.this.lock) {
                        try {
                            if (PptvControl.this.socket != null && packet != null && packet.length > 0) {
                                if (PptvControl.this.socket.getOutputStream() != null) {
                                    PptvControl.this.socket.getOutputStream().write(packet);
                                }
                            }
                        } catch (IOException e) {
                            // On a write error the socket is dropped and connect runs again while
                            // lock is still held. The lock is reentrant, but other sends wait
                            // through discovery and the connect timeout.
                            if (PptvControl.this.socket.isConnected()) {
                                try {
                                    PptvControl.this.socket.close();
                                } catch (IOException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            PptvControl.this.socket = null;
                            PptvControl.this.connect();
                        }
                    }
                }
            });
        }
    }

    /**
     * The second argument is not used.
     */
    @Override
    public final void dispatchKey(int keyCode, int action) {
        queueKey(keyCode);
    }

    @Override
    protected final void sendKey(int keyCode) {
        queueKey(keyCode);
    }

    @Override
    public final boolean connect() {
        boolean result = false;
        discoverPort(this.address);
        synchronized (this.lock) {
            if (this.port != 0) {
                this.socket = new Socket();
                try {
                    this.socket.connect(new InetSocketAddress(this.address, this.port), 3000);
                    if (this.socket.isConnected()) {
                        result = true;
                        this.host = this.address.getHostAddress();
                        // A reconnect after a failed write keeps the running executor and its
                        // heartbeat. Otherwise a new executor starts with the heartbeat below.
                        if (this.executor != null && !this.executor.isShutdown()) {
                            return result;
                        }
                        this.executor = Executors.newCachedThreadPool();
                        this.stopped = false;
                        this.executor.execute(new Runnable() {
                            @Override
                            public final void run() {
                                // Every 3 s sends a type-83 packet with "--check--" as payload; a
                                // failed write reconnects just as a failed key does.
                                while (!PptvControl.this.stopped) {
                                    try {
                                        Thread.sleep(3000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    byte[] bytes = "--check--".getBytes();
                                    // Nine text bytes plus the checksum byte give length 10 and a
                                    // 15-byte packet.
                                    int length = bytes.length + 1;
                                    byte[] packet = new byte[length + 5];
                                    packet[0] = 83;
                                    PptvControl.writeInt(packet, length, 1);
                                    System.arraycopy(bytes, 0, packet, 5, bytes.length);
                                    PptvControl.xorChecksum(packet, length);
                                    synchronized (PptvControl.this.lock) {
                                        try {
                                            if (PptvControl.this.socket != null && packet != null && packet.length > 0) {
                                                if (PptvControl.this.socket.getOutputStream() != null) {
                                                    PptvControl.this.socket.getOutputStream().write(packet);
                                                }
                                            }
                                        } catch (IOException e) {
                                            if (PptvControl.this.socket.isConnected()) {
                                                try {
                                                    PptvControl.this.socket.close();
                                                } catch (IOException e2) {
                                                    e2.printStackTrace();
                                                }
                                            }
                                            PptvControl.this.socket = null;
                                            PptvControl.this.connect();
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public final void disconnect() {
        synchronized (this.lock) {
            if (this.socket != null) {
                try {
                    if (this.socket.getOutputStream() != null) {
                        this.socket.getOutputStream().flush();
                        this.socket.getOutputStream().close();
                    }
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
            this.stopped = true;
            if (this.executor != null) {
                this.executor.shutdown();
            }
        }
    }

    @Override
    public final String getName() {
        return "PPTVControlImpl";
    }
}

/*
 * Sends keys as UDP datagrams through a HisenConnection, which also keeps the link alive. connect
 * builds a connection for address and runs its handshake. On success it starts a cached thread
 * pool whose first task sends heartbeats until disconnect sets stopped. Each key runs as a further
 * pool task: it advances the connection's shared sequence counter, picks a command code from the
 * key name and sends one text message to the connection's address and port. disconnect closes the
 * pool to new tasks, ends the heartbeat loop and closes the socket.
 */
package com.torvizo.control;

import android.text.TextUtils;

import com.torvizo.device.control.hisen.HisenConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HisenControl extends RemoteControl {

    /**
     * A cached pool, because the heartbeat loop holds one thread for the life of the link; key
     * tasks get other threads and may run at the same time.
     */
    private ExecutorService keyExecutor;
    private HisenConnection connection = null;
    private String hostAddress = "";
    /**
     * Set false before the heartbeat task starts and true by disconnect. The loop checks it only
     * after each heartbeat and sleep, so it exits after its current round.
     */
    private boolean stopped = false;

    @Override
    public final void moveCursor(float deltaX, float deltaY) {

    }

    @Override
    public final void onMouseButton(MouseButton mouseButton) {

    }

    @Override
    public final void dispatchKey(int key, int action) {
        handleKey(key);

    }

    @Override
    public final boolean connect() {
        boolean linked = false;
        if (address != null) {
            hostAddress = address.getHostAddress();
            connection = new HisenConnection(address);
            linked = connection.connect();
        }
        if (linked) {
            keyExecutor = Executors.newCachedThreadPool();
            stopped = false;
            keyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // keep the link alive until disconnected, faster while it answers
                    while (!stopped) {
                        boolean success = connection.heartbeat();
                        try {
                            // Waits 500 ms after a successful heartbeat and 2000 ms after a failed
                            // one. An interrupt only cuts the current sleep short, and the loop
                            // goes on while stopped is false.
                            Thread.sleep(success ? 500 : 2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }

        return linked;
    }

    @Override
    protected final boolean isKeySupported(int keyCode) {
        return connection != null && !TextUtils.isEmpty(HisenConnection.keyName(keyCode));

    }

    @Override
    public final void disconnect() {
        if (keyExecutor != null) {
            // shutdown lets running tasks finish but accepts no new ones; the heartbeat task ends
            // only because stopped is set below.
            keyExecutor.shutdown();
        }
        if (connection != null) {
            stopped = true;
            HisenConnection conn = connection;
            if (conn.socket != null) {
                conn.socket.close();
                conn.socket = null;
            }

        }
    }

    @Override
    public final void sendKey(final int key) {
        if (connection != null && keyExecutor != null && !keyExecutor.isShutdown()) {
            keyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    HisenConnection conn = connection;
                    // A counter of 65 restarts at 1 and is then incremented, so after the first
                    // wrap the values cycle from 2 to 65 and always fit in two digits.
                    if (conn.sequence > 64) {
                        conn.sequence = 1;
                    }
                    conn.sequence++;
                    // Pads to two digits, so 7 becomes "07" while 42 stays "42".
                    String sequenceText = conn.sequence < 10 ? "0" + conn.sequence : String.valueOf(conn.sequence);
                    String keyName = HisenConnection.keyName(key);
                    // The sequence has already advanced even when the key is unmapped or the
                    // socket or port is missing, so some numbers are never sent.
                    if (!TextUtils.isEmpty(keyName) && conn.socket != null && conn.port != 0) {
                        int commandCode;
                        // Several keys share a command code, and unlisted names fall to 33; for
                        // example, KEY_VOLUMEDOWN gives 42, so the message starts "CMD 0142".
                        switch (keyName) {
                            case "KEY_UP":
                            case "KEY_OK":
                                commandCode = 34;
                                break;
                            case "KEY_RIGHT":
                            case "KEY_POWER":
                                commandCode = 37;
                                break;
                            case "KEY_RETURNS":
                                commandCode = 39;
                                break;
                            case "KEY_DOWN":
                            case "KEY_LEFT":
                            case "KEY_HOME":
                            case "KEY_MENU":
                                commandCode = 36;
                                break;
                            case "KEY_VOLUMEUP":
                                commandCode = 40;
                                break;
                            case "KEY_VOLUMEDOWN":
                                commandCode = 42;
                                break;
                            default:
                                commandCode = 33;
                                break;
                        }
                        // Arguments fill in order: command code, sequence, key name. KEY_LEFT with
                        // sequence "07" starts "CMD 0136\r\n07\r\n".
                        String message = String.format("CMD 01%s\r\n%s\r\n1HISENSE_DELIMITER2HISENSE_DELIMITER2HISENSE_DELIMITER%sHISENSE_DELIMITER10HISENSE_DELIMITER0HISENSE_DELIMITER0\r\n\r\n0",
                                commandCode, sequenceText, keyName);
                        try {
                            // A send failure is only logged, and the heartbeat loop keeps running.
                            conn.socket.send(new DatagramPacket(message.getBytes(), message.getBytes().length, conn.address, conn.port));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public final String getName() {
        return "HisenControlImpl";
    }
}

/*
 * Sends key commands as raw bytes over a TCP socket held in a ChangHongConnection. Key codes
 * become command strings through ChangHongConnection.keyCommand. Each write runs as a task on
 * keyExecutor, and the shared lock serializes it with disconnect, which closes the connection's
 * writer and socket. After a failed write, the key task asks the connection to connect again to
 * its stored host.
 */
package com.torvizo.control;

import android.text.TextUtils;

import com.torvizo.device.control.changhong.ChangHongConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

public class ChangHongControl extends RemoteControl {

    private ChangHongConnection connection = null;
    private ExecutorService keyExecutor = null;
    /**
     * Serializes socket writes with disconnect closing that socket, so a key task never writes
     * while the socket is being torn down.
     */
    private final Object lock = new Object();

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
        return false;
    }

    @Override
    protected final boolean isKeySupported(int key) {

        // Requires a connection object and a non-empty command for the key from
        // ChangHongConnection.keyCommand.
        return connection != null && !TextUtils.isEmpty(ChangHongConnection.keyCommand(key));

    }

    @Override
    public final void disconnect() {
        synchronized (lock) {
            if (connection != null) {
                ChangHongConnection conn = connection;
                // The writer field is cleared whether or not it was set, while the socket is
                // closed only if it still reports connected.
                if (conn.writer != null) {
                    conn.writer.close();
                }
                conn.writer = null;
                if (conn.socket != null && conn.socket.isConnected()) {
                    try {
                        conn.socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // finally clears the field whether close succeeded or threw.
                        conn.socket = null;
                    }
                }
            }
        }

    }

    @Override
    protected final void sendKey(final int key) {
        if (keyExecutor != null && connection != null && !keyExecutor.isShutdown()) {
            keyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        ChangHongConnection conn = connection;
                        // Checked under the lock because disconnect may have cleared the socket
                        // between submission and run.
                        if (conn.socket != null && conn.socket.isConnected()) {
                            try {
                                String command = ChangHongConnection.keyCommand(key);
                                if (!TextUtils.isEmpty(command)) {
                                    OutputStream out = conn.socket.getOutputStream();
                                    // getBytes encodes with the platform default charset.
                                    out.write(command.getBytes());
                                    out.flush();
                                }
                            } catch (Exception e) {
                                // reconnect after a failed write
                                if (!TextUtils.isEmpty(conn.host)) {
                                    // The reconnect runs while the lock is still held, so later
                                    // key tasks and disconnect wait for it; an empty host skips
                                    // it.
                                    conn.connect(conn.host);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public final String getName() {
        return "ChangHongControlImpl";
    }

}

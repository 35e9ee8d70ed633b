/*
 * Turns cursor moves, key presses and mouse clicks into messages on a RemoteConnection. Each one
 * is queued as a task on a cached thread pool that connect creates. connect opens the connection
 * and waits for its ack, then starts a heartbeat task that loops until disconnect clears running.
 * The caller's thread, the queued tasks and the heartbeat share remote, lock and running. Each
 * task reads remote only inside synchronized(lock), and disconnect closes and nulls remote under
 * that same lock. Calls made before a successful connect or after disconnect are dropped, because
 * commandExecutor is then null or shut down.
 */
package com.torvizo.control;

import com.torvizo.yuncontrol.protocol.RemoteConnection;
import com.torvizo.device.control.protocol.client.ControlClient;
import com.torvizo.device.control.protocol.client.Packet;

import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Remote control over a RemoteConnection. Every command runs on commandExecutor while holding lock, so
 * commands, the heartbeat and disconnect never use remote at the same time.
 */
public class YunControlImpl extends RemoteControl {

    /**
     * Set by connect and cleared by disconnect, both under lock, so a task that runs after
     * disconnect finds it null and sends nothing.
     */
    RemoteConnection remote = null;
    private String hostAddress = "";
    private ExecutorService commandExecutor;

    final Object lock = new Object();
    /**
     * Loop flag for the heartbeat task: disconnect clears it outside the lock, and the heartbeat
     * clears it itself if its sleep is interrupted.
     */
    boolean running = true;

    @Override
    public final void moveCursor(final float x, final float y) {
        // connected is refreshed from the control client before the task is queued, so it shows
        // the state at call time rather than at send time.
        connected = remote != null && remote.controlClient != null && remote.controlClient.isConnected();

        // Before a successful connect, commandExecutor is null, and after disconnect it is shut down.
        // In both cases the move is dropped silently.
        if (commandExecutor != null && !commandExecutor.isShutdown()) {
            commandExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (YunControlImpl.this.lock) {
                        if (remote != null) {
                            RemoteConnection remoteConnection = remote;

                            if (remoteConnection.controlClient != null && remoteConnection.controlClient.isConnected()) {
                                final ControlClient client = remoteConnection.controlClient;
                                // Coordinates are truncated to int and then negated: for x = 3.7
                                // and y = -2.2 the payload is [2,0,-3,2,0].
                                client.sendEvent(263, String.format(Locale.US, "[%d,%d,%d,%d,%d]", 2, 0, -(int) x, -(int) y, 0));

                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void sendKey(final int key) {
        if (commandExecutor != null && !commandExecutor.isShutdown()) {
            commandExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (YunControlImpl.this.lock) {
                        if (remote != null) {
                            // Type 3 is always passed, so this sends a full click, which
                            // RemoteConnection.sendCommand splits into down then up when its
                            // control client is connected.
                            remote.sendCommand(key, 3);
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void dispatchKey(final int key, final int action) {
        if (commandExecutor != null && !commandExecutor.isShutdown()) {
            commandExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (YunControlImpl.this.lock) {
                        if (remote != null) {
                            // action is passed on as the type: 1 down, 2 up, 3 click.
                            remote.sendCommand(key, action);
                        }
                    }
                }
            });
        }
    }

    @Override
    public final String getName() {
        return "YunControlImpl";
    }

    @Override
    protected final boolean isKeySupported(int key) {
        // No key is filtered here; every key code is forwarded to sendCommand.
        return true;
    }

    @Override
    public final void onMouseButton(final MouseButton mouseButton) {
        if (commandExecutor != null && !commandExecutor.isShutdown()) {
            commandExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (YunControlImpl.this.lock) {
                        if (remote != null) {
                            RemoteConnection remoteConnection = remote;
                            if (remoteConnection.controlClient != null && remoteConnection.controlClient.isConnected()) {
                                final ControlClient client = remoteConnection.controlClient;
                                // press followed by release
                                client.sendEvent(263, String.format(Locale.US, "[%d,%d,%d,%d,%d]", 1, 272, 0, 0, 1));
                                client.sendEvent(263, String.format(Locale.US, "[%d,%d,%d,%d,%d]", 1, 272, 0, 0, 0));
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public final boolean connect() {
        // address is read once into a local, so the null check and the use see the same value.
        InetAddress inetAddress = address;
        boolean acked = false;
        synchronized (lock) {
            if (inetAddress != null) {
                hostAddress = inetAddress.getHostAddress();
                remote = new RemoteConnection();
                remote.connectTo(hostAddress);
                // waitForAck can block for about 11 seconds while lock is held, and any task that
                // needs lock waits meanwhile.
                acked = remote.waitForAck();
                if (acked) {
                    // The pool is created only after an ack, which is why commands issued before
                    // then are dropped.
                    commandExecutor = Executors.newCachedThreadPool();
                    running = true;
                    if (commandExecutor != null && !commandExecutor.isShutdown()) {
                        // heartbeat loop, every 4 seconds until disconnected
                        commandExecutor.execute(new Runnable() {
                            @Override
                            public final void run() {
                                while (running) {
                                    synchronized (lock) {
                                        if (remote != null) {
                                            RemoteConnection remoteConnection = remote;
                                            // buildHeartbeat returns null when the session id is
                                            // not positive, and send returns false for null, so a
                                            // lost session triggers reconnect on every pass.
                                            if (!remoteConnection.send(remoteConnection.buildHeartbeat())) {
                                                remoteConnection.reconnect();
                                            }
                                            if (remoteConnection.controlClient != null) {
                                                ControlClient client = remoteConnection.controlClient;
                                                // A packet with an empty body also goes to the
                                                // control client. On failure it reconnects to the
                                                // same host while retryCount is at most 20, which
                                                // allows 21 attempts, because this loop never resets
                                                // the count.
                                                if (!client.send(new Packet(0, client.clientId, client.sequence.get(), new byte[0])) && client.retryCount <= 20) {
                                                    client.connect(client.host);
                                                    client.retryCount++;
                                                }
                                            }
                                        }
                                    }
                                    try {
                                        // The sleep is outside the synchronized block, so commands
                                        // can take lock between heartbeats.
                                        Thread.sleep(4000L);
                                    } catch (InterruptedException e) {
                                        running = false;
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    connected = true;
                } else {
                    // Without an ack the connection opened for it is closed.
                    remote.close();
                }
            }
        }
        // When address is null, remote is left untouched and false is returned.
        return acked;
    }

    @Override
    public final void disconnect() {
        // running is cleared and the pool shut down before lock is taken, so a heartbeat pass that
        // holds the lock finishes and its loop then ends. Tasks that run after remote is set to
        // null send nothing.
        running = false;
        if (commandExecutor != null) {
            commandExecutor.shutdown();
        }
        synchronized (lock) {
            if (remote != null) {
                remote.close();
            }
            remote = null;
        }
    }
}

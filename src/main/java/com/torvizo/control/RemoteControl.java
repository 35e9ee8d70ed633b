package com.torvizo.control;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;

/**
 * One transport to a device. Subclasses read address in connect(), so it must be set first.
 */
public abstract class RemoteControl {
    public boolean connected = false;
    public InetAddress address = null;
    public ExecutorService executor = null;

    public enum MouseButton {
        LEFT_KEY, MIDDLE_KEY, RIGHT_KEY,
    }

    /**
     * connect to remote server.
     *
     * @return true on success, false otherwise.
     */
    public abstract boolean connect();

    /**
     * disconnect from remote server
     */
    public abstract void disconnect();

    /**
     * need to override by child class if remote server support mouse cursor.
     *
     * @param deltaX move x.
     * @param deltaY move y.
     */
    public abstract void moveCursor(float deltaX, float deltaY);

    /**
     * need to override by child class if remote server support mouse button click.
     *
     * @param mouseButton which button.
     */
    public abstract void onMouseButton(MouseButton mouseButton);

    /**
     * need to override by child class if remote server support key action.
     *
     * @param key key code to press.
     */
    protected abstract void sendKey(int key);

    /**
     * need to override by child class if remote server support physical key action.
     *
     * @param key key code to check.
     * @return  true or false
     */
    protected abstract boolean isKeySupported(int key);

    /**
     * send a key if it is supported.
     *
     * @param key key code to press.
     * @return true if the key was sent.
     */
    public final boolean handleKey(int key) {
        // Unsupported keys never reach sendKey. True only means sendKey was called; the subclasses
        // here queue the send, so it does not mean the device received the key.
        boolean ret = false;
        if (isKeySupported(key)) {
            sendKey(key);
            ret = true;
        }
        return ret;
    }

    /**
     * dispatch a key with its action.
     *
     * @param key key code to press.
     * @param action key action.
     */
    public abstract void dispatchKey(int key, int action);

    /**
     * get control name
     */
    public abstract String getName();

}

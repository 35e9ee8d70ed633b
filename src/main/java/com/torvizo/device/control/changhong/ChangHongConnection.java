package com.torvizo.device.control.changhong;

import android.view.KeyEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to a ChangHong TV. The project shows no ChangHong protocol (ChangHongControl.connect() never links),
 * so port 9898 and the "KEY:<name>\n" commands are this class's own.
 */
public final class ChangHongConnection {
    private static final int PORT = 9898;

    public Socket socket;
    public PrintWriter writer;
    public String host;

    /**
     * Opens the link within 3 s; false when the TV does not accept it.
     */
    public boolean connect(String host) {
        this.host = host;
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(host, PORT), 3000);
            writer = new PrintWriter(newSocket.getOutputStream(), true);
            socket = newSocket;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                newSocket.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return false;
        }
    }

    /**
     * The command for a key, "" when the TV has none.
     */
    public static String keyCommand(int keyCode) {
        String name;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                name = "UP";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                name = "DOWN";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                name = "LEFT";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                name = "RIGHT";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                name = "OK";
                break;
            case KeyEvent.KEYCODE_BACK:
                name = "BACK";
                break;
            case KeyEvent.KEYCODE_HOME:
                name = "HOME";
                break;
            case KeyEvent.KEYCODE_MENU:
                name = "MENU";
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                name = "VOLUP";
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                name = "VOLDOWN";
                break;
            default:
                return "";
        }
        return "KEY:" + name + "\n";
    }
}

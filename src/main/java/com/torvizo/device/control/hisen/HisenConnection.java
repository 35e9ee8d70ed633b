package com.torvizo.device.control.hisen;

import android.view.KeyEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * UDP link to a Hisense TV. connect() sends "CTCREATE" to port 60030; the TV answers
 * "STATUS 500\r\nPORT: p \r\nID: n\r\n\r\n", and HisenControl then sends its key commands to port p from the
 * same socket. heartbeat() sends "HEA 0000\r\n" to p and waits for any answer.
 */
public final class HisenConnection {
    private static final int CREATE_PORT = 60030;

    public DatagramSocket socket;
    public InetAddress address;
    public int port;
    public int sequence;

    public HisenConnection(InetAddress address) {
        this.address = address;
    }

    /**
     * True when the TV answered with a command port within 3 s; the socket then stays open.
     */
    public boolean connect() {
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.setSoTimeout(3000);
            byte[] request = ("CTCREATE\r\nID: " + (10000000 + new Random().nextInt(90000000)) + "\r\n\r\n0").getBytes();
            datagramSocket.send(new DatagramPacket(request, request.length, address, CREATE_PORT));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            datagramSocket.receive(reply);
            String text = new String(reply.getData(), 0, reply.getLength());
            int start = text.indexOf("PORT:");
            if (text.contains("STATUS 500") && start >= 0) {
                int end = text.indexOf("\r\n", start);
                port = Integer.parseInt(text.substring(start + 5, end < 0 ? text.length() : end).trim());
                if (port > 0) {
                    socket = datagramSocket;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        return false;
    }

    /**
     * True when the TV answered the beat within 1 s; false once the socket is closed or gone.
     */
    public boolean heartbeat() {
        DatagramSocket datagramSocket = socket;
        if (datagramSocket == null || datagramSocket.isClosed() || port == 0) {
            return false;
        }
        try {
            byte[] beat = "HEA 0000\r\n".getBytes();
            datagramSocket.send(new DatagramPacket(beat, beat.length, address, port));
            datagramSocket.setSoTimeout(1000);
            datagramSocket.receive(new DatagramPacket(new byte[512], 512));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The TV's name for a key, "" when it has none. Every name fits HisenControl's length codes.
     */
    public static String keyName(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return "KEY_" + (keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "KEY_UP";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "KEY_DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "KEY_LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "KEY_RIGHT";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "KEY_OK";
            case KeyEvent.KEYCODE_BACK:
                return "KEY_RETURNS";
            case KeyEvent.KEYCODE_HOME:
                return "KEY_HOME";
            case KeyEvent.KEYCODE_MENU:
                return "KEY_MENU";
            case KeyEvent.KEYCODE_POWER:
                return "KEY_POWER";
            case KeyEvent.KEYCODE_VOLUME_UP:
                return "KEY_VOLUMEUP";
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return "KEY_VOLUMEDOWN";
        }
        return "";
    }
}

package com.torvizo.control;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * KuKai (skyworth) TVs: JSON datagrams on UDP 1980. connect() sends the CONNECTSP request that
 * ControlFinder's probe sends and links on a JSON reply whose "cmd" is "CONNECTSP" (within 3 s). A key goes to the
 * same port as {"cmd":"KEYEVENT","param":"<Android key code>","type":"key"}: the project shows only the connect
 * request, so the key message is this class's own.
 */
public class KuKaiControl extends RemoteControl {
    private static final int PORT = 1980;

    private DatagramSocket socket;

    @Override
    public boolean connect() {
        if (address == null) {
            return false;
        }
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.setSoTimeout(3000);
            datagramSocket.send(new DatagramPacket(ControlFinder.CONNECT_REQUEST, ControlFinder.CONNECT_REQUEST.length, address, PORT));
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            datagramSocket.receive(reply);
            String text = new String(reply.getData(), 0, reply.getLength(), "UTF-8");
            if ("CONNECTSP".equals(new JSONObject(text).optString("cmd"))) {
                socket = datagramSocket;
                executor = Executors.newSingleThreadExecutor();
                connected = true;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        return false;
    }

    @Override
    public void disconnect() {
        connected = false;
        if (executor != null) {
            executor.shutdown();
        }
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void moveCursor(float deltaX, float deltaY) {
    }

    @Override
    public void onMouseButton(MouseButton mouseButton) {
    }

    @Override
    protected void sendKey(final int key) {
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject message = new JSONObject();
                        message.put("cmd", "KEYEVENT");
                        message.put("param", String.valueOf(key));
                        message.put("type", "key");
                        byte[] bytes = message.toString().getBytes("UTF-8");
                        socket.send(new DatagramPacket(bytes, bytes.length, address, PORT));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected boolean isKeySupported(int key) {
        return true;
    }

    @Override
    public void dispatchKey(int key, int action) {
        handleKey(key);
    }

    @Override
    public String getName() {
        return "KuKaiControlImpl";
    }
}

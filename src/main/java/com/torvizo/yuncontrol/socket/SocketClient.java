/*
 * Sends key commands as length-prefixed text to port 6553 on a device. getCommandString maps
 * Android key codes to strings of the form 149>>n. connect opens the socket, sends a 150>>YES
 * handshake and checks the reply, and send then writes each string as a 4-byte big-endian length
 * followed by its bytes. send returns false until connect has created output.
 */
package com.torvizo.yuncontrol.socket;

import android.view.KeyEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketClient {
    private InetAddress address;
    public Socket socket = null;
    public DataOutputStream output;

    /**
     * A null address is not stored, and the field stays null.
     */
    public SocketClient(InetAddress inetAddress) {
        if (inetAddress != null) {
            this.address = inetAddress;
        }
    }

    /**
     * Key codes outside the listed cases return an empty string, for example KEYCODE_A gives "".
     * Digit 0 maps to 10, not 0.
     */
    public static String getCommandString(int keyCode) {
        String str = "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME: {// 3
                str = "149>>19";
                break;
            }
            case KeyEvent.KEYCODE_BACK: {// 4
                str = "149>>16";
                break;
            }
            case KeyEvent.KEYCODE_0: {// 7
                str = "149>>10";
                break;
            }
            case KeyEvent.KEYCODE_1: {// 8
                str = "149>>1";
                break;
            }
            case KeyEvent.KEYCODE_2: {// 9
                str = "149>>2";
                break;
            }
            case KeyEvent.KEYCODE_3: {// 10
                str = "149>>3";
                break;
            }
            case KeyEvent.KEYCODE_4: {// 11
                str = "149>>4";
                break;
            }
            case KeyEvent.KEYCODE_5: {// 12
                str = "149>>5";
                break;
            }
            case KeyEvent.KEYCODE_6: {// 13
                str = "149>>6";
                break;
            }
            case KeyEvent.KEYCODE_7: {// 14
                str = "149>>7";
                break;
            }
            case KeyEvent.KEYCODE_8: {// 15
                str = "149>>8";
                break;
            }
            case KeyEvent.KEYCODE_9: {// 16
                str = "149>>9";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {// 19
                str = "149>>11";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {// 20
                str = "149>>12";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {// 21
                str = "149>>13";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {// 22
                str = "149>>14";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER: {// 23
                str = "149>>15";
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: {// 24
                str = "149>>21";
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {// 25
                str = "149>>22";
                break;
            }
            case KeyEvent.KEYCODE_POWER: {// 26
                str = "149>>20";
                break;
            }
            case KeyEvent.KEYCODE_MENU: {// 82
                str = "149>>18";
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_MUTE: {// 164
                str = "149>>23";
                break;
            }
        }
        return str;
    }

    public final boolean connect() {
        this.socket = new Socket();
        try {
            this.socket.connect(new InetSocketAddress(address, 6553), 2000);
            if (!this.socket.isConnected()) {
                return false;
            }
            // output is created before the handshake because send needs it to write the 150>>YES
            // message.
            output = new DataOutputStream(this.socket.getOutputStream());
            // Handshake: the connection counts as up only if the reply read returns more than 1
            // byte. A 1-byte reply, end of stream (-1) or no reply within 2000 ms fails.
            this.send("150>>YES");
            byte[] recbuf = new byte[1024];
            this.socket.setSoTimeout(2000);
            if (this.socket.getInputStream().read(recbuf) > 1) {
                return true;
            }
        } catch (IOException e) {
        }
        // A failed attempt closes its socket.
        try {
            this.socket.close();
        } catch (IOException e) {
        }
        return false;
    }

    public final boolean send(String str) {
        boolean rc = false;
        if ((this.output != null) && (this.socket != null)) {
            // getBytes uses the platform default charset, and the length written is the byte
            // count, not the character count.
            byte[] bytearray = str.getBytes();
            int len = bytearray.length;
            try {
                // writeInt sends the length as 4 big-endian bytes, so "149>>1" goes out as 0,0,0,6
                // followed by its 6 bytes.
                this.output.writeInt(len);
                this.output.flush();
                this.output.write(bytearray, 0, len);
                rc = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An IOException is printed and reported as false, and the socket is not closed.
        return rc;
    }

}

/*
 * Drives a TV over UDP JSON messages once one of two probes finds it. connect first asks for
 * device info over TCP and, only if that yields no valid port, falls back to a single SSDP search.
 * On success it opens the UDP socket and a cached thread pool that moveCursor, onMouseButton and
 * sendKey share: each queues a task that builds a small JSON text and passes it to sendText. Key
 * codes become command names through keyName. A code with no name is reported unsupported and is
 * never sent.
 */
package com.torvizo.control;

import android.text.TextUtils;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.torvizo.device.control.config.PortConfig;

/**
 * Socket 方式控制电视
 * <p/>
 * 　使用场景：乐视电视<br>
 * <p/>
 * 具体控制方式：先通过 TCP 或 SSDP 探测电视，然后通过 UDP 发送控制命令
 */
public class SocketControl extends RemoteControl {

    /**
     * Shared by every queued task through sendText. It is opened in connect, and reopened by
     * sendText or sendKey whenever it is null or closed.
     */
    private DatagramSocket       udpSocket;
    private String               host      = "";
    /**
     * Receive buffer for the SSDP reply. A reply longer than 2048 bytes is cut to this size by
     * DatagramSocket.receive.
     */
    byte[]                       buffer    = new byte[2048];
    /**
     * Worker pool for outgoing commands. moveCursor and onMouseButton send nothing while it is
     * null or shut down, but sendKey recreates it.
     */
    private ExecutorService      commandExecutor;
    /**
     * Request written by probeTcp. It is newline-terminated, and the reply is read back as a
     * single line.
     */
    public static String         cmdJsonStr = "{\"action\":\"getDeviceInfo\"}\n";

    /**
     * Sends one UDP datagram of the text to the inherited address on port 9900, using the platform
     * default charset.
     */
    private void sendText(String text){
        // An empty text or a null address sends nothing and raises no error.
        if (!TextUtils.isEmpty(text) && address != null){
            DatagramPacket packet = new DatagramPacket(text.getBytes(),
                    text.getBytes().length, address, 9900);
            try {
                // Reopens lazily, so a send after disconnect still goes out on a fresh socket.
                if (udpSocket == null || udpSocket.isClosed()){
                    udpSocket = new DatagramSocket();
                }
                udpSocket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * 通过 TCP 请求设备信息，返回的端口有效时记录该端口
     *
     * @param address 　电视的ip
     * @return 是否拿到有效端口
     */
    private static boolean probeTcp(InetAddress address){
        boolean ret = false;
        if(address != null){
            BufferedWriter bw = null;
            BufferedReader br = null;
            Socket socket = null;
            try {
                // The connect uses no explicit timeout here; only reads are bounded, by the 3 s
                // setSoTimeout on the next line.
                socket = new Socket(address, 13489);
                socket.setSoTimeout(3000);
                bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                bw.write(cmdJsonStr);
                bw.flush();
                InputStream inputStream = socket.getInputStream();
                br = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first reply line is parsed. A null or empty line leaves ret false.
                String newLine = br.readLine();
                if (!TextUtils.isEmpty(newLine)) {
                    JSONObject obj = new JSONObject(newLine);
                    // optInt yields 0 when "port" is absent or not numeric, so e.g. {"port":0} or
                    // {} counts as failure, while {"port":8080} stores 8080 through
                    // PortConfig.setPort.
                    int port = obj.optInt("port");
                    if(port > 0) {
                        PortConfig.setPort(port);
                        ret = true;
                    }
                }

            } catch (Exception e) {
                // Connection, timeout and JSON errors all end here and make the probe return
                // false.
                e.printStackTrace();
            } finally{
                try{
                    if(bw != null){
                        bw.close();
                    }
                    if(br != null){
                        br.close();
                    }
                } catch (IOException e){
                    e.printStackTrace();
                }

            }

        }
        return ret;
    }

    /**
     * 通过 SSDP 搜索设备
     *
     * @param address 　电视的ip
     * @return 通过 ssdp 是否连接到电视
     */
    private boolean probeSsdp(InetAddress address) {
        boolean found = false;
        if (address != null) {
            //mediaRenderer
            String payload ="M-SEARCH * HTTP/1.1\r\n" +
                            "HOST: 255.255.255.255:1900\r\n" +
                            "MAN: \"ssdp:discover\"\r\n" +
                            "WuKong\r\n" +
                            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                            "Server: letv_android\r\n" +
                            "\r\n";
            // Unicast to the TV's own address on port 8008.
            DatagramPacket requestPacket = new DatagramPacket(payload.getBytes(), payload.getBytes()
                    .length, address, 8008);
            DatagramSocket datagramSocket = null;
            try {
                datagramSocket = new DatagramSocket();
                datagramSocket.send(requestPacket);
                // The same request goes out twice, so the loss of one datagram alone does not fail
                // the probe.
                datagramSocket.send(requestPacket);
                DatagramPacket receivedPacket = new DatagramPacket(buffer, buffer.length);
                // receive waits up to 3 s. A timeout raises SocketTimeoutException, an
                // IOException, which is caught below and leaves found false.
                datagramSocket.setSoTimeout(3000);
                datagramSocket.receive(receivedPacket);
                byte[] receivedBuffer = receivedPacket.getData();
                if (receivedBuffer != null && receivedBuffer.length > 0 ) {
                    String responseString = new String(receivedBuffer, 0, receivedPacket.getLength());
                    // Only the first datagram is checked. It counts as a match only if it contains
                    // all three markers.
                    if ( responseString.contains("FRIENDNAME")
                            && responseString.contains("Location")
                            &&  responseString.contains("uuid")) {
                        found = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
        }
        return found;
    }


    /**
     * Maps Android key codes to the TV's command names, e.g. KEYCODE_BACK gives "return". Any
     * other code gives "".
     */
    private static String keyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                return "power";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "right";
            case KeyEvent.KEYCODE_HOME:
                return "home";
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return "volume_down";
            case KeyEvent.KEYCODE_VOLUME_UP:
                return "volume_up";
            case KeyEvent.KEYCODE_MENU:
                return "menu";
            case KeyEvent.KEYCODE_BACK:
                return "return";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "ok";
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return "mute";
            case KeyEvent.KEYCODE_0:
                return "num_0";
            case KeyEvent.KEYCODE_1:
                return "num_1";
            case KeyEvent.KEYCODE_2:
                return "num_2";
            case KeyEvent.KEYCODE_3:
                return "num_3";
            case KeyEvent.KEYCODE_4:
                return "num_4";
            case KeyEvent.KEYCODE_5:
                return "num_5";
            case KeyEvent.KEYCODE_6:
                return "num_6";
            case KeyEvent.KEYCODE_7:
                return "num_7";
            case KeyEvent.KEYCODE_8:
                return "num_8";
            case KeyEvent.KEYCODE_9:
                return "num_9";
        }
        return "";
    }

    @Override
    public void moveCursor(final float x, final float y) {
        // Example: x = 10, y = -3.7 gives XPosition "-12" and YPosition "4", since each value is
        // scaled by 1.2, truncated toward zero, then negated.
        if (commandExecutor != null && !commandExecutor.isShutdown()) {
            commandExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("CONTROL_ACTION", "mouse");
                        obj.put("XPosition", String.valueOf(-(int)(1.2 * x)));
                        obj.put("YPosition", String.valueOf(-(int)(1.2 * y)));
                        sendText(obj.toString());
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void dispatchKey(int keyCode, int action) {
        // The action argument is not passed on; only the code reaches the inherited handleKey.
        handleKey(keyCode);
    }

    @Override
    public void onMouseButton(final MouseButton button) {
        // Every button sends the same mouse_press message; the button value is not read.
        if (commandExecutor != null && !commandExecutor.isShutdown()) {
            commandExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("CONTROL_ACTION", "mouse_press");
                        sendText(obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean connect() {
        // A null address, both probes failing, or the UDP socket failing to open all return false
        // without setting connected.
        if (address != null) {
            boolean tcpFound = probeTcp(address);
            if (!tcpFound) {
                if (!probeSsdp(address)) {
                    return false;
                }
            }
            
            // Recorded only after a probe has succeeded.
            this.host = address.getHostAddress();

            try {
                udpSocket = new DatagramSocket();
                commandExecutor = Executors.newCachedThreadPool();
                connected = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        return false;
    }

    @Override
    protected boolean isKeySupported(int keyCode) {
        // Supported exactly when keyName has a mapping for the code.
        return !TextUtils.isEmpty(keyName(keyCode));
    }

    @Override
    public void disconnect() {
        // connected is not cleared here.
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }

        if (commandExecutor != null) {
            // Queued tasks may still run after shutdown, but moveCursor and onMouseButton stop
            // queuing new ones.
            commandExecutor.shutdown();
        }
    }

    @Override
    protected void sendKey(final int keyCode) {
        // Unlike the other senders, keys revive the pool and socket after disconnect.
        if (commandExecutor == null || commandExecutor.isShutdown()) {
            commandExecutor = Executors.newCachedThreadPool();
        }
        if (udpSocket == null || udpSocket.isClosed()){
            try{
                udpSocket = new DatagramSocket();
            } catch (SocketException e){
                e.printStackTrace();
            }
        }
        commandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String keyName = keyName(keyCode);
                // address is read when the task runs, not when it is queued.
                InetAddress hostAddress = address;
                if (TextUtils.isEmpty(keyName) || hostAddress == null) {
                    return;
                }
                // E.g. KEYCODE_DPAD_UP sends {"CONTROL_ACTION":"up"}.
                sendText("{\"CONTROL_ACTION\":\"" + keyName + "\"}");
            }
        });

    }

    @Override
    public String getName() {
        return "LeshiControlImpl";
    }

}

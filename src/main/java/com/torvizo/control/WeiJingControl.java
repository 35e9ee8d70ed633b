package com.torvizo.control;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torvizo.devicedetect.DeviceInfo;
import com.torvizo.device.util.MessageBus;
import com.torvizo.devicedetect.HttpUtil;
import com.torvizo.wkhelper.common.CommonMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends keys over HTTP on port 12321 and receives device messages on a local UDP socket whose
 * address it registers with the device. Received messages are posted to MessageBus on the main
 * thread.
 */
public class WeiJingControl extends RemoteControl {
    private ExecutorService executor;
    private Handler handler;
    private UdpReceiver receiver;

    // tries ports downwards from basePort, giving up once it is ten below 12323
    private static DatagramSocket bindUdpSocket() {
        int retry;
        DatagramSocket socket = null;
        while (true) {
            try {
                // Created unbound so reuse-address is set before bind.
                socket = new DatagramSocket((SocketAddress) null);
                socket.setReuseAddress(true);
                // The 3 s timeout wakes the receiver regularly to recheck running and isClosed.
                socket.setSoTimeout(3000);
                socket.bind(new InetSocketAddress(basePort));
                break;
            } catch (SocketException e) {
                if (socket != null) {
                    socket.close();
                }
                // basePort keeps the lowered value. The first call tries 12323 down to 12314; a
                // failure at 12314 leaves 12313 and returns null. A later call starting at 12313
                // or lower gives up after one failure.
                basePort--;
                retry = 12323 - basePort;
                if (retry < 10) {
                    continue;
                }
                socket = null;
                break;
            }
        }
        return socket;
    }

    public WeiJingControl() {
        this.receiver = null;
        this.handler = null;
    }

    protected final boolean isKeySupported(int keyCode) {
        return true;
    }

    public final void moveCursor(float dx, float dy) {
    }

    public final void dispatchKey(int key, int action) {
        handleKey(key);
    }

    public final void onMouseButton(MouseButton button) {
    }

    /**
     * Returns true once the getDeviceName reply parses and has a status field. Executor and
     * handler exist only when that status is "200". The receiver starts only if a port was bound
     * and setUdpServer also answers "200".
     */
    public final boolean connect() {
        if (this.address != null) {
            String response = HttpUtil.fetchText(String.format("http://%s:12321/?Action=getDeviceName", this.address.getHostAddress()));
            if (!TextUtils.isEmpty(response)) {
                try {
                    if ("200".equals(new JSONObject(response).getString("status"))) {
                        this.executor = Executors.newCachedThreadPool();
                        this.handler = new Handler(Looper.getMainLooper());
                        DatagramSocket socket = bindUdpSocket();
                        // Must follow bindUdpSocket: basePort then holds the bound port, or one
                        // below the last port tried if none bound.
                        String udpServerResponse = HttpUtil.fetchText(String.format("http://%s:12321/?Action=setUdpServer&ip=%s&port=%s", this.address.getHostAddress(), DeviceInfo.getLocalIp(), basePort));
                        if ("200".equals(new JSONObject(udpServerResponse).getString("status")) && socket != null) {
                            this.receiver = new UdpReceiver(socket);
                            this.executor.execute(this.receiver);
                            return true;
                        }
                        // Without a receiver the bound port is given back.
                        if (socket != null) {
                            socket.close();
                        }
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Closing the socket unblocks receive, so the receiver exits on its next check.
     */
    public final void disconnect() {
        if (this.receiver != null) {
            this.receiver.running = false;
            this.receiver.socket.close();
            this.receiver = null;
        }
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
        }
    }

    /**
     * Keys go out only if connect created the executor; address is read when the task runs.
     */
    protected final void sendKey(final int key) {
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.execute(new Runnable() {
                public final void run() {
                    if (WeiJingControl.this.address != null) {
                        HttpUtil.fetchText(String.format("http://%s:12321/?Action=SentKey&Event=%s", WeiJingControl.this.address.getHostAddress(), key));
                    }
                }
            });
        }
    }

    public final String getName() {
        return "WeiJingControlImpl";
    }

    /**
     * Shared by all instances and only ever decreases.
     */
    private static int basePort = 12323;

    private final class UdpReceiver implements Runnable {
        byte[] buffer = new byte[1024];
        boolean running = true;
        DatagramSocket socket = null;

        public UdpReceiver(DatagramSocket sock) {
            this.socket = sock;
        }

        /**
         * Runs until running is cleared or the socket closes; receive timeouts and other errors
         * are printed and the loop goes on.
         */
        public final void run() {
            while (true) {
                if (!this.running || this.socket.isClosed()) {
                    return;
                }
                DatagramPacket datagramPacket = new DatagramPacket(this.buffer, this.buffer.length);
                if (this.socket != null) {
                    try {
                        Thread.currentThread().setName("WeiJingReceiveRunnable");
                        this.socket.receive(datagramPacket);
                        try {
                            // Copies only the received bytes, since the buffer is reused for the
                            // next packet; longer datagrams are cut at 1024 bytes.
                            byte[] data = Arrays.copyOfRange(datagramPacket.getData(), 0, datagramPacket.getLength());
                            InetAddress inetAddress = datagramPacket.getAddress();
                            int port = datagramPacket.getPort();
                            final String payload = new String(data).trim();
                            // Datagrams that are not JSON throw here and are neither forwarded nor
                            // acknowledged.
                            String action = new JSONObject(payload).optString("Action");
                            if (WeiJingControl.this.handler != null) {
                                WeiJingControl.this.handler.post(new Runnable() {
                                    public final void run() {
                                        try {
                                            CommonMessage message = new CommonMessage(payload);
                                            message.type = 4097;
                                            message.source = "weijing";
                                            MessageBus.getInstance().post(message);
                                        } catch (Throwable t) {
                                        }
                                    }
                                });
                            }
                            // only the action with this hash gets an acknowledgement
                            switch (action.hashCode()) {
                                case -2081031719:
                                    break;
                                default:
                                    // continue skips the reply and moves on to the next datagram.
                                    continue;
                            }
                            try {
                                JSONObject reply = new JSONObject();
                                reply.put("result", "ok");
                                byte[] bytes = reply.toString().getBytes();
                                // The reply goes back to the sender's address and port.
                                DatagramPacket replyPacket = new DatagramPacket(bytes, bytes.length, inetAddress, port);
                                if (this.socket != null) {
                                    this.socket.send(replyPacket);
                                }
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

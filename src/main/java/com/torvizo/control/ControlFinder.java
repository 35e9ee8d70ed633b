package com.torvizo.control;

import com.torvizo.devicedetect.DeviceResponseParser;
import com.torvizo.devicedetect.ProviderRegistry;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * Picks a RemoteControl for a device address.
 */
public final class ControlFinder {
    /** KuKai's connect request: the probe below and KuKaiControl send it as it is. */
    static final byte[] CONNECT_REQUEST = new byte[]{123, 34, 99, 109, 100, 34, 58, 34, 67, 79, 78, 78, 69,
            67, 84, 83, 80, 34, 44, 34, 112, 97, 114, 97, 109, 34, 58, 34, 123, 92, 34, 99, 108, 105, 101,
            110, 116, 78, 97, 109, 101, 92, 34, 58, 92, 34, -26, -126, -97, -25, -87, -70, -23, -127, -91,
            -26, -114, -89, 92, 34, 44, 92, 34, 115, 101, 114, 118, 105, 99, 101, 115, 78, 97, 109, 101, 92,
            34, 58, 92, 34, 83, 101, 114, 118, 101, 114, 83, 101, 114, 118, 105, 99, 101, 92, 34, 44, 92,
            34, 118, 101, 114, 115, 105, 111, 110, 92, 34, 58, 92, 34, 52, 50, 49, 48, 48, 48, 48, 48, 48,
            92, 34, 125, 34, 44, 34, 116, 121, 112, 101, 34, 58, 34, 99, 111, 110, 110, 101, 99, 116, 34,
            125};

    /**
     * Creates the class through its no-argument constructor and sets address before connect. A
     * control that fails to connect is disconnected to release what connect opened. Returns null
     * for a null class, a failed connect or any exception.
     */
    public static RemoteControl tryControl(Class<? extends RemoteControl> cls, InetAddress inetAddress) {
        RemoteControl remoteControl = null;
        if (cls != null) {
            try {
                remoteControl = cls.newInstance();
                remoteControl.address = inetAddress;
                if (!remoteControl.connect()) {
                    remoteControl.disconnect();
                } else {
                    return remoteControl;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Tries every registered provider in order and returns the first that connects. Only if none
     * does, it probes the device over UDP and tries the class chosen from the reply. Returns null
     * when interrupted between providers.
     */
    public static synchronized RemoteControl discoverControl(InetAddress inetAddress) {
        RemoteControl remoteControl;
        String response;
        // Same monitor as the synchronized method, so only one discovery runs at a time and only
        // one call binds the fixed local port 17924.
        synchronized (ControlFinder.class) {
            Iterator<Class<? extends RemoteControl>> iterator = ProviderRegistry.getProviderList().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    DeviceResponseParser deviceResponseParser = new DeviceResponseParser();
                    try {
                        DatagramChannel channel = DatagramChannel.open();
                        // Stored at once, so the close below also covers a failed bind.
                        deviceResponseParser.channel = channel;
                        channel.configureBlocking(true);
                        channel.socket().setSoTimeout(5000);
                        channel.socket().setReuseAddress(true);
                        // The discover request below names this local port, so replies come back
                        // to this channel.
                        channel.socket().bind(new InetSocketAddress(17924));
                        // probe the device with every known protocol; the first answer tells which one it speaks
                        try {
                            byte[] createRequest = "CTCREATE\r\nID: 38224294\r\n\r\n0".getBytes();
                            if (deviceResponseParser.channel != null) {
                                deviceResponseParser.channel.send(ByteBuffer.wrap(createRequest), new InetSocketAddress(inetAddress, 60030));
                            }
                            // Sent unchanged as raw bytes.
                            if (deviceResponseParser.channel != null) {
                                deviceResponseParser.channel.send(ByteBuffer.wrap(CONNECT_REQUEST), new InetSocketAddress(inetAddress, 1980));
                            }
                            byte[] discoverPrefix = "discover _anymote._tcp ".getBytes();
                            byte[] discoverPort = (deviceResponseParser.channel.socket().getLocalPort() + "\n").getBytes();
                            byte[] discoverRequest = new byte[discoverPrefix.length + discoverPort.length];
                            System.arraycopy(discoverPrefix, 0, discoverRequest, 0, discoverPrefix.length);
                            System.arraycopy(discoverPort, 0, discoverRequest, discoverPrefix.length, discoverPort.length);
                            if (deviceResponseParser.channel != null) {
                                deviceResponseParser.channel.send(ByteBuffer.wrap(discoverRequest), new InetSocketAddress(inetAddress, 9101));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                        // Reads only the first datagram, from whichever sender answers first,
                        // since the channel is not connected to the device. Anything beyond 1024
                        // bytes is discarded. The socket's receive, unlike the channel's, honours
                        // the 5 s timeout, so a silent device ends in a SocketTimeoutException.
                        channel.socket().receive(packet);
                        ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                        // Malformed UTF-8 raises an IOException here, which leaves response null
                        // just like a receive failure.
                        response = Charset.forName("utf-8").newDecoder().decode(buffer).toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                        response = null;
                    }
                    // tryControl returns null if no class comes back.
                    Class<? extends RemoteControl> providerClass = DeviceResponseParser.parseProvider(response);
                    if (deviceResponseParser.channel != null) {
                        try {
                            // Closed even when no reply came, freeing port 17924 for the next
                            // discovery.
                            deviceResponseParser.channel.socket().close();
                            deviceResponseParser.channel.disconnect();
                            deviceResponseParser.channel.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    remoteControl = tryControl(providerClass, inetAddress);
                    break;
                } else if (Thread.currentThread().isInterrupted()) {
                    remoteControl = null;
                    break;
                } else {
                    remoteControl = tryControl(iterator.next(), inetAddress);
                    if (remoteControl != null) {
                        break;
                    }
                }
            }
        }
        return remoteControl;
    }
}

package com.torvizo.control;

import android.os.Looper;

import com.torvizo.device.util.MessageBus;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loopback stand-ins for the devices the controls talk to, all on 127.0.0.1 at the ports the code uses. The
 * ports are fixed, so the test classes that extend this take turns with them across test runs on one machine.
 */
abstract class Peers {
    static final Charset UTF8 = Charset.forName("UTF-8");

    private static FileLock turn;

    @BeforeClass
    public static void takeTurn() throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "torvizo-control-peers.lock");
        turn = new RandomAccessFile(file, "rw").getChannel().lock();
    }

    @AfterClass
    public static void endTurn() throws IOException {
        turn.channel().close();
    }

    static InetAddress local() throws IOException {
        return InetAddress.getByName("127.0.0.1");
    }

    /**
     * The control the app gets for a device at 127.0.0.1; fails the test when it does not link.
     */
    static RemoteControl connect(Class<? extends RemoteControl> cls) throws IOException {
        RemoteControl control = ControlFinder.tryControl(cls, local());
        assertNotNull(cls.getSimpleName() + " did not link", control);
        return control;
    }

    static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.setSoTimeout(10000);
        server.bind(new InetSocketAddress(local(), port));
        return server;
    }

    static Socket accept(ServerSocket server) throws IOException {
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        socket.setTcpNoDelay(true);
        return socket;
    }

    /** A length-prefixed message as SocketClient and RemoteConnection frame them: int length, then the rest. */
    static byte[] readFrame(DataInputStream in, int lengthIncludesHeader) throws IOException {
        int length = in.readInt() - lengthIncludesHeader;
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    /**
     * A UDP device on 127.0.0.1:port: answers each datagram with answer(text) (null: silence) and keeps what
     * it got.
     */
    static class Udp extends Thread {
        final DatagramSocket socket;
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        Udp(int port) throws IOException {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(local(), port));
            setDaemon(true);
            start();
        }

        String answer(String text) {
            return null;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength(), UTF8);
                    received.add(text);
                    String reply = answer(text);
                    if (reply != null) {
                        byte[] bytes = reply.getBytes(UTF8);
                        socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }

        /** The next datagram that contains part, within 5 s. */
        String next(String part) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                String text = received.poll(100, TimeUnit.MILLISECONDS);
                if (text != null && text.contains(part)) {
                    return text;
                }
            }
            fail("no datagram with " + part + " on port " + socket.getLocalPort());
            return null;
        }

        void close() {
            socket.close();
        }
    }

    /** Collects what is posted on MessageBus. */
    static final class Bus implements MessageBus.Listener {
        final List<Object> messages = new ArrayList<Object>();

        Bus() {
            MessageBus.getInstance().register(this);
        }

        @Override
        public void onMessage(Object message) {
            messages.add(message);
        }

        /** Runs the main looper until count messages arrived (5 s at most). */
        List<Object> await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (messages.size() < count && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            MessageBus.getInstance().unregister(this);
            if (messages.size() < count) {
                fail("posted: " + messages.size() + " of " + count);
            }
            return messages;
        }
    }
}

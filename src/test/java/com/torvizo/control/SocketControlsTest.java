package com.torvizo.control;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The controls that speak UDP or raw TCP, and discovery, each against stand-in devices on 127.0.0.1 at the
 * ports the code uses.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketControlsTest extends Peers {
    private final RemoteManager manager = new RemoteManager();
    private final List<Peers.Udp> udpPeers = new ArrayList<Peers.Udp>();
    private final List<ServerSocket> tcpPeers = new ArrayList<ServerSocket>();

    private <T extends Peers.Udp> T udp(T peer) {
        udpPeers.add(peer);
        return peer;
    }

    private ServerSocket tcp(int port) throws IOException {
        ServerSocket server = Peers.listen(port);
        tcpPeers.add(server);
        return server;
    }

    @After
    public void tearDown() throws IOException {
        manager.setControl(null);
        for (Peers.Udp peer : udpPeers) {
            peer.close();
        }
        for (ServerSocket server : tcpPeers) {
            server.close();
        }
    }

    /** A Hisense TV: answers a well-formed CTCREATE on 60030 with its command port, echoes heartbeats there. */
    private Peers.Udp hisenseTv() throws IOException {
        final Peers.Udp commands = udp(new Peers.Udp(0) {
            @Override
            String answer(String text) {
                return text.startsWith("HEA ") ? text : null;
            }
        });
        udp(new Peers.Udp(60030) {
            @Override
            String answer(String text) {
                return text.startsWith("CTCREATE\r\nID: ")
                        ? "STATUS 500\r\nPORT: " + commands.socket.getLocalPort() + " \r\nID: 1\r\n\r\n" : null;
            }
        });
        return commands;
    }

    private Peers.Udp kukaiTv() throws IOException {
        return udp(new Peers.Udp(1980) {
            @Override
            String answer(String text) {
                return text.contains("\"cmd\":\"CONNECTSP\"") ? "{\"cmd\":\"CONNECTSP\",\"type\":\"connect\"}" : null;
            }
        });
    }

    /** A PPTV box: names its TCP port in answer to the UDP 9101 discover request. */
    private ServerSocket pptvBox() throws IOException {
        final ServerSocket keys = tcp(0);
        udp(new Peers.Udp(9101) {
            @Override
            String answer(String text) {
                return text.startsWith("discover _anymote._tcp ") ? "_anymote._tcp | box | " + keys.getLocalPort() + " | x" : null;
            }
        });
        return keys;
    }

    @Test
    public void hisenKeysCarryTheirLengthCodes() throws Exception {
        Peers.Udp tv = hisenseTv();
        manager.setControl(Peers.connect(HisenControl.class));
        int[] keys = {19, 20, 21, 22, 23, 4, 3, 82, 26, 24, 25, 7, 16};
        Set<String> names = new HashSet<String>();
        for (int key : keys) {
            manager.sendKey(key, 1);
            String command = tv.next("CMD 01");
            // the two digits after "CMD 01" are the datagram's length less 100
            assertEquals(command, command.getBytes().length - 100, Integer.parseInt(command.substring(6, 8)));
            names.add(command.split("HISENSE_DELIMITER")[3]);
        }
        assertEquals(new HashSet<String>(Arrays.asList("KEY_UP", "KEY_DOWN", "KEY_LEFT", "KEY_RIGHT", "KEY_OK",
                "KEY_RETURNS", "KEY_HOME", "KEY_MENU", "KEY_POWER", "KEY_VOLUMEUP", "KEY_VOLUMEDOWN", "KEY_0", "KEY_9")), names);
        tv.next("HEA 0000");
    }

    @Test
    public void pptvKeyIsAChecksummedPacket() throws Exception {
        ServerSocket box = pptvBox();
        manager.setControl(Peers.connect(PptvControl.class));
        Socket link = Peers.accept(box);
        manager.sendKey(19, 1);
        byte[] packet = new byte[10];
        new DataInputStream(link.getInputStream()).readFully(packet);
        // type 75, little-endian length 5, little-endian key code, XOR of the key's four bytes
        assertArrayEquals(new byte[]{75, 5, 0, 0, 0, 19, 0, 0, 0, 19}, packet);

        // the box resets the link: the next heartbeat fails and reconnects, and one heartbeat goes on
        link.setSoLinger(true, 0);
        link.close();
        Socket again = Peers.accept(box);
        DataInputStream in = new DataInputStream(again.getInputStream());
        byte[] beat = new byte[15];
        in.readFully(beat);
        assertEquals(83, beat[0]);
        again.setSoTimeout(1500);
        try {
            in.readFully(beat);
            fail("a second heartbeat loop");
        } catch (SocketTimeoutException expected) {
        }
        again.close();
    }

    @Test
    public void leshiKeysAndMouseGoOutAsUdpJson() throws Exception {
        ServerSocket info = tcp(13489);
        Peers.Udp tv = udp(new Peers.Udp(9900));
        Future<RemoteControl> linking = Executors.newSingleThreadExecutor().submit(new Callable<RemoteControl>() {
            @Override
            public RemoteControl call() throws Exception {
                return Peers.connect(SocketControl.class);
            }
        });
        Socket asked = Peers.accept(info);
        assertEquals("{\"action\":\"getDeviceInfo\"}",
                new BufferedReader(new InputStreamReader(asked.getInputStream())).readLine());
        asked.getOutputStream().write("{\"port\":9900}\n".getBytes());
        RemoteControl control = linking.get(5, TimeUnit.SECONDS);
        manager.setControl(control);

        manager.sendKey(19, 1);
        assertEquals("up", new JSONObject(tv.next("CONTROL_ACTION")).getString("CONTROL_ACTION"));
        control.moveCursor(10, 5);
        JSONObject move = new JSONObject(tv.next("mouse"));
        assertEquals("-12", move.getString("XPosition"));
        assertEquals("-6", move.getString("YPosition"));
        control.onMouseButton(RemoteControl.MouseButton.LEFT_KEY);
        tv.next("mouse_press");
        // a key after disconnect opens a new socket instead of failing
        manager.setControl(null);
        control.handleKey(20);
        tv.next("\"down\"");
        control.disconnect();
    }

    @Test
    public void tclWithoutHttpUsesItsSocketForKeysAndMouse() throws Exception {
        ServerSocket tv = tcp(6553);
        Future<RemoteControl> linking = Executors.newSingleThreadExecutor().submit(new Callable<RemoteControl>() {
            @Override
            public RemoteControl call() throws Exception {
                return Peers.connect(TclControl.class);
            }
        });
        Socket link = Peers.accept(tv);
        DataInputStream in = new DataInputStream(link.getInputStream());
        assertEquals("150>>YES", new String(Peers.readFrame(in, 0)));
        link.getOutputStream().write("OK".getBytes());
        final RemoteControl control = linking.get(5, TimeUnit.SECONDS);
        assertEquals("TclControlImpl socket", control.getName());
        // the first heartbeat; then one message at a time
        assertEquals("150>>YES", new String(Peers.readFrame(in, 0)));
        manager.setControl(control);

        manager.sendKey(19, 1);
        assertEquals("149>>11", new String(Peers.readFrame(in, 0)));
        control.moveCursor(3.7f, -2.2f);
        assertEquals("151>>-3>>2", new String(Peers.readFrame(in, 0)));
        control.onMouseButton(RemoteControl.MouseButton.LEFT_KEY);
        assertEquals("149>>39", new String(Peers.readFrame(in, 0)));
        link.close();

        // connected again after a disconnect, the heartbeat runs again
        control.disconnect();
        linking = Executors.newSingleThreadExecutor().submit(new Callable<RemoteControl>() {
            @Override
            public RemoteControl call() throws Exception {
                return control.connect() ? control : null;
            }
        });
        link = Peers.accept(tv);
        in = new DataInputStream(link.getInputStream());
        assertEquals("150>>YES", new String(Peers.readFrame(in, 0)));
        link.getOutputStream().write("OK".getBytes());
        assertSame(control, linking.get(5, TimeUnit.SECONDS));
        assertEquals("150>>YES", new String(Peers.readFrame(in, 0)));
        link.close();
    }

    @Test
    public void meizuKeyIsAMaskedWebSocketFrame() throws Exception {
        ServerSocket tv = tcp(WebSocketControl.port);
        Future<RemoteControl> linking = Executors.newSingleThreadExecutor().submit(new Callable<RemoteControl>() {
            @Override
            public RemoteControl call() throws Exception {
                return Peers.connect(WebSocketControl.class);
            }
        });
        Socket link = Peers.accept(tv);
        DataInputStream in = new DataInputStream(link.getInputStream());
        byte[] request = new byte[4096];
        assertTrue(new String(request, 0, in.read(request)).startsWith("GET /ws HTTP/1.1\r\n"));
        OutputStream out = link.getOutputStream();
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n".getBytes());
        manager.setControl(linking.get(5, TimeUnit.SECONDS));

        manager.sendKey(19, 1);
        assertEquals(0x81, in.readUnsignedByte());
        int second = in.readUnsignedByte();
        assertEquals(0x80, second & 0x80);
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] payload = new byte[second & 0x7f];
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= mask[i % 4];
        }
        JSONObject message = new JSONObject(new String(payload, "UTF-8"));
        assertEquals("keycode", message.getString("command"));
        assertEquals("{\"action\":0,\"keycode\":19}", message.getString("action"));
        link.close();
    }

    @Test
    public void kukaiKeyIsAJsonDatagram() throws Exception {
        Peers.Udp tv = kukaiTv();
        manager.setControl(Peers.connect(KuKaiControl.class));
        manager.sendKey(19, 1);
        JSONObject key = new JSONObject(tv.next("KEYEVENT"));
        assertEquals("19", key.getString("param"));
    }

    /** Some device on the network answers M-SEARCH without being a Leshi TV (so SocketControl does not wait 3 s). */
    private void otherSsdpDevice() throws IOException {
        udp(new Peers.Udp(8008) {
            @Override
            String answer(String text) {
                return "HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n\r\n";
            }
        });
    }

    @Test
    public void discoveryPicksTheControlFromTheUdpReply() throws Exception {
        otherSsdpDevice();
        hisenseTv();
        RemoteControl found = ControlFinder.discoverControl(Peers.local());
        assertSame(HisenControl.class, found.getClass());
        found.disconnect();
        tearDown();

        otherSsdpDevice();
        kukaiTv();
        found = ControlFinder.discoverControl(Peers.local());
        assertSame(KuKaiControl.class, found.getClass());
        found.disconnect();
        tearDown();

        otherSsdpDevice();
        pptvBox();
        found = ControlFinder.discoverControl(Peers.local());
        assertSame(PptvControl.class, found.getClass());
        found.disconnect();
    }

    @Test
    public void noDeviceGivesNullWithinSeconds() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        List<Future<RemoteControl>> results = new ArrayList<Future<RemoteControl>>();
        results.add(pool.submit(new Callable<RemoteControl>() {
            @Override
            public RemoteControl call() throws Exception {
                // every listed provider's connect, then the UDP probe
                return ControlFinder.discoverControl(Peers.local());
            }
        }));
        for (final Class<? extends RemoteControl> cls : Arrays.asList(HisenControl.class, KuKaiControl.class,
                PptvControl.class, HaierControl.class)) {
            results.add(pool.submit(new Callable<RemoteControl>() {
                @Override
                public RemoteControl call() throws Exception {
                    return ControlFinder.tryControl(cls, Peers.local());
                }
            }));
        }
        long start = System.currentTimeMillis();
        for (Future<RemoteControl> result : results) {
            assertNull(result.get(15, TimeUnit.SECONDS));
        }
        assertTrue(System.currentTimeMillis() - start < 15000);
        pool.shutdown();
    }
}

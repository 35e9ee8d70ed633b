package com.torvizo.control;

import com.torvizo.wkhelper.common.CommonMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The controls that speak HTTP, each against a stand-in device on 127.0.0.1 at the port it uses.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpControlsTest extends Peers {
    private final List<MockWebServer> servers = new ArrayList<MockWebServer>();
    private final RemoteManager manager = new RemoteManager();

    private MockWebServer device(int port, String body) throws IOException {
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 8; i++) {
            server.enqueue(new MockResponse().setBody(body));
        }
        server.start(Peers.local(), port);
        servers.add(server);
        return server;
    }

    /** Connects cls through tryControl, sends key 19 (DPAD_UP) down through RemoteManager, and returns the request that carries want. */
    private RecordedRequest keyReaches(Class<? extends RemoteControl> cls, MockWebServer server, String want) throws Exception {
        manager.setControl(Peers.connect(cls));
        manager.sendKey(19, 1);
        RecordedRequest request;
        while ((request = server.takeRequest(5, TimeUnit.SECONDS)) != null) {
            String seen = request.getRequestLine() + request.getHeaders() + request.getBody().readUtf8();
            if (seen.contains(want)) {
                return request;
            }
        }
        throw new AssertionError(cls.getSimpleName() + ": no request with " + want);
    }

    @After
    public void tearDown() throws IOException {
        manager.setControl(null);
        for (MockWebServer server : servers) {
            server.shutdown();
        }
    }

    @Test
    public void keysReachEachHttpDevice() throws Exception {
        keyReaches(HaiMeiDiControl.class, device(8899, "{\"key\":0}"), "GET /send?key=19 ");
        keyReaches(HaierControl.class, device(49152, "<friendlyName>Haier TV</friendlyName>"), "tvcontrol:1#Up");
        keyReaches(BaofengControl.class, device(21367, "{\"result\":0}"), "{\"keycode\":101, \"keyevent\":0}");
        keyReaches(BaiduControl.class, device(4004, ""), "<keyCode>DPAD_UP</keyCode>\n         <keyAction>down");
        keyReaches(SocketRemoteControl.class, device(6095, ""), "GET /controller?action=keyevent&keycode=up ");
        keyReaches(KonkaControl.class, device(8960, "konka"), "GET /konka/key?code=19 ");
        keyReaches(HonorControl.class, device(8970, "honor"), "GET /honor/key?code=19 ");
        keyReaches(IQiYiControl.class, device(8980, "iqiyi"), "GET /iqiyi/key?code=19 ");
        keyReaches(WeiJingControl.class, device(12321, "{\"status\":\"200\"}"), "GET /?Action=SentKey&Event=19 ");
    }

    /** A press and its release dispatched at once reach the device in that order. */
    @Test
    public void baofengReleaseFollowsItsPress() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String body = request.getBody().readUtf8();
                if (body.contains("\"keyevent\":0")) {
                    // the device is slow to answer the press
                    Thread.sleep(500);
                }
                seen.add(body);
                return new MockResponse().setBody("{\"result\":0}");
            }
        });
        server.start(Peers.local(), 21367);
        servers.add(server);
        manager.setControl(Peers.connect(BaofengControl.class));
        manager.sendKey(19, 1);
        manager.sendKey(19, 2);
        for (int i = 0; i < 50 && seen.size() < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("", "{\"code\":601, \"info\":{\"keycode\":101, \"keyevent\":0}}",
                "{\"code\":601, \"info\":{\"keycode\":101, \"keyevent\":1}}"), seen);
    }

    @Test
    public void tclAnsweringHttpIsDrivenOverHttp() throws Exception {
        RecordedRequest request = keyReaches(TclControl.class, device(8843, ""), "/wechat/remote/up/");
        assertEquals("TclControlImpl wechat", manager.control.getName());
        assertEquals("GET", request.getMethod());
    }

    @Test
    public void weiJingDatagramIsPostedAsCommonMessage() throws Exception {
        MockWebServer server = device(12321, "{\"status\":\"200\"}");
        manager.setControl(Peers.connect(WeiJingControl.class));
        server.takeRequest();
        String setUdpServer = server.takeRequest().getPath();
        assertTrue(setUdpServer, setUdpServer.startsWith("/?Action=setUdpServer&ip="));
        int port = Integer.parseInt(setUdpServer.substring(setUdpServer.indexOf("&port=") + 6));

        Peers.Bus bus = new Peers.Bus();
        byte[] datagram = "{\"Action\":\"playStatus\",\"status\":1}".getBytes();
        DatagramSocket device = new DatagramSocket();
        device.send(new DatagramPacket(datagram, datagram.length, Peers.local(), port));
        device.close();

        CommonMessage message = (CommonMessage) bus.await(1).get(0);
        assertEquals(0x1001, message.type);
        assertEquals("weijing", message.source);
        assertEquals("{\"Action\":\"playStatus\",\"status\":1}", message.content);
    }
}

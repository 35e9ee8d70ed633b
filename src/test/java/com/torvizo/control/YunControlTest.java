package com.torvizo.control;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.torvizo.wkhelper.common.CommonMessage;
import com.torvizo.wkhelper.common.ImeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Ali/Yun remote (YunControlImpl, RemoteConnection, ControlClient) against a stand-in TV on 127.0.0.1: the
 * remote service on TCP 13510 (int length, session id, message id, body; one message per read) and the input
 * channel on TCP 13511 (int type, client id, sequence, payload length, payload).
 */
@RunWith(RobolectricTestRunner.class)
public class YunControlTest extends Peers {
    private static final int SESSION = 7;
    private final RemoteManager manager = new RemoteManager();
    private ServerSocket service;
    private ServerSocket input;
    private DataInputStream serviceIn;
    private OutputStream serviceOut;
    private DataInputStream inputIn;

    @After
    public void tearDown() throws IOException {
        manager.setControl(null);
        service.close();
        input.close();
        RemoteManager.application = null;
        RemoteManager.handler = null;
    }

    /** The TV's message, in one write: int length, session, id, then ints, length-prefixed strings, raw bytes. */
    private void tvSends(int msgId, Object... fields) throws Exception {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(message);
        out.writeInt(0);
        out.writeInt(SESSION);
        out.writeInt(msgId);
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else if (field instanceof String) {
                byte[] bytes = ((String) field).getBytes("UTF-8");
                out.writeInt(bytes.length);
                out.write(bytes);
            } else {
                out.write((byte[]) field);
            }
        }
        byte[] bytes = message.toByteArray();
        ByteBuffer.wrap(bytes).putInt(bytes.length);
        serviceOut.write(bytes);
        // the app takes each read as one message
        Thread.sleep(300);
    }

    /** The body of the next message with this id the app sends on 13510 (heartbeats and others skipped). */
    private ByteBuffer appSends(int msgId) throws IOException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ByteBuffer message = ByteBuffer.wrap(Peers.readFrame(serviceIn, 4));
            int session = message.getInt();
            if (message.getInt() == msgId) {
                assertEquals(msgId == 10000 ? 0 : SESSION, session);
                return message;
            }
        }
        throw new AssertionError("no message " + msgId);
    }

    /** The payload of the next packet of this type on the input channel. */
    private String inputSends(int type) throws IOException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            int packetType = inputIn.readInt();
            assertEquals(5, inputIn.readInt());
            inputIn.readInt();
            byte[] payload = new byte[inputIn.readInt()];
            inputIn.readFully(payload);
            if (packetType == type) {
                return new String(payload, "UTF-8");
            }
        }
        throw new AssertionError("no packet of type " + type);
    }

    @Test
    public void yunSessionKeysMouseAppListImeAndScreenshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteManager.application = app;
        RemoteManager.handler = new Handler(Looper.getMainLooper());
        service = Peers.listen(13510);
        input = Peers.listen(13511);
        Future<RemoteControl> linking = Executors.newSingleThreadExecutor().submit(new Callable<RemoteControl>() {
            @Override
            public RemoteControl call() throws Exception {
                return Peers.connect(YunControlImpl.class);
            }
        });
        Socket serviceLink = Peers.accept(service);
        serviceIn = new DataInputStream(serviceLink.getInputStream());
        serviceOut = serviceLink.getOutputStream();
        Socket inputLink = Peers.accept(input);
        inputIn = new DataInputStream(inputLink.getInputStream());
        // the input channel's first packet gives the client its id
        inputLink.getOutputStream().write(new byte[]{0, 0, 0, 1, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0});

        ByteBuffer hello = appSends(10000);
        assertEquals("ali-tvhelper", readString(hello));
        // the app list sets the session and is answered with start-process and status requests
        tvSends(20000, "{\"name\":\"com.yunos.idc.appstore\",\"mid\":12}",
                "{\"name\":\"RemoteControlServer\",\"version\":2100200800}");
        manager.setControl(linking.get(15, TimeUnit.SECONDS));
        assertEquals("yunos.appstore.startprocessservice", readStrings(appSends(20200), 2));
        assertEquals(12, appSends(20300).getInt());
        appSends(10400);
        assertEquals("", inputSends(0));

        manager.sendKey(19, 1);
        assertEquals("[19,1]", inputSends(262));
        manager.control.moveCursor(3.7f, -2.2f);
        assertEquals("[2,0,-3,2,0]", inputSends(263));
        manager.control.onMouseButton(RemoteControl.MouseButton.LEFT_KEY);
        assertEquals("[1,272,0,0,1]", inputSends(263));
        assertEquals("[1,272,0,0,0]", inputSends(263));

        Peers.Bus bus = new Peers.Bus();
        tvSends(10600);
        tvSends(10700);
        // status 2 with result 2 for this app: the app clicks OK and posts both values
        tvSends(20100, "{\"name\":\"com.torvizo.wkhelper\",\"appStatus\":1,\"status\":2,\"result\":2}");
        assertEquals("[23,1]", inputSends(262));
        assertEquals("[23,2]", inputSends(262));
        // a shorter reply is read alone, without the status and result left from the one before
        tvSends(20100, "{\"appStatus\":3,\"name\":\"com.torvizo.wkhelper\"}");

        manager.sendKey(47123, 3);
        ByteBuffer screen = appSends(21100);
        screen.getInt();
        assertEquals(1280, screen.getInt());
        assertEquals(720, screen.getInt());
        assertEquals(90, screen.getInt());
        byte[] head = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        tvSends(21000, 0, 1, 1280, 720, head);
        // the end marker split over two reads
        serviceOut.write(new byte[]{4, 5, 6, (byte) 0xFF});
        Thread.sleep(300);
        serviceOut.write(new byte[]{(byte) 0xD9});

        List<Object> posted = bus.await(6);
        assertEquals(ImeMessage.ImeAction.IME_START_INPUT, ((ImeMessage) posted.get(0)).action);
        assertEquals(ImeMessage.ImeAction.IME_FINISH_INPUT, ((ImeMessage) posted.get(1)).action);
        assertEquals("{\"appStatus\":1}", ((CommonMessage) posted.get(2)).content);
        assertEquals("{\"result\":2}", ((CommonMessage) posted.get(3)).content);
        assertEquals("{\"appStatus\":3}", ((CommonMessage) posted.get(4)).content);
        CommonMessage shot = (CommonMessage) posted.get(5);
        assertEquals("ali", shot.source);
        JSONObject result = new JSONObject(shot.content);
        assertEquals("0", result.getString("status"));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, (byte) 0xFF, (byte) 0xD9},
                Files.readAllBytes(new File(result.getString("screenShotFilePath")).toPath()));

        // connected again after a disconnect, the heartbeat runs again
        final RemoteControl control = manager.control;
        manager.setControl(null);
        Future<Boolean> again = Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return control.connect();
            }
        });
        serviceLink = Peers.accept(service);
        serviceIn = new DataInputStream(serviceLink.getInputStream());
        serviceOut = serviceLink.getOutputStream();
        appSends(10000);
        tvSends(10200);
        assertTrue(again.get(15, TimeUnit.SECONDS));
        appSends(10400);

        // the TV closes the link: its reader thread ends instead of spinning on the closed stream
        Thread reader = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SocketReadThread")) {
                reader = thread;
            }
        }
        serviceLink.close();
        reader.join(3000);
        assertFalse(reader.isAlive());
    }

    private static String readString(ByteBuffer buffer) throws IOException {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, "UTF-8");
    }

    private static String readStrings(ByteBuffer buffer, int which) throws IOException {
        String text = null;
        for (int i = 0; i < which; i++) {
            text = readString(buffer);
        }
        return text;
    }
}

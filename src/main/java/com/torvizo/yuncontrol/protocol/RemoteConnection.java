/*
 * Keeps a TCP socket to port 13510 on a device, plus a ControlClient to the same host, and carries
 * key commands, heartbeats and screen settings requests over them. connectTo and reconnect close
 * any old socket, open a new one, start a SocketReader on it and send a hello. The reader then
 * sets sessionId from each reply, and waitForAck polls that value. Key commands try the
 * ControlClient first and fall back to an encoded request on the socket, closing and reconnecting
 * if that fails too. The reader also handles app info, status replies, input method start and
 * finish, and screenshots split over several reads, posting results through RemoteManager.handler
 * to the MessageBus.
 */
package com.torvizo.yuncontrol.protocol;

import android.app.Application;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.torvizo.control.RemoteManager;
import com.torvizo.device.control.protocol.client.ControlClient;
import com.torvizo.devicedetect.DeviceInfo;
import com.torvizo.device.util.MessageBus;
import com.torvizo.devicedetect.ScreenshotUtils;
import com.torvizo.wkhelper.common.CommonMessage;
import com.torvizo.wkhelper.common.ImeMessage;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConnection {

    private String host;
    private Socket socket = null;
    private SocketReader readThread = null;
    /**
     * Incremented on every buildHeartbeat call, including calls that build no message.
     */
    private int sequenceNo;
    /**
     * 0 means no session. It is reset on each connect, on a null socket and on reader errors, and
     * set from reply headers by the reader thread.
     */
    public AtomicInteger sessionId = new AtomicInteger(0);
    public AtomicInteger appStoreMid = new AtomicInteger(0);
    private int failedChecks = 0;
    private Callback listener = null;
    public ControlClient controlClient = null;
    /**
     * Set from app info or version replies; sendScreenSettings sends only when this is at least
     * 2100200800.
     */
    int remoteControlVersion = 0;
    /**
     * Starts at a random value from 1 to 9999 and is incremented before each screen settings
     * message.
     */
    private int messageId = (int) (Math.random() * 9999.0d) + 1;


    /**
     * Set when a reply with message id 21000 starts a screenshot, and cleared once the end marker
     * arrives; while it is set, every read is treated as image data.
     */
    boolean receivingScreenshot = false;
    List<byte[]> screenshotChunks = new LinkedList<>();

    /**
     * The ControlClient is created only while none exists, so it survives reconnects until close
     * nulls it. Any earlier reader is stopped before the new one starts, and the hello is sent
     * last, once the reader is already running to receive the reply that carries the session id.
     */
    private void attachSocket(Socket newSocket) {
        this.socket = newSocket;
        if (this.socket != null) {
            if (controlClient == null) {
                controlClient = new ControlClient();
                this.controlClient.connect(this.socket.getInetAddress().getHostAddress());
            }
            if (readThread != null) {
                readThread.running = false;
                readThread.interrupt();
            }
            readThread = new SocketReader(this.socket);
            readThread.setName("SocketReadThread");
            readThread.start();
            send(buildHello());
        } else {
            // A null socket leaves the old reader and ControlClient as they are and only clears
            // the session.
            sessionId.set(0);
        }
    }

    private synchronized void connectSocket(String ip) {
        sessionId.set(0);
        // A socket still open from an earlier connect is closed, which also ends its reader.
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Socket localSocket = new Socket();
        try {
            // The connect times out after 3000 ms. On failure the socket stays unconnected, so
            // attachSocket(null) runs once in the catch and again below.
            localSocket.connect(new InetSocketAddress(ip, 13510), 3000);
        } catch (IOException e) {
            attachSocket(null);
            e.printStackTrace();
        }

        if (localSocket.isConnected()) {
            attachSocket(localSocket);
        } else {
            attachSocket(null);
        }

    }

    private synchronized ByteBuffer buildHello() {
        HelloMessage message = new HelloMessage();
        message.appName = "ali-tvhelper";
        message.platform = "android";
        return message.encode();
    }

    /**
     * Any type other than 1, 2 or 3 leaves action unset in the header.
     */
    private ByteBuffer buildRequest(int key, int type) {
        MessageHeader header = new MessageHeader();
        header.keyCode = key;
        switch (type) {
            case 1:
                header.action = MessageHeader.MessageType.DOWN;
                break;
            case 2:
                header.action = MessageHeader.MessageType.UP;
                break;
            case 3:
                header.action = MessageHeader.MessageType.CLICK;
                break;
        }
        header.sessionId = sessionId.get();
        return header.encode();
    }

    public final void sendCommand(int key, int type) {
        // Key 47123 is handled as a screen settings request. If that message is not sent, because
        // the version is too low or the send failed, status -1 is posted at once.
        if (key == 47123) {
            if (sendScreenSettings()) {
                return;
            }
            JSONObject object = new JSONObject();
            try {
                object.put("status", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postResult(object);
            return;
        }
        // Without a connected ControlClient the socket is used instead, and a failed send closes
        // everything and reconnects to host.
        if (controlClient == null || !controlClient.isConnected()) {
            if (socket == null || !send(buildRequest(key, type))) {
                close();
                reconnect();
            }
        } else {
            boolean result = false;
            // Type 3 becomes a down followed by an up, and only the result of the up decides
            // whether to fall back to the socket.
            if (type == 3) {
                controlClient.sendKey(key, 1);
                result = controlClient.sendKey(key, 2);
            } else {
                result = controlClient.sendKey(key, type);
            }

            if(!result){
                if (socket == null || !send(buildRequest(key, type))) {
                    close();
                    reconnect();
                }
            }
        }

    }

    final synchronized ByteBuffer buildStartProcess() {
        StartServiceMessage message = new StartServiceMessage("1", "yunos.appstore.startprocessservice", "null");
        message.sessionId = sessionId.get();
        return message.encode();
    }

    final synchronized ByteBuffer buildAppStoreQuery() {
        StatusMessage message = new StatusMessage(appStoreMid.get());
        message.sessionId = sessionId.get();
        return message.encode();
    }

    /**
     * host is stored after the connect attempt, so reconnect reuses it even if this attempt
     * failed.
     */
    public final synchronized void connectTo(String ip) {
        connectSocket(ip);
        host = ip;
    }

    /**
     * Nothing is posted when RemoteManager.handler is null; otherwise the result arrives on the
     * handler's thread as a CommonMessage of type 0x1001 with source ali.
     */
    final void postResult(final JSONObject object) {
        if (RemoteManager.handler != null) {
            RemoteManager.handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            CommonMessage message = new CommonMessage(object.toString());
                            message.type = 0x1001;
                            message.source = "ali";
                            MessageBus.getInstance().post(message);
                        }
                    }
            );
        }
    }

    public final boolean waitForAck() {
        boolean result = false;
        // Polls once per second and returns true only for a positive session id. It returns false
        // at once if the socket is null or unconnected. Each call gives up after about 11 checks.
        failedChecks = 0;
        while (socket != null && socket.isConnected()) {
            if (sessionId.get() != 0) {
                if (sessionId.get() > 0) {
                    result = true;
                }
                break;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            failedChecks++;
            if (failedChecks > 10) {
                break;
            }
        }
        return result;
    }

    /**
     * buffer.array() is written in full from index 0; rewind only resets the position. A write
     * error closes the connection and returns false, while a null buffer or socket returns false
     * without closing anything.
     */
    public final synchronized boolean send(ByteBuffer buffer) {
        boolean result = false;
        if (socket != null && buffer != null) {
            try {
                buffer.rewind();
                socket.getOutputStream().write(buffer.array());
                result = true;
            } catch (IOException e) {
                close();
                e.printStackTrace();
            }
        }
        return result;
    }

    public final synchronized void reconnect() {
        connectSocket(host);
    }


    /**
     * Stops and drops the ControlClient, stops the reader, closes the socket and clears listener
     * and appStoreMid; sessionId is not reset here.
     */
    public final synchronized void close() {
        if (this.controlClient != null) {
            ControlClient localControlClient = this.controlClient;
            localControlClient.stopped.set(true);
            if (localControlClient.readThread != null) {
                localControlClient.readThread.interrupt();
                localControlClient.readThread = null;
            }
            if (localControlClient.socket != null) {
                if (localControlClient.socket.isConnected()) {
                    try {
                        localControlClient.socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.controlClient = null;
        }
        if (readThread != null && readThread.isAlive()) {
            readThread.running = false;
            readThread.interrupt();
        }

        if (this.socket != null && !this.socket.isClosed()) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
        listener = null;
        readThread = null;
        appStoreMid.set(0);

    }

    /**
     * Returns null when there is no positive session, but sequenceNo still advances: after three
     * calls with no session, the next heartbeat carries sequence 4.
     */
    public final synchronized ByteBuffer buildHeartbeat() {
        SequenceMessage message = new SequenceMessage();
        sequenceNo += 1;
        message.sequence = sequenceNo;
        if (sessionId.get() > 0) {
            message.sessionId = sessionId.get();
            return message.encode();
        }
        return null;
    }

    final boolean sendScreenSettings() {
        boolean result = false;
        // Requests a 1280x720 image at quality 90; below the version threshold it returns false
        // without sending.
        if (remoteControlVersion >= 2100200800) {
            ScreenMessage message = new ScreenMessage();
            message.width = 1280;
            message.height = 720;
            message.quality = 90;
            messageId++;
            message.messageId = messageId;
            message.sessionId = sessionId.get();
            result = send(message.encode());
        }
        return result;
    }

    public interface Callback {
    }

    /**
     * One reader runs per socket, reading into a fixed 2048-byte buffer, so a header is decoded
     * from the start of every read of at most 2048 bytes.
     */
    public final class SocketReader extends Thread {

        private byte[] readBuffer = new byte[2048];
        private Socket socket;
        boolean running = true;

        public SocketReader(Socket socket) {
            this.socket = socket;
        }


        @Override
        public final void run() {
            super.run();
            // Closing the socket makes a blocked read throw, and the catch below then ends the
            // loop.
            while (running && !isInterrupted()) {
                int readSize = 0;
                try {
                    readSize = socket.getInputStream().read(readBuffer);
                } catch (Exception e) {
                    // A read error clears the session and ends the loop, as the end of the stream
                    // does.
                    sessionId.set(0);
                    e.printStackTrace();
                    break;
                }
                if (readSize < 0) {
                    break;
                }

                if (readSize > 0) {
                    // The first int is skipped, the second is the session id and the third the
                    // message id, all read big-endian, the ByteBuffer default.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(readBuffer);
                    byteBuffer.getInt();
                    int responseSessionId = byteBuffer.getInt();
                    final int msgId = byteBuffer.getInt();
                    // Only the bytes of this read, so nothing is left over from an earlier reply.
                    final String responseString = new String(readBuffer, 0, readSize);



                    // During a screenshot the header fields are ignored, except that a message id
                    // of 10200 triggers another screen settings request.
                    if (receivingScreenshot) {
                        final byte[] chunk = new byte[readSize];
                        System.arraycopy(readBuffer,0,chunk,0,readSize);
                        screenshotChunks.add(chunk);
                        if(msgId == 10200){
                            sendScreenSettings();
                        }

                        // the image is complete once it ends with 0xFF 0xD9, which a read may split
                        byte[] previous = screenshotChunks.size() > 1 ? screenshotChunks.get(screenshotChunks.size() - 2) : new byte[0];
                        // For a one-byte read, the byte before it is the last byte of the previous
                        // chunk: if that chunk ends in 0xFF and this read is just 0xD9, the image
                        // is complete.
                        byte beforeLast = readSize >= 2 ? chunk[readSize - 2] : previous.length > 0 ? previous[previous.length - 1] : 0;
                        if(chunk[readSize - 1] == (byte) 0xd9 && beforeLast == (byte) 0xff){
                            // Chunks are joined in arrival order into one array whose length is
                            // their total.
                            int total = 0;
                            for(byte[] b: screenshotChunks){
                                total+= b.length;
                            }
                            byte[] result = new byte[total];
                            int pos = 0;
                            for(byte[] b: screenshotChunks){
                                System.arraycopy(b,0,result,pos,b.length);
                                pos+= b.length;
                            }

                            Application application = RemoteManager.application;
                            File dir = null;

                            // Without an application, dir stays null and is passed to
                            // ScreenshotUtils.save as it is.
                            if(application != null){
                                 dir = ScreenshotUtils.getDirectory("protocol_screenshot", application.getApplicationContext());
                            }

                            String screenshotPath = ScreenshotUtils.save(result,dir);



                            JSONObject object = new JSONObject();
                            try {
                                object.put("status", "0");
                                object.put("screenShotFilePath", screenshotPath);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            postResult(object);
                            // Clearing the chunks and the flag makes the next read parse as a
                            // normal reply.
                            screenshotChunks.clear();
                            receivingScreenshot = false;
                        }
                        continue;
                    }

                    // A session id from 1 to 999999 replaces the current one and 1000000 or more
                    // is ignored. Zero or a negative value stores 0, which waitForAck keeps
                    // waiting on and buildHeartbeat treats as no session.
                    if (responseSessionId > 0) {
                        if (responseSessionId < 1000000) {
                            sessionId.set(responseSessionId);
                        }
                    } else {
                        sessionId.set(0);
                    }




                    if (msgId == 20000) {
                        AppInfoMessage message = new AppInfoMessage();


                        // Strings are read one after another until the position reaches readSize;
                        // an entry that does not start with '{' is passed through readString
                        // again, reading its own bytes.
                        while (byteBuffer.position() < readSize) {
                            String info = StringReader.readString(byteBuffer);
                            message.raw = info;

                            if (!TextUtils.isEmpty(info)) {
                                if (!info.startsWith("{")) {
                                    info = StringReader.readString(ByteBuffer.wrap(info.getBytes()));
                                }

                                // message is reused for every entry, so appStoreMid and
                                // remoteControlVersion come from the last matching entry.
                                if (!TextUtils.isEmpty(info) && info.contains("com.yunos.idc.appstore")) {
                                    message.parse(info);
                                    appStoreMid.set(message.mid);

                                }
                                if (!TextUtils.isEmpty(info) && info.contains("RemoteControlServer")) {
                                    message.parse(info);
                                    remoteControlVersion = message.version;

                                }
                            }
                        }


                        // If no entry gave a mid, ResponseParser tries the raw text; the
                        // start-process and status requests are sent in either case.
                        if (!TextUtils.isEmpty(responseString)) {
                            if (appStoreMid.get() == 0) {
                                appStoreMid.set(ResponseParser.parseAppStoreMid(responseString));
                            }
                            send(buildStartProcess());
                            send(buildAppStoreQuery());
                        }
                        continue;
                    }

                    if (msgId == 20100) {
                        // A status of 2 together with a result of 2 sends a center-key click back
                        // to the device.
                        if (!TextUtils.isEmpty(responseString) && responseString.contains("com.torvizo.wkhelper")) {
                            if (responseString.contains("status") && responseString.contains("result")) {
                                int status = ResponseParser.findInt(responseString, "status", ",");
                                int result = ResponseParser.findInt(responseString, "result", ",");
                                if (status == 2 && result == 2) {
                                    sendCommand(KeyEvent.KEYCODE_DPAD_CENTER, 3);
                                }
                            }
                            if (responseString.contains("appStatus")) {
                                ResponseParser.handleAppStatus(responseString);
                            }
                            if (responseString.contains("result")) {
                                ResponseParser.handleResult(responseString);
                            }
                        }

                        continue;
                    }


                    if (msgId == 10600) {
                        // Input method events are forwarded only when DeviceInfo.getVersion() is
                        // at least 201, and exceptions while posting are ignored.
                        if (DeviceInfo.getVersion() >= 201) {
                            RemoteManager.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        ImeMessage imeMessage = new ImeMessage(ImeMessage.ImeAction.IME_START_INPUT);
                                        imeMessage.fromRemote = true;
                                        imeMessage.source = 20;
                                        MessageBus.getInstance().post(imeMessage);
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    }else if (msgId == 10700) {
                        if (DeviceInfo.getVersion() >= 201) {
                            RemoteManager.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        ImeMessage imeMessage = new ImeMessage(ImeMessage.ImeAction.IME_FINISH_INPUT);
                                        imeMessage.fromRemote = true;
                                        imeMessage.source = 20;
                                        MessageBus.getInstance().post(imeMessage);
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    } else if (msgId == 10200) {
                        int version = ResponseParser.parseVersion(responseString);
                        // Only a positive parsed version replaces remoteControlVersion.
                        if (version > 0) {
                            remoteControlVersion = version;
                        }

                    } else if (msgId == 21000) {
                        // first chunk of a screenshot; the rest arrives in later reads
                        RawMessage imageMessage = new RawMessage();
                        // One more int follows the common header before the RawMessage, and
                        // whatever remains of this read after decoding is the first image chunk.
                        byteBuffer.getInt();
                        imageMessage.decode(byteBuffer);
                        int imageLength = readSize - byteBuffer.position();
                        // A negative length means decoding went past this read's bytes, so the
                        // reply is dropped and no screenshot starts.
                        if (imageLength < 0) {
                            continue;
                        }
                        byte[] image = new byte[imageLength];
                        System.arraycopy(byteBuffer.array(), byteBuffer.position(), image, 0, image.length);

                        receivingScreenshot = true;
                        screenshotChunks.add(image);
                    }
                }
            }
        }

    }

}

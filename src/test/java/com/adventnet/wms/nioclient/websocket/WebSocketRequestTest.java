package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.http.RecordingListener;
import com.adventnet.wms.testutil.NioSetup;
import com.adventnet.wms.testutil.TestWebSocketServer;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class WebSocketRequestTest {

    @Test
    void upgradeWriteReceivePingAndClose() throws Exception {
        NioSetup.initClient();
        TestWebSocketServer server = new TestWebSocketServer(false);
        try {
            RecordingListener listener = new RecordingListener();
            WebSocketRequest ws = new WebSocketRequest("ws://127.0.0.1:" + server.getPort() + "/ws", -1, listener);
            ws.connect(5000);
            assertNotNull(listener.events.await("upgrade", 5));

            ws.write("hello");
            assertEquals("hello", server.received.poll(5, TimeUnit.SECONDS));
            assertEquals("echo:hello", listener.events.await("response", 5));

            // 100000 bytes needs the 64-bit length form of a frame.
            byte[] zeros = new byte[100000];
            ws.write(zeros);
            assertEquals(100000, server.received.poll(5, TimeUnit.SECONDS));
            // The client masks what it sends, and that masking must leave the caller's array all
            // zeros.
            assertArrayEquals(new byte[100000], zeros);
            // The server answers any binary message with the bytes 1, 2, 3.
            assertEquals(new String(new byte[]{1, 2, 3}, StandardCharsets.UTF_8), listener.events.await("response", 5));

            ws.doCustomPing("are-you-there");
            assertNotNull(listener.events.await("pingSent", 5));
            // The pong carries the ping's payload back.
            assertEquals("are-you-there", listener.events.await("pong", 5));
            // The server pings the client; the client's pong is recorded by the server as "pong".
            server.getConnections().iterator().next().sendPing();
            assertEquals("pong", server.received.poll(5, TimeUnit.SECONDS));

            ws.close();
            assertTrue(ws.isClosed());
            assertEquals("closed", server.received.poll(5, TimeUnit.SECONDS));
            // A write after close fails instead of being dropped silently.
            assertThrows(java.io.IOException.class, () -> ws.write("late"));
        } finally {
            server.stop(1000);
        }
    }

    @Test
    void deflateServerThatAnswersWithParameters() throws Exception {
        NioSetup.initClient();
        // Java-WebSocket's deflate extension answers "permessage-deflate; server_no_context_takeover ..."
        TestWebSocketServer server = new TestWebSocketServer(true);
        try {
            RecordingListener listener = new RecordingListener();
            WebSocketRequest ws = new WebSocketRequest("ws://127.0.0.1:" + server.getPort() + "/ws", -1, listener);
            ws.connect(5000);
            listener.events.await("upgrade", 5);
            // 2000 repeated characters, long enough to be worth compressing.
            String text = "a".repeat(2000);
            ws.write(text);
            assertEquals(text, server.received.poll(5, TimeUnit.SECONDS));
            assertEquals("echo:" + text, listener.events.await("response", 5));
            // a compressed message in two fragments comes whole
            String halves = "x".repeat(2000) + "y".repeat(2000);
            ws.write("fragments:" + halves);
            assertEquals(halves, listener.events.await("response", 5));
            ws.close();
        } finally {
            server.stop(1000);
        }
    }

    /** Frames cut across the client's reads and several messages in one read, from a bare server. */
    @Test
    void splitFrameHeaderAndFragmentsInOneRead() throws Exception {
        NioSetup.initClient();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            RecordingListener listener = new RecordingListener();
            WebSocketRequest ws = new WebSocketRequest("ws://127.0.0.1:" + server.getLocalPort() + "/ws", -1, listener, false);
            // Connects before accept(); the bound server socket holds the connection until
            // upgrade() takes it.
            ws.connect(5000);
            try (Socket socket = upgrade(server)) {
                listener.events.await("upgrade", 5);
                OutputStream out = socket.getOutputStream();
                // 4 + 3067 bytes, then "tail": the read of 3072 bytes ends inside the second frame's header
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                // 0x81 is a final text frame; length 126 means a 16-bit length follows, 0x0BFB =
                // 11 * 256 + 251 = 3067. Server frames are sent unmasked.
                frames.write(new byte[]{(byte) 0x81, 126, 0x0B, (byte) 0xFB});
                frames.write("b".repeat(3067).getBytes(StandardCharsets.UTF_8));
                frames.write(new byte[]{(byte) 0x81, 4, 't', 'a', 'i', 'l'});
                out.write(frames.toByteArray());
                // the listener may be called on several threads: the replies are compared without their order
                assertEquals(Set.of("b".repeat(3067), "tail"), responses(listener));

                // a message in two fragments and another message in one write
                out.write(new byte[]{0x01, 3, 'o', 'n', 'e', (byte) 0x80, 3, 't', 'w', 'o', (byte) 0x81, 4, 'n', 'e', 'x', 't'});
                assertEquals(Set.of("onetwo", "next"), responses(listener));

                // fragments longer than a read
                ByteArrayOutputStream fragments = new ByteArrayOutputStream();
                // 0x0FA0 = 15 * 256 + 160 = 4000, in the 16-bit length form.
                fragments.write(new byte[]{0x01, 126, 0x0F, (byte) 0xA0});
                fragments.write("f".repeat(4000).getBytes(StandardCharsets.UTF_8));
                fragments.write(new byte[]{(byte) 0x80, 126, 0x0F, (byte) 0xA0});
                fragments.write("g".repeat(4000).getBytes(StandardCharsets.UTF_8));
                out.write(fragments.toByteArray());
                assertEquals("f".repeat(4000) + "g".repeat(4000), listener.events.await("response", 5));
            }
            ws.close();
        }
    }

    static Set<Object> responses(RecordingListener listener) throws InterruptedException {
        // Takes two "response" events, in whatever order they arrived.
        return new HashSet<>(Arrays.asList(listener.events.await("response", 5), listener.events.await("response", 5)));
    }

    /** Accepts the client and answers its upgrade. */
    static Socket upgrade(ServerSocket server) throws Exception {
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        // ISO-8859-1 maps each byte to one char, so the headers and the key pass through
        // unchanged.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String key = null;
        for (String line; !(line = in.readLine()).isEmpty(); ) {
            if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                // 18 is the length of "sec-websocket-key:".
                key = line.substring(18).trim();
            }
        }
        // The accept value from RFC 6455: base64 of the SHA-1 of the key followed by the
        // protocol's fixed GUID.
        byte[] accept = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }
}

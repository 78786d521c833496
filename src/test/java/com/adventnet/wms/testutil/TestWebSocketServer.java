package com.adventnet.wms.testutil;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.extensions.permessage_deflate.PerMessageDeflateExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.enums.Opcode;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * An RFC 6455 server on 127.0.0.1 (Java-WebSocket), with permessage-deflate and TLS if asked: it refuses a key that is
 * not base64 of 16 bytes, echoes text as "echo:" + text (text "fragments:" + rest comes back as rest, in two
 * fragments), answers binary with {1, 2, 3}, and records what it gets ("closed", or the reason of a protocol error).
 */
public class TestWebSocketServer extends WebSocketServer {

    /**
     * Holds message texts, binary sizes as Integer, "pong", and close outcomes; being a blocking
     * queue, it lets a test thread wait with a timeout for entries added on server threads.
     */
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /**
     * Counted down once by onStart, so the constructor can tell when the server is bound.
     */
    private final CountDownLatch started = new CountDownLatch(1);

    public TestWebSocketServer(boolean deflate) throws InterruptedException {
        this(deflate, null);
    }

    public TestWebSocketServer(boolean deflate, SSLContext tls) throws InterruptedException {
        // Port 0 lets the system pick a free port. The server offers only the RFC 6455 draft, with
        // the permessage-deflate extension added when deflate is true.
        super(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(deflate ? new Draft_6455(new PerMessageDeflateExtension()) : new Draft_6455()));
        if (tls != null) {
            // Set before start, since the factory is what wraps each accepted channel in TLS.
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        }
        start();
        // Construction fails rather than handing a test a server that is not yet listening; the
        // wait is bounded at five seconds.
        if (!started.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("server not started");
        }
    }

    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        try {
            // An undecodable key and a wrong decoded length both end as IllegalArgumentException,
            // so the single catch refuses either one; a 24-character base64 key decodes to 16
            // bytes and passes.
            if (Base64.getDecoder().decode(request.getFieldValue("Sec-WebSocket-Key")).length != 16) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR, "bad key");
        }
        // A valid key falls through to the superclass, which builds the normal accepting response.
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Only PROTOCOL_ERROR keeps its reason; every other close code, normal or not, is recorded
        // as plain "closed".
        received.add(code == CloseFrame.PROTOCOL_ERROR ? "protocol error: " + reason : "closed");
    }

    public void onMessage(WebSocket conn, String message) {
        // The raw text is recorded before any reply, including a "fragments:" prefix.
        received.add(message);
        if (message.startsWith("fragments:")) {
            // 10 is the length of "fragments:". For "fragments:abcd", rest is "abcd" and is sent
            // as "ab" with fin false, then "cd" with fin true. For an odd length such as "abc",
            // integer division sends "a" and then "bc".
            String rest = message.substring(10);
            conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(rest.substring(0, rest.length() / 2).getBytes(StandardCharsets.UTF_8)), false);
            conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(rest.substring(rest.length() / 2).getBytes(StandardCharsets.UTF_8)), true);
            return;
        }
        conn.send("echo:" + message);
    }

    public void onMessage(WebSocket conn, ByteBuffer message) {
        // Only the byte count from remaining() is recorded, as an Integer. The reply is the same
        // three bytes whatever arrived.
        received.add(message.remaining());
        conn.send(new byte[]{1, 2, 3});
    }

    public void onWebsocketPong(WebSocket conn, Framedata f) {
        // Each pong frame adds one "pong" entry, so a test can count the answers to its pings.
        received.add("pong");
    }

    public void onError(WebSocket conn, Exception ex) {
    }

    public void onStart() {
        started.countDown();
    }
}

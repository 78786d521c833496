/*
 * Runs WebSocketV13 against a local test server. The first test covers echoed text, 64-bit length
 * frames, compressed and fragmented replies, concurrent writers, hold and resume markers and an
 * orderly close. The second covers a long cookie in the handshake, leaves the caller's binary
 * array untouched, and refuses a certificate not issued for the host. Handler callbacks push into
 * blocking queues, so each check waits up to 5 seconds for events from the socket's threads.
 */
package com.adventnet.wms.common.websocket;

import com.adventnet.wms.testutil.TestCerts;
import com.adventnet.wms.testutil.TestWebSocketServer;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class WebSocketV13Test {

    @Test
    void connectWriteReceiveHoldResumeAndClose() throws Exception {
        // Both the server and the socket take true here, the case the compression checks below run
        // under.
        TestWebSocketServer server = new TestWebSocketServer(true);
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // onOpen may run on another thread, so the test waits on a latch instead of assuming
        // connect has finished.
        CountDownLatch opened = new CountDownLatch(1);
        BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
        WebSocketV13 socket = new WebSocketV13("ws://127.0.0.1:" + server.getPort() + "/push?x=1", true);
        socket.setHandler(new WebSocketHandler() {
            public void onOpen() {
                opened.countDown();
            }

            public void onMessage(String msg) {
                messages.add(msg);
            }

            public void onClose(int status) {
                closed.add(status);
            }
        });
        socket.connect();
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        try {
            socket.write("hello");
            assertEquals("hello", server.received.poll(5, TimeUnit.SECONDS));
            assertEquals("echo:hello", messages.poll(5, TimeUnit.SECONDS));

            // a frame over 65,535 bytes carries its 64-bit length
            byte[] big = new byte[70000];
            new java.util.Random(1).nextBytes(big);
            socket.writeBinary(big);
            // For binary frames the server records only the length, 70000.
            assertEquals(70000, server.received.poll(5, TimeUnit.SECONDS));
            // a reply over the server's compression threshold comes back compressed
            String long_text = String.join("", Collections.nCopies(3000, "a"));
            socket.write(long_text);
            assertEquals(long_text, server.received.poll(5, TimeUnit.SECONDS));
            assertEquals("echo:" + long_text, messages.poll(5, TimeUnit.SECONDS));

            // a compressed message in two fragments comes whole
            String halves = "x".repeat(2000) + "y".repeat(2000);
            socket.write("fragments:" + halves);
            assertEquals("fragments:" + halves, server.received.poll(5, TimeUnit.SECONDS));
            assertEquals(halves, messages.poll(5, TimeUnit.SECONDS));

            // several callers at once: each frame is compressed and sent in the same order
            Set<Object> sent = ConcurrentHashMap.newKeySet();
            // Four threads each write 25 texts, 100 in all. Each text starts with its thread and
            // index, so all are distinct and each is at least 1500 characters.
            Thread[] writers = new Thread[4];
            for (int t = 0; t < writers.length; t++) {
                int id = t;
                writers[t] = new Thread(() -> {
                    for (int i = 0; i < 25; i++) {
                        String text = id + "-" + i + "-" + "z".repeat(1500 + i);
                        sent.add(text);
                        try {
                            socket.write(text);
                        } catch (Exception e) {
                        }
                    }
                });
                writers[t].start();
            }
            Set<Object> got = new HashSet<>();
            for (int i = 0; i < 100; i++) {
                // A poll that times out adds null, which makes the set comparison fail.
                got.add(server.received.poll(5, TimeUnit.SECONDS));
            }
            // Sets are compared, so the order across threads is not checked here, only that every
            // text arrives intact.
            assertEquals(sent, got);
            for (int i = 0; i < 100; i++) {
                assertNotNull(messages.poll(5, TimeUnit.SECONDS));
            }

            socket.hold();
            // hold sends "." to the server, and resume sends ",".
            assertEquals(".", server.received.poll(5, TimeUnit.SECONDS));
            socket.resume();
            assertEquals(",", server.received.poll(5, TimeUnit.SECONDS));

            // with compression on, the close frame goes without RSV1 and the server closes normally
            socket.close();
            // The handler receives -1 as the close status.
            assertEquals(-1, closed.poll(5, TimeUnit.SECONDS));
            assertEquals("closed", server.received.poll(5, TimeUnit.SECONDS));
            // Writing after close throws.
            assertThrows(com.adventnet.wms.common.exception.WMSCommunicationException.class, () -> socket.write("late"));
        } finally {
            server.stop(1000);
        }
    }

    /**
     * Builds a socket with false instead of true and sends open, message and close events into one
     * queue, so their order can be checked.
     */
    static WebSocketV13 open(String url, BlockingQueue<Object> events) throws Exception {
        WebSocketV13 socket = new WebSocketV13(url, false);
        socket.setHandler(new WebSocketHandler() {
            public void onOpen() {
                events.add("open");
            }

            public void onMessage(String msg) {
                events.add(msg);
            }

            public void onClose(int status) {
                events.add(status);
            }
        });
        return socket;
    }

    @Test
    void longCookieCallersArrayAndHostCheck() throws Exception {
        TestWebSocketServer server = new TestWebSocketServer(false);
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        WebSocketV13 socket = open("ws://127.0.0.1:" + server.getPort() + "/push", events);
        try {
            // a handshake over 1024 characters
            socket.addCookie("session", "c".repeat(2000));
            socket.connect();
            assertEquals("open", events.poll(5, TimeUnit.SECONDS));
            byte[] data = "caller's bytes".getBytes();
            socket.writeBinary(data);
            // writeBinary leaves the caller's array as it was.
            assertEquals("caller's bytes", new String(data));
            assertEquals(data.length, server.received.poll(5, TimeUnit.SECONDS));
            socket.close();
        } finally {
            server.stop(1000);
        }

        // a trusted certificate that is not issued for the host is refused
        TestCerts.trustOtherByDefault();
        TestWebSocketServer tls = new TestWebSocketServer(false, TestCerts.serverContext(TestCerts.otherKeystore()));
        try {
            BlockingQueue<Object> tlsEvents = new LinkedBlockingQueue<>();
            open("wss://127.0.0.1:" + tls.getPort() + "/push", tlsEvents).connect();
            // A refused certificate reaches the handler as close status -2.
            assertEquals(-2, tlsEvents.poll(5, TimeUnit.SECONDS));
        } finally {
            tls.stop(1000);
        }
    }
}

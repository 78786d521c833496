package com.adventnet.wms.common.websocket;

import com.adventnet.wms.testutil.TestWebSocketServer;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class WebSocketV13Test {

    @Test
    void connectWriteReceiveHoldResumeAndClose() throws Exception {
        TestWebSocketServer server = new TestWebSocketServer(true);
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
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
            assertEquals(70000, server.received.poll(5, TimeUnit.SECONDS));
            // a reply over the server's compression threshold comes back compressed
            String long_text = String.join("", Collections.nCopies(3000, "a"));
            socket.write(long_text);
            assertEquals(long_text, server.received.poll(5, TimeUnit.SECONDS));
            assertEquals("echo:" + long_text, messages.poll(5, TimeUnit.SECONDS));

            socket.hold();
            assertEquals(".", server.received.poll(5, TimeUnit.SECONDS));
            socket.resume();
            assertEquals(",", server.received.poll(5, TimeUnit.SECONDS));

            // with compression on, the close frame goes without RSV1 and the server closes normally
            socket.close();
            assertEquals(-1, closed.poll(5, TimeUnit.SECONDS));
            assertEquals("closed", server.received.poll(5, TimeUnit.SECONDS));
            assertThrows(com.adventnet.wms.common.exception.WMSCommunicationException.class, () -> socket.write("late"));
        } finally {
            server.stop(1000);
        }
    }
}

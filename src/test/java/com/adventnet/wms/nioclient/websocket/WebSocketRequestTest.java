package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.http.RecordingListener;
import com.adventnet.wms.testutil.NioSetup;
import com.adventnet.wms.testutil.TestWebSocketServer;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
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

            ws.write(new byte[100000]);
            assertEquals(100000, server.received.poll(5, TimeUnit.SECONDS));
            assertEquals(new String(new byte[]{1, 2, 3}, StandardCharsets.UTF_8), listener.events.await("response", 5));

            ws.doCustomPing("are-you-there");
            assertNotNull(listener.events.await("pingSent", 5));
            assertEquals("are-you-there", listener.events.await("pong", 5));
            server.getConnections().iterator().next().sendPing();
            assertEquals("pong", server.received.poll(5, TimeUnit.SECONDS));

            ws.close();
            assertTrue(ws.isClosed());
            assertEquals("closed", server.received.poll(5, TimeUnit.SECONDS));
            assertThrows(java.io.IOException.class, () -> ws.write("late"));
        } finally {
            server.stop(1000);
        }
    }
}

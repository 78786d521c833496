package com.adventnet.wms.common.websocket;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WMSTypes;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.exception.WSRetryFailureException;
import com.adventnet.wms.testutil.TestCerts;
import com.adventnet.wms.testutil.TestWebSocketServer;
import org.junit.jupiter.api.Test;
import stub.WSQueryEndpoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

class WebSocketQueryV13Test {

    @Test
    void commandsPingAndReconnect() throws Exception {
        // Port 0 lets the endpoint take a free port, which is read once it is bound.
        WSQueryEndpoint endpoint = new WSQueryEndpoint(0, command -> Arrays.asList("row1:" + command, "row2:" + command));
        endpoint.start();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the port to become non-zero before building the URL.
        while (endpoint.getPort() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        WebSocketQueryV13 query = new WebSocketQueryV13("ws://127.0.0.1:" + endpoint.getPort() + "/query");
        try {
            query.connect();
            assertTrue(query.isOpen());
            ArrayList replies = query.processCommand("status");
            // Two rows from the endpoint plus one result entry gives 3.
            assertEquals(3, replies.size());
            assertEquals("row1:status", replies.get(0));
            assertEquals("row2:status", replies.get(1));
            // The last reply is an HttpDataWraper string for a Hashtable holding the request
            // result.
            Hashtable result = (Hashtable) HttpDataWraper.getObject((String) replies.get(2));
            assertEquals(WMSTypes.WS_REQ_SUCCESS, result.get(WMSTypes.WS_REQ_RESULT_KEY));
            // A bare write on the query socket throws WMSCommunicationException.
            assertThrows(WMSCommunicationException.class, () -> query.write("x"));

            // a ping is sent only once the ping interval has passed since the last traffic
            query.doPing();
            assertEquals(0, endpoint.pings.get());
            Field lastPing = WebSocketQueryV13.class.getDeclaredField("lastPingTime");
            lastPing.setAccessible(true);
            // Setting lastPingTime to 0 through reflection makes the interval count as passed, so
            // the next doPing sends one.
            lastPing.setLong(query, 0L);
            query.doPing();
            assertEquals(1, endpoint.pings.get());
            assertEquals("row1:after-ping", query.processCommand("after-ping").get(0));

            // a dropped connection fails the command under way and is made again
            endpoint.getConnections().forEach(c -> c.close());
            // Gives the client time to see the close before the next command.
            Thread.sleep(200);
            assertThrows(WMSCommunicationException.class, () -> query.processCommand("lost"));
            assertEquals("row1:again", query.processCommand("again").get(0));
            // At least two connections shows the link was made again.
            assertTrue(endpoint.connections.get() >= 2);
            query.close();
            assertFalse(query.isOpen());
        } finally {
            endpoint.stop(1000);
        }
        // with the server gone, the retry fails
        assertThrows(WSRetryFailureException.class, () -> query.processCommand("gone"));
        // startMonitor returns true here.
        assertTrue(WSQueryConnectionMonitor.startMonitor());

        // over TLS, a trusted certificate that is not issued for the host is refused
        TestCerts.trustOtherByDefault();
        TestWebSocketServer tls = new TestWebSocketServer(false,
                TestCerts.serverContext(TestCerts.otherKeystore()));
        try {
            assertThrows(WMSCommunicationException.class, () -> new WebSocketQueryV13("wss://127.0.0.1:" + tls.getPort() + "/query").connect());
        } finally {
            tls.stop(1000);
        }
    }
}

package com.adventnet.wms.common.components.net;

import com.adventnet.wms.testutil.Events;
import com.zoho.wms.util.v1.bbpool.MemPoolAllocator;
import com.zoho.wms.util.v1.wds.WMap;
import com.zoho.wms.util.v1.wds.WString;
import com.zoho.wms.wcp.common.WCPConfManager;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPFuture;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.wcputil.WCPPacketBase;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;
import com.zoho.wms.wcp.common.wds.servlet.WCPRequestV2;
import com.zoho.wms.wcp.common.wds.servlet.WCPResponseV2;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.WCPServer;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 24: pools made by a caller send data and requests to the WCP server.
 */
class WCPSendTest {

    /**
     * Shared by all tests and stopped once after them; pools reach it through the port it actually
     * bound.
     */
    static WCPServer server;

    @BeforeAll
    static void start() throws Exception {
        // Returns early once the stats receiver exists, so every test class can call it regardless
        // of order.
        WCPServers.initialize();
        // Port 0 lets the OS choose; start waits until getPort reports the bound port.
        server = WCPServers.start("127.0.0.1", 0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(1000);
    }

    /**
     * Wraps uri and data in the table WCPRequest is built from; the /echo check below expects the
     * reply 'uri:data', e.g. '/echo:send-bio'.
     */
    static WCPRequest request(String uri, String data) {
        Hashtable<String, String> table = new Hashtable<>();
        table.put("uri", uri);
        table.put("data", data);
        return new WCPRequest(table);
    }

    @Test
    void bioAndNioPoolsSendDataAndRequests() throws Exception {
        // Runs the same checks first for a blocking pool (false), then for an NIO pool (true),
        // with distinct names so both stay registered.
        for (boolean nio : new boolean[]{false, true}) {
            String pool = nio ? "send-nio" : "send-bio";
            // create() must return 1 for the new pool; the final false keeps the plain, non-WDS
            // packet forms.
            assertEquals(1, WCPServers.config(pool, pool + "-api", server.getPort(), nio, false).create());
            WCPServers.setSeeds(pool + "-api", "127.0.0.1");
            // Blocks up to 5 s until the pool has connected to the server, and fails otherwise.
            assertFalse(WCPServers.session(server).startsWith("null "));

            WCPAPIDispatcher.sendData(pool, "hello " + pool);
            // The first type-1 packet after the send is taken as the data packet; earlier packets
            // of other types are discarded.
            WCPPacketBase data = WCPServers.next(server, 1);
            assertEquals("hello " + pool, new String(WCPServer.payload(data), StandardCharsets.UTF_8));
            assertTrue(data.getNetInTime() > 0);

            WCPFuture future = WCPAPIDispatcher.sendRequest(pool, request("/echo", pool), null);
            // Waits up to 5000 ms; a null response means the wait ran out, so the pool name is
            // used as the failure message.
            WCPResponse response = future.get(5000);
            assertNotNull(response, pool);
            assertEquals(200, response.getResponseCode());
            assertEquals("/echo:" + pool, response.getResponseData());
            // the client acks the response
            WCPServers.next(server, 2, 8);
        }
        // a switch asked of one pool's config is not another's: the pool that is there stays
        WCPClientConnPool bio = WCPAPIDispatcher.getConnPoolMap().get("send-bio");
        // Only a separate config object is switched; the config for send-bio is built fresh on the
        // next line.
        WCPServers.config("send-other", "send-other-api", server.getPort(), false, false).setSwitchConnPool(true);
        assertEquals(1, WCPServers.config("send-bio", "send-bio-api", server.getPort(), false, false).create());
        // Same instance as before: creating an existing pool name again with a non-switching
        // config keeps the registered pool.
        assertSame(bio, WCPAPIDispatcher.getConnPoolMap().get("send-bio"));
    }

    @Test
    void wdsPoolSendsTheV2Forms() throws Exception {
        // wds=true makes the pool use the V2 packet and request forms checked below.
        assertEquals(1, WCPServers.config("send-wds", "send-wds-api", server.getPort(), false, true).create());
        WCPServers.setSeeds("send-wds-api", "127.0.0.1");

        // WString payload; the received packet must be a WCPPacketV2 whose payload decodes as
        // UTF-8 to the same text.
        WCPAPIDispatcher.sendData("send-wds", new WString("wds data"));
        WCPPacketBase data = WCPServers.next(server, 1);
        assertInstanceOf(WCPPacketV2.class, data);
        assertEquals("wds data", new String(WCPServer.payload(data), StandardCharsets.UTF_8));

        WMap map = new WMap();
        map.put("uri", "/v2");
        map.put("data", new WString("abc"));
        // The body is the WMap serialized into a buffer from the WCP memory pool; the reply
        // '/v2:abc' joins uri and data with a colon.
        WCPResponseV2 response = WCPAPIDispatcher.sendRequest("send-wds", new WCPRequestV2(map.getByteBuff(MemPoolAllocator.getWCPPool())), null).get(5000);
        assertNotNull(response);
        assertEquals("/v2:abc", response.getResponseData().getString());
    }

    @Test
    void unansweredRequestTimesOut() throws Exception {
        assertEquals(1, WCPServers.config("send-timeout", "send-timeout-api", server.getPort(), false, false).create());
        WCPServers.setSeeds("send-timeout-api", "127.0.0.1");
        // The server never answers this uri, so only the timeout path can end the request.
        server.silentUris.add("/silent");
        // Redefines wcp_req_timeout with these tags and a quick flush, so its line reaches the
        // stats receiver within the 5 s await.
        WCPServers.flushQuickly("wcp_req_timeout", "[\"poolname\",\"prd\",\"apiname\",\"remoteip\",\"servlet\"]", "[\"count\"]");
        long timeout = WCPConfManager.getRequestTimeOutInMillis();
        // The saved global timeout is cut to 500 ms; the finally block restores it so later tests
        // keep the usual value.
        WCPConfManager.setRequestTimeOutInMillis(500);
        try {
            Events events = new Events();
            // Only onTimeout is overridden; it records the request so the test can check that the
            // callback got the same object the future holds.
            WCPFuture future = WCPAPIDispatcher.sendRequest("send-timeout", request("/silent", "x"), new WCPResponseCBListener() {
                public void onTimeout(WCPRequest request) {
                    events.add("timeout", request);
                }
            });
            assertSame(future.getRequest(), events.await("timeout", 5));
            // After the timeout, the future yields null at once.
            assertNull(future.get(0));
            // The timed-out request no longer counts as pending in its pool.
            assertEquals(0, WCPAPIDispatcher.getConnPoolMap().get("send-timeout").getPendingResponses());
            // counted by WCPStats and uploaded to the stats server
            String line = (String) WCPServers.statLines.await("wcp_req_timeout", 5);
            // prd=testprd comes from WCPServers.config; the leading comma keeps poolname from
            // matching inside another tag.
            assertTrue(line.contains(",poolname=send-timeout,prd=testprd,apiname=send-timeout-api,") && line.contains("servlet=/silent"), line);
            // a refused send counts a wcp_error with its tags in order
            WCPServers.flushQuickly("wcp_error", "[\"error_type\",\"apiname\",\"prd\",\"poolname\",\"reason\"]", "[\"count\"]");
            // One character over the maximum acceptable size makes sendData throw; only some
            // Exception is required.
            assertThrows(Exception.class, () -> WCPAPIDispatcher.sendData("send-timeout", "x".repeat(WCPConfManager.getWcpMaxAcceptableDataSize() + 1)));
            line = (String) WCPServers.statLines.await("wcp_error", 5);
            assertTrue(line.contains(",error_type=sendDataFailed,apiname=send-timeout-api,prd=testprd,poolname=send-timeout,"), line);
        } finally {
            WCPConfManager.setRequestTimeOutInMillis(timeout);
        }
    }
}

/*
 * Starts stub WCP servers and connects two client pools to them. The push pool may use either of
 * two seeds on different loopback addresses sharing one port. The push-wds pool connects to a
 * third server and is built with its v2 packet form. Tests push packets from a server and wait on
 * the shared events recorder, keyed by callback kind and pool, or on the servers' received queues.
 * The tests share these connections, so a test that reads a server's queue must first consume the
 * acks it caused.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.grid.DistributionManager;
import com.adventnet.wms.testutil.Events;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.WMap;
import com.zoho.wms.wcp.common.callback.WCPCBListener;
import com.zoho.wms.wcp.common.callback.WCPMetaListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;
import com.zoho.wms.wcp.common.wcputil.WCPPacketBase;
import com.zoho.wms.wcp.common.wcputil.WCPPacketizer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.WCPServer;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 25: what the WCP server pushes reaches the listeners, the pool and the servlets.
 */
class WCPPushTest {

    /**
     * After start, first is always the server the push pool actually connected to.
     */
    static WCPServer first, second, wds;
    static final Events events = new Events();

    /**
     * Answers with its request data prefixed by "served:".
     */
    public static class EchoServlet implements WCPServlet {
        public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
            res.setResponseData("served:" + req.getData());
            res.sendResponse();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        WCPServers.initialize();
        first = WCPServers.start("127.0.0.1", 0);
        // Same port, other loopback address, so the two seeds differ only by ip.
        second = WCPServers.start("127.0.0.2", first.getPort());
        wds = WCPServers.start("127.0.0.1", 0);
        for (String pool : new String[]{"push", "push-wds"}) {
            // The callback listener is registered as "ctx-" plus the pool name, and the meta
            // listener as the pool name plus "-api".
            WCPAPIDispatcher.registerCBListener("ctx-" + pool, new WCPCBListener() {
                public void onNotify(String source, String ip, String data) {
                    events.add("notify " + source, ip + " " + data);
                }
            });
            WCPAPIDispatcher.registerMetaListener(pool + "-api", new WCPMetaListener() {
                public void onNotification(String context, String poolName, int metaType, String data) {
                    events.add("meta " + poolName, context + " " + metaType + " " + data);
                }
            });
        }
        Properties servlets = new Properties();
        servlets.setProperty("/test/echo", EchoServlet.class.getName());
        WCPAPIDispatcher.loadServlets(servlets);
        // Makes the servlet-not-found stat flush fast enough for the test to wait on its line.
        WCPServers.flushQuickly("wcp_servlet_notfound", "[\"apiname\",\"prd\",\"remote_servertype\",\"servlet\",\"remoteip\"]", "[\"count\"]");

        // create must report one pool made for the push configuration.
        assertEquals(1, WCPServers.config("push", "push-api", first.getPort(), false, false).create());
        WCPServers.setSeeds("push-api", "127.0.0.1", "127.0.0.2");
        assertEquals(1, WCPServers.config("push-wds", "push-wds-api", wds.getPort(), false, true).create());
        WCPServers.setSeeds("push-wds-api", "127.0.0.1");
        // a BIO pool opens one connection: to either seed
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the single connection to appear on either seed.
        while (first.getConnections().isEmpty() && second.getConnections().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // If the pool picked the second seed, the names swap so first is the connected server.
        if (first.getConnections().isEmpty()) {
            WCPServer connected = second;
            second = first;
            first = connected;
        }
        WCPServers.session(wds);
    }

    @AfterAll
    static void stop() throws Exception {
        first.stop(1000);
        second.stop(1000);
        wds.stop(1000);
    }

    /**
     * The v2 form carries its header in a WMap and its payload in a WByteBuffer. The other form
     * uses a Hashtable header, a byte array and one extra 0L argument.
     */
    static WCPPacketBase packet(boolean v2, int type, int payLoadType, String reqId, String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        if (v2) {
            WMap header = new WMap();
            if (reqId != null) {
                header.put("reqid", reqId);
            }
            return WCPPacketizer.getPacketFromData(-1L, type, header, payLoadType, WByteBuffer.wrap(bytes));
        }
        Hashtable<String, String> header = new Hashtable<>();
        if (reqId != null) {
            header.put("reqid", reqId);
        }
        return WCPPacketizer.getPacketFromData(-1L, type, 0L, header, payLoadType, bytes);
    }

    /**
     * Pushes a type 14 request with the uri and data "x", then waits up to 5 seconds for both the
     * type 15 response and the type 2 ack for payload type 14. It returns the response payload,
     * whose reqid must match.
     */
    static String callBack(WCPServer server, boolean v2, String reqId, String uri) throws Exception {
        Hashtable<String, String> request = new Hashtable<>();
        request.put("uri", uri);
        request.put("data", "x");
        server.push(packet(v2, 14, 0, reqId, HttpDataWraper.getString(request)));
        // the ack (written by the reading thread) and the response (queued) come in either order
        WCPPacketBase response = null;
        boolean acked = false;
        long end = System.currentTimeMillis() + 5000;
        while ((response == null || !acked) && System.currentTimeMillis() < end) {
            WCPPacketBase packet = server.received.poll(100, TimeUnit.MILLISECONDS);
            if (packet != null && packet.getPacketType() == 15) {
                response = packet;
            }
            // The |= keeps an ack seen on an earlier poll while the loop still waits for the
            // response.
            acked |= packet != null && packet.getPacketType() == 2 && packet.getPayLoadType() == 14;
        }
        assertTrue(acked, "call-back request not acked");
        assertEquals(reqId, response.getHeader("reqid"));
        return new String(WCPServer.payload(response), StandardCharsets.UTF_8);
    }

    @Test
    void pushesReachListenersAndServlets() throws Exception {
        for (boolean v2 : new boolean[]{false, true}) {
            WCPServer server = v2 ? wds : first;
            String pool = v2 ? "push-wds" : "push";
            // The v2 pool's server sits on 127.0.0.1. The push pool uses whichever address first
            // has after the swap.
            String ip = v2 ? "127.0.0.1" : first.getAddress().getHostString();

            server.push(packet(v2, 4, 0, null, "note"));
            assertEquals(ip + " note", events.await("notify " + pool, 5));
            // Takes the type 2 ack for the type 4 push off the queue, so later reads do not meet
            // it.
            WCPServers.next(server, 2, 4);

            // Payload type 7 reaches the meta listener as metaType 7, with the pool's context
            // name.
            server.push(packet(v2, 3, 7, null, "meta-data"));
            assertEquals("ctx-" + pool + " 7 meta-data", events.await("meta " + pool, 5));
            WCPServers.next(server, 2, 3);
        }

        // a call-back request goes to the servlet loaded for its uri, and its response back with the reqid
        Hashtable response = (Hashtable) HttpDataWraper.getObject(callBack(first, false, "r1", "/test/echo"));
        // The echo servlet's answer comes back as code 200 with data "served:x".
        assertEquals(200, response.get("code"));
        assertEquals("served:x", response.get("data"));
        response = (Hashtable) HttpDataWraper.getObject(callBack(first, false, "r2", "/test/none"));
        // An unknown uri gives 404 with "ServletNotFound" and writes a stat line.
        assertEquals(404, response.get("code"));
        assertEquals("ServletNotFound", response.get("str"));
        String line = (String) WCPServers.statLines.await("wcp_servlet_notfound", 5);
        // The stat line names the servlet path and the remote ip of the server.
        assertTrue(line.contains(",servlet=/test/none,remoteip=" + first.getAddress().getHostString() + " "), line);

        // status 201: the cluster version moves on
        String version = DistributionManager.getClusterVersion("push-api");
        // An ack with payload type 1 and status 201 makes the client move the cluster version on.
        WCPPacketBase ack = packet(false, 2, 1, null, "");
        ack.setStatusCode(201);
        first.push(ack);
        long end = System.currentTimeMillis() + 5000;
        while (version.equals(DistributionManager.getClusterVersion("push-api")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The version must rise by exactly one, and the pool must stay alive toward first.
        assertEquals(Long.parseLong(version) + 1, Long.parseLong(DistributionManager.getClusterVersion("push-api")));
        assertTrue(WCPAPIDispatcher.getConnPoolMap().get("push").isAlive(first.getAddress().getHostString()));
    }

    /**
     * Builds a type 5 control packet; a redirectip header, when given, names the other server's
     * ip.
     */
    static WCPPacketBase control(int payLoadType, WCPServer redirectTo) {
        Hashtable<String, String> header = new Hashtable<>();
        if (redirectTo != null) {
            header.put("redirectip", redirectTo.getAddress().getHostString());
        }
        return WCPPacketizer.getPacketFromData(-1L, 5, 0L, header, payLoadType, new byte[0]);
    }

    @Test
    void controlPacketsPauseRedirectAndAddConnections() throws Exception {
        // Control payload 1 pauses sending: for 700 ms no data packet (type 1) may reach first.
        first.push(control(1, null));
        WCPServers.next(first, 2, 5);
        WCPAPIDispatcher.sendData("push", "held");
        Thread.sleep(700);
        for (WCPPacketBase packet : first.received) {
            assertNotEquals(1, packet.getPacketType(), "data sent while paused");
        }
        // Control payload 2 resumes sending, and the held "held" data goes out.
        first.push(control(2, null));
        assertEquals("held", new String(WCPServer.payload(WCPServers.next(first, 1)), StandardCharsets.UTF_8));

        // redirect: a connection to the named ip, and this one closes
        first.push(control(5, second));
        // Payload 5 with a redirect ip opens a session on second; the test then waits for first's
        // connections to close.
        WCPServers.session(second);
        long end = System.currentTimeMillis() + 5000;
        while (!first.getConnections().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(first.getConnections().isEmpty());

        // add connection: one more, to the named ip
        second.push(control(6, first));
        WCPServers.session(first);
        WCPServers.next(second, 2, 5);
        assertEquals(1, second.getConnections().size());
    }
}

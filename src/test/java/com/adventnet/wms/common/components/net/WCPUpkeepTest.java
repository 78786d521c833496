/*
 * Checks pool upkeep driven by a local HTTP admin server, started on a free loopback port beside a
 * test WCP server. The admin handler answers token requests with a counter-numbered token and all
 * other requests with a seed table. It records every query in calls, keyed as 'opr api', and pools
 * built by config point at it through their admin URL. Tests await those keyed calls to see when
 * and why a pool asked for seeds or a token. Stats upload is turned off for the class, because the
 * seeds handed out would also serve as stats targets.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.testutil.Events;
import com.sun.net.httpserver.HttpServer;
import com.zoho.wms.wcp.common.callback.WCPMetaListener;
import com.zoho.wms.wcp.common.exception.WCPException;
import com.zoho.wms.wcp.common.wcputil.WCPPacketizer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.WCPServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 26: the pools' upkeep through the admin server (seeds, access token) and the session monitor.
 */
class WCPUpkeepTest {

    static WCPServer server;
    static HttpServer admin;
    /**
     * Keyed 'opr api', e.g. 'seeds upkeep-api', with the full query string as the value.
     */
    static final Events calls = new Events();

    /** The admin server: seeds 127.0.0.1 (none for api "lost-api", 403 for "deny-api"), and numbered access tokens. */
    @BeforeAll
    static void start() throws Exception {
        WCPServers.initialize();
        // the seeds the admin server gives become the stats servers too (port 7070): nothing to upload here
        WCPStats.disable();
        server = WCPServers.start("127.0.0.1", 0);
        AtomicInteger tokens = new AtomicInteger();
        admin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        admin.createContext("/admin", ex -> {
            String query = ex.getRequestURI().getQuery();
            // Pulls the api parameter's value out of the query: 'opr=seeds&api=lost-api&prd=x'
            // gives 'lost-api'. A query without a match is returned whole.
            String api = query.replaceAll(".*(^|&)api=([^&]*).*", "$2");
            String reply;
            // Any query with opr=accesstoken gets the next numbered token, starting at token-1;
            // all others get a seed table.
            if (query.contains("opr=accesstoken")) {
                reply = "token-" + tokens.incrementAndGet();
            } else {
                Hashtable<String, String> seeds = new Hashtable<>();
                // lost-api gets an empty table, so its pool has no server to connect to.
                if (!api.equals("lost-api")) {
                    seeds.put("127.0.0.1", "0");
                }
                reply = HttpDataWraper.getString(seeds);
            }
            // The opr value is extracted with the same pattern as api, giving keys such as
            // 'accesstoken upkeep-api'.
            calls.add(query.replaceAll(".*(^|&)opr=([^&]*).*", "$2") + " " + api, query);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // deny-api is answered 403 with the usual body; create is expected to turn this into a
            // WCPException.
            ex.sendResponseHeaders(api.equals("deny-api") ? 403 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        admin.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(1000);
        admin.stop(0);
    }

    /**
     * Same pool config as in WCPServers plus this admin URL, so create asks the local admin server
     * for seeds and a token.
     */
    static WCPClientConnPoolConfig config(String pool, String api) throws Exception {
        WCPClientConnPoolConfig conf = WCPServers.config(pool, api, server.getPort(), false, false);
        conf.setAdminURL("http://127.0.0.1:" + admin.getAddress().getPort() + "/admin");
        return conf;
    }

    @Test
    void createTakesSeedsAndTokenFromTheAdminServerAndMetaRefreshesTheSeeds() throws Exception {
        assertEquals(1, config("upkeep", "upkeep-api").create());
        String query = (String) calls.await("seeds upkeep-api", 5);
        // prd and blog come from WCPServers.config (testprd, test-build), and pool from the name
        // given here.
        assertTrue(query.contains("prd=testprd") && query.contains("blog=test-build") && query.contains("pool=upkeep"), query);
        String session = WCPServers.session(server);
        // The session the server records ends with the first token the admin server issued.
        assertTrue(session.endsWith(" token-1"), session);
        calls.await("accesstoken upkeep-api", 5);

        Events meta = new Events();
        WCPAPIDispatcher.registerMetaListener("upkeep-api", new WCPMetaListener() {
            public void onNotification(String context, String poolName, int metaType, String data) {
                meta.add("meta", metaType + " " + data);
            }
        });
        // The server pushes a packet to the client; the listener must report it as meta type 1
        // with data 'refresh', and the pool must ask for seeds again.
        server.push(WCPPacketizer.getPacketFromData(-1L, 3, 0L, null, 1, "refresh"));
        assertEquals("1 refresh", meta.await("meta", 5));
        // the token was fetched less than 10 s ago: only the seeds are asked for again
        calls.await("seeds upkeep-api", 5);
        // Still token-1, so no second token was fetched.
        assertEquals("token-1", WCPConfManager.getAccessToken("upkeep-api"));
    }

    @Test
    void forbiddenApiRaisesWCPException() throws Exception {
        WCPException e = assertThrows(WCPException.class, () -> config("deny", "deny-api").create());
        // A 403 from the admin server surfaces as INVALID_IAM_SERVICE_NAME.
        assertEquals(WCPException.ErrorResponse.INVALID_IAM_SERVICE_NAME, e.getErrorResponse());
    }

    @Test
    void sessionMonitorAsksForSeedsWhenAPoolHasNoLiveConnection() throws Exception {
        assertEquals(1, config("lost", "lost-api").create());
        // Consumes the seeds call made by create, so the await below can only match a later call
        // triggered by the monitor.
        calls.await("seeds lost-api", 5);
        SessionMonitor monitor = new SessionMonitor();
        // No initial delay and a 100 ms check interval, so the monitor acts well within the 5 s
        // wait.
        monitor.initialInterval = 0;
        monitor.monitorInterval = 100;
        // As a daemon thread, it cannot keep the test JVM running.
        monitor.setDaemon(true);
        monitor.start();
        try {
            String query = (String) calls.await("seeds lost-api", 5);
            // The pool got an empty seed list and has no live connection, so the monitor's request
            // gives ServerNotReachable as the reason.
            assertTrue(query.contains("reason=ServerNotReachable"), query);
        } finally {
            monitor.interrupt();
        }
    }
}

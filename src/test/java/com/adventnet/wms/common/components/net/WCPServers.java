package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import com.adventnet.wms.testutil.Events;
import com.adventnet.wms.testutil.NioSetup;
import com.sun.net.httpserver.HttpServer;
import com.zoho.wms.wcp.common.util.BIDirectionalMap;
import com.zoho.wms.wcp.common.wcputil.WCPPacketBase;
import stub.WCPServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The WCP tests' setup: WCP initialised once, stand-in servers started on 127.0.0.x, pools made as a caller makes them.
 */
class WCPServers {

    /** The lines the stats server was sent, by measurement. */
    static final Events statLines = new Events();
    /**
     * Also marks that the one-time setup has already run.
     */
    private static HttpServer statsServer;

    /**
     * Synchronized and run only once, since every WCP test class calls it.
     */
    static synchronized void initialize() throws Exception {
        if (statsServer != null) {
            return;
        }
        statsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        statsServer.createContext("/write", ex -> {
            // Lines are keyed by their measurement, the text before the first comma.
            for (String line : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                statLines.add(line.substring(0, line.indexOf(',')), line);
            }
            // 204 with length -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        statsServer.start();
        // where SSLManager finds the JRE's trust store, as a program that uses the NIO client sets it
        System.setProperty("jre.home", System.getProperty("java.home"));
        NioSetup.initClient();
        WCPAPIDispatcher.initialize();
    }

    /** Starts a stand-in on the host and port (0 for a free one) and waits until it listens. */
    static WCPServer start(String host, int port) throws InterruptedException {
        WCPServer server = new WCPServer(host, port);
        server.start();
        long end = System.currentTimeMillis() + 5000;
        // The port reads 0 until the server is bound. After that, a further 100 ms passes before
        // returning.
        while (server.getPort() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return server;
    }

    /** Sets the seeds of the api's pools; its stats then go to the test's stats server, not to the seeds. */
    static void setSeeds(String api, String... ips) throws Exception {
        WCPAPIDispatcher.setSeedsListForAllConnPool(api, seeds(ips));
        // The endpoint is host:port of this class's stats server.
        StatsConf.setSeedList(api, Collections.singletonList("127.0.0.1:" + statsServer.getAddress().getPort()));
    }

    /** The WCP stat definition, flushed every half second for the test. */
    static void flushQuickly(String key, String tags, String fields) {
        Hashtable<String, String> defs = new Hashtable<>();
        // The 500 is the flush interval from the doc comment above. The blank slots are left
        // empty, and the tag list is followed by ["ip"] and then the fields.
        defs.put(key, "[[\"qos\",\"qos_wcp_api\",\"\",\"" + key + "\",false,,,,500]," + tags + ",[\"ip\"]," + fields + "]");
        StatsConf.loadStatsKeyDef(defs);
    }

    static BIDirectionalMap<String, String> seeds(String... ips) {
        BIDirectionalMap<String, String> seeds = new BIDirectionalMap<>();
        // Each ip maps to its index in the order given.
        for (int i = 0; i < ips.length; i++) {
            seeds.put(ips[i], Integer.toString(i));
        }
        return seeds;
    }

    static WCPClientConnPoolConfig config(String pool, String api, int port, boolean nio, boolean wds) throws Exception {
        // The context "ctx-" plus the pool name, and the product "testprd", are what the listener
        // and stat assertions expect.
        WCPClientConnPoolConfig conf = new WCPClientConnPoolConfig(pool, "ctx-" + pool, "testprd", api);
        if (nio) {
            conf.setClientAsNIO();
        }
        conf.setWDSEnabled(wds);
        conf.setPort(port);
        // The build log appears as blog= in the admin server's query.
        conf.setBuildLog("test-build");
        return conf;
    }

    static WCPPacketBase next(WCPServer server, int packetType) throws InterruptedException {
        return next(server, packetType, -1);
    }

    /** The first packet of the type (and payload type, unless -1) the server receives within 5 seconds; others are dropped. */
    static WCPPacketBase next(WCPServer server, int packetType, int payLoadType) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            WCPPacketBase packet = server.received.poll(100, TimeUnit.MILLISECONDS);
            // Non-matching packets are dropped, so calls must wait for packets in the order they
            // arrive.
            if (packet != null && packet.getPacketType() == packetType && (payLoadType == -1 || packet.getPayLoadType() == payLoadType)) {
                return packet;
            }
        }
        fail("no packet of type " + packetType + "/" + payLoadType);
        // Not reached, because fail throws.
        return null;
    }

    static String session(WCPServer server) throws InterruptedException {
        // Each connection the server accepts leaves one session line. A missing line within 5 s
        // fails the test.
        String session = server.sessions.poll(5, TimeUnit.SECONDS);
        assertNotNull(session, "no connection");
        return session;
    }
}

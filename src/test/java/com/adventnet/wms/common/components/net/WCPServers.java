package com.adventnet.wms.common.components.net;

import com.adventnet.wms.testutil.NioSetup;
import com.zoho.wms.wcp.common.util.BIDirectionalMap;
import com.zoho.wms.wcp.common.wcputil.WCPPacketBase;
import stub.WCPServer;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The WCP tests' setup: WCP initialised once, stand-in servers started on 127.0.0.x, pools made as a caller makes them.
 */
class WCPServers {

    static synchronized void initialize() throws Exception {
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
        while (server.getPort() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return server;
    }

    static BIDirectionalMap<String, String> seeds(String... ips) {
        BIDirectionalMap<String, String> seeds = new BIDirectionalMap<>();
        for (int i = 0; i < ips.length; i++) {
            seeds.put(ips[i], Integer.toString(i));
        }
        return seeds;
    }

    static WCPClientConnPoolConfig config(String pool, String api, int port, boolean nio, boolean wds) throws Exception {
        WCPClientConnPoolConfig conf = new WCPClientConnPoolConfig(pool, "ctx-" + pool, "testprd", api);
        if (nio) {
            conf.setClientAsNIO();
        }
        conf.setWDSEnabled(wds);
        conf.setPort(port);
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
            if (packet != null && packet.getPacketType() == packetType && (payLoadType == -1 || packet.getPayLoadType() == payLoadType)) {
                return packet;
            }
        }
        fail("no packet of type " + packetType + "/" + payLoadType);
        return null;
    }

    static String session(WCPServer server) throws InterruptedException {
        String session = server.sessions.poll(5, TimeUnit.SECONDS);
        assertNotNull(session, "no connection");
        return session;
    }
}

/*
 * Stand-in for WCPBIOClientConn of the com.zoho.wms WCP library, which can't be had: a WCP connection over
 * a blocking WebSocket client (Java-WebSocket) with its own write thread.
 */
package com.zoho.wms.wcp.common.connection;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataReader;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataWriter;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WCPBIOClientConn extends WCPConnection {

    private static final Logger LOGGER = Logger.getLogger(WCPBIOClientConn.class.getName());

    private final WebSocketClient client;
    private final Thread writeThread;

    public WCPBIOClientConn(String prd, String apiName, String poolName, String ip, String sid, WCPConnPool pool, WCPNetDataWriter writer, int count, WCPNetDataReader reader) throws Exception {
        super(prd, apiName, poolName, ip, sid, pool, writer, count, reader);
        writeThread = new Thread(this::writeLoop, "WCP/" + poolName + "-BIOWriter-" + count);
        writeThread.setDaemon(true);
        client = new WebSocketClient(new URI(getURL()), getHeaders()) {
            public void onOpen(ServerHandshake handshake) {
                opened();
                writeThread.start();
            }

            public void onMessage(String message) {
            }

            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                received(data);
            }

            public void onClose(int code, String reason, boolean remote) {
                closed();
                writeThread.interrupt();
            }

            public void onError(Exception ex) {
                LOGGER.log(Level.INFO, "WCP BIO connection error. poolName=" + poolName + " ip=" + ip, ex);
            }
        };
        if (pool.getConnPoolConfig().getProxy() != null) {
            client.setProxy(pool.getConnPoolConfig().getProxy());
        }
        client.connect();
    }

    /**
     * Writes while connected; a packet taken just before a pause waits for the resume, one taken just
     * before the close goes back to the queue for the connection that takes over.
     */
    private void writeLoop() {
        Object packet = null;
        while (status != CLOSED) {
            try {
                if (status != CONNECTED) {
                    Thread.sleep(100);
                    continue;
                }
                if (packet == null) {
                    packet = nextPacket(500);
                }
                if (packet != null && status == CONNECTED) {
                    write(packet);
                    packet = null;
                }
            } catch (InterruptedException e) {
                // woken for call-back responses or the close
            }
        }
        if (packet != null) {
            writer.add(packet);
        }
    }

    protected void send(byte[] data) {
        client.send(data);
    }

    protected void closeTransport() {
        client.close();
    }

    public void interruptWriteThread() {
        writeThread.interrupt();
    }

    public void flush() {
        interruptWriteThread();
    }
}

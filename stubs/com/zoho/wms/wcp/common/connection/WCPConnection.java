/*
 * Stand-in for WCPConnection of the com.zoho.wms WCP library, which can't be had: one WCP session, a
 * WebSocket to ws://ip:port + the pool's uri carrying the pool's headers, access token, serving mode,
 * cluster version and sid, with one packet in each binary message. It hands itself to its reader, gives
 * each message read to the reader, and writes what its writer yields, call-back responses first.
 * Status: 0 connecting, 1 connected, 2 on hold, -1 closed.
 */
package com.zoho.wms.wcp.common.connection;

import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataReader;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataWriter;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;
import com.zoho.wms.wcp.common.wcputil.WCPPacketBase;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;
import com.zoho.wms.wcp.common.wcputil.WCPPacketizer;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WCPConnection {

    private static final Logger LOGGER = Logger.getLogger(WCPConnection.class.getName());

    public static final int CONNECTING = 0;
    public static final int CONNECTED = 1;
    public static final int ON_HOLD = 2;
    public static final int CLOSED = -1;

    protected final String prd;
    protected final String apiName;
    protected final String poolName;
    protected final String ip;
    protected final String sid;
    protected final WCPConnPool pool;
    protected final WCPNetDataWriter writer;
    protected final WCPNetDataReader reader;
    protected volatile int status = CONNECTING;

    protected WCPConnection(String prd, String apiName, String poolName, String ip, String sid, WCPConnPool pool, WCPNetDataWriter writer, int count, WCPNetDataReader reader) {
        this.prd = prd;
        this.apiName = apiName;
        this.poolName = poolName;
        this.ip = ip;
        this.sid = sid;
        this.pool = pool;
        this.writer = writer;
        this.reader = reader;
        reader.setConnection(this);
    }

    protected abstract void send(byte[] data) throws Exception;

    protected abstract void closeTransport();

    /** Wakes the writing so that queued call-back responses go out. */
    public abstract void interruptWriteThread();

    /** Writes queued packets while connected. */
    public abstract void flush();

    public int getConnectionStatus() {
        return status;
    }

    public boolean isAlive() {
        return status == CONNECTED || status == ON_HOLD;
    }

    public String getRemoteIP() {
        return ip;
    }

    protected String getURL() {
        String params = pool.getParamString();
        return (pool.isSSLBased() ? "wss://" : "ws://") + ip + ":" + pool.getPort() + pool.getConnPoolConfig().getURI() + (params == null ? "" : "?" + params);
    }

    protected Map<String, String> getHeaders() {
        Hashtable<String, String> headers = new Hashtable<>();
        Hashtable urlHeaders = pool.getURLHeaders();
        if (urlHeaders != null) {
            headers.putAll(urlHeaders);
        }
        headers.put("x-wcp-sid", sid);
        headers.put("x-wcp-prd", prd);
        headers.put("x-wcp-api", apiName);
        putIfNotNull(headers, "x-wcp-accesstoken", pool.getAccessToken());
        putIfNotNull(headers, "x-wcp-servingmode", pool.getServingMode());
        putIfNotNull(headers, "x-wcp-cv", pool.getClusterVersion(poolName));
        return headers;
    }

    private static void putIfNotNull(Hashtable<String, String> headers, String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    protected void opened() {
        status = CONNECTED;
    }

    protected void received(byte[] data) {
        if (pool.isWDSEnabled()) {
            reader.onMessage(WByteBuffer.wrap(data));
        } else {
            reader.onMessage(data);
        }
    }

    protected void closed() {
        if (status != CLOSED) {
            status = CLOSED;
            pool.connectionClosed(ip, sid);
        }
    }

    public void close() {
        closeTransport();
        closed();
    }

    /** The next packet to write: a call-back response, else data waited for up to the time. */
    protected Object nextPacket(long waitMillis) throws InterruptedException {
        Object packet = writer.pollCBResponse();
        return packet != null ? packet : writer.poll(waitMillis);
    }

    /** @return false when the write failed and the connection was closed */
    protected boolean write(Object packet) {
        try {
            WCPPacketBase base = (WCPPacketBase) packet;
            if (base.getPacketType() == 1 || base.getPacketType() == 7) {
                base.setNetInTime(System.currentTimeMillis());
            }
            send(packet instanceof WCPPacketV2 ? ((WCPPacketV2) packet).toByteBuffer().array() : ((WCPPacket) packet).toBytes());
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "WCP write failed. poolName=" + poolName + " ip=" + ip + " sid=" + sid, e);
            pool.onSendFailure(packet, e.getMessage());
            close();
            return false;
        }
    }

    public void sendAck(long packetId, int payLoadType) {
        write(pool.isWDSEnabled() ? WCPPacketizer.getPacketFromData(packetId, 2, null, payLoadType, null)
                : WCPPacketizer.getPacketFromData(packetId, 2, 0L, null, payLoadType, new byte[0]));
    }

    /** Control packets: 1 pause (on hold), 5 redirect (this connection closes), 6 add connection, others resume. */
    public void processControlPacket(int payLoadType) {
        switch (payLoadType) {
            case 1:
                status = ON_HOLD;
                break;
            case 5:
                close();
                break;
            case 6:
                break;
            default:
                status = CONNECTED;
                interruptWriteThread();
        }
    }
}

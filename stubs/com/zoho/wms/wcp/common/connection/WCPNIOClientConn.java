/*
 * Stand-in for WCPNIOClientConn of the com.zoho.wms WCP library, which can't be had: a WCP connection over
 * the project's NIO WebSocketRequest; its queue is drained on the write threads of the pool's NIO context.
 */
package com.zoho.wms.wcp.common.connection;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.WCPNIOLoadBalancer;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataReader;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataWriter;

import java.util.Map;

public class WCPNIOClientConn extends WCPConnection implements HttpRequestEventListener {

    private final WebSocketRequest request;
    private final WCPNIOLoadBalancer loadBalancer;
    private final Object flushLock = new Object();

    public WCPNIOClientConn(String prd, String apiName, String poolName, String ip, String sid, WCPConnPool pool, WCPNetDataWriter writer, int count, WCPNetDataReader reader) throws Exception {
        super(prd, apiName, poolName, ip, sid, pool, writer, count, reader);
        loadBalancer = WCPNIOLoadBalancer.getNIOLoadBalancer(pool.getConnPoolConfig().getNIOContext());
        request = new WebSocketRequest(getURL(), pool.getPort(), this, false);
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            request.addHeader(header.getKey(), header.getValue(), false);
        }
        request.connect(5000);
    }

    protected void send(byte[] data) throws Exception {
        request.write(data);
    }

    protected void closeTransport() {
        request.close();
    }

    public void interruptWriteThread() {
        loadBalancer.execute(this::flush);
    }

    public void flush() {
        synchronized (flushLock) {
            try {
                Object packet;
                while (status == CONNECTED && (packet = nextPacket(0)) != null && write(packet)) {
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public void onWSUpgrade(HttpRequestWrapper req) {
        opened();
        interruptWriteThread();
    }

    public void onResponse(HttpRequestWrapper req) {
        byte[] frame;
        while ((frame = req.getResponse().getChunk()) != null) {
            received(frame);
        }
    }

    public void onResponseError(HttpRequestWrapper req) {
        closed();
    }

    public void onConnectError(HttpRequestWrapper req) {
        closed();
    }

    public void onReadTimeout(HttpRequestWrapper req) {
        closed();
    }

    public void onDisconnect(HttpRequestWrapper req, int errorcode) {
        closed();
    }

    public void onConnect(HttpRequestWrapper req) {
    }

    public void onSubmit(HttpRequestWrapper req) {
    }

    public void onSubmitError(HttpRequestWrapper req) {
        closed();
    }

    public void onWriteRefill(HttpRequestWrapper req) {
    }

    public void onPingSent(HttpRequestWrapper req) {
    }

    public void onPongReceived(HttpRequestWrapper req, byte[] data) {
    }
}

/*
 * Stand-in for WCPCBNotifyHandler of the com.zoho.wms WCP library, which can't be had: hands the notify
 * packets a pool receives to the pool's call-back listener.
 */
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;

import java.nio.charset.StandardCharsets;

public class WCPCBNotifyHandler extends WCPPooledCBHandler {

    private final WCPConnPool pool;

    public WCPCBNotifyHandler(WCPConnPool pool, int queueSize) {
        super(queueSize);
        this.pool = pool;
    }

    protected void handle(String source, String ip, Object packet) throws Exception {
        pool.processNotifyPackets(pool.getContext(), source, ip, new String(((WCPPacket) packet).getPayLoadData(), StandardCharsets.UTF_8));
    }
}

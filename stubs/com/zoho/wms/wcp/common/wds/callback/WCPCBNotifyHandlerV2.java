/*
 * Stand-in for WCPCBNotifyHandlerV2 of the com.zoho.wms WCP library, which can't be had: hands the WDS (V2)
 * notify packets a pool receives to the pool's call-back listener.
 */
package com.zoho.wms.wcp.common.wds.callback;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.callback.WCPPooledCBHandler;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;

public class WCPCBNotifyHandlerV2 extends WCPPooledCBHandler {

    private final WCPConnPool pool;

    public WCPCBNotifyHandlerV2(WCPConnPool pool, int queueSize) {
        super(queueSize);
        this.pool = pool;
    }

    protected void handle(String source, String ip, Object packet) throws Exception {
        pool.processNotifyPackets(pool.getContext(), source, ip, ((WCPPacketV2) packet).getPayLoadData());
    }
}

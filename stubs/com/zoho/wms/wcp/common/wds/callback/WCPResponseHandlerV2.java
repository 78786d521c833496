/*
 * Stand-in for WCPResponseHandlerV2 of the com.zoho.wms WCP library, which can't be had: completes the
 * WDS (V2) requests of a pool with the response packets it receives.
 */
package com.zoho.wms.wcp.common.wds.callback;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.callback.WCPPooledCBHandler;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;

public class WCPResponseHandlerV2 extends WCPPooledCBHandler {

    private final WCPConnPool pool;

    public WCPResponseHandlerV2(WCPConnPool pool, int queueSize) {
        super(queueSize);
        this.pool = pool;
    }

    protected void handle(String source, String ip, Object packet) {
        pool.processResponse((WCPPacketV2) packet);
    }
}

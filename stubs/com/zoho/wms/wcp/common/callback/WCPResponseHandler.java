/*
 * Stand-in for WCPResponseHandler of the com.zoho.wms WCP library, which can't be had: completes the
 * requests of a pool with the response packets it receives.
 */
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;

public class WCPResponseHandler extends WCPPooledCBHandler {

    private final WCPConnPool pool;

    public WCPResponseHandler(WCPConnPool pool, int queueSize) {
        super(queueSize);
        this.pool = pool;
    }

    protected void handle(String source, String ip, Object packet) {
        pool.processResponse((WCPPacket) packet);
    }
}

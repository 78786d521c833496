/*
 * Stand-in for WCPNIOQueue of the com.zoho.wms WCP library, which can't be had: the queue of one seed
 * position of an NIO pool; when data is added, an alive connection of that position drains it on the
 * write threads of the context.
 */
package com.zoho.wms.wcp.common;

import com.zoho.wms.wcp.common.connection.WCPConnection;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataWriter;

public class WCPNIOQueue {

    private final WCPNIOLoadBalancer loadBalancer;
    private final WCPConnPool pool;
    private final WCPNetDataWriter netDataWriter;
    private final String position;

    public WCPNIOQueue(WCPNIOLoadBalancer loadBalancer, WCPConnPool pool, WCPNetDataWriter netDataWriter, String position) {
        this.loadBalancer = loadBalancer;
        this.pool = pool;
        this.netDataWriter = netDataWriter;
        this.position = position;
    }

    public void addQueue() {
        WCPConnection conn = pool.getAliveConnectionAt(position);
        if (conn != null && (netDataWriter.size() > 0 || netDataWriter.sizeOfCBResponseQueue() > 0)) {
            loadBalancer.execute(conn::flush);
        }
    }
}

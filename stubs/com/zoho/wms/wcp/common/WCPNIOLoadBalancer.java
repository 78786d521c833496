/*
 * Stand-in for WCPNIOLoadBalancer of the com.zoho.wms WCP library, which can't be had: the write threads
 * of an NIO context, which drain the queues of the NIO connections.
 */
package com.zoho.wms.wcp.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WCPNIOLoadBalancer extends ThreadPoolExecutor {

    private static final ConcurrentHashMap<String, WCPNIOLoadBalancer> LOAD_BALANCERS = new ConcurrentHashMap<>();

    /**
     * @param allowCoreThreadTimeOut whether idle core threads end after the keep-alive time too
     */
    public WCPNIOLoadBalancer(String nioContext, int minThreads, int maxThreads, long keepAliveTime, TimeUnit unit, boolean allowCoreThreadTimeOut) {
        super(minThreads, Math.max(minThreads, maxThreads), keepAliveTime, unit, new LinkedBlockingQueue<>());
        allowCoreThreadTimeOut(allowCoreThreadTimeOut);
    }

    public static void addNIOLoadBalancer(String nioContext, WCPNIOLoadBalancer loadBalancer) {
        LOAD_BALANCERS.put(nioContext, loadBalancer);
    }

    public static WCPNIOLoadBalancer getNIOLoadBalancer(String nioContext) {
        return LOAD_BALANCERS.get(nioContext);
    }

    public synchronized void updatePoolSize(int minThreads, int maxThreads) {
        if (maxThreads >= getCorePoolSize()) {
            setMaximumPoolSize(maxThreads);
            setCorePoolSize(minThreads);
        } else {
            setCorePoolSize(minThreads);
            setMaximumPoolSize(maxThreads);
        }
    }
}

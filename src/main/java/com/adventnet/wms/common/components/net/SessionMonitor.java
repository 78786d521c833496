/*
 * Background thread that, after an initial delay, runs forever in cycles of retryLimit passes
 * spaced monitorInterval apart. Each pass counts the passes in which a non domain based pool has
 * no live connections, and has WCPAdminUtil refresh that pool's seeds list when the count reaches
 * retryLimit. It then tries to drop completed switched pools.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodically checks the non domain based connection pools. If a pool has had
 * no live connections in retryLimit checks, its seeds list is refreshed. Also
 * removes switched old connection pools once they are completed.
 */
class SessionMonitor extends Thread {
    private static final Logger LOGGER = Logger.getLogger(SessionMonitor.class.getName());

    /**
     * A pool is refreshed only after it lacks live connections in all retryLimit passes of one
     * cycle, 4 passes at 20s giving 80s.
     */
    int retryLimit = 4; //monitor runs every 20s, have to find if there are no sessions available.

    long monitorInterval = 20 * 1000; // How often to check the sessions

    long initialInterval = 45 * 1000; // Delay before the first check

    @Override
    public void run() {
        LOGGER.info("WCP--> SessionMonitor Started.");
        try {
            Thread.sleep(initialInterval);
            while (true) {
                // Recreated each cycle, so failures from an earlier cycle never carry over toward
                // the limit.
                Hashtable<String, AtomicInteger> connPoolRetryCount = new Hashtable<String, AtomicInteger>();
                for (int retryCount = 1; retryCount <= retryLimit; retryCount++){
                    Hashtable<String, WCPClientConnPool> connPoolMap = WCPAPIDispatcher.getConnPoolMap();
                    if (!CommonUtil.isEmpty(connPoolMap)) {
                        for (String poolName : connPoolMap.keySet()) {
                            if (WCPAPIDispatcher.getConnPoolConfig(poolName) != null && WCPAPIDispatcher.getConnPoolConfig(poolName).isDomainBased()) {
                                continue;
                            }
                            if (!connPoolRetryCount.containsKey(poolName)) {
                                connPoolRetryCount.put(poolName, new AtomicInteger( 0 ));
                            }
                            // The counter grows only on passes without a live connection and must
                            // equal retryLimit exactly, so one healthy pass in a cycle prevents
                            // the refresh.
                            if ((connPoolMap.get(poolName).hasConnections() && connPoolMap.get(poolName).getAliveConnCount() != 0)
                                || connPoolRetryCount.get(poolName).incrementAndGet() != retryLimit) {
                                continue;
                            }
                            // retryCount equals retryLimit here, so the logged span is 4 * 20000 /
                            // 1000 = 80 seconds.
                            LOGGER.info("WCP--> SessionMonitor found that no sessions available for past " + ((retryCount * monitorInterval) / 1000) + "secs. poolName=" + poolName);
                            WCPAdminUtil.refreshWCPDispatcherSeedsList(poolName, WCPAPIDispatcher.getApiName (poolName), "ServerNotReachable");
                        }
                    }
                    try {
                        // A copy of the keys is iterated so removals during the loop do not
                        // disturb iteration.
                        for (String poolName : new ArrayList<>(WCPAPIDispatcher.getSwitchedConnPoolMap().keySet())) {
                            LOGGER.info("WCP--> Removing switched old connPool poolname=" + poolName);
                            WCPAPIDispatcher.removeIfCompleted(poolName);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "WCP--> Exception while removing cld connections after switching");
                    }
                    Thread.sleep(monitorInterval);
                }
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
            // Any error other than an interrupt ends the thread after this log; an interrupt ends
            // it silently.
            LOGGER.log(Level.SEVERE, "Exception while monitoring sessions.", e);
        }
    }
}

package com.adventnet.wms.common.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * The current distribution of the servers of each api (cdMap: ip -> WCH) and its cluster version. A routing
 * key goes to the server at the key's hash among the ips in order. A manager of an api is told of a new
 * distribution through handleCDChange.
 */
public abstract class DistributionManager {

    private static final Logger LOGGER = Logger.getLogger(DistributionManager.class.getName());

    protected static Hashtable<String, Map<String, WCH>> cdMap = new Hashtable<String, Map<String, WCH>>();

    private static Hashtable<String, AtomicLong> clusterVersions = new Hashtable<String, AtomicLong>();

    public abstract boolean handleCDChange(String apiName, Map<String, WCH> wchMap, String filter);

    /**
     * @return the ip of the server of the routing key, or null when the api has no distribution
     */
    public static String getServer(String apiName, String rkey) {
        Map<String, WCH> wchMap = cdMap.get(apiName);
        if (wchMap == null || wchMap.isEmpty() || rkey == null) {
            return null;
        }
        List<String> servers = new ArrayList<String>(wchMap.keySet());
        Collections.sort(servers);
        return servers.get(Math.floorMod(rkey.hashCode(), servers.size()));
    }

    public static String getClusterVersion(String apiName) {
        return Long.toString(clusterVersions.computeIfAbsent(apiName, k -> new AtomicLong()).get());
    }

    /**
     * The server said the cluster changed: the api's cluster version moves on.
     */
    public static void refreshClusterVersion(String apiName) {
        long version = clusterVersions.computeIfAbsent(apiName, k -> new AtomicLong()).incrementAndGet();
        LOGGER.info("GRID--> cluster version refreshed. apiName=" + apiName + " version=" + version);
    }
}

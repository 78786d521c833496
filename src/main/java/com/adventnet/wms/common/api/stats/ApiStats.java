/*
 * Accumulates per-process request statistics in static, thread-safe maps. Each call to hit adds
 * one hit and its elapsed time under remote address, URL and operation, and addRetry counts
 * retries per address. resetAndGetMap hands the current maps to the caller and starts fresh ones,
 * so each call returns only what was recorded since the previous call.
 */
package com.adventnet.wms.common.api.stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiStats {
    private static final Logger LOGGER = Logger.getLogger(ApiStats.class.getName());

    /**
     * Nesting is remote address, then URL, then operation, then the counter name "hitscount" or
     * "hitstime".
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>>> hitCount = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>>>();
    /**
     * Retry count per address, filled by addRetry.
     */
    private static ConcurrentHashMap<String, AtomicLong> retrymap = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * A null remoteip or url makes ConcurrentHashMap.get throw NullPointerException; it is caught
     * below and logged, so the hit is dropped and the caller never sees an error.
     */
    public static void hit(String remoteip, String url, String opr, long timetaken) {
        try {
            // Null or empty operations share one bucket: hit(a, u, "", 25) twice gives hitscount 2
            // and hitstime 50 under "unknown".
            if(opr == null || opr.isEmpty()) {
                opr = "unknown";
            }

            ConcurrentHashMap<String,ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>>> remoteipmap = hitCount.get(remoteip);

            // The plain get is the fast path once the key exists; computeIfAbsent makes racing
            // threads end up with the same inner map, so neither thread's count is lost.
            if(remoteipmap == null) {
                remoteipmap = hitCount.computeIfAbsent(remoteip, k -> new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>>());
            }

            ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>>  urlmap =  remoteipmap.get(url);

            if(urlmap == null) {
                urlmap = remoteipmap.computeIfAbsent(url, k -> new ConcurrentHashMap<String,ConcurrentHashMap<String,AtomicLong>>());
            }

            ConcurrentHashMap<String,AtomicLong> oprmap =  urlmap.get(opr);

            if(oprmap == null) {
                oprmap = urlmap.computeIfAbsent(opr, k -> new ConcurrentHashMap<String,AtomicLong>());
            }

            AtomicLong hits = oprmap.get("hitscount");
            if(hits == null) {
                hits = oprmap.computeIfAbsent("hitscount", k -> new AtomicLong());
            }
            hits.incrementAndGet();

            AtomicLong hitstime = oprmap.get("hitstime");
            if(hitstime == null) {
                hitstime = oprmap.computeIfAbsent("hitstime", k -> new AtomicLong());
            }
            // Times are summed rather than averaged; divide hitstime by hitscount for a mean.
            hitstime.addAndGet(timetaken);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to update wms stats map", e);
        }
    }

    public static void addRetry(String ip) {
        try {
            AtomicLong counter = retrymap.get(ip);

            if(counter == null) {
                counter = retrymap.computeIfAbsent(ip, k -> new AtomicLong());
            }

            counter.incrementAndGet();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to update wms stats map", e);
        }
    }

    /**
     * Keys "hitdata" and "retrydata" are present only when their map held entries, so a quiet
     * interval returns an empty map.
     */
    public static ConcurrentHashMap resetAndGetMap() {
        ConcurrentHashMap retmap = new ConcurrentHashMap();

        if(!hitCount.isEmpty()) {
            // The old map is handed over whole and a new one replaces the static field, so later
            // hits go to the new map.
            ConcurrentHashMap  temphitmap = hitCount;
            hitCount = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>>>>();
            retmap.put("hitdata", temphitmap);
        }

        if(!retrymap.isEmpty()) {
            ConcurrentHashMap tempretrymap = retrymap;
            retrymap = new ConcurrentHashMap<String, AtomicLong>();
            retmap.put("retrydata", tempretrymap);
        }

        return retmap;
    }
}

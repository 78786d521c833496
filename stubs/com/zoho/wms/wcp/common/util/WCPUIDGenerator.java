/*
 * Stand-in for WCPUIDGenerator of the com.zoho.wms WCP library, which can't be had: increasing unique
 * ids of packets and requests, seeded from the clock.
 */
package com.zoho.wms.wcp.common.util;

import java.util.concurrent.atomic.AtomicLong;

public class WCPUIDGenerator {

    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis() << 12);

    /**
     * @param timeSlice milliseconds of one time slice of the seed
     * @param timeFactor slices skipped when the seed is taken again
     */
    public static void initialize(long timeSlice, long timeFactor) {
        long seed = (System.currentTimeMillis() / timeSlice + timeFactor) * timeSlice << 12;
        COUNTER.accumulateAndGet(seed, Math::max);
    }

    public static long getUniqueId() {
        return COUNTER.incrementAndGet();
    }
}

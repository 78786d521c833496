/*
 * Stand-in for WCPUtil of the com.zoho.wms WCP library, which can't be had: serving modes and
 * per-name locks.
 */
package com.zoho.wms.wcp.common.wcputil;

import java.util.concurrent.ConcurrentHashMap;

public class WCPUtil {

    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    /** RW (read-write) and RO (read-only) are the serving modes. */
    public static boolean isValidServingMode(String servingMode) {
        return "RW".equals(servingMode) || "RO".equals(servingMode);
    }

    public static Object getObjLock(String name) {
        return LOCKS.computeIfAbsent(name, k -> new Object());
    }

    public static void releaseObjLock(String name) {
    }
}

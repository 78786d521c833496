/*
 * Stand-in for WCPSessionIDGenerator of the com.zoho.wms WCP library, which can't be had: unique ids
 * of the connections (sessions) of this process.
 */
package com.zoho.wms.wcp.common.wcputil;

import java.util.UUID;

public class WCPSessionIDGenerator {

    public static String getSid() {
        return UUID.randomUUID().toString();
    }
}

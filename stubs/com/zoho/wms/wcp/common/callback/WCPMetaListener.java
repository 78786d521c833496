/*
 * Stand-in for WCPMetaListener of the com.zoho.wms WCP library, which can't be had: hears the meta
 * packets of an api's pools.
 */
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.util.v1.bbpool.WByteBuffer;

public interface WCPMetaListener {

    void onNotification(String context, String poolName, int metaType, String data);

    default void onNotification(String context, String poolName, int metaType, WByteBuffer data) {
        onNotification(context, poolName, metaType, data.toString());
    }

    /** The security sign of domain based pools; none by default. */
    default String getISCSecuritySign() {
        return null;
    }
}

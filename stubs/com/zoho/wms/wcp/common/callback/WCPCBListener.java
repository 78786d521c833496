/*
 * Stand-in for WCPCBListener of the com.zoho.wms WCP library, which can't be had: hears the data the
 * server pushes (notify packets) to a context, and the data that could not be sent.
 */
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.util.v1.bbpool.WByteBuffer;

public interface WCPCBListener {

    void onNotify(String source, String ip, String data);

    default void onNotify(String source, String ip, WByteBuffer data) {
        onNotify(source, ip, data.toString());
    }

    default void onError(String poolName, int dataType, String data, String reason) {
    }
}

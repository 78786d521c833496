/*
 * Stand-in for WCPNetDataReader of the com.zoho.wms WCP library, which can't be had: takes each message
 * a connection reads.
 */
package com.zoho.wms.wcp.common.connection.listeners;

import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.wcp.common.connection.WCPConnection;

public interface WCPNetDataReader {

    void setConnection(WCPConnection conn);

    void onMessage(byte[] data);

    void onMessage(WByteBuffer data);

    void addDataTOReadQ(Object data);

    byte[] pollDataFromReadQueue();
}

/*
 * Stand-in for WCPResponseDispatcher of the com.zoho.wms WCP library, which can't be had: sends a
 * servlet's response back.
 */
package com.zoho.wms.wcp.common.servlet;

import com.zoho.wms.wcp.common.wds.servlet.WCPResponseV2;

public interface WCPResponseDispatcher {

    void sendResponsePacket(WCPResponse response) throws Exception;

    void sendResponsePacket(WCPResponseV2 response) throws Exception;
}

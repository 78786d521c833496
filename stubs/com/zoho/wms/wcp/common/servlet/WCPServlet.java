/*
 * Stand-in for WCPServlet of the com.zoho.wms WCP library, which can't be had: serves the call-back
 * requests the server sends to a uri.
 */
package com.zoho.wms.wcp.common.servlet;

import com.zoho.wms.wcp.common.exception.WCPException;
import com.zoho.wms.wcp.common.wds.servlet.WCPRequestV2;
import com.zoho.wms.wcp.common.wds.servlet.WCPResponseV2;

public interface WCPServlet {

    void wcpService(WCPRequest req, WCPResponse res) throws Exception;

    /** The WDS (V2) form; a servlet serves it only if it says so. */
    default void wcpService(WCPRequestV2 req, WCPResponseV2 res) throws Exception {
        throw new WCPException("WDS requests not served by " + getClass().getName());
    }
}

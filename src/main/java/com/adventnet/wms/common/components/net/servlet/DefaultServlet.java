/*
 * Answers every WCP request with the fixed text "WCP DefaultServlet", whatever the request holds.
 */
package com.adventnet.wms.common.components.net.servlet;

import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;

/**
 * DefaultServlet is the default WCPServlet.
 */
public class DefaultServlet implements WCPServlet {

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        res.setResponseData("WCP DefaultServlet");
        // Runs after setResponseData so the text is set before the response is sent.
        res.sendResponse();
    }
}

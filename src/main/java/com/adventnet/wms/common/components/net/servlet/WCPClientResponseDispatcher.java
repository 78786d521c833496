package com.adventnet.wms.common.components.net.servlet;

import com.adventnet.wms.common.components.net.WCPSessionManager;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPResponseDispatcher;
import com.zoho.wms.wcp.common.wds.servlet.WCPResponseV2;

/**
 * WCPClientResponseDispatcher is the default responsedispatcher.
 */
public class WCPClientResponseDispatcher implements WCPResponseDispatcher{

    /**
     * this method is used to dispatch the response packet
     * @param wcpResponse response to dispatch
     * @throws Exception 
     */
    public void sendResponsePacket(WCPResponse wcpResponse) throws Exception {
        WCPSessionManager.sendCBResponsePacket(wcpResponse.getResponseId(), wcpResponse.getRequestId(), wcpResponse.getResAsData());
    }

    public void sendResponsePacket(WCPResponseV2 wcpResponse) throws Exception {
        WCPSessionManager.sendCBResponsePacket(wcpResponse.getResponseId().getString(), wcpResponse.getRequestId().getString(), wcpResponse.getResAsData());
    }

}

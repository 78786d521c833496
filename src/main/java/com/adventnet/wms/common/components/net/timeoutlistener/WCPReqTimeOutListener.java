package com.adventnet.wms.common.components.net.timeoutlistener;

import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.nioclient.VariableTimeOutListener;

import java.util.ArrayList;

/**
 * Tracks the requests of the WCP pools by their ids, poolName@reqid@expiry; a request still pending at its
 * expiry is invalidated through WCPAPIDispatcher.
 */
public class WCPReqTimeOutListener extends VariableTimeOutListener {

    public static final WCPReqTimeOutListener TRACKER = new WCPReqTimeOutListener();

    private WCPReqTimeOutListener() {
        super("WCPReqTimeOutListener", 1000);
    }

    public boolean isExpired(Object obj) {
        return WCPAPIDispatcher.isWCPReqExpired((String) obj);
    }

    public boolean isInvalidEntry(Object obj, long expireTime) {
        return false;
    }

    public void handleExpired(ArrayList list) {
        WCPAPIDispatcher.invalidateWCPRequest(list);
    }
}

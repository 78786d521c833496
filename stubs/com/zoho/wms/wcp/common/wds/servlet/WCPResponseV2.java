/*
 * Stand-in for WCPResponseV2 of the com.zoho.wms WCP library, which can't be had: the WDS (V2) form of a
 * response, sent as a WMap with "code", "str" and "data".
 */
package com.zoho.wms.wcp.common.wds.servlet;

import com.zoho.wms.util.v1.bbpool.MemPoolAllocator;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.WMap;
import com.zoho.wms.util.v1.wds.WString;
import com.zoho.wms.wcp.common.servlet.WCPResponseDispatcher;

public class WCPResponseV2 {

    private final String requestId;
    private final String responseId;
    private final WCPResponseDispatcher dispatcher;
    private int responseCode = 200;
    private WString responseStr = new WString("");
    private WString responseData = new WString("");

    public WCPResponseV2(String requestId, String responseId, WCPResponseDispatcher dispatcher) {
        this.requestId = requestId;
        this.responseId = responseId;
        this.dispatcher = dispatcher;
    }

    /** Rebuilds a response from its data (getResAsData). */
    public static WCPResponseV2 parse(String requestId, WByteBuffer data) {
        WMap map = WMap.parse(data);
        WCPResponseV2 response = new WCPResponseV2(requestId, null, null);
        response.responseCode = map.get("code") instanceof Integer ? (Integer) map.get("code") : 200;
        response.responseStr = new WString((String) map.get("str"));
        response.responseData = new WString((String) map.get("data"));
        return response;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseStr(WString responseStr) {
        this.responseStr = responseStr;
    }

    public void setResponseData(WString responseData) {
        this.responseData = responseData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public WString getResponseStr() {
        return responseStr;
    }

    public WString getResponseData() {
        return responseData;
    }

    public WString getRequestId() {
        return new WString(requestId);
    }

    public WString getResponseId() {
        return new WString(responseId);
    }

    public WByteBuffer getResAsData() {
        WMap map = new WMap();
        map.put("code", responseCode);
        map.put("str", responseStr);
        map.put("data", responseData);
        return map.getByteBuff(MemPoolAllocator.getWCPPool());
    }

    public void sendResponse() throws Exception {
        dispatcher.sendResponsePacket(this);
    }
}

/*
 * Stand-in for WCPResponse of the com.zoho.wms WCP library, which can't be had: the response to a WCP
 * request: code, status string and data, sent as the wire form of a table with "code", "str" and "data".
 */
package com.zoho.wms.wcp.common.servlet;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

public class WCPResponse {

    private final String requestId;
    private final String responseId;
    private final WCPResponseDispatcher dispatcher;
    private int responseCode = 200;
    private String responseStr = "";
    private String responseData = "";

    /**
     * @param responseId where the response goes back to (remote ip@pool name)
     */
    public WCPResponse(String requestId, String responseId, WCPResponseDispatcher dispatcher) {
        this.requestId = requestId;
        this.responseId = responseId;
        this.dispatcher = dispatcher;
    }

    /** Rebuilds a response from its data (getResAsData). */
    public static WCPResponse parse(String requestId, String data) {
        WCPResponse response = new WCPResponse(requestId, null, null);
        Object table = HttpDataWraper.getObject(data);
        if (table instanceof Hashtable) {
            Hashtable values = (Hashtable) table;
            response.responseCode = (Integer) values.get("code");
            response.responseStr = (String) values.get("str");
            response.responseData = (String) values.get("data");
        } else {
            response.responseData = data;
        }
        return response;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public String getResponseData() {
        return responseData;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getResAsData() {
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("code", responseCode);
        table.put("str", responseStr);
        table.put("data", responseData);
        return HttpDataWraper.getString(table);
    }

    public void sendResponse() throws Exception {
        dispatcher.sendResponsePacket(this);
    }
}

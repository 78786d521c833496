/*
 * Stand-in for WCPRequest of the com.zoho.wms WCP library, which can't be had: a request to a WCP servlet,
 * a table holding its "uri", optional "rkey" (routing key) and "data".
 */
package com.zoho.wms.wcp.common.servlet;

import java.util.Hashtable;

public class WCPRequest {

    private final Hashtable<String, String> table;
    private String remoteIp = null;

    public WCPRequest(Hashtable<String, String> table) {
        this.table = table;
    }

    public String getURI() {
        return table.get("uri");
    }

    public String getRKey() {
        return table.get("rkey");
    }

    public String getData() {
        return table.get("data");
    }

    public Hashtable<String, String> getTable() {
        return table;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }
}

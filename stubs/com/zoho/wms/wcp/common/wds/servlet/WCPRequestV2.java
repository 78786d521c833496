/*
 * Stand-in for WCPRequestV2 of the com.zoho.wms WCP library, which can't be had: the WDS (V2) form of a
 * request, a WMap holding its "uri", optional "rkey" and "data".
 */
package com.zoho.wms.wcp.common.wds.servlet;

import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.WMap;
import com.zoho.wms.util.v1.wds.WString;

public class WCPRequestV2 {

    private final WMap map;
    private WString remoteIp = null;

    /** @param data the bytes of a WMap (WMap.getByteBuff) */
    public WCPRequestV2(WByteBuffer data) {
        this.map = WMap.parse(data);
    }

    public WString getURI() {
        return value("uri");
    }

    public WString getRKey() {
        return value("rkey");
    }

    public WString getData() {
        return value("data");
    }

    public WMap getMap() {
        return map;
    }

    public void setRemoteIp(WString remoteIp) {
        this.remoteIp = remoteIp;
    }

    public WString getRemoteIp() {
        return remoteIp;
    }

    private WString value(String key) {
        Object value = map.get(key);
        return new WString(value == null ? null : value.toString());
    }
}

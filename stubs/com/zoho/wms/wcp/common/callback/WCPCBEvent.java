/*
 * Stand-in for WCPCBEvent of the com.zoho.wms WCP library, which can't be had: a packet queued to a
 * call-back handler with its source (the pool) and the ip it came from.
 */
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.wcputil.WCPPacket;

public class WCPCBEvent {

    private final String source;
    private final String ip;
    private final WCPPacket packet;

    public WCPCBEvent(String source, String ip, WCPPacket packet) {
        this.source = source;
        this.ip = ip;
        this.packet = packet;
    }

    public String getSource() {
        return source;
    }

    public String getIp() {
        return ip;
    }

    public WCPPacket getWCPPacket() {
        return packet;
    }
}

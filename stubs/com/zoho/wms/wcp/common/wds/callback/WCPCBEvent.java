/*
 * Stand-in for WCPCBEvent of the com.zoho.wms WCP library, which can't be had: the WDS (V2) form of a packet queued to a
 * call-back handler with its source (the pool) and the ip it came from.
 */
package com.zoho.wms.wcp.common.wds.callback;

import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;

public class WCPCBEvent {

    private final String source;
    private final String ip;
    private final WCPPacketV2 packet;

    public WCPCBEvent(String source, String ip, WCPPacketV2 packet) {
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

    public WCPPacketV2 getWCPPacket() {
        return packet;
    }
}

/*
 * Stand-in for WCPConstants of the com.zoho.wms WCP library, which can't be had: the names of the
 * packet types.
 */
package com.zoho.wms.wcp.common.wcputil;

public class WCPConstants {

    public static class PacketType {

        public static String getPacketTypeString(int packetType) {
            switch (packetType) {
                case 1: return "data";
                case 2: return "ack";
                case 3: return "meta";
                case 4: return "notify";
                case 5: return "control";
                case 7: return "request";
                case 8: return "response";
                case 14: return "cb-request";
                case 15: return "cb-response";
                default: return "unknown";
            }
        }
    }
}

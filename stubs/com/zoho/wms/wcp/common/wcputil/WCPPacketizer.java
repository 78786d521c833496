/*
 * Stand-in for WCPPacketizer of the com.zoho.wms WCP library, which can't be had: makes packets from
 * data, and reads a V1 packet from its form on the wire.
 */
package com.zoho.wms.wcp.common.wcputil;

import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.WMap;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPPacketizer {

    private static final Logger LOGGER = Logger.getLogger(WCPPacketizer.class.getName());

    /** @param packetId -1 for a new id */
    public static WCPPacket getPacketFromData(long packetId, int packetType, long netInTime, Hashtable<String, String> header, int payLoadType, byte[] data) {
        return new WCPPacket(packetId, packetType, netInTime, header, payLoadType, data);
    }

    public static WCPPacket getPacketFromData(long packetId, int packetType, long netInTime, Hashtable<String, String> header, int payLoadType, String data) {
        return getPacketFromData(packetId, packetType, netInTime, header, payLoadType, data.getBytes(StandardCharsets.UTF_8));
    }

    public static WCPPacketV2 getPacketFromData(long packetId, int packetType, WMap header, int payLoadType, WByteBuffer data) {
        return new WCPPacketV2(packetId, packetType, header, payLoadType, data);
    }

    /** @return the packet, or null when the data is not a V1 packet */
    public static WCPPacket getDataFromPacket(byte[] data) {
        try {
            return new WCPPacket(data);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Invalid WCP packet", e);
            return null;
        }
    }
}

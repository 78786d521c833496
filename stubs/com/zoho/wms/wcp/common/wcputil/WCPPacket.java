/*
 * Stand-in for WCPPacket of the com.zoho.wms WCP library, which can't be had: a WCP packet with a
 * table of string headers and a byte payload (see WCPPacketBase for the form on the wire).
 */
package com.zoho.wms.wcp.common.wcputil;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class WCPPacket extends WCPPacketBase {

    private final Hashtable<String, String> header;
    private final byte[] payLoadData;

    public WCPPacket(long packetId, int packetType, long netInTime, Hashtable<String, String> header, int payLoadType, byte[] payLoadData) {
        super(packetId, packetType, payLoadType, netInTime);
        this.header = header == null ? new Hashtable<>() : header;
        this.payLoadData = payLoadData == null ? new byte[0] : payLoadData;
    }

    WCPPacket(byte[] data) throws IOException {
        this(new DataInputStream(new ByteArrayInputStream(data)));
    }

    private WCPPacket(DataInputStream in) throws IOException {
        super(in, 1);
        Object table = HttpDataWraper.getObject(new String(readPart(in), StandardCharsets.UTF_8));
        header = table instanceof Hashtable ? (Hashtable<String, String>) table : new Hashtable<>();
        payLoadData = readPart(in);
    }

    public String getHeader(String name) {
        return header.get(name);
    }

    public Hashtable<String, String> getHeaderAsTable() {
        return header;
    }

    public byte[] getPayLoadData() {
        return payLoadData;
    }

    public byte[] toBytes() {
        return toBytes(1, HttpDataWraper.getString(header).getBytes(StandardCharsets.UTF_8), payLoadData);
    }
}

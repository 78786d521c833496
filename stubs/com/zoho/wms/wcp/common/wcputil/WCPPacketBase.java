/*
 * Part of the stand-in for the com.zoho.wms WCP library, which can't be had: what both packet forms hold.
 * A packet travels as one binary WebSocket message: version (1 byte: 1 or 2), packet id (8), packet type (4),
 * payload type (4), status code (4), net-in time (8), header length (4) and header (the wire form of its
 * table), payload length (4) and payload.
 */
package com.zoho.wms.wcp.common.wcputil;

import com.zoho.wms.wcp.common.util.WCPUIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class WCPPacketBase {

    protected long packetId;
    protected int packetType;
    protected int payLoadType;
    protected int statusCode = 200;
    protected long netInTime;
    protected long queueInTime;

    protected WCPPacketBase(long packetId, int packetType, int payLoadType, long netInTime) {
        this.packetId = packetId == -1L ? WCPUIDGenerator.getUniqueId() : packetId;
        this.packetType = packetType;
        this.payLoadType = payLoadType;
        this.netInTime = netInTime;
    }

    /** Reads the fixed part; the stream is left at the header length. */
    protected WCPPacketBase(DataInputStream in, int version) throws IOException {
        if (in.read() != version) {
            throw new IOException("Not a version " + version + " WCP packet");
        }
        packetId = in.readLong();
        packetType = in.readInt();
        payLoadType = in.readInt();
        statusCode = in.readInt();
        netInTime = in.readLong();
    }

    protected static byte[] readPart(DataInputStream in) throws IOException {
        byte[] part = new byte[in.readInt()];
        in.readFully(part);
        return part;
    }

    protected byte[] toBytes(int version, byte[] header, byte[] payload) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(37 + header.length + payload.length);
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(version);
            out.writeLong(packetId);
            out.writeInt(packetType);
            out.writeInt(payLoadType);
            out.writeInt(statusCode);
            out.writeLong(netInTime);
            out.writeInt(header.length);
            out.write(header);
            out.writeInt(payload.length);
            out.write(payload);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getPacketId() {
        return packetId;
    }

    public int getPacketType() {
        return packetType;
    }

    public int getPayLoadType() {
        return payLoadType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getNetInTime() {
        return netInTime;
    }

    public void setNetInTime(long netInTime) {
        this.netInTime = netInTime;
    }

    public void setQueueInTime(long queueInTime) {
        this.queueInTime = queueInTime;
    }

    public abstract String getHeader(String name);
}

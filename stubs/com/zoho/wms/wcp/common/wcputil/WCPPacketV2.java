/*
 * Stand-in for WCPPacketV2 of the com.zoho.wms WCP library, which can't be had: the WDS (V2) form of a
 * WCP packet, with a WMap header and a WByteBuffer payload (see WCPPacketBase for the form on the wire).
 */
package com.zoho.wms.wcp.common.wcputil;

import com.zoho.wms.util.v1.bbpool.MemPoolAllocator;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.util.v1.wds.WMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class WCPPacketV2 extends WCPPacketBase {

    private final WMap header;
    private final WByteBuffer payLoadData;

    public WCPPacketV2(long packetId, int packetType, WMap header, int payLoadType, WByteBuffer payLoadData) {
        super(packetId, packetType, payLoadType, 0L);
        this.header = header == null ? new WMap() : header;
        this.payLoadData = payLoadData == null ? WByteBuffer.wrap(new byte[0]) : payLoadData;
    }

    /** Reads a packet from its form on the wire. */
    public WCPPacketV2(WByteBuffer data) throws IOException {
        this(new DataInputStream(new ByteArrayInputStream(data.array())));
    }

    private WCPPacketV2(DataInputStream in) throws IOException {
        super(in, 2);
        header = WMap.parse(WByteBuffer.wrap(readPart(in)));
        payLoadData = WByteBuffer.wrap(readPart(in));
    }

    public String getHeader(String name) {
        Object value = header.get(name);
        return value == null ? null : value.toString();
    }

    public WMap getHeaderAsTable() {
        return header;
    }

    public WByteBuffer getPayLoadData() {
        return payLoadData;
    }

    public WByteBuffer toByteBuffer() {
        return WByteBuffer.wrap(toBytes(2, header.getByteBuff(MemPoolAllocator.getWCPPool()).array(), payLoadData.array()));
    }
}

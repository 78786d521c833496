/*
 * Stand-in for MemPoolAllocator of the com.zoho.wms util library, which can't be had: the allocator of
 * WByteBuffers; this one is unpooled and allocates each buffer anew.
 */
package com.zoho.wms.util.v1.bbpool;

public class MemPoolAllocator {

    private static MemPoolAllocator wcpPool = null;

    public static synchronized void initializeUnPooled() {
        if (wcpPool == null) {
            wcpPool = new MemPoolAllocator();
        }
    }

    public static MemPoolAllocator getWCPPool() {
        initializeUnPooled();
        return wcpPool;
    }

    public WByteBuffer allocate(byte[] data) {
        return WByteBuffer.wrap(data);
    }
}

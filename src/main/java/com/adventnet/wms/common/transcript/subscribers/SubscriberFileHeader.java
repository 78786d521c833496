/*
 * Keeps a subscriber file's 40-byte header in a ByteBuffer. Longs at offsets 0, 8, 16 and 24 hold
 * the version, the allocation, the active count and the inactive count, and ints at 32 and 36 hold
 * the bloom filter length and the hash count. The two counts are mirrored in AtomicLongs, and each
 * increment or decrement writes the new atomic value back into the buffer.
 */
package com.adventnet.wms.common.transcript.subscribers;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class SubscriberFileHeader {

    private ByteBuffer header;

    /**
     * 4 × 8 + 2 × 4 = 40 bytes. ByteBuffer.allocate uses big-endian order, so that is the byte
     * order of the stored values.
     */
    protected static final int LENGTH = Long.BYTES    //VERSION
            + Long.BYTES                              //ALLOCATION
            + Long.BYTES                              //ACTIVE_SUBSCRIBER_COUNT
            + Long.BYTES                              //INACTIVE_SUBSCRIBER_COUNT
            + Integer.BYTES                           //BLOOMFILTER_LENGTH
            + Integer.BYTES;                          //BLOOMHASH_LENGTH

    private static final Long VERSION_1 = 1L;

    private AtomicLong activeSubscriberCount;

    private AtomicLong inactiveSubscriberCount;


    /**
     * A freshly allocated buffer is all zeros, so both counters start at 0.
     */
    public SubscriberFileHeader() {

        header = ByteBuffer.allocate(LENGTH);
        inactiveSubscriberCount = new AtomicLong(header.getLong(24));
        activeSubscriberCount = new AtomicLong(header.getLong(16));
    }

    /**
     * Stores 0 in both counts but does not reset the AtomicLongs.
     */
    public void intialize(int bloomFilterLength, int bloomHashCount) {

        this.header.putLong(0, VERSION_1);
        this.header.putLong(8, SubscriberConstant.MAX_SUBSCRIBER_FILE_STORAGE);
        this.header.putLong(16, 0);
        this.header.putLong(24, 0);
        this.header.putInt(32, bloomFilterLength);
        this.header.putInt(36, bloomHashCount);
    }

    public ByteBuffer getRawBuffer(){
        return this.header;
    }

    public long getAllowedSubscriberCount() {
        return this.header.getLong(8);
    }

    public long getActiveSubscriberCount() {
        return this.header.getLong(16);
    }

    public long getInActiveSubscriberCount() {
        return this.header.getLong(24);
    }

    public int getBloomFilterSize(){
        return this.header.getInt(32);
    }

    public int getBloomHashCount(){
        return this.header.getInt(36);
    }

    /**
     * Absolute puts and gets do not move the position. Rewinding sets it to 0 so that a relative
     * write or channel write covers the whole header; getRawBuffer does not rewind.
     */
    public ByteBuffer getWriteBuffer(){
        this.header.rewind();
        return this.header;
    }

    /**
     * The written value comes from the atomic counter, not from the buffer. If the buffer was
     * loaded with active 5 while the counter still holds 0, this writes 1, unless
     * updateAtomicCounters ran first.
     */
    public void incrementActiveSubscriberCount(){
        this.header.putLong(16, activeSubscriberCount.incrementAndGet());
    }

    public void incrementInActiveSubscriberCount(){
        this.header.putLong(24, inactiveSubscriberCount.incrementAndGet());
    }

    public void decrementActiveSubscriberCount() {
        this.header.putLong(16, activeSubscriberCount.decrementAndGet());
    }

    // reloads the counters from the values stored in the header buffer
    public void updateAtomicCounters() {
        inactiveSubscriberCount.set(getInActiveSubscriberCount());
        activeSubscriberCount.set(getActiveSubscriberCount());
    }
}

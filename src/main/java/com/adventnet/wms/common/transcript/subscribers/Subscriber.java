/*
 * Subscriber holds one record as a fixed-length header buffer plus a variable-length data buffer
 * whose bytes are a serialized Hashtable carrying the wmsid. Constructors either serialize a
 * one-entry table and record its byte length in the header, or adopt buffers already filled. To
 * load a record, fill the header first, then call checkDataBufferSize and setDataLimit before
 * filling the data. Equality and hash come from the decoded wmsid.
 */
package com.adventnet.wms.common.transcript.subscribers;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Objects;

public class Subscriber {

    private SubscriberHeader header ;
    private int seekPos ;
    private ByteBuffer dataBuffer ;
    private String filePath ;

    public Subscriber() {

        header = new SubscriberHeader(ByteBuffer.allocate(SubscriberHeader.LENGTH));
        // The 1024-byte capacity is only a starting size; checkDataBufferSize swaps in a larger
        // buffer when the header's data length exceeds it.
        dataBuffer = ByteBuffer.allocate(1024);
    }

    // for quick initialization
    public Subscriber(String wmsid) {

        header = new SubscriberHeader(ByteBuffer.allocate(SubscriberHeader.LENGTH));
        // putData assigns a freshly wrapped buffer, so no data buffer is allocated beforehand.
        putData(SubscriberConstant.WMSID, wmsid);
    }

    // for quick initialization
    public Subscriber(SubscriberHeader header, String wmsid) {

        this.header = header ;
        putData(SubscriberConstant.WMSID, wmsid);
        // Rewinds the header buffer so its next read or write starts at position 0.
        this.header.getBuffer().rewind();
    }

    // for quick initialization
    public Subscriber(SubscriberHeader header, ByteBuffer dataBuffer) {

        this.header = header ;
        this.dataBuffer = dataBuffer ;
        this.header.getBuffer().rewind();
        this.dataBuffer.rewind();
    }

    protected void setFilePath(String filePath) {
        this.filePath = filePath ;
    }

    protected String getFilePath() {
        return this.filePath ;
    }

    public long getUpdatedTime() {
        return getHeader().getUpdatedTime();
    }

    protected void setHeaderSeekPos(int  seekPos) {
        this.seekPos = seekPos ;
    }

    public int getHeaderSeekPos() {
        return seekPos ;
    }

    public boolean isActive() {
        return getHeader().isActive() ;
    }

    public boolean isMuted() {
        // Muted only while the flag is set and the clock is before the muted-till time; once that
        // time passes this reports false even though the flag stays set.
        return getHeader().isMutedFlag() && System.currentTimeMillis() < getHeader().getMutedTillTime();
    }

    public boolean isArchived() {
        return getHeader().isArchivedFlag() && System.currentTimeMillis() < getHeader().getArchivedTillTime();
    }

    public SubscriberHeader getHeader() {
        return header;
    }

    public void setDataByteBuffer(ByteBuffer dataByteBuffer) {
        this.dataBuffer = dataByteBuffer;
    }

    // Decode data in BB and return it
    public String getWmsid() {
        // Decoding runs from position 0 to the current limit and leaves the position at the limit;
        // an empty result yields null.
        String dataString = StandardCharsets.UTF_8.decode(this.getWriteDataBuffer()).toString() ;
        if(CommonUtil.isEmpty(dataString)) {
            return null ;
        }
        Hashtable details = (Hashtable) HttpDataWraper.getObject(dataString);
        return (String) details.get(SubscriberConstant.WMSID) ;
    }

    public ByteBuffer getReadDataBuffer(){
        // Flip sets the limit to the current position, so call it only right after writing;
        // flipping twice in a row leaves a limit of 0.
        dataBuffer.flip();
        return dataBuffer;
    }

    public ByteBuffer getWriteDataBuffer(){
        dataBuffer.rewind();
        return dataBuffer;
    }

    private void putData(String key, String value) {
        Hashtable data = new Hashtable();
        data.put(key, value);

        String dataString = HttpDataWraper.getString(data);
        // Wrapping makes capacity equal to the UTF-8 byte count, e.g. a 20-byte string gives
        // capacity 20 and a header data length of 20.
        dataBuffer = ByteBuffer.wrap(dataString.getBytes(StandardCharsets.UTF_8));
        this.getHeader().setDataLength(dataBuffer.capacity());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Subscriber)) {
            return false;
        }

        Subscriber subscriber = (Subscriber) obj;
        return subscriber.getWmsid().equals(this.getWmsid());
    }

    protected void checkDataBufferSize() {
        // Capacity only grows: a data length of 2000 against capacity 1024 allocates a 2000-byte
        // buffer, while 500 keeps the current one.
        if (this.getDataByteBuffer().capacity() < this.getHeader().getDataLength()) {
            this.setDataByteBuffer(ByteBuffer.allocate((int) this.getHeader().getDataLength()));
        }
    }

    protected void setDataLimit(int limit) {
        // Capping the limit makes a fill stop after exactly this record's bytes even when the
        // buffer is larger.
        this.getDataByteBuffer().limit(limit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getWmsid());
    }

    public ByteBuffer getDataByteBuffer() {
        return dataBuffer;
    }

    public ByteBuffer getHeaderByteBuffer() {
        return getHeader().getBuffer();
    }

}

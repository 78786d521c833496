package com.adventnet.wms.common.transcript.subscribers;

import com.adventnet.wms.common.transcript.subscribers.internal.BloomFilter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File layout: file header, then bloom filter bytes of the size the header gives, then records of
 * SubscriberHeader.LENGTH plus each record's data length.
 */
public class SubscriberFileReader {

	private FileChannel readChannel ;
	private String filePath ;
	private SubscriberFileHeader fileHeader ;
	private BloomFilter bloomFilter ;
	private ByteBuffer bloomFilterBB ;
	private static final Logger LOGGER = Logger.getLogger(SubscriberFileReader.class.getName());
    private Subscriber readSubscriber ; // reused for every read to avoid new buffer allocations
	public SubscriberFileReader(String filePath) throws Exception {

	    this(filePath, true);
    }

    public SubscriberFileReader(String filePath, boolean initializeBloomFilter) throws Exception{

        this.filePath = filePath ;
        readChannel = new RandomAccessFile(filePath, "r").getChannel();
        fileHeader = new SubscriberFileHeader();
        // The file header must be read first because it holds the bloom filter size used for the
        // next allocation.
        readChannel.read(fileHeader.getRawBuffer());
        bloomFilterBB = ByteBuffer.allocate(fileHeader.getBloomFilterSize());
        fileHeader.updateAtomicCounters();
        readChannel.read(bloomFilterBB);
        if(initializeBloomFilter) {
            bloomFilter = new BloomFilter(new String(bloomFilterBB.array()), fileHeader.getBloomHashCount());
        }
        // The position is set explicitly so records start after the bloom filter even if a read
        // returned fewer bytes.
        readChannel.position(SubscriberFileHeader.LENGTH + fileHeader.getBloomFilterSize());
        readSubscriber = new Subscriber();
    }

    /*
    FileChannel.read will move position, we can use that to finish reading in any method and return from there
     */

    public Subscriber readSubscriber() throws IOException {

        return readSubscriber(new Subscriber()) ;
    }

    /*
    either call read(obj), read() and use the returned object
    or use read(obj) and use the obj passed as reference in heavy scenarios where objects lifecycle is to be managed
     */

    public Subscriber readSubscriber(Subscriber subscriber) throws IOException {

        // Returns null at end of file, which ends the scan loops.
        if(readChannel.position() >= readChannel.size()) {
            LOGGER.log(Level.INFO, "Reached end of file filePath = {0}", new Object[] {this.filePath}) ;
            return null ;
        }
        long position = readChannel.position();
        readChannel.read(readSubscriber.getHeaderByteBuffer()); // this will move posititon as needed and reading 73 bytes

        int dataLength = (int)readSubscriber.getHeader().getDataLength();
        readSubscriber.checkDataBufferSize();
        // A buffer kept from a longer record can be larger than this record's data; the limit
        // stops the read from taking the next record's bytes.
        readSubscriber.setDataLimit(dataLength);
        readChannel.read(readSubscriber.getDataByteBuffer());
        // The next record starts here; for example, a record at 1000 with 40 data bytes puts the
        // next one at 1040 plus the header length.
        readChannel.position(position + SubscriberHeader.LENGTH + dataLength);

       // copying for GCable version
        subscriber.getHeader().getBuffer().clear();
        subscriber.getDataByteBuffer().clear();

        // The header is copied first because checkDataBufferSize and the data limit read the data
        // length from it.
        subscriber.getHeader().getBuffer().put(readSubscriber.getHeader().getWriteBuffer()); // putting as  we reused the above obj
        subscriber.checkDataBufferSize();
        subscriber.setDataLimit((int)subscriber.getHeader().getDataLength());
        subscriber.getDataByteBuffer().put(readSubscriber.getWriteDataBuffer()); // putting as we reused the above obj
        subscriber.setHeaderSeekPos((int)position);

        // Clearing lets the next call fill the reused buffers from position 0.
        readSubscriber.getHeaderByteBuffer().clear();
        readSubscriber.getDataByteBuffer().clear();

        return subscriber ;
    }

    public Subscriber getLatestSubscriber(String wmsId) throws Exception {

        // Throws when the reader was built without a bloom filter; a negative result skips the
        // file scan.
        if(!mightContain(wmsId)) {
            return null ;
        }

        // Scans every record from the first one and leaves the channel at end of file.
        readChannel.position(getResetPosition());
        Subscriber resultSubscriber = null ;

        Subscriber subscriber = new Subscriber() ;

        // Every match overwrites the previous one, so the record appearing last in the file wins.
        // It is copied because subscriber is refilled on each pass.
        while((subscriber = readSubscriber(subscriber)) != null ) {
            if(subscriber.getWmsid() != null && subscriber.getWmsid().equals(wmsId)) {
                if(resultSubscriber == null) {
                    resultSubscriber = new Subscriber() ;
                }
                resultSubscriber.getHeaderByteBuffer().clear() ;
                resultSubscriber.getDataByteBuffer().clear() ;
                resultSubscriber.getHeaderByteBuffer().put(subscriber.getHeader().getWriteBuffer()); // putting as  we reused the above obj
                resultSubscriber.checkDataBufferSize();
                resultSubscriber.setDataLimit( (int)subscriber.getHeader().getDataLength());
                resultSubscriber.setHeaderSeekPos(subscriber.getHeaderSeekPos());
                resultSubscriber.getDataByteBuffer().put(subscriber.getWriteDataBuffer()); // putting as  we reused the above obj
            }
        }

        return resultSubscriber ;

    }

    // may report false positives; a false result means the wmsid is not in this file
    public boolean mightContain(String wmsId) throws Exception {

        if(bloomFilter == null) {
            throw new Exception("BloomFilter is not initialized") ;
        }

        return bloomFilter.mightContain(wmsId) ;
    }

    public long getActiveSubscriberCount() {

        return fileHeader.getActiveSubscriberCount() ;
    }

    public long getInActiveSubscriberCount() {

        return fileHeader.getInActiveSubscriberCount() ;
    }

    public void close() throws IOException {

        readChannel.close();
    }


    private long getResetPosition() {
        return SubscriberFileHeader.LENGTH + fileHeader.getBloomFilterSize() ;
    }

}

/*
 * Keeps a file with a fixed-size file header, a serialized bloom filter written right after it,
 * and then appended subscriber records, each a SubscriberHeader followed by its data. The
 * constructor either loads the header and filter from a non-empty file or writes fresh ones. Each
 * append rewrites the file header and bloom filter in place. Marking records inactive scans the
 * file with SubscriberFileReader and overwrites each matching record's header.
 */
package com.adventnet.wms.common.transcript.subscribers;

import com.adventnet.wms.common.transcript.subscribers.internal.BloomFilter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

public class SubscriberFileWriter {
	private String filePath;
	private FileChannel writeChannel;
	private SubscriberFileHeader fileHeader;
	private BloomFilter bloomFilter;
	private ByteBuffer bloomFilterBB;

	public SubscriberFileWriter(String filePath) throws Exception {
		this (filePath, SubscriberConstant.BLOOM_FILTER_MAX_SIZE , SubscriberConstant.BLOOM_FILTER_HASHCOUNT);
	}

	public SubscriberFileWriter(String filePath, int bloomFilterSize, int bloomFilterHashCount) throws Exception {
		this.filePath = filePath;
		writeChannel = new RandomAccessFile(filePath, "rw").getChannel();
		fileHeader = new SubscriberFileHeader();
		// The header must be read first, because it holds the filter's byte size; the channel then
		// sits just past the header, where the filter begins.
		if(writeChannel.size()>0) {
			writeChannel.read(fileHeader.getRawBuffer());
			bloomFilterBB = ByteBuffer.allocate(fileHeader.getBloomFilterSize());
			fileHeader.updateAtomicCounters();
			writeChannel.read(bloomFilterBB);
			bloomFilter = new BloomFilter(new String(bloomFilterBB.array()), fileHeader.getBloomHashCount());
		} else { // For a new file
			initialize(bloomFilterSize, bloomFilterHashCount);
		}
	}

	public boolean mightContain(String wmsid) {
		return bloomFilter.mightContain(wmsid);
	}

	public void writeSubscriber(List<Subscriber> subscribers, int startFrom)
			throws Exception {
		// The index handed down is this list's index, so a SubscriberCountExceededException is
		// built with the index of the first subscriber not written.
		for(int i=startFrom ; i<subscribers.size(); i++) {
			writeSubscriber( subscribers.get(i), i);
		}
	}
	
	public void writeSubscriber(Subscriber subscriber) throws Exception {
		// A single write passes index 0 to any capacity exception.
		writeSubscriber(subscriber, 0);
	}

	private void writeSubscriber(Subscriber subscriber, int index) throws Exception {
		writeChannel.position(writeChannel.size());
		// Inactive records count too, because they are only flagged and still take space. The
		// header and filter are saved before throwing, so the records written so far stay
		// described on disk.
		if(fileHeader.getActiveSubscriberCount() + fileHeader.getInActiveSubscriberCount()>=SubscriberConstant.MAX_SUBSCRIBER_FILE_STORAGE) {
			updateSubscriberFileHeader();
			updateBloomFilter();
			throw new SubscriberCountExceededException(index);
		}
		writeChannel.write(subscriber.getHeader().getWriteBuffer());
		writeChannel.write(subscriber.getWriteDataBuffer());
		bloomFilter.add(subscriber.getWmsid());
		fileHeader.incrementActiveSubscriberCount();
		// Header and filter are rewritten after every record, so the stored counts and filter
		// match the records on disk after each append.
		updateSubscriberFileHeader();
		updateBloomFilter();
	}

	public void updateSubscriberEntry(Subscriber subscriber)
			throws IOException {
		// Only the fixed-length header at the record's stored offset is overwritten, with a fresh
		// updated time. The data bytes are untouched, and the position goes back to the end of the
		// file.
		int seekPos = subscriber.getHeaderSeekPos();
		subscriber.getHeader().setUpdatedTime(System.currentTimeMillis());
		writeChannel.position(seekPos);
		writeChannel.write(subscriber.getHeader().getWriteBuffer());
		writeChannel.position(writeChannel.size());
	}
	
	public int markSubscriberAsInActive(Unsubscriber unsubscriber) throws Exception {
		return markSubscribersAsInActive(Arrays.asList(unsubscriber));
	}

	public int markSubscribersAsInActive(List<Unsubscriber> unsusbcribers) throws Exception {
		SubscriberFileReader subscriberFileReader = new SubscriberFileReader(filePath);
		Subscriber subscriberEntry = new Subscriber();
		int unsubscribedCount = 0;
		// The reader returns null once the records run out. The file header is rewritten on every
		// pass, matched or not.
		while ((subscriberEntry = subscriberFileReader.readSubscriber(subscriberEntry)) != null) {
			Unsubscriber unsubscriber = isUnsubscriberPresentInList(unsusbcribers, subscriberEntry.getWmsid());
			 if(canUnsubscribe(subscriberEntry, unsubscriber)) {
				subscriberEntry.getHeader().setDeleteFlag();
				deleteSubscriber(subscriberEntry.getHeaderSeekPos(), subscriberEntry.getHeader());
				fileHeader.decrementActiveSubscriberCount();
				fileHeader.incrementInActiveSubscriberCount();
				unsubscribedCount++;
			}
			updateSubscriberFileHeader();
		}
		subscriberFileReader.close();
		return unsubscribedCount;
	}

	private static boolean canUnsubscribe(Subscriber subscriber, Unsubscriber unsubscriber) {
		if(subscriber!=null && unsubscriber!=null) {
			// The entry must be active and last updated before the unsubscribe time. For example,
			// an entry updated at 1000 against an unsubscribe stamped 900 stays active.
			return subscriber.getHeader().isActive() && subscriber.getHeader().getUpdatedTime() < unsubscriber.getTimeStamp();
		}
		return false;
	}

	private Unsubscriber isUnsubscriberPresentInList(
			List<Unsubscriber> unsubscribers, String wmsid) {
		// The lookup uses List.indexOf, which compares with Unsubscriber.equals against a probe
		// built from the wmsid. The first match wins, and null means no match.
		int index = unsubscribers.indexOf(new Unsubscriber(wmsid));
		if(index!=-1) {
			return unsubscribers.get(index);
		}
		return null;
	}
	
	private void initialize(int bloomFilterSize, int bloomFilterHashCount) throws Exception {
		bloomFilter = new BloomFilter(bloomFilterSize, bloomFilterHashCount);
		// The header stores the filter's string length, which is the amount the constructor reads
		// back when the file is reopened.
		bloomFilterBB = ByteBuffer.allocate(bloomFilter.toString().length());
		fileHeader.intialize(bloomFilter.toString().length(),
				bloomFilterHashCount);
		writeChannel.write(fileHeader.getWriteBuffer());
		updateBloomFilter();
	}
	
	private void deleteSubscriber(int subscriberPosition, SubscriberHeader header) throws IOException {
		writeChannel.position(subscriberPosition);
		writeChannel.write(header.getWriteBuffer());
		writeChannel.position(writeChannel.size());
	}
	
	private void updateSubscriberFileHeader() throws IOException {
		writeChannel.position(0);
		writeChannel.write(fileHeader.getWriteBuffer());
	}
	
	private void updateBloomFilter() throws IOException {
		// The buffer is cleared, refilled from the filter's string form, and rewound so the whole
		// filter is written again at its fixed offset after the header.
		bloomFilterBB.clear();
		bloomFilterBB.put(bloomFilter.toString().getBytes());
		// The bloom filter is stored right after the file header
		writeChannel.position(SubscriberFileHeader.LENGTH);
		bloomFilterBB.rewind();
		writeChannel.write(bloomFilterBB);
	}
	
	public void flushToFile() throws IOException {
		// force(true) flushes file metadata as well as content.
		writeChannel.force(true);
	}

	public void close() throws IOException {
		flushToFile();
		writeChannel.close();
	}
}
